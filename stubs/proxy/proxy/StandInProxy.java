// Stand-in for the BungeeCord proxy, which no registry serves: a Mockito ProxyServer whose plugins
// folder is the one given and whose servers and players come from maps that the caller fills. The
// API's own PluginManager finds, loads and enables the plug-in jars in that folder as the proxy does.
package proxy;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

public final class StandInProxy {
    public final Map<String, ServerInfo> servers = new HashMap<>();
    public final Map<String, ProxiedPlayer> players = new HashMap<>();
    public final ProxyServer proxy = mock(ProxyServer.class);
    public final PluginManager pluginManager;

    public StandInProxy(File pluginsFolder) {
        when(proxy.getLogger()).thenReturn(Logger.getLogger(pluginsFolder.getPath()));
        pluginManager = new PluginManager(proxy);
        when(proxy.getPluginManager()).thenReturn(pluginManager);
        when(proxy.getPluginsFolder()).thenReturn(pluginsFolder);
        when(proxy.getConfig()).thenReturn(mock(ProxyConfig.class));
        when(proxy.getServers()).thenReturn(servers);
        when(proxy.getServerInfo(anyString())).thenAnswer(call -> servers.get(call.getArgument(0)));
        when(proxy.getPlayer(anyString())).thenAnswer(call -> players.get(call.getArgument(0)));
        // The API allows one instance per JVM; a second stand-in keeps the first one's logger.
        if (ProxyServer.getInstance() == null) {
            ProxyServer.setInstance(proxy);
        }
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** Disables the plug-ins, as the proxy does when it stops. */
    public void stop() {
        // Only calls onDisable; the BungeeCord proxy also unregisters each plug-in's listeners and
        // commands on stop.
        pluginManager.getPlugins().forEach(Plugin::onDisable);
    }

    /** Starts a proxy on the plugins folder given, and keeps it running. */
    public static void main(String[] args) throws InterruptedException {
        new StandInProxy(new File(args[0]).getAbsoluteFile());
        Thread.currentThread().join();
    }
}
