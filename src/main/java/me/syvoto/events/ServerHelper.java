/*
 * Finds, among the polled servers whose name contains the given text and whose status is exactly
 * "online", the one with the fewest players and returns the proxy's ServerInfo for it, or null if
 * none matches.
 */
package me.syvoto.events;

import me.syvoto.TGSBungee;
import me.syvoto.models.ServerModel;

import net.md_5.bungee.api.config.ServerInfo;

public class ServerHelper {
    public static ServerInfo getServer(String server) {
        ServerModel result = null;
        for (ServerModel temp : TGSBungee.servers) {
            if (temp.getName().contains(server) && temp.getStatus().equals("online")) {
                if (result == null) {
                    result = temp;
                } else {
                    // Strict less-than keeps the earlier entry on a tie.
                    if (temp.getNowPlayer() < result.getNowPlayer()) {
                        result = temp;
                    }
                }
            }
        }
        if (result != null) {
            return TGSBungee.plugin.getProxy().getServerInfo(result.getName());
        }
        return null;
    }
}
