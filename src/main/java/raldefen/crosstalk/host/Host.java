/*
 * Accepts TCP sockets on its own thread and starts a HostToClientConnection thread for each one.
 * Static methods keep the shared list of registered connections. removeClient tells the remaining
 * connections through a CLIENT_DC packet, and sendToAllClients relays a packet to all listed
 * connections except the sender. stopHost closes every connection before closing the listener.
 */
package raldefen.crosstalk.host;

import raldefen.crosstalk.CrossTalk;
import raldefen.crosstalk.packet.Packet;
import raldefen.crosstalk.packet.PacketType;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;

public class Host extends Thread {

	/**
	 * The list is shared by all connection threads. The class lock on the static synchronized
	 * methods keeps it fixed while they check or index it.
	 */
	private static List<HostToClientConnection> clients = Collections.synchronizedList(new ArrayList<HostToClientConnection>());
	public static ServerSocket serverSocket;
	public boolean active;
	private CrossTalk plugin;

	public Host(CrossTalk plugin) {
		this.plugin = plugin;
		// The listener thread starts at once from the constructor, with no separate call needed.
		this.start();
	}

	public void run() {
		try {
			// The backlog is 50. With localServersOnly set, the socket binds to loopback only;
			// otherwise a null address accepts on all local addresses. If binding fails, active
			// stays false and the loop below never runs.
			serverSocket = new ServerSocket(CrossTalk.hostPort, 50, CrossTalk.localServersOnly ? InetAddress.getLoopbackAddress() : null);
			active = true;
		} catch (IOException e) {
			if (CrossTalk.debug) {
				e.printStackTrace();
			}
		}
		while (active) {
			try {
				Socket socket = serverSocket.accept();
				if (CrossTalk.debug) {
					Bukkit.getLogger().info("[CTalk Host] New socket accepted");
				}
				HostToClientConnection connection = new HostToClientConnection(plugin, socket);
				connection.start();
				if (CrossTalk.debug) {
					Bukkit.getLogger().info("[CTalk Host] Connected ID " + connection.getId() + " started");
				}
			} catch (IOException e) {
				if (CrossTalk.debug) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static synchronized void addClient(HostToClientConnection connection) {
		if (!clients.contains(connection)) {
			clients.add(connection);
			if (CrossTalk.debug) {
				Bukkit.getLogger().info("[CTalk Host] There are now " + clients.size() + " client(s) connected");
			}
		}
	}
	
	public static synchronized void removeClient(HostToClientConnection connection) {
		if (clients.contains(connection)) {
			clients.remove(connection);
			Packet packet = new Packet(PacketType.CLIENT_DC, new String[]{connection.clientName});
			Host.sendToAllClients(connection, packet);
			if (CrossTalk.debug) {
				Bukkit.getLogger().info("[CTalk Host] There are now " + clients.size() + " client(s) connected");
			}
		}
	}
	
	public static void sendToAllClients(HostToClientConnection hostConnection, Packet packet) {
		// Iterates over a copy, so a connection removed mid-broadcast does not disturb the loop.
		ArrayList<HostToClientConnection> tempClientList = new ArrayList<HostToClientConnection>(clients);
		for (HostToClientConnection connection : tempClientList) {
			if (hostConnection != connection) {
				if (CrossTalk.debug) {
					Bukkit.getLogger().info("[CTalk Host] Sending packet to connection ID " + connection.getId());
				}
				connection.sendPacket(packet);
			}
		}
		tempClientList.clear();
	}
	
	public void closeAllConnections() {
		ArrayList<HostToClientConnection> tempClientList = new ArrayList<HostToClientConnection>(clients);
		for (HostToClientConnection connection : tempClientList) {
			connection.closeConnection();
		}
		tempClientList.clear();
	}
	
	public void stopHost() {
		try {
			closeAllConnections();
			// Cleared before the close, so the accept failure that the close causes ends the loop
			// instead of retrying.
			active = false;
			serverSocket.close();
		} catch (IOException e) {
			if (CrossTalk.debug) {
				e.printStackTrace();
			}
		}
	}
	
	public static synchronized String[] gatherStats(String playerName) {
		Bukkit.getLogger().info("Clients size: " + clients.size());
		// First entry is the requesting player, then name/sent/received per client
		String[] stats = new String[clients.size()*3+1];
		stats[0] = playerName;
		// With two clients the array has 7 slots: the player, then name, sent and received for
		// each client.
		for (int i = 0;i<clients.size();i++) {
			stats[i*3+1] = clients.get(i).clientName;
			stats[i*3+2] = clients.get(i).sentPackets+"";
			stats[i*3+3] = clients.get(i).receivedPackets+"";
		}
		return stats;
	}

	public int getClientCount() {
		return clients.size();
	}

}
