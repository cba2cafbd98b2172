package me.syvoto.cmd;

import me.syvoto.TGSBungee;
import me.syvoto.events.ServerHelper;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Registered as /hub; takes no arguments.
 */
public class HubCommand extends Command {

    public HubCommand() {
        super("hub");
    }

    /**
     * Sends the player to the least-loaded online Lobby server; without one the player stays and
     * gets helps.NoLobby. Players on a server whose name contains "Auth" get nothing; non-player
     * senders are ignored.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            ProxiedPlayer player = (ProxiedPlayer) sender;
            // "Auth" anywhere in the current server's name matches, e.g. "Auth-1".
            if (player.getServer().getInfo().getName().contains("Auth"))
                return;
            // Null when no Lobby server is known, as on a proxy with no updater running.
            ServerInfo lobby = ServerHelper.getServer("Lobby");
            if (lobby == null) {
                player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', TGSBungee.files.getMSG().getString("helps.NoLobby"))));
            } else {
                player.connect(lobby);
            }
        }
    }
}
