package me.syvoto.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Files {
    private final Plugin plugin;
    private Configuration cfg, msg;

    public Files(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before getCFG, which returns null until then.
     */
    public void createCFG() {
        cfg = load("config.yml");
    }

    /**
     * Must run before getMSG, which returns null until then.
     */
    public void createMSG() {
        msg = load("messages.yml");
    }

    public Configuration getCFG() {
        return cfg;
    }

    public Configuration getMSG() {
        return msg;
    }

    /**
     * Copies the jar's default file into the data folder when none is there, keeping an existing
     * one, and loads it. The file is read once; changes need a restart.
     */
    private Configuration load(String name) {
        File file = new File(plugin.getDataFolder(), name);
        try {
            if (!file.exists()) {
                // The copy below does not create parent folders, so the folder is made first.
                plugin.getDataFolder().mkdirs();
                // The name must be bundled in the jar, or the stream is null and the copy throws.
                try (InputStream in = plugin.getResourceAsStream(name)) {
                    java.nio.file.Files.copy(in, file.toPath());
                }
            }
            return ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException ex) {
            // Unchecked, so an I/O failure here stops whoever called createCFG or createMSG.
            throw new UncheckedIOException(ex);
        }
    }
}
