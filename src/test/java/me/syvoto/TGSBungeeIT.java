/*
 * Copies the built target/TGSBungee.jar into proxy folders and enables it there, then drives
 * commands, kick events and plugin messages through each proxy's PluginManager and checks the
 * results on Mockito mocks. One proxy, main, is started once with six CloudNet services and the
 * full config, and most tests share it and its server mocks. Recorded calls on those mocks are
 * cleared before each test and again after every reply is read, so each check sees only its own
 * messages. The other proxies are started inside single tests under their own names, each with the
 * default config.
 */
package me.syvoto;

import static de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import de.dytanic.cloudnet.driver.CloudNetDriver;
import de.dytanic.cloudnet.driver.service.ServiceInfoSnapshot;
import de.dytanic.cloudnet.ext.bridge.BridgeServiceProperty;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import proxy.StandInProxy;

/**
 * Loads target/TGSBungee.jar on stand-in proxies as an administrator would: "Proxy-1_1" with every
 * module on, and default-configured proxies under other names.
 */
class TGSBungeeIT {
    /**
     * A single temporary directory serves the whole class. Each proxy gets the subfolder of its
     * name, and because start copies the jar without replacing it, each name can be started only
     * once.
     */
    @TempDir
    static Path dir;
    static StandInProxy main;
    /**
     * These are the lists that the updater is expected to send for a known server name, in this
     * exact order, in the form kind:name:group:map:status:players:max. For example, SkyWars-2
     * reports no counts and IS_STARTING, so it appears as "starting:0:0". It carries the "lobby"
     * kind because name_group lists 'SkyWars:lobby'.
     */
    static final List<String> records = List.of(
            "server:Lobby-1:Lobby:Map1:online:5:50", "server:Lobby-2:Lobby:MOTD:online:2:50",
            "server:Lobby-3:Lobby:MOTD:offline:0:50", "server:Limbo-1:Limbo:MOTD:online:1:50",
            "lobby:SkyWars-1:SkyWars:MOTD:ingame:3:50", "lobby:SkyWars-2:SkyWars:MOTD:starting:0:0");

    /**
     * The services are registered before the proxy starts, so the updater's first pass can already
     * see them. The driver instance is static, so they stay registered for every later test.
     */
    @BeforeAll
    static void startProxy1() throws Exception {
        service("Lobby", "Lobby-1", 5, true, null, null, "Map1");
        // Lobby-2 has fewer players than Lobby-1 and Lobby-3 is offline, so the hub and kick tests
        // expect Lobby-2 as the least-loaded online lobby.
        service("Lobby", "Lobby-2", 2, true, false, null, null);
        service("Lobby", "Lobby-3", 0, false, null, false, null);
        service("Limbo", "Limbo-1", 1, true, null, null, null);
        service("SkyWars", "SkyWars-1", 3, true, true, null, null);
        service("SkyWars", "SkyWars-2", null, null, null, true, null);
        // The kick tests expect groupKick to send BedWars players to a Lobby server and to
        // disconnect Auth players.
        main = start("Proxy-1_1", "modules: {auth: true, party: true, gui: false}\n"
                + "General: {useKickOverride: true, updateInterval: 200, name_group: [Lobby, Limbo, 'SkyWars:lobby']}\n"
                + "groupKick: [BedWars_Lobby, Auth_exit]\n");
        // Only these four backends get ServerInfo mocks here, so getServerInfo can find them.
        List.of("Lobby-1", "Lobby-2", "Lobby-3", "Limbo-1").forEach(TGSBungeeIT::server);
        // Polls every 100 ms, at most 100 times (about 10 s), until the updater's list for Lobby-1
        // holds every record.
        for (int i = 0; i < 100 && ask("Lobby-1").size() < records.size(); i++) {
            Thread.sleep(100);
        }
    }

    @BeforeEach
    void clearServers() {
        // Drops the calls recorded on every server mock but keeps their stubbed names, so the
        // later sendData checks count only this test's messages.
        clearInvocations(main.servers.values().toArray());
    }

