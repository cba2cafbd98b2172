/*
 * A BungeeCord plugin that loads its config and messages, registers commands and listeners, and on
 * a proxy whose name contains "Proxy-1" keeps lists of CloudNet servers and lobbies fresh from a
 * background thread. Backend servers query those lists over "tgs:channel", and messages sent on
 * "tps:channel" are relayed to every server. The lists and module switches live in static fields
 * read by other classes, such as ServerHelper. The updater thread sleeps before its first pass,
 * and staticRunnable, called right after startUpdate, assigns the runnable that this pass invokes.
 */
package me.syvoto;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;
import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import me.syvoto.cmd.EmailCommand;
import me.syvoto.cmd.HelpsCommand;
import me.syvoto.cmd.HubCommand;
import me.syvoto.events.ServerKickEventListener;
import me.syvoto.models.ServerModel;
import me.syvoto.utils.Files;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.event.EventHandler;

public final class TGSBungee extends Plugin implements Listener {

    public static Files files;
    /**
     * Module switches read once from modules.* in onEnable; auth gates the email command and party
     * gates the "tps:channel" registration.
     */
    public static boolean gui, auth, party;
    /**
     * True while a "tgs:channel" request is being answered; the updater skips its pass while it is
     * set.
     */
    public static boolean isGetInfo;
    public static TGSBungee plugin;
    /**
     * Built aside by the updater thread and swapped in whole, so readers on event threads never
     * see a list being filled.
     */
    public static volatile List<ServerModel> servers, lobbys;
    public static HashMap<String, String> serversOnline, lobbysOnline;
    private Boolean isWork = false;
    /**
     * Set in onEnable from the proxy's folder name; it decides whether this proxy polls CloudNet.
     */
    private String nameProxy = null;

    /**
     * Polling thread, created only on the "Proxy-1" proxy and stopped by the interrupt in
     * onDisable.
     */
    Thread updater;
    Runnable mainRunnable;

    @Override
    public void onEnable() {
        plugin = this;
        // proxy name: the plugins folder's parent directory, cut at the first '_'
        nameProxy = getProxy().getPluginsFolder().getAbsolutePath().split("/")[getProxy().getPluginsFolder().getAbsolutePath().split("/").length - 2].split("_")[0];
        System.out.println("Name Proxy - " + nameProxy);
        // Files must be created before any getCFG or getMSG call below.
        files = new Files(this);
        files.createCFG();
        files.createMSG();

        // Empty until the first updater pass, so early requests get a reply with no entries.
        servers = new ArrayList<>();
        lobbys = new ArrayList<>();

        serversOnline = new HashMap<>();
        lobbysOnline = new HashMap<>();

        auth = files.getCFG().getBoolean("modules.auth");
        party = files.getCFG().getBoolean("modules.party");
        gui = files.getCFG().getBoolean("modules.gui");

        getProxy().getPluginManager().registerCommand(this, new HubCommand());
        getProxy().getPluginManager().registerCommand(this, new HelpsCommand());
        if (auth) {
            getProxy().getPluginManager().registerCommand(this, new EmailCommand(this));
        }
        if (files.getCFG().getBoolean("General.useKickOverride")) {
            getProxy().getPluginManager().registerListener(this, new ServerKickEventListener(this));
        }
        getProxy().getPluginManager().registerListener(this, this);
        // The listener is registered on every proxy, but only this one registers "tgs:channel" and
        // runs the updater.
        if (nameProxy.contains("Proxy-1")) {
            getProxy().registerChannel("tgs:channel");
            startUpdate();
            staticRunnable();
            log("Start update servers");
        }
        if (party) {
            getProxy().registerChannel("tps:channel");
        }
    }

    @EventHandler
    public void on(PluginMessageEvent e) {
        // Shared by both branches; each branch writes only its own reply into it.
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        switch (e.getTag()) {
            case "tps:channel": {
                e.setCancelled(true);
                // Cancelled first so the message is not forwarded, then ignored unless a backend
                // server sent it.
                if (!(e.getSender() instanceof Server)) {
                    break;
                }
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.getData()));
                    String data = in.readUTF();
                    out.writeUTF(data);
                    System.out.println(data);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                // The single UTF string is sent back to every registered server, the sender
                // included, queued if the server has no player to carry it.
                for (Map.Entry<String, ServerInfo> mapServer : getProxy().getServers().entrySet()) {
                    if (mapServer != null) {
                        mapServer.getValue().sendData("tps:channel", out.toByteArray(), true);
                    }
                }
                break;
            }

