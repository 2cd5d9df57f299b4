// Stand-in for the Bukkit server: loads the plugin jars in plugins/, enables them and takes console lines until "stop".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<String, Command> commands = new HashMap<String, Command>();
	private final Map<String, String> permissionDefaults = new HashMap<String, String>();
	private final Set<String> ops = new HashSet<String>();
	private final Map<String, Player> players = new ConcurrentHashMap<String, Player>();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			System.out.println(message);
		}

		public boolean hasPermission(String permission) {
			return true;
		}
	};

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers() {
		return players.values();
	}

	public Player getPlayerExact(String name) {
		return players.get(name);
	}

	/**
	 * A default of "not op" grants the permission to ops here, while Bukkit grants it to players
	 * who are not op.
	 */
	public boolean permits(String player, String permission) {
		String byDefault = permissionDefaults.get(permission);
		return "true".equals(byDefault) || ops.contains(player) && !"false".equals(byDefault);
	}

	@SuppressWarnings("unchecked")
	private void load(File file) throws Exception {
		Map<String, Object> description;
		try (JarFile jar = new JarFile(file)) {
			description = new Yaml().load(jar.getInputStream(jar.getEntry("plugin.yml")));
		}
		String name = (String) description.get("name");
		ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Server.class.getClassLoader());
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
		plugin.init(this, name, new File("plugins", name));
		Map<String, Map<String, Object>> commandList = (Map<String, Map<String, Object>>) description.get("commands");
		for (Map.Entry<String, Map<String, Object>> command : commandList.entrySet()) {
			commands.put(command.getKey(), new Command(plugin, (String) command.getValue().get("usage")));
		}
		Map<String, Map<String, Object>> permissionList = (Map<String, Map<String, Object>>) description.get("permissions");
		for (Map.Entry<String, Map<String, Object>> permission : permissionList.entrySet()) {
			permissionDefaults.put(permission.getKey(), String.valueOf(permission.getValue().get("default")));
		}
		plugins.add(plugin);
	}

	/**
	 * Runs onCommand without checking the command's plugin.yml permission or resolving aliases,
	 * both of which Bukkit does before calling the plugin.
	 */
	private void dispatch(CommandSender sender, String line) {
		String[] words = line.split(" ");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command");
		} else if (!command.plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
			sender.sendMessage(command.usage.replace("<command>", words[0]));
		}
	}

	private void take(String line) throws Exception {
		String[] words = line.split(" ", 3);
		Player player = words.length > 1 ? players.get(words[1]) : null;
		if (words[0].equals("join")) {
			player = new Player(this, words[1], words.length > 2 ? words[2] : words[1]);
			players.put(words[1], player);
			System.out.println(words[1] + " joined the game");
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (words[0].equals("op")) {
			ops.add(words[1]);
		} else if (words[0].equals("quit")) {
			players.remove(words[1]);
			System.out.println(words[1] + " left the game");
		} else if (words[0].equals("chat") && player != null) {
			System.out.println("<" + player.getDisplayName() + "> " + words[2]);
			// The chat event fires on the console-reading thread and finishes before the next
			// line, whereas Bukkit fires AsyncPlayerChatEvent for player chat off the main thread.
			pluginManager.callEvent(new AsyncPlayerChatEvent(player, words[2]));
		} else if (words[0].equals("do") && player != null) {
			dispatch(player, words[2]);
		} else {
			dispatch(console, line);
		}
	}

	public static void main(String[] args) throws Exception {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			public void publish(LogRecord record) {
				String name = record.getLoggerName();
				System.out.println("[" + record.getLevel() + "] " + (name.isEmpty() ? "" : "[" + name + "] ") + record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
		Server server = new Server();
		Bukkit.server = server;
		File[] files = new File("plugins").listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().endsWith(".jar")) {
				server.load(file);
			}
		}
		for (JavaPlugin plugin : server.plugins) {
			plugin.onEnable();
		}
		System.out.println("Done");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			try {
				server.take(line.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (JavaPlugin plugin : server.plugins) {
			plugin.onDisable();
		}
		System.exit(0);
	}
}