    @Test
    void enableFollowsTheConfigAndTheProxyName() throws IOException {
        verify(main.proxy).registerChannel("tgs:channel");
        verify(main.proxy).registerChannel("tps:channel");
        assertTrue(main.pluginManager.isExecutableCommand("email", player("Alice", "Lobby-1")));

        // A proxy started with no config must get config.yml and messages.yml copied byte for byte
        // from the jar's resources. Under those defaults it registers no channel and no email
        // command, and it does not cancel kicks.
        StandInProxy other = start("Proxy-2_1", null);
        for (String file : List.of("config.yml", "messages.yml")) {
            assertEquals(Files.readString(Path.of("src/main/resources", file)),
                    Files.readString(dir.resolve("Proxy-2_1/plugins/TGSBungee").resolve(file)));
        }
        verify(other.proxy, never()).registerChannel(anyString());
        ProxiedPlayer player = player("Alice", "BedWars-1");
        assertFalse(other.pluginManager.dispatchCommand(player, "email alice@example.org"));
        assertFalse(kick(other, player, "bye").isCancelled());
        // With no updater on this proxy there is no lobby to go to.
        assertTrue(other.pluginManager.dispatchCommand(player, "hub"));
        verify(player, never()).connect(any(ServerInfo.class));
        assertEquals(List.of("§cNo lobby is online, try again later"), sent(player));
    }

    @Test
    void disableUnregistersBothChannels() throws IOException {
        StandInProxy other = start("Proxy-3_1", null);
        // Runs onDisable on each loaded plug-in, which must unregister both channels.
        other.stop();
        verify(other.proxy).unregisterChannel("tgs:channel");
        verify(other.proxy).unregisterChannel("tps:channel");
    }

    @Test
    void updaterListsServicesWithStatusMapAndLobbies() throws Exception {
        // The comparison is of whole lists, so both the order and the set of records are checked.
        assertEquals(records, ask("Lobby-1"));
        // A name that is neither a server nor a player gets no reply, and the updater goes on.
        message(mock(Server.class), "tgs:channel", "Nobody");
        // The new service is offline but has 9 players, and the updater must still list it, with
        // 9:50 as the counts, on a later pass within about 1 s.
        service("Limbo", "Limbo-2", 9, false, null, false, null);
        Thread.sleep(1000);
        assertTrue(ask("Lobby-1").contains("server:Limbo-2:Limbo:MOTD:offline:9:50"));
    }

    @Test
    void tgsChannelAnswersAPlayerNameWithThePlayersServer() throws IOException {
        // The proxy's getPlayer reads this map, which is how the plug-in finds the player by name.
        main.players.put("Alice", player("Alice", "Limbo-1"));
        message(mock(Server.class), "tgs:channel", "Alice");
        // The answer goes to the server that the named player is on, not to the server that asked.
        assertEquals(List.of("serverName:Limbo-1"), reply(server("Limbo-1"), "tgs:channel"));
    }

    @Test
    void tpsChannelSendsTheFirstStringOnToEveryServer() throws IOException {
        assertTrue(message(mock(Server.class), "tps:channel", "party:Alice").isCancelled());
        // main.servers also holds the mocks that player() created in earlier tests, so every one
        // of them must have received the same string.
        for (ServerInfo server : main.servers.values()) {
            assertEquals(List.of("party:Alice"), reply(server, "tps:channel"));
        }
    }

    @Test
    void messagesFromPlayersAreCancelledAndSentNowhere() throws IOException {
        for (String tag : List.of("tgs:channel", "tps:channel")) {
            // Each payload here is a valid server name that would get a reply from a backend, so
            // no reply at all shows the player's message was dropped.
            assertTrue(message(player("Alice", "Lobby-1"), tag, "Lobby-1").isCancelled());
        }
        for (ServerInfo server : main.servers.values()) {
            verify(server, never()).sendData(anyString(), any(byte[].class), anyBoolean());
        }
    }

    @Test
    void helpsSendsEachHelpLineWithColours() {
        ProxiedPlayer player = player("Alice", "Lobby-1");
        main.pluginManager.dispatchCommand(player, "helps");
        assertEquals(List.of("§6/hub §7- go to a lobby", "§6/helps §7- this list"), sent(player));
    }

