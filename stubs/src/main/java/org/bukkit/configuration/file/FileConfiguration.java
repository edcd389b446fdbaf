// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML settings read and written with snakeyaml; a dotted path names nested maps. */
public class FileConfiguration implements ConfigurationSection {
    private final Map<String, Object> root;
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    public FileConfiguration(Map<String, Object> root) { this.root = root; }

    public static FileConfiguration load(File file) {
        Map<String, Object> root = null;
        if (file.exists()) {
            try (Reader in = new FileReader(file)) {
                root = new Yaml().load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new FileConfiguration(root == null ? new LinkedHashMap<>() : root);
    }

    /** Writes the values, and the defaults not set yet when copyDefaults is on. */
    public void save(File file) {
        if (options.copyDefaults) defaults.forEach((path, value) -> { if (find(path) == null) set(path, value); });
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The parent folder is not created here and failures are unchecked; Bukkit's save makes
        // parent folders and throws IOException.
        try (Writer out = new FileWriter(file)) {
            new Yaml(style).dump(root, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object find(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        return node;
    }

    private Object get(String path) {
        Object value = find(path);
        return value != null ? value : defaults.get(path);
    }

    public void addDefault(String path, Object value) { defaults.put(path, value); }
    public boolean contains(String path) { return get(path) != null; }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }
    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        Map<String, Object> map = root;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            map = (Map<String, Object>) map.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
        }
        // A null value is stored under its key here, while Bukkit's set removes the key; a non-map
        // value on the path throws ClassCastException here, where Bukkit replaces it with a
        // section.
        map.put(keys[keys.length - 1], value);
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return find(path) instanceof Map<?, ?> map ? new FileConfiguration((Map<String, Object>) map) : null;
    }

    public ConfigurationSection createSection(String path) {
        Map<String, Object> map = new LinkedHashMap<>();
        set(path, map);
        return new FileConfiguration(map);
    }

    public FileConfigurationOptions options() { return options; }
}
