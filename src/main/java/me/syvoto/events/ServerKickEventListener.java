/*
 * Replaces kicks from backend servers, when enabled by General.useKickOverride: the first
 * groupKick entry "prefix_target" whose prefix appears in the player's current server name cancels
 * the kick and sends the player to the emptiest online server matching target, or disconnects them
 * if target is "exit". Example: "BedWars_Lobby" moves a player kicked on BedWars-3 to the least
 * full "Lobby" server. With no match, the player is told helps.OtherError and sent to a "Limbo"
 * server.
 */
package me.syvoto.events;

import me.syvoto.TGSBungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class ServerKickEventListener implements Listener {
    TGSBungee plugin;

    public ServerKickEventListener(TGSBungee plugin) {
        this.plugin = plugin;
    }

    /**
     * Priority 65 is above HIGHEST (64), so this runs after handlers at the standard priorities.
     */
    @EventHandler(priority = 65)
    public void onServerKickEvent(ServerKickEvent event) {
        if (event == null || event.getPlayer() == null || event.getPlayer().getServer() == null || event.getPlayer().getServer().getInfo() == null
                || event.getPlayer().getServer().getInfo().getName() == null)
            return;
        String message = TGSBungee.files.getMSG().getString("helps.Kick");

        for (String groupKick : TGSBungee.files.getCFG().getStringList("groupKick")) {
            if (event.getPlayer().getServer().getInfo().getName().contains(groupKick.split("_")[0])) {
                event.setCancelled(true);
                if (groupKick.split("_")[1].equalsIgnoreCase("exit")) {
                    if (event.getKickReasonComponent() != null) {
                        // The kick reason is kept when present; helps.Kick is used only when it is
                        // missing.
                        event.getPlayer().disconnect(new TextComponent(event.getKickReasonComponent()));
                    } else {
                        event.getPlayer().disconnect(new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));
                    }
                }
                event.setCancelServer(ServerHelper.getServer(groupKick.split("_")[1]));
                return;
            }
        }

        event.setCancelled(true);

        event.getPlayer().sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', TGSBungee.files.getMSG().getString("helps.OtherError"))));

        event.setCancelServer(ServerHelper.getServer("Limbo"));
    }
}
