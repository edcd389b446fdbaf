/*
 * Drives the AegisAC plug-in through StandInServer and judges it only by what it leaves behind:
 * the messages each StandInPlayer collected, the server's console lines and the files under
 * plugins/AegisAC. Every test begins with start, which must run before any helper, since move,
 * fire, file and alerts all use the server, players and data path it sets. Scheduled work is
 * reached with server.tick and wall-clock gaps with Thread.sleep. JUnit makes a new instance for
 * each test, so no field carries over between tests.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import standin.StandInPlayer;
import standin.StandInServer;

/** Each feature on the stand-in server, then the rules the features rest on. */
class AegisAntiCheatTest {
    /** Flags a player at the first violation, so that cancelling shows at once. */
    static final String FLAG_AT_ONCE = "flag-threshold: 0.1\nrequired-distinct-checks: 1\n";

    /**
     * A fresh folder for each test holds the server and its plugins/AegisAC data, so config and
     * log files start absent every time.
     */
    @TempDir
    File dir;
    Path data;
    StandInServer server;
    /**
     * Only admin holds a permission (aegis.admin), and alerts and alerted search only his
     * messages.
     */
    StandInPlayer admin, steve, alex;

    /** Writes config.yml if given, loads the plug-in; an admin, Steve and Alex (looking down) join. */
    void start(String config) throws Exception {
        data = dir.toPath().resolve("plugins/AegisAC");
        // The config is written before load so the plug-in finds it on enable; with null no file
        // exists and the plug-in must write every default itself.
        if (config != null) writeConfig(config);
        server = new StandInServer(dir);
        server.load();
        admin = server.join("Admin", "aegis.admin");
        steve = server.join("Steve");
        alex = server.join("Alex");
        // Both start at pitch 90; the Scaffold tests turn a player to pitch 10 to get a flagged
        // place.
        steve.location = new Location(0, 64, 0, 90);
        // One block apart along x, so hits here raise no Reach; the reach test moves Alex to x 5.
        alex.location = new Location(1, 64, 0, 90);
    }

    void writeConfig(String config) throws Exception {
        // The plug-in folder does not exist before the first load, so it is created here;
        // writeString replaces any file already there.
        Files.createDirectories(data);
        Files.writeString(data.resolve("config.yml"), config);
    }

    String file(String name) throws Exception {
        return Files.readString(data.resolve(name));
    }

    long alerts(String text) {
        // A substring match over all admin messages, so a short text such as "flagged" also counts
        // the flag notices for every player.
        return admin.messages.stream().filter(m -> m.contains(text)).count();
    }

    boolean alerted(String text) {
        return alerts(text) > 0;
    }

    <T extends Event> T fire(T event) {
        server.callEvent(event);
        return event;
    }

    void move(StandInPlayer p, double dx, double dy) {
        Location from = p.location;
        // Keeps z and pitch and stores the new location before firing, so getLocation already
        // equals getTo; move(steve, 1, 0) from (0, 64, 0) goes to (1, 64, 0).
        p.location = new Location(from.getX() + dx, from.getY() + dy, from.getZ(), from.getPitch());
        fire(new PlayerMoveEvent(p, from, p.location));
    }

    void assertEveryDefaultWritten() throws Exception {
        Map<String, Object> config = new Yaml().load(file("config.yml"));
        // 19 top-level keys and 11 weights; adding or removing a default in the plug-in means
        // changing these counts.
        assertEquals(19, config.size());
        assertEquals(11, ((Map<?, ?>) config.get("violation-weight")).size());
    }

    // The features

    @Test
    void enableWritesDefaultsAndLogFile() throws Exception {
        start(null);
        assertEveryDefaultWritten();
        // The log file is created empty on enable, before any violation.
        assertEquals("", file("logs/violations.log"));
        assertTrue(server.console.contains("AegisAC v1.4-beta enabled successfully!"));
    }

    @Test
    void reloadReadsEditedConfigAndNeedsPermission() throws Exception {
        start(null);
        StandInPlayer mod = server.join("Mod", "aegis.reload");
        // Written after start, so only a reload can bring in 9.0, which status then shows.
        writeConfig("flag-threshold: 9.0\n");
        server.dispatch(steve, "aegis reload");
        server.dispatch(mod, "aegis reload");
        server.dispatch(mod, "aegis status");
        // Steve lacks aegis.reload, so he gets the refusal and nothing else.
        assertEquals(List.of("§c[AegisAC] No permission."), steve.messages);
        assertEquals(List.of("§a[AegisAC] Reloaded!", "§e[AegisAC] Plugin enabled. Flag-threshold: 9.0"), mod.messages);
    }

