package raldefen.crosstalk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

import raldefen.crosstalk.packet.Packet;
import raldefen.crosstalk.packet.PacketType;

/** CrossTalk's jobs, each through stand-in servers that load the plugin jar; A hosts the network and joins it. */
class CrossTalkTest {

	/**
	 * clientName is the name other servers show for A, as "[A]" in chat and the "A" row of stats.
	 */
	private static StandInServer host() throws Exception {
		return new StandInServer("isHost", "true", "clientName", "A");
	}

	@Test
	void enablesWithTheDefaultConfigAndTogglesCrossTalkModeForPlayersOnly() throws Exception {
		// Given no settings, StandInServer writes no config, so the file asserted below is one the
		// plugin saved itself.
		try (StandInServer server = new StandInServer()) {
			server.await("CrossTalk plugin enabled");
			assertTrue(new File(server.folder, "plugins/CrossTalk/config.yml").isFile());
			server.send("join Alice");
			server.send("do Alice crosstalk");
			server.await("Alice> CrossTalk mode on");
			server.send("do Alice crosstalk");
			server.await("Alice> CrossTalk mode off");
			server.send("crosstalk");
			server.await("This command can only be used by players");
		}
	}

	@Test
	void helpListsTheCommands() throws Exception {
		try (StandInServer server = new StandInServer()) {
			server.send("join Alice");
			server.send("do Alice crosstalk help");
			server.await("Alice> -------------- CrossTalk Command Help");
			server.await("Alice> /crosstalk stats - CrossTalk network stats");
			server.await("Alice> /crosstalk host start - Start the host service");
			server.await("Alice> /crosstalk host stop - Stop the host service");
		}
	}

	@Test
	void statsListsTheConnectedServersForPlayersAndTheConsole() throws Exception {
		try (StandInServer a = host()) {
			a.send("join Alice");
			a.send("do Alice crosstalk");
			a.await("Alice> This server is now connected to a CrossTalk network");
			a.send("crosstalk stats");
			a.await("Server                      Sent    Received");
			a.await("] A                           ");
			a.send("do Alice crosstalk stats");
			a.await("Alice> Server                      Sent    Received");
			a.await("Alice> A                           ");
			// Stopping the host leaves A's client running with nothing to connect to, which stats
			// and client start then report.
			a.send("crosstalk host stop");
			a.await("Alice> This server is no longer connected");
			a.send("crosstalk stats");
			a.await("CrossTalk client service is running but isn't able to connect");
			a.send("crosstalk client start");
			a.await("CrossTalk client service is running but isn't able to connect");
		}
	}

	@Test
	void adminCommandsNeedOpAndAHostConfig() throws Exception {
		try (StandInServer a = host(); StandInServer b = new StandInServer("clientName", "B")) {
			a.send("join Alice");
			a.send("do Alice crosstalk host stop");
			a.await("Alice> You do not have the crosstalk.admin.host.stop permission");
			a.send("do Alice crosstalk client stop");
			a.await("Alice> You do not have the crosstalk.admin.client.stop permission");
			a.send("op Alice");
			a.send("do Alice crosstalk host stop");
			a.await("Alice> Stopping CrossTalk host service..");
			a.send("do Alice crosstalk host start");
			a.await("Alice> Restarting CrossTalk host service..");
			a.send("crosstalk host restart");
			a.await("Incorrect parameter, expected start/stop");
			a.send("crosstalk client stop");
			a.await("Stopping CrossTalk client service..");
			a.send("crosstalk client stop");
			a.await("CrossTalk client service is already stopped");
			a.send("crosstalk client restart");
			a.await("Incorrect parameter, expected start/stop");
			b.send("crosstalk host start");
			b.await("This server is not configured to be a host");
		}
	}

	@Test
	void chatReachesTheCrossTalkPlayersOfTheOtherServers() throws Exception {
		// useDisplayNames is set on B only, so B shows Alice as Ally while A shows Bob by name,
		// not Bobby: the receiving server picks the name.
		try (StandInServer a = host(); StandInServer b = new StandInServer("clientName", "B", "useDisplayNames", "true")) {
			a.send("join Alice Ally");
			a.send("do Alice crosstalk");
			b.send("join Bob Bobby");
			b.send("do Bob crosstalk");
			a.await("Alice> This server is now connected");
			b.await("Bob> This server is now connected");
			a.send("chat Alice hello");
			b.await("Bob> \u00a7r[A] Ally: hello");
			b.send("chat Bob hi");
			a.await("Alice> \u00a7r[B] Bob: hi");
		}
	}

