// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;
    private Logger logger;

    /** Called by the host before onEnable; the data folder is plugins/<name>. */
    public final void init(Server server, File dataFolder, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
        logger = Logger.getLogger(dataFolder.getName());
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    /** Copies the plug-in's own config.yml resource to the data folder unless it is there. */
    public void saveDefaultConfig() {
        File file = configFile();
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            // A missing config.yml resource throws NullPointerException here; Bukkit's
            // saveResource throws IllegalArgumentException.
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Reads the file alone here; Bukkit's reloadConfig also sets the jar's config.yml as defaults.
     */
    public void reloadConfig() { config = FileConfiguration.load(configFile()); }
    public void saveConfig() { getConfig().save(configFile()); }
}
