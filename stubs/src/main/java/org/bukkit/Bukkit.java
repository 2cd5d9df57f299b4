// Stand-in for the Bukkit server: the static gate to the one running server.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.entity.Player;

public class Bukkit {

	static Server server;

	public static Logger getLogger() {
		return Logger.getLogger("");
	}

	public static Player getPlayerExact(String name) {
		return server.getPlayerExact(name);
	}
}
