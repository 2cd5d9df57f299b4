/*
 * Links player events to CrossTalk's static state. When crossTalkOnJoin is set, a joining player
 * with crosstalk.talk is enrolled by name in the crosstalk player list. Chat from an enrolled name
 * goes to the client's packageMessage.
 */
package raldefen.crosstalk.client;

import raldefen.crosstalk.CrossTalk;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerListener implements Listener {
	
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event)
	{
		Player player = event.getPlayer();
		// The contains check stops a rejoining player's name from being added twice.
		if(CrossTalk.crossTalkOnJoin && player.hasPermission("crosstalk.talk") && !CrossTalk.crossTalkPlayers.contains(player.getName()))
			CrossTalk.addCrossTalkPlayers(player.getName());
	}
	
	@EventHandler
	public void onPlayerChat(AsyncPlayerChatEvent event)
	{
		Player player = event.getPlayer();
		if(CrossTalk.crossTalkPlayers.contains(player.getName()) && CrossTalk.client != null && CrossTalk.client.connected)
			CrossTalk.client.packageMessage(player.getName(), player.getDisplayName(), event.getMessage());
	}
}
