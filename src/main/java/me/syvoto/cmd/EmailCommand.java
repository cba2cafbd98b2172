/*
 * Provides the /email command, which stores a player's address in emails.yml inside the plug-in's
 * data folder and answers with a coloured line from the messages file.
 */
package me.syvoto.cmd;

import java.io.File;
import java.io.IOException;

import me.syvoto.TGSBungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class EmailCommand extends Command {
    TGSBungee plugin;

    public EmailCommand(TGSBungee plugin) {
        super("email");
        this.plugin = plugin;
    }

    /**
     * Keeps the address under the player's name in emails.yml, replacing an earlier one. An
     * address without '@' stores nothing and gets the usage line; non-player senders are ignored.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!(sender instanceof ProxiedPlayer))
            return;
        // The key starts as the usage line and changes only after a successful save, so no
        // argument, or "nowhere" with no '@', ends with the usage line.
        String message = "helps.EmailUsage";
        if (args.length > 0 && args[0].contains("@")) {
            // The file is read again on every call, so addresses that other players saved stay in
            // it when this one is written back.
            File file = new File(plugin.getDataFolder(), "emails.yml");
            ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);
            try {
                // The file is missing until the first valid call, which then creates it from an
                // empty Configuration.
                Configuration emails = file.exists() ? yaml.load(file) : new Configuration();
                emails.set(sender.getName(), args[0]);
                yaml.save(emails, file);
                message = "helps.EmailSaved";
            } catch (IOException ex) {
                ex.printStackTrace();
                // After an I/O failure the player gets no reply at all, because this returns
                // before the message is sent.
                return;
            }
        }
        // The text comes from messages.yml and its '&' colour codes become '§' codes, so the saved
        // key reaches the player as "§aYour e-mail address was saved".
        sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', TGSBungee.files.getMSG().getString(message))));
    }
}