    @Test
    void authPlayersAndTheConsoleGetNothing() {
        // A player on a server whose name contains "Auth" and the console must both get no reply
        // and must not be moved.
        ProxiedPlayer player = player("Alice", "Auth-1");
        CommandSender console = mock(CommandSender.class);
        for (String command : List.of("hub", "helps")) {
            main.pluginManager.dispatchCommand(player, command);
            main.pluginManager.dispatchCommand(console, command);
        }
        main.pluginManager.dispatchCommand(console, "email root@example.org");
        verify(player, never()).connect(any(ServerInfo.class));
        verify(player, never()).sendMessage(any(BaseComponent.class));
        verify(console, never()).sendMessage(any(BaseComponent.class));
    }

    @Test
    void hubGoesToTheLeastLoadedOnlineLobby() {
        ProxiedPlayer player = player("Alice", "BedWars-1");
        main.pluginManager.dispatchCommand(player, "hub");
        // Lobby-2 is chosen over Lobby-1 (2 players against 5), and offline Lobby-3 is skipped.
        verify(player).connect(server("Lobby-2"));
    }

    @Test
    void kickOverrideFollowsGroupKickAndFallsBackToLimbo() {
        // BedWars-1 falls under the BedWars_Lobby entry, so the kick is cancelled and the player
        // goes to the least-loaded lobby, Lobby-2.
        ServerKickEvent event = kick(main, player("Alice", "BedWars-1"), "bye");
        assertTrue(event.isCancelled());
        assertEquals(server("Lobby-2"), event.getCancelServer());

        // Survival has no groupKick entry, so the player must be sent to Limbo-1 and told why.
        ProxiedPlayer player = player("Alice", "Survival-1");
        event = kick(main, player, "bye");
        assertTrue(event.isCancelled());
        assertEquals(server("Limbo-1"), event.getCancelServer());
        assertEquals(List.of("§cThe server went down, you were moved to Limbo"), sent(player));
    }

    @Test
    void kickFromAnExitGroupDisconnectsWithTheReasonOrTheKickMessage() {
        for (String reason : new String[] {"bye", null}) {
            // A fresh player is made in each round, so the disconnect check sees only that round's
            // call. A null reason must fall back to the kick message from messages.yml.
            ProxiedPlayer player = player("Alice", "Auth-1");
            assertTrue(kick(main, player, reason).isCancelled());
            ArgumentCaptor<BaseComponent> text = ArgumentCaptor.forClass(BaseComponent.class);
            verify(player).disconnect(text.capture());
            assertEquals(reason == null ? "§cYou were kicked from the server" : reason, text.getValue().toPlainText());
        }
    }

    @Test
    void emailKeepsTheLastValidAddressOfEachPlayer() throws IOException {
        ProxiedPlayer alice = player("Alice", "Lobby-1"), bob = player("Bob", "Lobby-1");
        // Two valid addresses come first, then a line with no argument and a line with no '@'.
        // Only the second address must remain, and the last two lines each get the usage reply.
        for (String line : List.of("email old@example.org", "email alice@example.org", "email", "email nowhere")) {
            main.pluginManager.dispatchCommand(alice, line);
        }
        main.pluginManager.dispatchCommand(bob, "email bob@example.org");
        Configuration emails = ConfigurationProvider.getProvider(YamlConfiguration.class)
                .load(dir.resolve("Proxy-1_1/plugins/TGSBungee/emails.yml").toFile());
        assertEquals(Set.of("Alice", "Bob"), Set.copyOf(emails.getKeys()));
        assertEquals("alice@example.org", emails.getString("Alice"));
        assertEquals("bob@example.org", emails.getString("Bob"));
        String saved = "§aYour e-mail address was saved", usage = "§cUsage: /email <address>";
        assertEquals(List.of(saved, saved, usage, usage), sent(alice));
    }

