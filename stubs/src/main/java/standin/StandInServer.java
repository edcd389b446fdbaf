// Stand-in for a Minecraft server (stubs/) hosting one plug-in: it loads the plug-in through plugin.yml,
// hands events to its listeners, runs its scheduler tasks as the host advances ticks and passes typed
// commands to their executors.
package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Acts as server, plug-in manager and scheduler at once, so the plug-in's getPluginManager and
 * getScheduler calls return this same object, and its tick clock drives every scheduled task.
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    /** Every line the plug-in logged, in order. */
    public final List<String> console = new ArrayList<>();
    private JavaPlugin plugin;
    private long tick;

    public StandInServer(File folder) {
        this.folder = folder;
        Bukkit.setServer(this);
    }

    /** Reads plugin.yml from the class path, creates its main class and enables it. */
    @SuppressWarnings("unchecked")
    public void load() throws Exception {
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()
                .forEach(name -> commands.put(name, new PluginCommand()));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, "plugins/" + description.get("name")), commands);
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { console.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        plugin.onEnable();
    }

    public void disable() { plugin.onDisable(); }

    public StandInPlayer join(String name, String... permissions) {
        StandInPlayer player = new StandInPlayer(name, permissions);
        players.put(name, player);
        return player;
    }

    public void quit(StandInPlayer player) {
        players.remove(player.getName());
        player.online = false;
        callEvent(new PlayerQuitEvent(player));
    }

    /** Runs a typed line such as "aegis unflag Steve" as the sender. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        commands.get(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Advances the clock by this many ticks, running each task that falls due. */
    public void tick(long count) {
        for (; count > 0; count--) {
            tick++;
            for (Task task : new ArrayList<>(tasks)) {
                if (task.cancelled || task.due > tick) continue;
                task.runnable.run();
                if (task.period > 0) task.due += task.period;
                else task.cancelled = true;
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    public PluginManager getPluginManager() { return this; }
    public BukkitScheduler getScheduler() { return this; }
    public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here, whereas Bukkit's getPlayer(String)
        // also matches a player by name prefix.
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void registerEvents(Listener listener, Plugin owner) { listeners.add(listener); }

    public void callEvent(Event event) {
        // Listeners run in registration order with no regard to event priority, and a handler's
        // exception is rethrown here, whereas Bukkit orders handlers by priority and logs a
        // handler's failure without stopping the event.
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null || !method.getParameterTypes()[0].isInstance(event)) continue;
                if (handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
                try {
                    method.invoke(listener, event);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public BukkitTask runTaskTimer(Plugin owner, Runnable runnable, long delay, long period) {
        Task task = new Task(runnable, tick + delay, period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskLater(Plugin owner, Runnable runnable, long delay) {
        return runTaskTimer(owner, runnable, delay, 0);
    }

    private static class Task implements BukkitTask {
        final Runnable runnable;
        final long period;
        long due;
        boolean cancelled;

        Task(Runnable runnable, long due, long period) {
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        public void cancel() { cancelled = true; }
    }
}