	@Test
	void serversJoiningAndLeavingAreAnnounced() throws Exception {
		try (StandInServer a = host()) {
			a.send("join Alice");
			a.send("do Alice crosstalk");
			a.await("Alice> This server is now connected");
			// B stays out of try-with-resources so that closing it happens while A still runs and
			// can announce the departure.
			StandInServer b = new StandInServer("clientName", "B");
			a.await("Alice> B has joined the CrossTalk network");
			b.close();
			a.await("Alice> B has left the CrossTalk network");
		}
	}

	@Test
	void aWrongPassCodeIsRefusedAndThatClientStops() throws Exception {
		try (StandInServer a = host(); StandInServer b = new StandInServer("clientName", "B", "hostPassCode", "wrong", "debug", "true")) {
			// A rejected client counts as stopped, so stop reports that, and start restarts it
			// only to be rejected again.
			b.await("[CTalk Client] Connection to host was rejected");
			b.send("crosstalk client stop");
			b.await("CrossTalk client service is already stopped");
			b.send("crosstalk client start");
			b.await("Restarting CrossTalk client service..");
			b.await("[CTalk Client] Connection to host was rejected");
		}
	}

	/**
	 * Each call wraps the socket in a new ObjectOutputStream, so every packet goes out after its
	 * own stream header.
	 */
	private static void send(Socket socket, int type, String... data) throws Exception {
		new ObjectOutputStream(socket.getOutputStream()).writeObject(new Packet(type, data));
	}

	@Test
	void theHostTakesLocalServersOnlyWhenSetAndServesNoSocketBeforeItsPassCodeNorAfterABadPacket() throws Exception {
		try (StandInServer a = new StandInServer("isHost", "true", "localServersOnly", "true")) {
			a.send("join Alice");
			a.send("do Alice crosstalk");
			a.await("Alice> This server is now connected");
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", StandInServer.PORT).close());
			try (Socket stranger = new Socket("localhost", StandInServer.PORT)) {
				stranger.setSoTimeout(15000);
				// A socket that sends a message and a stats request before any CONN_REQ gets no
				// reply, only end of stream.
				send(stranger, PacketType.MESSAGE, "X", "Eve:Eve", "unasked");
				send(stranger, PacketType.STATS_REQ, "Eve");
				assertEquals(-1, stranger.getInputStream().read());
			}
			try (Socket peer = new Socket("localhost", StandInServer.PORT)) {
				peer.setSoTimeout(15000);
				// CONN_REQ carries the client's name and pass code; "changeme" is accepted because
				// A keeps the default hostPassCode.
				send(peer, PacketType.CONN_REQ, "P", "changeme");
				assertEquals("CONN_ACC", ((Packet) new ObjectInputStream(peer.getInputStream()).readObject()).getData()[0]);
				// await returns the lines since the previous wait, so the stranger's "unasked"
				// message must not have reached Alice.
				assertFalse(a.await("Alice> P has joined").contains("unasked"));
				// A STATS_REQ with no data, even from an accepted peer, makes the host close the
				// connection and announce P leaving.
				send(peer, PacketType.STATS_REQ);
				assertEquals(-1, peer.getInputStream().read());
				a.await("Alice> P has left");
			}
		}
	}

	@Test
	void crossTalkOnJoinSwitchesCrossTalkModeOn() throws Exception {
		// With crossTalkOnJoin, joining already puts Alice in CrossTalk mode, so her first toggle
		// turns it off.
		try (StandInServer server = new StandInServer("crossTalkOnJoin", "true")) {
			server.send("join Alice");
			server.send("do Alice crosstalk");
			server.await("Alice> CrossTalk mode off");
		}
	}

	@Test
	void theHostReportsMetrics() throws Exception {
		try (StandInServer a = host()) {
			a.await("[CrossTalk] Metrics CrossTalk Stats: Hosts=1 Clients=0");
		}
	}
}
