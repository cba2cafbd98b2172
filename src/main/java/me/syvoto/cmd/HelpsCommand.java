/*
 * Handles the "helps" command by sending each line of helps.Help from the messages file, with '&'
 * color codes translated, to a player; senders that are not players get nothing.
 */
package me.syvoto.cmd;

import me.syvoto.TGSBungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class HelpsCommand extends Command {

    public HelpsCommand() {
        super("helps");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (sender instanceof ProxiedPlayer) {
            // Players on a server whose name contains "Auth" get no help text.
            if (((ProxiedPlayer) sender).getServer().getInfo().getName().contains("Auth"))
                return;
            try {
                for (String message : TGSBungee.files.getMSG().getStringList("helps.Help")) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', message)));
                }
            } catch (NullPointerException ex) {
                TGSBungee.log("No search command, ex - " + ex.getLocalizedMessage());
            }
        }
    }
}