            case "tgs:channel": {
                e.setCancelled(true);
                if (!(e.getSender() instanceof Server)) {
                    break;
                }
                // Pauses the updater so the lists are not swapped while the reply is built.
                isGetInfo = true;

                ServerInfo server = null;
                if (e.getData() != null) {
                    try {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(e.getData()));
                        // The request is one UTF string: a server name, or else a player name.
                        String serverName = in.readUTF();
                        server = getProxy().getServerInfo(serverName);

                        if (server == null) {
                            // No reply if neither a server nor a player on a server has this name.
                            ProxiedPlayer player = getProxy().getPlayer(serverName);
                            if (player == null || player.getServer() == null) {
                                break;
                            }
                            server = player.getServer().getInfo();
                            // Reply for a player name: "serverName:<server>", sent to the server
                            // that player is on.
                            out.writeUTF("serverName:" + server.getName());
                            server.sendData("tgs:channel", out.toByteArray(), true);
                            isGetInfo = false;
                            return;
                        }
                        // One UTF string per entry, servers first, then lobbies, for example
                        // "server:BedWars-1:BedWars:MOTD:online:3:16"; the map field holds the
                        // service's MOTD.
                        for (ServerModel temp : servers) {
                            out.writeUTF("server:" + temp.getName() + ":" + temp.getGroup() + ":" + temp.getMap() + ":" + temp.getStatus() + ":" + temp.getNowPlayer() + ":" + temp.getMaxPlayers());
                        }
                        for (ServerModel temp : lobbys) {
                            out.writeUTF("lobby:" + temp.getName() + ":" + temp.getGroup() + ":" + temp.getMap() + ":" + temp.getStatus() + ":" + temp.getNowPlayer() + ":" + temp.getMaxPlayers());
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                // The reply goes to the server named in the request, which need not be the sender.
                if (server != null) {
                    server.sendData("tgs:channel", out.toByteArray(), true);
                }
                isGetInfo = false;
                break;
            }
        }
        // Also clears the flag on the break paths, such as an unknown name.
        isGetInfo = false;
    }

    /**
     * Builds one model per CloudNet service in the group, using 0, false or "MOTD" for a missing
     * property; on any exception it returns the models built so far.
     */
    List<ServerModel> getOnlineServers(String nameGroup) {
        List<ServerModel> result = new ArrayList<>();
        try {
            for (ServiceInfoSnapshot serviceInfoSnapshot : CloudNetDriver.getInstance().getCloudServiceProvider().getCloudServicesByGroup(nameGroup)) {
                ServerModel model = new ServerModel();
                model.setName(serviceInfoSnapshot.getName());
                model.setGroup(nameGroup);
                model.setMaxPlayers(serviceInfoSnapshot.getProperty(BridgeServiceProperty.MAX_PLAYERS).orElse(0));
                model.setNowPlayer(serviceInfoSnapshot.getProperty(BridgeServiceProperty.ONLINE_COUNT).orElse(0));

                String status = "";

                // Status order: "online", or "ingame" if also in game; otherwise "starting";
                // otherwise "offline".
                if (serviceInfoSnapshot.getProperty(BridgeServiceProperty.IS_ONLINE).orElse(false)) {
                    status = "online";
                    if (serviceInfoSnapshot.getProperty(BridgeServiceProperty.IS_IN_GAME).orElse(false)) {
                        status = "ingame";
                    }
                } else if (serviceInfoSnapshot.getProperty(BridgeServiceProperty.IS_STARTING).orElse(false)) {
                    status = "starting";
                } else {
                    status = "offline";
                }

                model.setStatus(status);
                model.setMap(serviceInfoSnapshot.getProperty(BridgeServiceProperty.MOTD).orElse("MOTD"));

                result.add(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void log(String message) {
        Logger.getLogger("Minecraft").info("[TGSBungee] " + message);
    }

    @Override
    public void onDisable() {
        // Both channels are unregistered even if this proxy never registered them.
        getProxy().unregisterChannel("tgs:channel");
        getProxy().unregisterChannel("tps:channel");
        if (updater != null) {
            updater.interrupt();
        }
    }

    void staticRunnable() {
        // Each General.name_group entry is "Group" or "Group:x". The whole entry, colon included,
        // is polled into servers; the part before the colon is polled into lobbies only when a
        // colon is present. Example: "Lobby:1" adds group "Lobby" to lobbies.
        mainRunnable = () -> {
            // A skipped pass leaves the previous lists in place.
            if (!isGetInfo) {
                List<ServerModel> newServers = new ArrayList<>(), newLobbys = new ArrayList<>();
                for (String group : files.getCFG().getStringList("General.name_group")) {
                    newServers.addAll(getOnlineServers(group));
                    List<ServerModel> lobbyServers = getOnlineServers(group.split(":")[0]);
                    if (lobbyServers.size() > 0 && group.split(":").length > 1) {
                        newLobbys.addAll(lobbyServers);
                    }
                }
                servers = newServers;
                lobbys = newLobbys;
            }
        };
    }


    public void startUpdate() {
        // Runs until onDisable interrupts it. The interval is reread from the config on each pass,
        // defaulting to 2000 ms.
        updater = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(files.getCFG().getLong("General.updateInterval", 2000));

                    mainRunnable.run();
                } catch (InterruptedException ex) {
                    // An interrupt, normally from onDisable during sleep, ends the thread; other
                    // exceptions are printed and the loop goes on.
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        updater.start();
    }
}
