/*
 * Serves one accepted socket on its own thread, reading serialized Packet objects and acting on
 * them through parsePacket. A client counts as registered only after a CONN_REQ with the right
 * pass code sets clientName. A task scheduled in the constructor closes the connection if that has
 * not happened within 100 ticks.
 */
package raldefen.crosstalk.host;

import raldefen.crosstalk.CrossTalk;
import raldefen.crosstalk.packet.Packet;
import raldefen.crosstalk.packet.PacketType;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitTask;

public class HostToClientConnection extends Thread {

	private Socket socket;
	private boolean connected;
	private ObjectInputStream inStream;
	private ObjectOutputStream outStream;
	public String clientName;
	public int sentPackets = 0;
	public int receivedPackets = 0;
	private BukkitTask checkConnTask;

	public HostToClientConnection(CrossTalk plugin, Socket socket) {
		this.socket = socket;
		this.connected = true;
		// Timeout check runs after 100 server ticks
		checkConnTask = plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
			public void run() {
				if (connected && clientName == null) {
					if (CrossTalk.debug) {
						Bukkit.getLogger().info("[CTalk HostConnection] Connection timeout on connection " + HostToClientConnection.this.getId());
					}
					closeConnection();
				}
			}
		}, 100L);
	}

	public void run() {
		while (connected) {
			try {
				// A new stream per read matches sendPacket, which writes each packet through a new
				// ObjectOutputStream with its own header. Only the Packet, String and String[]
				// classes may be resolved.
				inStream = new ObjectInputStream(socket.getInputStream()) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!name.equals(Packet.class.getName()) && !name.equals(String.class.getName()) && !name.equals(String[].class.getName())) {
							throw new InvalidClassException(name, "Unexpected class in packet stream");
						}
						return super.resolveClass(desc);
					}
				};
				this.sentPackets++;
				Packet packet = (Packet) inStream.readObject();
				if (CrossTalk.debug) {
					Bukkit.getLogger().info("[CTalk HostConnection] Received packet type " + packet.getType());
				}
				parsePacket(packet);
			} catch (IOException | RuntimeException e) {
				if (CrossTalk.debug) {
					e.printStackTrace();
				}
				closeConnection();
			} catch (ClassNotFoundException e) {
				if (CrossTalk.debug) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Synchronized because broadcasts from other connection threads may send on this socket at
	 * once. A failed write is only logged.
	 */
	public synchronized void sendPacket(Packet packet) {
		if (CrossTalk.debug) {
			Bukkit.getLogger().info("[CTalk HostConnection] Sending packet type " + packet.getType());
		}
		try {
			outStream = new ObjectOutputStream(socket.getOutputStream());
			this.receivedPackets++;
			outStream.writeObject(packet);
		} catch (IOException e) {
			if (CrossTalk.debug) {
				e.printStackTrace();
			}
		}
	}

	public void closeConnection() {
		checkConnTask.cancel();
		if (CrossTalk.debug) {
			Bukkit.getLogger().info("[CTalk HostConnection] Closing connection " + this.getId());
		}
		// A second call, as when the closed stream makes the blocked read throw, finds the
		// connection already removed and sends no further CLIENT_DC.
		Host.removeClient(this);
		try {
			connected = false;
			if (inStream != null) {
				inStream.close();
			}
			if (outStream != null) {
				outStream.close();
			}
			socket.close();
		} catch (IOException e) {
			if (CrossTalk.debug) {
				e.printStackTrace();
			}
		}
	}

	private void parsePacket(Packet packet) {
		int packetType = packet.getType();
		String[] packetData = packet.getData();
		if (packetType == PacketType.CONN_REQ) {
			// Index 0 holds the client name and index 1 the pass code. A rejected connection was
			// never added, so its close broadcasts nothing.
			if (CrossTalk.hostPassCode.equals(packetData[1])) {
				this.clientName = packetData[0];
				Host.addClient(this);
				Host.sendToAllClients(this, new Packet(PacketType.CLIENT_CONN, new String[]{packetData[0]}));
				sendPacket(new Packet(PacketType.CONN_REQ_RESP, new String[]{"CONN_ACC"}));
			} else {
				sendPacket(new Packet(PacketType.CONN_REQ_RESP, new String[]{"CONN_REJ"}));
				closeConnection();
			}
		} else if (packetType == PacketType.MESSAGE && clientName != null) {
			Host.sendToAllClients(this, packet);
		} else if (packetType == PacketType.STATS_REQ && clientName != null) {
			String[] stats = Host.gatherStats(packetData[0]);
			// stats[0] is the requester name from the request, so a null name gets no reply.
			if (stats[0] != null) {
				sendPacket(new Packet(PacketType.STATS_REQ_RESP, stats));
			}
		}
	}

}