    @Test
    void statusShowsFlagThreshold() throws Exception {
        start(null);
        server.dispatch(admin, "aegis status");
        // 5.0 is the default flag-threshold when no config is given.
        assertEquals(List.of("§e[AegisAC] Plugin enabled. Flag-threshold: 5.0"), admin.messages);
    }

    @Test
    void unflagClearsFlagScoreAndChecks() throws Exception {
        start(FLAG_AT_ONCE);
        move(steve, 1, 0);
        // The lowercase name still finds Steve. The second move shows score=1.20 again, not 2.40,
        // and a second flag notice, so unflag resets score and flag.
        server.dispatch(admin, "aegis unflag steve");
        move(steve, 1, 0);
        assertEquals(2, alerts("Steve -> Speed (+1.2) score=1.20 distinct=1/1"));
        assertEquals(2, alerts("Steve flagged as suspicious"));
        server.dispatch(admin, "aegis unflag Nobody");
        server.dispatch(admin, "aegis unflag");
        // Dropping lines with [AegisAC] leaves only the command replies, in order: found player,
        // unknown name, usage for no argument.
        assertEquals(List.of("§aPlayer Steve unflagged.", "§cPlayer not found.", "§eUsage: /aegis reload|status|unflag <player>"),
                admin.messages.stream().filter(m -> !m.contains("[AegisAC]")).toList());
    }

    @Test
    void hoveringPastThresholdIsFly() throws Exception {
        start("fly-threshold-ms: 0\n");
        steve.onGround = false;
        move(steve, 0, -0.5);
        // Two falling moves of 0.5, 5 ms apart, raise nothing; only the move with no vertical
        // change is Fly.
        Thread.sleep(5);
        move(steve, 0, -0.5);
        assertFalse(alerted("Fly"));
        move(steve, 0, 0);
        assertTrue(alerted("Steve -> Fly (+1.5)"));
    }

    @Test
    void longHorizontalMoveIsSpeedUnlessGliding() throws Exception {
        start(null);
        // 0.8 flat, 0.5 while dropping 3 and 2 while gliding pass; 1 flat is Speed, so the limit
        // lies between 0.8 and 1.
        move(steve, 0.8, 0);
        move(steve, 0.5, -3);
        steve.gliding = true;
        move(steve, 2, 0);
        assertFalse(alerted("Speed"));
        steve.gliding = false;
        move(steve, 1, 0);
        assertTrue(alerted("Steve -> Speed (+1.2)"));
    }

    @Test
    void hitBeyondReachLimitIsReachAndCancelledOnceFlagged() throws Exception {
        start(FLAG_AT_ONCE);
        // Five blocks from Steve at (0, 64, 0); FLAG_AT_ONCE flags on this first violation, so
        // this very hit is cancelled.
        alex.location = new Location(5, 64, 0, 0);
        assertTrue(fire(new EntityDamageByEntityEvent(steve, alex, 2)).isCancelled());
        assertTrue(alerted("Steve -> Reach (+1.3)"));
    }

    @Test
    void unchangedVelocityAfterHitIsVelocity() throws Exception {
        start(null);
        fire(new EntityDamageByEntityEvent(alex, steve, 2));
        fire(new EntityDamageByEntityEvent(steve, alex, 2));
        // Only Alex's velocity changes before the tick, so Steve, still at (0, 0, 0) after being
        // hit, is flagged.
        alex.velocity = new Vector(0.4, 0.3, 0);
        server.tick(1);
        assertTrue(alerted("Steve -> Velocity"));
        // Alex's knockback fades and he settles; a fall gives no knockback.
        alex.velocity = new Vector(0, 0, 0);
        fire(new EntityDamageEvent(alex, DamageCause.FALL, 2));
        // Nothing for Alex in any of these ticks, so neither his earlier knockback nor the fall
        // counts against him.
        server.tick(12);
        assertFalse(alerted("Alex"));
    }

