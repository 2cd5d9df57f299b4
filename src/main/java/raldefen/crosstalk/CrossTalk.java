/*
 * Runs as the Bukkit plugin entry point: it reads config.yml into static fields, starts a Host
 * when configured as host and a Client when set to connect on start, and tracks which players have
 * cross-server chat turned on. The static fields are the state shared with the Client thread, so
 * loadSettings has to run before either service is built, and onEnable keeps that order. The
 * /crosstalk command toggles a player's mode or starts and stops the two services at runtime.
 * onDisable cancels scheduled tasks and shuts both services down.
 */
package raldefen.crosstalk;

import raldefen.crosstalk.client.Client;
import raldefen.crosstalk.client.PlayerListener;
import raldefen.crosstalk.host.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class CrossTalk extends JavaPlugin {
	
	//players with crosstalk mode on
	public static List<String> crossTalkPlayers;
	
	//host vars
	private static boolean isHost;
	
	/**
	 * Host connection settings; Client opens its socket with the address and port and sends the
	 * pass code in its CONN_REQ packet.
	 */
	public static String hostAddress;
	public static int hostPort;
	public static String hostPassCode;
	public static boolean localServersOnly;
	
	//client vars
	public static String clientName;
	/**
	 * Only consulted in onEnable to decide whether a Client starts automatically.
	 */
	private static boolean connectOnStart;
	/**
	 * When true, the first enable adds every online player holding crosstalk.talk to the list.
	 */
	public static boolean crossTalkOnJoin;
	/**
	 * Client uses it to choose the display-name half of the "name:displayName" field in incoming
	 * messages.
	 */
	public static boolean useDisplayNames;
	
	//command messages
	public static String serverJoins;
	public static String serverLeaves;
	public static String playerJoins;
	public static String playerLeaves;
	
	//debug mode
	public static boolean debug;
	
	//server and client obj
	public static Host host;
	public static Client client;
	
	//plugin stats
	private static Metrics metrics;
	
	@Override
	public void onEnable()
	{
		// Settings must load first, because the Client constructor starts its thread at once and
		// that thread reads these static values.
		loadSettings();
		
		//load player listener
		getServer().getPluginManager().registerEvents(new PlayerListener(), this);
		
		//load host
		if(isHost && (host == null || !host.active))
			host = new Host(this);
		
		//load client
		if(connectOnStart && (client == null || !client.running))
			client = new Client();
		
		//load crosstalking players
		if(crossTalkPlayers == null)
		{
			// Synchronized because the Client thread reads the list while the server thread adds
			// and removes names; it is built only when still null, so a later enable keeps
			// existing entries.
			crossTalkPlayers = Collections.synchronizedList(new ArrayList<String>());
			if(crossTalkOnJoin)
			{
				for(Player player : getServer().getOnlinePlayers())
				{
					if(player.hasPermission("crosstalk.talk"))
						crossTalkPlayers.add(player.getName());
				}
			}
		}
		
		//load plugin metrics
		if(metrics == null && host != null)
			startMetrics();
		
		getLogger().info("CrossTalk plugin enabled");
	}
	
	/**
	 * Plots a constant 1 for Hosts and the host's current client count for Clients. onEnable calls
	 * it only when host is non-null, which the Clients plotter depends on. IO failures are ignored
	 * unless debug is on.
	 */
	private void startMetrics()
	{
		try
		{
			metrics = new Metrics(this);
			Metrics.Graph stats = metrics.createGraph("CrossTalk Stats");
			
			stats.addPlotter(new Metrics.Plotter("Hosts"){
				@Override
				public int getValue() {
					return 1;
				}
			});
			
			stats.addPlotter(new Metrics.Plotter("Clients"){
				@Override
				public int getValue() {
					// Read each time metrics reports, so a host replaced by the start command is
					// the one counted.
					return CrossTalk.host.getClientCount();
				}
			});
			
			metrics.start();
		}
		catch(IOException e)
		{
			if(debug)
				e.printStackTrace();
		}
	}
	
	/**
	 * Cancels this plugin's scheduled tasks, then closes the client, which sends a goodbye packet
	 * if connected, and stops the host; the static fields stay set for a later enable.
	 */
	@Override
	public void onDisable()
	{
		//stop bukkit tasks
		getServer().getScheduler().cancelTasks(this);
		
		//stop client
		if(client != null)
			client.closeConnection();
		
		//stop host
		if(isHost && host != null)
			host.stopHost();
	}
	
	/**
	 * Commands
	 * /crosstalk 						- Toggle player crosstalk mode
	 * /crosstalk help 					- Plugin help information
	 * /crosstalk stats 				- Request stats from connected network
	 * /crosstalk client start 			- Start the client service
	 * /crosstalk client stop 			- Stop the client service
	 * /crosstalk host start 			- Start the host service
	 * /crosstalk host stop 			- Stop the host service
	 */
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

		//crosstalk
		if(args.length == 0)
		{
			// A bare /crosstalk toggles the sender's name in crossTalkPlayers; for example, a
			// player already listed is removed and sent playerLeaves.
			if(sender instanceof Player)
			{
				if(sender.hasPermission("crosstalk.talk"))
				{
					if(crossTalkPlayers.contains(sender.getName()))
					{
						//turn crosstalk off
						removeCrossTalkPlayers(sender.getName());
						sender.sendMessage(playerLeaves);
					}
					else
					{
						//turn crosstalk on
						addCrossTalkPlayers(sender.getName());
						sender.sendMessage(playerJoins);
					}
				}
				else
				{
					sender.sendMessage("You do not have the crosstalk.talk permission");
				}
			}
			else
			{
				sender.sendMessage("This command can only be used by players");
			}
		}
		//help
		else if(args[0].toLowerCase().equals("help"))
		{
			if(sender.hasPermission("crosstalk.help"))
			{
				sender.sendMessage("-------------- CrossTalk Command Help --------------");
				sender.sendMessage("/crosstalk help - CrossTalk commands");
				sender.sendMessage("/crosstalk stats - CrossTalk network stats");
				sender.sendMessage("/crosstalk client start - Start the client service");
				sender.sendMessage("/crosstalk client stop - Stop the client service");
				sender.sendMessage("/crosstalk host start - Start the host service");
				sender.sendMessage("/crosstalk host stop - Stop the host service");
			}
			else
			{
				sender.sendMessage("You do not have the crosstalk.help permission");
			}
		}
		//stats
		else if(args[0].toLowerCase().equals("stats"))
		{
			if(sender.hasPermission("crosstalk.stats"))
			{
				// The request carries the sender's name so the reply can be routed back, with
				// CONSOLE meaning the server console.
				if(client != null)
				{
					if(client.connected)
						client.requestStats(sender.getName());
					else
						sender.sendMessage("CrossTalk client service is running but isn't able to connect to a CrossTalk network. If this continues for me than a few minutes please contact your nearest server admin.");
				}
				else
					sender.sendMessage("CrossTalk client service is not running");
			}
			else
			{
				sender.sendMessage("You do not have the crosstalk.stats permission");
			}
		}
		//client
		else if(args[0].toLowerCase().equals("client") && args.length == 2)
		{
			//start
			if(args[1].toLowerCase().equals("start"))
			{
				if(sender.hasPermission("crosstalk.admin.client.start"))
				{
					// A stopped client thread cannot be started again, so a fresh Client replaces
					// it; a running one is only reported on.
					if(client == null)
					{
						sender.sendMessage("CrossTalk client service starting..");
						client = new Client();
					}
					else if(!client.running)
					{
						sender.sendMessage("Restarting CrossTalk client service..");
						client = new Client();
					}
					else if(client.connected)
						sender.sendMessage("CrossTalk client service is connected to a CrossTalk network");
					else
						sender.sendMessage("CrossTalk client service is running but isn't able to connect to a CrossTalk network. If this continues for me than a few minutes please contact your nearest server admin.");
				}
				else
				{
					sender.sendMessage("You do not have the crosstalk.admin.client.start permission");
				}
			}
			//stop
			else if(args[1].toLowerCase().equals("stop"))
			{
				if(sender.hasPermission("crosstalk.admin.client.stop"))
				{
					if(client == null)
					{
						sender.sendMessage("CrossTalk client service is not running");
					}
					else if(client.running)
					{
						sender.sendMessage("Stopping CrossTalk client service..");
						client.closeConnection();
					}
					else if(!client.running)
					{
						sender.sendMessage("CrossTalk client service is already stopped");
					}
				}
				else
				{
					sender.sendMessage("You do not have the crosstalk.admin.client.stop permission");
				}
			}
			//other
			else
			{
				sender.sendMessage("Incorrect parameter, expected start/stop");
			}
		}
		//host
		else if(args[0].toLowerCase().equals("host") && args.length == 2)
		{
			//verify host in config
			if(isHost)
			{
				//start
				if(args[1].toLowerCase().equals("start"))
				{
					if(sender.hasPermission("crosstalk.admin.host.start"))
					{
						// As with the client, an inactive host is replaced by a new Host instead
						// of being reused.
						if(host == null)
						{
							sender.sendMessage("Starting CrossTalk host service..");
							host = new Host(this);
						}
						else if(!host.active)
						{
							sender.sendMessage("Restarting CrossTalk host service..");
							host = new Host(this);
						}
						else if(host.active)
							sender.sendMessage("CrossTalk host service is active and awaiting connections");
					}
					else
					{
						sender.sendMessage("You do not have the crosstalk.admin.host.start permission");
					}
				}
				//stop
				else if(args[1].toLowerCase().equals("stop"))
				{
					if(sender.hasPermission("crosstalk.admin.host.stop"))
					{
						if(host == null)
						{
							sender.sendMessage("CrossTalk host service is not running");
						}
						else if(host.active)
						{
							sender.sendMessage("Stopping CrossTalk host service..");
							host.closeAllConnections();
							host.stopHost();
						}
					}
					else
					{
						sender.sendMessage("You do not have the crosstalk.admin.host.stop permission");
					}
				}
				//other
				else
				{
					sender.sendMessage("Incorrect parameter, expected start/stop");
				}
			}
			else
			{
				sender.sendMessage("This server is not configured to be a host");
			}
		}
		else
		{
			// Returning false makes Bukkit show the command's usage text; this covers unknown
			// subcommands and client or host without exactly one more argument.
			return false;
		}
		return true;
	}
	
	/**
	 * saveDefaultConfig writes the bundled config only when none exists, so edits on disk are
	 * kept; every value is re-read on each enable.
	 */
	private void loadSettings()
	{
		//load the config
		saveDefaultConfig();
		FileConfiguration config = getConfig();
		
		//load host vars
		isHost = config.getBoolean("host.isHost");
		hostAddress = config.getString("host.hostAddress");
		hostPort = config.getInt("host.hostPort");
		hostPassCode = config.getString("host.hostPassCode");
		localServersOnly = config.getBoolean("host.localServersOnly");
		
		//load client vars
		clientName = config.getString("client.clientName");
		connectOnStart = config.getBoolean("client.connectOnStart");
		crossTalkOnJoin = config.getBoolean("client.crossTalkOnJoin");
		useDisplayNames = config.getBoolean("client.useDisplayNames");
		
		//crosstalk messages
		serverJoins = config.getString("client.messages.serverJoins");
		serverLeaves = config.getString("client.messages.serverLeaves");
		playerJoins = config.getString("client.messages.playerJoins");
		playerLeaves = config.getString("client.messages.playerLeaves");
		
		//debug mode
		debug = config.getBoolean("debug");
	}
	
	/**
	 * Adds by name without a duplicate check; onCommand only calls it after contains has returned
	 * false.
	 */
	public static void addCrossTalkPlayers(String player)
	{
		crossTalkPlayers.add(player);
	}
	
	/**
	 * Removes the first matching name, if any.
	 */
	public static void removeCrossTalkPlayers(String player)
	{
		crossTalkPlayers.remove(player);
	}
}