    static StandInProxy start(String name, String config) throws IOException {
        // createDirectories builds name/plugins/TGSBungee, and getParent gives the plugins folder
        // that the proxy scans.
        Path plugins = Files.createDirectories(dir.resolve(name).resolve("plugins/TGSBungee")).getParent();
        Files.copy(Path.of("target/TGSBungee.jar"), plugins.resolve("TGSBungee.jar"));
        if (config != null) {
            // The config is written before the plug-in starts, so the plug-in keeps this file
            // instead of copying its default one.
            Files.writeString(plugins.resolve("TGSBungee/config.yml"), config);
        }
        return new StandInProxy(plugins.toFile());
    }

    /**
     * Boxed parameters let null stand for a property the service does not report, and MAX_PLAYERS
     * is 50 only when a player count is given.
     */
    static void service(String group, String name, Integer players, Boolean online, Boolean inGame, Boolean starting, String motd) {
        Map<BridgeServiceProperty<?>, Object> properties = new HashMap<>();
        properties.put(ONLINE_COUNT, players);
        properties.put(MAX_PLAYERS, players == null ? null : 50);
        properties.put(IS_ONLINE, online);
        properties.put(IS_IN_GAME, inGame);
        properties.put(IS_STARTING, starting);
        properties.put(MOTD, motd);
        CloudNetDriver.getInstance().getCloudServiceProvider().addCloudService(group, new ServiceInfoSnapshot(name, properties));
    }

    static ServerInfo server(String name) {
        // computeIfAbsent returns one mock per name and also puts it into main's servers map, so
        // the plug-in and the test's verify calls see the same object.
        return main.servers.computeIfAbsent(name, key -> {
            ServerInfo info = mock(ServerInfo.class);
            when(info.getName()).thenReturn(key);
            return info;
        });
    }

    static ProxiedPlayer player(String name, String serverName) {
        ServerInfo info = server(serverName);
        Server server = mock(Server.class);
        when(server.getInfo()).thenReturn(info);
        ProxiedPlayer player = mock(ProxiedPlayer.class);
        when(player.getName()).thenReturn(name);
        when(player.getServer()).thenReturn(server);
        return player;
    }

    /**
     * A null reason gives the event no kick text, and the third argument leaves the cancel server
     * unset until a listener chooses one.
     */
    static ServerKickEvent kick(StandInProxy proxy, ProxiedPlayer player, String reason) {
        BaseComponent[] text = reason == null ? null : new BaseComponent[] {new TextComponent(reason)};
        return proxy.pluginManager.callEvent(new ServerKickEvent(player, text, null));
    }

    static PluginMessageEvent message(Connection sender, String tag, String text) {
        ByteArrayDataOutput out = ByteStreams.newDataOutput();
        // writeUTF writes a two-byte length followed by the text, which is the format that reply
        // reads back.
        out.writeUTF(text);
        // Events always go to main, and the receiver is a throwaway mock.
        return main.pluginManager.callEvent(new PluginMessageEvent(sender, mock(Connection.class), tag, out.toByteArray()));
    }

    /** Asks on tgs:channel, as a backend server does, for the lists that the updater keeps. */
    static List<String> ask(String serverName) throws IOException {
        message(mock(Server.class), "tgs:channel", serverName);
        return reply(server(serverName), "tgs:channel");
    }

    static List<String> reply(ServerInfo server, String tag) throws IOException {
        ArgumentCaptor<byte[]> data = ArgumentCaptor.forClass(byte[].class);
        // The check needs exactly one sendData call with this tag and true since the last clear,
        // so it fails if there was no reply or if there were two. The clear then readies the mock
        // for the next ask.
        verify(server).sendData(eq(tag), data.capture(), eq(true));
        clearInvocations(server);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.getValue()));
        List<String> strings = new ArrayList<>();
        // Reads strings until the captured bytes run out, one for each string the plug-in wrote.
        while (in.available() > 0) {
            strings.add(in.readUTF());
        }
        return strings;
    }

    static List<String> sent(CommandSender sender) {
        ArgumentCaptor<BaseComponent> text = ArgumentCaptor.forClass(BaseComponent.class);
        // This fails if nothing was sent. toPlainText keeps the '§' codes, because the plug-in
        // puts them into the text itself.
        verify(sender, atLeastOnce()).sendMessage(text.capture());
        return text.getAllValues().stream().map(component -> component.toPlainText()).toList();
    }
}