    @Test
    void airborneFallingHitIsCriticalsAndCancelledOnceFlagged() throws Exception {
        start(FLAG_AT_ONCE);
        steve.onGround = false;
        // Off the ground with downward velocity when the hit lands.
        steve.velocity = new Vector(0, -0.5, 0);
        assertTrue(fire(new EntityDamageByEntityEvent(steve, alex, 2)).isCancelled());
        assertTrue(alerted("Steve -> Criticals"));
    }

    @Test
    void secondTotemSoonAfterIsAutoTotem() throws Exception {
        start(null);
        // One resurrection alone passes; the second, right after, is AutoTotem.
        fire(new EntityResurrectEvent(steve));
        assertFalse(alerted("AutoTotem"));
        fire(new EntityResurrectEvent(steve));
        assertTrue(alerted("Steve -> AutoTotem"));
    }

    @Test
    void fallWithNoDamageIsNoFall() throws Exception {
        start(null);
        fire(new EntityDamageEvent(steve, DamageCause.FALL, 2));
        // Fall damage of 2 and attack damage of 0 both pass: only a FALL with 0 final damage is
        // NoFall.
        fire(new EntityDamageEvent(steve, DamageCause.ENTITY_ATTACK, 0));
        assertFalse(alerted("NoFall"));
        fire(new EntityDamageEvent(steve, DamageCause.FALL, 0));
        assertTrue(alerted("Steve -> NoFall"));
    }

    @Test
    void quickSecondPlaceIsFastPlaceAndCancelledOnceFlagged() throws Exception {
        start(FLAG_AT_ONCE);
        // The first place passes; the second, right after, is flagged and so cancelled.
        assertFalse(fire(new BlockPlaceEvent(steve)).isCancelled());
        assertTrue(fire(new BlockPlaceEvent(steve)).isCancelled());
        assertTrue(alerted("Steve -> FastPlace"));
    }

    @Test
    void quickSecondHitIsKillAuraAndCancelledOnceFlagged() throws Exception {
        start(FLAG_AT_ONCE);
        assertFalse(fire(new EntityDamageByEntityEvent(steve, alex, 2)).isCancelled());
        assertTrue(fire(new EntityDamageByEntityEvent(steve, alex, 2)).isCancelled());
        assertTrue(alerted("Steve -> KillAura"));
    }

    @Test
    void flatPlaceIsScaffoldAndCancelledOnceFlagged() throws Exception {
        start(FLAG_AT_ONCE);
        // Alex at pitch -85 passes while Steve at pitch 10 is flagged; each is a first place, so
        // FastPlace plays no part.
        alex.location = new Location(1, 64, 0, -85);
        steve.location = new Location(0, 64, 0, 10);
        assertFalse(fire(new BlockPlaceEvent(alex)).isCancelled());
        assertTrue(fire(new BlockPlaceEvent(steve)).isCancelled());
        assertTrue(alerted("Steve -> Scaffold"));
    }

    @Test
    void airbornePlaceIsAirPlaceUnlessBypassedOrSneaking() throws Exception {
        start(FLAG_AT_ONCE + "scaffold-angle-limit: 0\n");
        StandInPlayer bypass = server.join("Bypass", "aegis.airplace.bypass"), sneaker = server.join("Sneaker");
        sneaker.sneaking = true;
        for (StandInPlayer p : List.of(bypass, sneaker, steve, alex)) {
            p.onGround = false;
            // Each player is put in the air and sends one zero move, which starts the airborne
            // span tested below.
            move(p, 0, 0);
        }
        // Alex places at once and passes; after 130 ms in the air Steve's place is cancelled.
        assertFalse(fire(new BlockPlaceEvent(alex)).isCancelled());
        Thread.sleep(130);
        // With ||, Sneaker's place is fired only if Bypass's was not cancelled.
        assertFalse(fire(new BlockPlaceEvent(bypass)).isCancelled() || fire(new BlockPlaceEvent(sneaker)).isCancelled());
        assertTrue(fire(new BlockPlaceEvent(steve)).isCancelled());
        assertTrue(alerted("Steve -> AirPlace (+1.3)"));
    }

