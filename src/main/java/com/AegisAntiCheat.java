/*
 * Scores players on heuristic checks of movement, combat, totem use and block placing, and flags
 * those who pass a threshold. Each event handler measures one behaviour and, when it looks wrong,
 * calls handleViolation. That method adds a per-check weight to the player's score, records which
 * check fired, alerts staff, appends to a log file, and flags the player once both the score
 * threshold and the distinct-check count are met. Once a player is flagged, several handlers
 * cancel the offending hit or block place. A repeating task shrinks scores over time, and quitting
 * or /aegis unflag clears per-player state.
 */
package com;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class AegisAntiCheat extends JavaPlugin implements Listener {

    /**
     * Replaced by a fresh getConfig() on /aegis reload, so handlers read the current values on
     * each event.
     */
    private FileConfiguration config;
    /**
     * Running weighted total per player. A missing entry means zero; the decay task removes
     * entries that fall to zero or below.
     */
    private final Map<UUID, Double> violationScore = new ConcurrentHashMap<>();
    /**
     * Names of the checks that fired since the score was last cleared. Its size is the distinct
     * count compared against required-distinct-checks.
     */
    private final Map<UUID, Set<String>> violationTypes = new ConcurrentHashMap<>();
    /**
     * Time in milliseconds when the player last left the ground. It exists only while the player
     * is airborne and is used by the Fly and AirPlace checks.
     */
    private final Map<UUID, Long> airTime = new ConcurrentHashMap<>();
    /**
     * Last block place or hit by the player. onFastPlace and onHitKillaura both read and write it,
     * so each measures the gap since the latest action of either kind.
     */
    private final Map<UUID, Long> lastActionTime = new ConcurrentHashMap<>();
    /**
     * Time of the last totem resurrection, used to spot two resurrections closer together than
     * autototem-delay-ms.
     */
    private final Map<UUID, Long> lastTotem = new ConcurrentHashMap<>();
    /**
     * Players past the flag condition. Only unflagPlayer removes entries, so a flag outlasts score
     * decay and a reconnect.
     */
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();
    private File logFile;
    /**
     * Kept so onDisable can cancel the repeating decay job.
     */
    private BukkitTask decayTask;

    @Override
    public void onEnable() {
        // Order matters: defaults must be in place before startDecayTask reads
        // decay-interval-seconds and decay-amount.
        saveDefaultConfig();
        config = getConfig();
        setDefaultsIfMissing();

        getServer().getPluginManager().registerEvents(this, this);
        setupLogFile();
        startDecayTask();

        if (getCommand("aegis") != null) {
            // Every branch returns true, so Bukkit never prints the plugin.yml usage text; wrong
            // input gets the usage line sent at the end instead.
            getCommand("aegis").setExecutor((sender, cmd, label, args) -> {
                if (!sender.hasPermission("aegis.reload") && !sender.hasPermission("aegis.admin")) {
                    sender.sendMessage(ChatColor.RED + "[AegisAC] No permission.");
                    return true;
                }
                if (args.length == 1) {
                    if (args[0].equalsIgnoreCase("reload")) {
                        // Only the config object is refreshed. The decay task keeps the interval
                        // and amount it read at enable.
                        reloadConfig();
                        config = getConfig();
                        sender.sendMessage(ChatColor.GREEN + "[AegisAC] Reloaded!");
                        return true;
                    }
                    if (args[0].equalsIgnoreCase("status")) {
                        sender.sendMessage(ChatColor.YELLOW + "[AegisAC] Plugin enabled. Flag-threshold: " + config.getDouble("flag-threshold"));
                        return true;
                    }
                }
                if (args.length == 2 && args[0].equalsIgnoreCase("unflag")) {
                    // Looks up an online player by name, so an offline player cannot be unflagged
                    // this way.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        sender.sendMessage(ChatColor.RED + "Player not found.");
                        return true;
                    }
                    unflagPlayer(target.getUniqueId());
                    sender.sendMessage(ChatColor.GREEN + "Player " + target.getName() + " unflagged.");
                    return true;
                }
                sender.sendMessage(ChatColor.YELLOW + "Usage: /aegis reload|status|unflag <player>");
                return true;
            });
        } else {
            getLogger().warning("Command 'aegis' is not defined in plugin.yml or could not be found.");
        }

        getLogger().info("AegisAC v1.4-beta enabled successfully!");
    }

    @Override
    public void onDisable() {
        if (decayTask != null) decayTask.cancel();
    }

    /**
     * addDefault plus copyDefaults(true) writes every missing top-level key into the file, and
     * saveConfig persists it. The weight keys are set directly under a created section so they
     * appear in the file too.
     */
    private void setDefaultsIfMissing() {
        config.addDefault("alerts", true);
        config.addDefault("flag-threshold", 5.0);
        config.addDefault("required-distinct-checks", 2);
        config.addDefault("decay-interval-seconds", 30);
        config.addDefault("decay-amount", 0.5);

        config.addDefault("fly-threshold-ms", 1200);
        config.addDefault("speed-threshold", 0.9);
        config.addDefault("reach-limit", 3.4);
        config.addDefault("velocity-delay-ticks", 1);
        config.addDefault("autototem-delay-ms", 250);
        config.addDefault("nofall-tolerance", 3);

        config.addDefault("fastplace-threshold-ms", 100);
        config.addDefault("killaura-hit-delay-ms", 250);
        config.addDefault("scaffold-angle-limit", 80);

        config.addDefault("airplace-min-air-ms", 120);
        config.addDefault("airplace-fall-velocity", -0.03);
        config.addDefault("airplace-ignore-when-sneaking", true);
        config.addDefault("airplace-bypass-permission", "aegis.airplace.bypass");

        if (config.getConfigurationSection("violation-weight") == null) {
            config.createSection("violation-weight");
        }
        setDefaultIfMissingDouble("violation-weight.Fly", 1.5);
        setDefaultIfMissingDouble("violation-weight.Speed", 1.2);
        setDefaultIfMissingDouble("violation-weight.Reach", 1.3);
        setDefaultIfMissingDouble("violation-weight.Velocity", 1.0);
        setDefaultIfMissingDouble("violation-weight.Criticals", 1.0);
        setDefaultIfMissingDouble("violation-weight.AutoTotem", 1.4);
        setDefaultIfMissingDouble("violation-weight.NoFall", 0.8);
        setDefaultIfMissingDouble("violation-weight.FastPlace", 1.0);
        setDefaultIfMissingDouble("violation-weight.KillAura", 1.6);
        setDefaultIfMissingDouble("violation-weight.Scaffold", 1.0);
        setDefaultIfMissingDouble("violation-weight.AirPlace", 1.3);

        config.options().copyDefaults(true);
        saveConfig();
    }

    private void setDefaultIfMissingDouble(String path, double value) {
        // Existing values are kept, so an admin's edited weight is never overwritten.
        if (!config.contains(path)) config.set(path, value);
    }

    private void startDecayTask() {
        // Clamped to at least one second. At 20 ticks per second, the default 30 becomes a delay
        // and period of 600 ticks.
        int interval = Math.max(1, config.getInt("decay-interval-seconds"));
        double decay = config.getDouble("decay-amount");
        decayTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            try {
                // Iterates over a copy of the keys so entries can be removed during the loop. For
                // example, a score of 1.2 with decay 0.5 goes to 0.7, then 0.2, then is removed
                // together with its check types.
                for (UUID id : new HashSet<>(violationScore.keySet())) {
                    double v = violationScore.getOrDefault(id, 0D) - decay;
                    if (v <= 0) {
                        violationScore.remove(id);
                        violationTypes.remove(id);
                    } else {
                        violationScore.put(id, v);
                    }
                }
            } catch (Exception ex) {
                getLogger().warning("Error in decay task: " + ex.getMessage());
            }
        }, 20L * interval, 20L * interval);
    }

    private void setupLogFile() {
        try {
            File folder = new File(getDataFolder(), "logs");
            if (!folder.exists()) {
                if (!folder.mkdirs()) {
                    getLogger().warning("Could not create logs directory: " + folder.getAbsolutePath());
                }
            }
            // Both the directory and file failures are only logged. logFile is still assigned and
            // writes are attempted later.
            logFile = new File(folder, "violations.log");
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    getLogger().warning("Could not create log file: " + logFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            getLogger().severe("Could not set up log file: " + e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent callers append whole lines. The file is reopened in append
     * mode on each call and stamped with Date's default text.
     */
    private synchronized void logToFile(String line) {
        if (logFile == null) return;
        try (FileWriter fw = new FileWriter(logFile, true)) {
            fw.write("[" + new Date() + "] " + line + System.lineSeparator());
        } catch (IOException e) {
            getLogger().warning("Failed to write to log: " + e.getMessage());
        }
    }

    private void alertAdmins(String msg) {
        // With alerts off, both the chat messages and the console line are skipped;
        // handleViolation still writes to the log file separately.
        if (!config.getBoolean("alerts")) return;
        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("aegis.alerts") || admin.hasPermission("aegis.admin")) {
                admin.sendMessage(ChatColor.RED + "[AegisAC] " + ChatColor.GRAY + msg);
            }
        }
        getLogger().info("[AegisAC] " + msg);
    }

    private boolean shouldIgnore(Player p) {
        if (p == null) return true;
        // Players who may legitimately fly, are in creative, or are riding something are exempt,
        // because several checks read their movement as cheating.
        return p.hasPermission("aegis.bypass") || p.isFlying() || p.getAllowFlight() || p.getGameMode() == GameMode.CREATIVE || p.isInsideVehicle();
    }

    private double getWeight(String reason) {
        String path = "violation-weight." + reason;
        // The switch below mirrors the defaults in setDefaultsIfMissing and is used only when the
        // key is absent. Unknown reasons weigh 1.0.
        if (config.contains(path)) return config.getDouble(path);
        switch (reason) {
            case "Fly": return 1.5;
            case "Speed": return 1.2;
            case "Reach": return 1.3;
            case "Velocity": return 1.0;
            case "Criticals": return 1.0;
            case "AutoTotem": return 1.4;
            case "NoFall": return 0.8;
            case "FastPlace": return 1.0;
            case "KillAura": return 1.6;
            case "Scaffold": return 1.0;
            case "AirPlace": return 1.3;
            default: return 1.0;
        }
    }

    private void handleViolation(Player p, String reason) {
        if (p == null) return;
        // The ignore rules are applied here as well, so handlers that skip their own check, such
        // as onTotem, onNoFall and onKnockback, still exempt bypassing players.
        if (shouldIgnore(p)) return;
        UUID id = p.getUniqueId();
        double weight = getWeight(reason);
        double newScore = violationScore.getOrDefault(id, 0D) + weight;
        violationScore.put(id, newScore);

        violationTypes.computeIfAbsent(id, k -> Collections.synchronizedSet(new HashSet<>())).add(reason);
        // Every call, flagging or not, alerts and logs a line with the score so far.
        int distinct = violationTypes.getOrDefault(id, Collections.emptySet()).size();

        double threshold = config.getDouble("flag-threshold");
        int requiredDistinct = Math.max(1, config.getInt("required-distinct-checks"));

        String shortMsg = p.getName() + " -> " + reason + " (+" + weight + ") score=" + String.format("%.2f", newScore) + " distinct=" + distinct + "/" + requiredDistinct + " threshold=" + threshold;
        alertAdmins(shortMsg);
        logToFile(shortMsg);

        // With defaults of 5.0 and 2, three Fly hits (4.5) are not enough. A following Speed hit
        // (+1.2, score 5.7, two distinct checks) flags the player. The contains test makes the
        // flag message fire only once.
        if (newScore >= threshold && distinct >= requiredDistinct && !flaggedPlayers.contains(id)) {
            flaggedPlayers.add(id);
            String m = p.getName() + " flagged as suspicious (score=" + String.format("%.2f", newScore) + "). No auto-kick will be performed.";
            alertAdmins(m);
            logToFile(m);
        }
    }

    private boolean isFlagged(UUID id) { return flaggedPlayers.contains(id); }

    /**
     * Clears the score and check history too, so the player must build up a full score again
     * before being re-flagged.
     */
    private void unflagPlayer(UUID id) {
        flaggedPlayers.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveTrackAir(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        UUID id = p.getUniqueId();
        if (!p.isOnGround()) {
            // putIfAbsent keeps the earliest timestamp, so the value marks when this airborne
            // stretch began rather than the latest move.
            airTime.putIfAbsent(id, System.currentTimeMillis());
        } else {
            airTime.remove(id);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveFly(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        if (e.getFrom() == null || e.getTo() == null) return;

        double dy = e.getTo().getY() - e.getFrom().getY();
        // A move with no vertical change while off the ground counts as hovering. A missing
        // airTime entry defaults to now, giving a diff of 0 and no violation.
        if (Math.abs(dy) < 0.000001 && !p.isOnGround()) {
            long start = airTime.getOrDefault(p.getUniqueId(), System.currentTimeMillis());
            long diff = System.currentTimeMillis() - start;
            // With the default 1200, only a player airborne more than 1.2 seconds and level on
            // this move is counted.
            if (diff > config.getInt("fly-threshold-ms")) {
                handleViolation(p, "Fly");
                if (isFlagged(p.getUniqueId())) {
                    // Flagged hoverers lose permission to fly; because of the allowFlight test in
                    // shouldIgnore, this only affects players not already exempt.
                    p.setAllowFlight(false);
                }
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onMoveSpeed(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p) || p.isGliding()) return;
        if (e.getFrom() == null || e.getTo() == null) return;

        double dx = e.getTo().getX() - e.getFrom().getX();
        double dz = e.getTo().getZ() - e.getFrom().getZ();
        // Horizontal blocks per move event, so falling does not count (gliders are skipped above). A
        // step of (0.6, 0, 0.8) gives 1.0, which is over the default 0.9.
        double dist = Math.sqrt(dx*dx + dz*dz);
        if (dist > config.getDouble("speed-threshold")) {
            handleViolation(p, "Speed");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onHitReach(EntityDamageByEntityEvent e) {
        // Only player-on-player hits are measured; mobs and projectiles are skipped.
        if (!(e.getDamager() instanceof Player attacker)) return;
        if (!(e.getEntity() instanceof Player victim)) return;
        if (shouldIgnore(attacker)) return;
        // The distance is three-dimensional, between the two players' feet locations. At 3.5
        // blocks apart, the hit exceeds the default limit of 3.4.
        double dist = attacker.getLocation().distance(victim.getLocation());
        if (dist > config.getDouble("reach-limit")) {
            handleViolation(attacker, "Reach");
            if (isFlagged(attacker.getUniqueId())) {
                // The hit is cancelled only once the player is flagged; before that, the Reach hit
                // is just scored.
                e.setCancelled(true);
                logToFile(attacker.getName() + " hit cancelled due to being flagged (Reach).");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onKnockback(EntityDamageByEntityEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        // Captures velocity when the hit happens and compares it after the delay (default 1 tick,
        // before knockback fades). An exactly equal vector is taken to mean no knockback was
        // applied. Only hits count, as other damage gives none, and the ignore rules run only
        // inside handleViolation.
        Vector before = p.getVelocity();
        int delay = Math.max(1, config.getInt("velocity-delay-ticks"));
        Bukkit.getScheduler().runTaskLater(this, () -> {
            try {
                // The player reference is captured from the hit, so a player who quit during the
                // delay is skipped instead of being checked.
                if (!p.isOnline()) return;
                Vector after = p.getVelocity();
                if (before.equals(after)) {
                    handleViolation(p, "Velocity");
                }
            } catch (Exception ex) {
                getLogger().warning("Error in knockback check: " + ex.getMessage());
            }
        }, delay);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCrits(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (shouldIgnore(p)) return;
        // A hit that lands while the player is off the ground with downward velocity is counted as
        // a critical.
        if (!p.isOnGround() && p.getVelocity().getY() < 0) {
            handleViolation(p, "Criticals");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " critical hit cancelled due to being flagged.");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onTotem(EntityResurrectEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        long now = System.currentTimeMillis();
        // With no previous entry, last is 0, so the first resurrection never counts. The timestamp
        // is updated whether or not a violation fired.
        long last = lastTotem.getOrDefault(p.getUniqueId(), 0L);
        if (now - last < config.getInt("autototem-delay-ms")) {
            handleViolation(p, "AutoTotem");
        }
        lastTotem.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onNoFall(EntityDamageEvent e) {
        if (!(e.getEntity() instanceof Player p)) return;
        if (e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // Fall damage that is reduced to exactly zero after modifiers is counted as NoFall.
            if (e.getFinalDamage() == 0) {
                handleViolation(p, "NoFall");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFastPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        long last = lastActionTime.getOrDefault(p.getUniqueId(), 0L);
        // With the default of 100, a place 60 ms after the player's last place or hit counts.
        // Because the map is shared, a hit just before a place also counts.
        if (now - last < config.getInt("fastplace-threshold-ms")) {
            handleViolation(p, "FastPlace");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " block place cancelled due to being flagged (FastPlace).");
            }
        }
        // Stored after the check so that each place is compared with the previous action, not with
        // itself.
        lastActionTime.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onHitKillaura(EntityDamageByEntityEvent e) {
        if (!(e.getDamager() instanceof Player p)) return;
        if (shouldIgnore(p)) return;
        long now = System.currentTimeMillis();
        long last = lastActionTime.getOrDefault(p.getUniqueId(), 0L);
        // Uses the same shared timestamp as onFastPlace, so a block place followed by a hit within
        // 250 ms also counts as KillAura.
        if (now - last < config.getInt("killaura-hit-delay-ms")) {
            handleViolation(p, "KillAura");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " attack cancelled due to being flagged (KillAura).");
            }
        }
        lastActionTime.put(p.getUniqueId(), now);
    }

    @EventHandler(ignoreCancelled = true)
    public void onScaffold(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null || shouldIgnore(p)) return;
        // The absolute value treats looking up and looking down alike. For example, a pitch of 45
        // is under the default 80, so a block placed while looking only partly down counts.
        float pitch = Math.abs(p.getLocation().getPitch());
        if (pitch < config.getInt("scaffold-angle-limit")) {
            handleViolation(p, "Scaffold");
            if (isFlagged(p.getUniqueId())) {
                e.setCancelled(true);
                logToFile(p.getName() + " scaffold place cancelled due to being flagged.");
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onAirPlace(BlockPlaceEvent e) {
        Player p = e.getPlayer();
        if (p == null) return;
        if (shouldIgnore(p)) return;

        // The bypass permission name is itself configurable. The fallback keeps the check working
        // when the key is absent.
        if (p.hasPermission(config.getString("airplace-bypass-permission", "aegis.airplace.bypass"))) return;
        if (config.getBoolean("airplace-ignore-when-sneaking") && p.isSneaking()) return;

        UUID id = p.getUniqueId();
        if (p.isOnGround()) {
            return;
        }

        // A missing airTime entry defaults to now, so inAir is 0 and the min-air test returns
        // early.
        long start = airTime.getOrDefault(id, System.currentTimeMillis());
        long inAir = System.currentTimeMillis() - start;
        int minAir = Math.max(0, config.getInt("airplace-min-air-ms"));
        if (inAir < minAir) {
            return;
        }

        double fallVelThreshold = config.getDouble("airplace-fall-velocity");
        // Falling means the vertical velocity is below the threshold; -0.1 is falling under the
        // default -0.03.
        boolean isFalling = p.getVelocity().getY() < fallVelThreshold;
        // A player who is not falling is passed only while inAir is under
        // airplace-consider-after-ms; otherwise the place is scored.
        if (!isFalling && inAir < config.getInt("airplace-consider-after-ms")) {
            return;
        }

        handleViolation(p, "AirPlace");
        if (isFlagged(id)) {
            e.setCancelled(true);
            logToFile(p.getName() + " block place cancelled due to being flagged (AirPlace). inAir=" + inAir + "ms falling=" + isFalling);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // flaggedPlayers is not cleared here, so a flagged player stays flagged after rejoining.
        UUID id = e.getPlayer().getUniqueId();
        airTime.remove(id);
        lastActionTime.remove(id);
        lastTotem.remove(id);
        violationScore.remove(id);
        violationTypes.remove(id);
    }
}
