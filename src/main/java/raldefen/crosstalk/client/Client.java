/*
 * Runs as a background thread that holds a socket to the CrossTalk host, retrying every two
 * seconds while running, and relays chat between this server and the network. Each connect attempt
 * opens a socket, sends CONN_REQ with the client name and pass code, then reads packets one at a
 * time and hands each to parsePacket. parsePacket shows messages, stats and join or leave notices
 * to crosstalking players. Outgoing packets go through the synchronized sendPacket.
 * disconnectClient drops the socket but leaves the loop to reconnect, while closeConnection also
 * clears running so the thread ends.
 */
package raldefen.crosstalk.client;

import raldefen.crosstalk.CrossTalk;
import raldefen.crosstalk.packet.Packet;
import raldefen.crosstalk.packet.PacketType;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Client extends Thread {
	
	/**
	 * Cleared only by closeConnection; once false the outer loop ends after its current pass.
	 */
	public boolean running;
	private Socket socket;
	/**
	 * Set when a socket opens and cleared by disconnectClient; it keeps the read loop going.
	 */
	private boolean socketOpen;
	private ObjectInputStream inStream;
	private ObjectOutputStream outStream;
	/**
	 * True only after the host answers CONN_ACC; it gates stats requests and the goodbye packet.
	 */
	public boolean connected;
	
	public Client()
	{
		running = true;
		// The thread starts inside the constructor, so the static settings must already be loaded
		// when a Client is built.
		start();
	}
	
	@Override
	public void run()
	{
		while(running)
		{
			//attempt to reconnect at intervals
			try {
				// The sleep comes first, so even the first attempt waits two seconds, and failed
				// attempts repeat at that pace.
				sleep(2000);
			} catch (InterruptedException e1) {
				/* not a big deal */
			}
			try {
				//start the socket
				if(CrossTalk.debug)
					Bukkit.getLogger().info("[CTalk Client] Opening new socket to host..");
				socket = new Socket(CrossTalk.hostAddress, CrossTalk.hostPort);
				if(CrossTalk.debug)
					Bukkit.getLogger().info("[CTalk Client] Socket opened");
				socketOpen = true;
				
				//send connection request to host
				sendPacket(new Packet(PacketType.CONN_REQ, new String[] {CrossTalk.clientName, CrossTalk.hostPassCode}));
			}
			catch(UnknownHostException ex)
			{
				if(CrossTalk.debug)
					ex.printStackTrace();
			}
			catch(IOException ex)
			{
				if(CrossTalk.debug)
					ex.printStackTrace();
			}
			
			//loop to listen for incoming packets
			while(socketOpen)
			{
				try
				{
					// Each read builds a fresh ObjectInputStream, so the sender must write a new
					// stream header before every object, as sendPacket does. resolveClass admits
					// only Packet, String and String[] and rejects any other class with
					// InvalidClassException.
					inStream = new ObjectInputStream(socket.getInputStream()) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
						{
							String name = desc.getName();
							if(!name.equals(Packet.class.getName()) && !name.equals(String.class.getName()) && !name.equals(String[].class.getName()))
								throw new InvalidClassException(name, "Unexpected class in packet stream");
							return super.resolveClass(desc);
						}
					};
					Packet packet = (Packet)inStream.readObject();
					if(CrossTalk.debug)
						Bukkit.getLogger().info("[CTalk Client] Received packet type " + packet.getType());
					parsePacket(packet);
				}
				catch(IOException | RuntimeException ex)
				{
					// Any IO or runtime failure, including a closed socket or a rejected class,
					// drops the connection; the outer loop then reconnects if running is still
					// true.
					if(CrossTalk.debug)
						ex.printStackTrace();
					disconnectClient();
					
					//wait a few seconds before trying to reconnect
					try {
						sleep(2000);
					} catch (InterruptedException e1) {
						/* not a major issue */
					}
				}
				catch(ClassNotFoundException ex)
				{
					if(CrossTalk.debug)
						ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Synchronized so that callers on different threads cannot interleave the bytes of two
	 * packets; each packet is written on its own ObjectOutputStream.
	 */
	public synchronized void sendPacket(Packet packet)
	{
		if(CrossTalk.debug)
			Bukkit.getLogger().info("[CTalk Client] Sending packet type " + packet.getType());
		try
		{
			outStream = new ObjectOutputStream(socket.getOutputStream());
			outStream.writeObject(packet);
		}
		catch(IOException ex)
		{
			if(CrossTalk.debug)
				ex.printStackTrace();
		}
	}
	
	private void parsePacket(Packet packet)
	{
		int packetType = packet.getType();
		String[] packetData = packet.getData();
		// CONN_REQ_RESP carries CONN_ACC or CONN_REJ in field 0; a rejection calls
		// closeConnection, which stops the client instead of retrying.
		if(packetType == PacketType.CONN_REQ_RESP)
		{
			if(packetData[0].equals("CONN_ACC"))
			{
				if(CrossTalk.debug)
					Bukkit.getLogger().info("[CTalk Client] Connected to CrossTalk network");
				connected = true;
				sendMessageToPlayers("This server is now connected to a CrossTalk network");
			}
			else if(packetData[0].equals("CONN_REJ"))
			{
				if(CrossTalk.debug)
					Bukkit.getLogger().severe("[CTalk Client] Connection to host was rejected");
				closeConnection();
			}
		}
		else if(packetType == PacketType.MESSAGE)
		{
			// Field 1 is "name:displayName"; a limit of 2 keeps later colons in the display name,
			// so "bob:Sir:Bob" gives "bob" and "Sir:Bob".
			String[] names = packetData[1].split(":", 2);
			String message = ChatColor.RESET + "[" + packetData[0] + "] " + (CrossTalk.useDisplayNames ? names[1] : names[0]) + ": " + packetData[2];
			sendMessageToPlayers(message);
		}
		else if(packetType == PacketType.STATS_REQ_RESP)
		{
			// The reply holds the requester in field 0, then triples of server, sent and received;
			// for example, 7 fields hold two servers, read at i = 1 and i = 4. Columns are
			// left-aligned with widths of 28, 8 and 8.
			String messageFormat = "%-28s%-8s%-8s";
			
			//see who the request goes to
			Player player = Bukkit.getPlayerExact(packetData[0]);
			// CONSOLE sends the table to the server log; any other name gets it only while that
			// player is online.
			if(packetData[0].equals("CONSOLE"))
			{
				Bukkit.getLogger().info("------------------ SuperChat Stats ------------------");
				Bukkit.getLogger().info(String.format(messageFormat, new Object[] {"Server", "Sent", "Received"}));
				for(int i = 1; i < packetData.length; i+= 3)
				{
					Bukkit.getLogger().info(String.format(messageFormat, new Object[] {packetData[i], packetData[i + 1], packetData[i + 2]}));
				}
			}
			else
			{
				if(player != null)
				{
					player.sendMessage("------------------ SuperChat Stats ------------------");
					player.sendMessage(String.format(messageFormat, new Object[] {"Server", "Sent", "Received"}));
					for(int i = 1; i < packetData.length; i+= 3)
					{
						player.sendMessage(String.format(messageFormat, new Object[] {packetData[i], packetData[i + 1], packetData[i + 2]}));
					}
				}
			}
		}
		else if(packetType == PacketType.CLIENT_CONN)
		{
			String message = CrossTalk.serverJoins.replace("{server}", packetData[0]);
			sendMessageToPlayers(message);
		}
		else if(packetType == PacketType.CLIENT_DC)
		{
			String message = CrossTalk.serverLeaves.replace("{server}", packetData[0]);
			sendMessageToPlayers(message);
		}
		else if(packetType == PacketType.SERVER_DC)
		{
			// Only the socket is dropped here; running stays true, so the outer loop keeps trying
			// to reconnect.
			disconnectClient();
		}
	}
	
	private void sendMessageToPlayers(String message)
	{
		// The copy lets the loop run without holding the synchronized list while the server thread
		// changes it; players who are no longer online are skipped.
		ArrayList<String> tempPlayerList = new ArrayList<String>(CrossTalk.crossTalkPlayers);
		for(String playerName : tempPlayerList)
		{
			Player player = Bukkit.getPlayerExact(playerName);
			if(player != null)
				player.sendMessage(message);
		}
		tempPlayerList.clear();
	}
	
	public void requestStats(String player)
	{
		if(connected)
			sendPacket(new Packet(PacketType.STATS_REQ, new String[] {player}));
	}
	
	/**
	 * Clearing the flags first ends the read loop. Closing the socket also makes a read blocked on
	 * this thread fail, and that failure returns control to the outer loop.
	 */
	public void disconnectClient()
	{
		if(CrossTalk.debug)
			Bukkit.getLogger().info("[CTalk Client] Disconnecting client");
		
		//notify the players that the connection has been cut
		sendMessageToPlayers("This server is no longer connected to a CrossTalk network");
		
		//close sockets
		try
		{
			socketOpen = false;
			connected = false;
			if(inStream != null)
				inStream.close();
			if(outStream != null)
				outStream.close();
			if(socket != null)
				socket.close();
		}
		catch(IOException ex)
		{
			if(CrossTalk.debug)
				ex.printStackTrace();
		}
	}
	
	/**
	 * Order matters: the goodbye packet goes out while the socket is still open, and running is
	 * cleared before disconnecting so the loop does not reconnect.
	 */
	public void closeConnection()
	{
		if(CrossTalk.debug)
			Bukkit.getLogger().info("[CTalk Client] Stopping client");
		
		//send goodbye packet
		if(connected)
			sendPacket(new Packet(PacketType.CLIENT_DC, null));
		
		//stop loop
		running = false;
		
		//disconnect
		disconnectClient();
	}
	
	/**
	 * Builds the field layout [clientName, "name:displayName", message] that the MESSAGE branch of
	 * parsePacket reads on receiving servers.
	 */
	public void packageMessage(String playerName, String playerDisplayName, String message)
	{
		Packet packet = new Packet(PacketType.MESSAGE, new String[] {CrossTalk.clientName, playerName + ":" + playerDisplayName, message});
		sendPacket(packet);
	}
}