    @Test
    void violationsAlertLogAndFlagOnceAtThresholdWithDistinctChecks() throws Exception {
        start("flag-threshold: 2.0\n");
        StandInPlayer mod = server.join("Mod", "aegis.alerts");
        // Two Speed moves reach 2.40 from one check and do not flag; Scaffold adds 1.0, giving 1.2
        // + 1.2 + 1.0 = 3.40 from 2 of 2 checks, which flags.
        move(steve, 1, 0);
        move(steve, 1, 0);
        assertFalse(alerted("flagged"));
        steve.location = new Location(0, 64, 0, 10);
        fire(new BlockPlaceEvent(steve));
        String line = "Steve -> Scaffold (+1.0) score=3.40 distinct=2/2 threshold=2.0";
        // Colour-prefixed for aegis.admin and aegis.alerts holders, never for Alex; console and
        // log get the plain line.
        assertTrue(admin.messages.contains("§c[AegisAC] §7" + line) && mod.messages.contains("§c[AegisAC] §7" + line));
        assertTrue(alex.messages.isEmpty());
        assertTrue(server.console.contains("[AegisAC] " + line));
        assertTrue(file("logs/violations.log").contains(line));
        // A further violation after the flag adds no second flag notice.
        fire(new BlockPlaceEvent(steve));
        assertEquals(1, alerts("Steve flagged as suspicious (score=3.40)"));
    }

    @Test
    void decayLowersScoresAndDropsThemAtZero() throws Exception {
        start("decay-interval-seconds: 1\ndecay-amount: 1.0\n");
        // Decay runs every 20 ticks by 1.0: 1.20, then 0.20, then 1.40; two decays take 0.40 to 0
        // and no lower, so the last move shows 1.20 again.
        move(steve, 1, 0);
        server.tick(20);
        move(steve, 1, 0);
        server.tick(40);
        move(steve, 1, 0);
        assertEquals(1, alerts("score=1.40"));
        assertEquals(2, alerts("score=1.20"));
    }

    @Test
    void quitDropsTimesAndScoreButKeepsFlag() throws Exception {
        start(FLAG_AT_ONCE);
        fire(new EntityResurrectEvent(steve));
        fire(new BlockPlaceEvent(steve));
        move(steve, 1, 0);
        // After quit the same events raise no AutoTotem or FastPlace and Speed restarts at 1.20,
        // yet only one flag notice appears, since the flag stays.
        server.quit(steve);
        fire(new EntityResurrectEvent(steve));
        fire(new BlockPlaceEvent(steve));
        move(steve, 1, 0);
        assertFalse(alerted("AutoTotem") || alerted("FastPlace"));
        assertEquals(2, alerts("Steve -> Speed (+1.2) score=1.20"));
        assertEquals(1, alerts("flagged"));
    }

    @Test
    void disableCancelsDecayTask() throws Exception {
        start("decay-interval-seconds: 1\n");
        move(steve, 1, 0);
        // A full decay interval after disable brings no decay: the score goes from 1.20 to 2.40.
        server.disable();
        server.tick(20);
        move(steve, 1, 0);
        assertTrue(alerted("score=2.40"));
    }

    // The rules the features rest on

    @Test
    void ownConfigGetsMissingDefaultsWritten() throws Exception {
        // Only one key is given; load must add the other defaults and keep 9.0.
        start("flag-threshold: 9.0\n");
        assertEveryDefaultWritten();
        assertTrue(file("config.yml").contains("flag-threshold: 9.0"));
    }

    @Test
    void bypassFlyingAllowFlightCreativeAndRidingPlayersAreNeverScored() throws Exception {
        start(null);
        // A holds aegis.bypass; B to E are flying, allowed to fly, creative and riding, in that
        // order.
        List<StandInPlayer> players = List.of(server.join("A", "aegis.bypass"), server.join("B"), server.join("C"), server.join("D"), server.join("E"));
        players.get(1).flying = true;
        players.get(2).allowFlight = true;
        players.get(3).gameMode = GameMode.CREATIVE;
        players.get(4).insideVehicle = true;
        // A one-block move and a no-damage fall each score Steve in other tests.
        for (StandInPlayer p : players) {
            move(p, 1, 0);
            fire(new EntityDamageEvent(p, DamageCause.FALL, 0));
        }
        assertTrue(admin.messages.isEmpty());
        assertEquals("", file("logs/violations.log"));
    }

    @Test
    void alertsOffStillLogs() throws Exception {
        // Turns off chat and console alerts only; the log still records.
        start("alerts: false\n");
        move(steve, 1, 0);
        assertTrue(admin.messages.isEmpty());
        assertFalse(server.console.stream().anyMatch(line -> line.contains("Speed")));
        assertTrue(file("logs/violations.log").contains("Steve -> Speed"));
    }
}
