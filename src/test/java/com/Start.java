/*
 * Runs one scripted session by hand: loads the plug-in into target/server, plays a hover and a
 * long-range hit, runs two admin commands, lets 600 ticks pass and prints the violation log.
 */
package com;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Location;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The start: does a host's part on the stand-in server in target/server. The plug-in is loaded through
 * plugin.yml, Steve hovers past fly-threshold-ms and then hits Alex from 5 blocks away, and the admin
 * runs /aegis status and /aegis unflag Steve.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // A relative folder that is never cleared, so its config and log stay from one run to the
        // next.
        File folder = new File("target/server");
        StandInServer server = new StandInServer(folder);
        server.load();
        StandInPlayer admin = server.join("Admin", "aegis.admin");
        StandInPlayer steve = server.join("Steve");
        StandInPlayer alex = server.join("Alex");
        alex.location = new Location(5, 64, 0, 0);

        Location air = new Location(0, 66, 0, 0);
        steve.location = air;
        steve.onGround = false;
        server.callEvent(new PlayerMoveEvent(steve, air, air));
        // The 1.3 s wait is what carries the hover past fly-threshold-ms before the next moves.
        Thread.sleep(1300);
        for (int i = 0; i < 3; i++) server.callEvent(new PlayerMoveEvent(steve, air, air));
        EntityDamageByEntityEvent hit = new EntityDamageByEntityEvent(steve, alex, 2);
        server.callEvent(hit);
        // Set after the hit, so the ticks below see Alex take knockback.
        alex.velocity = new Vector(0.4, 0.3, 0);
        System.out.println("Hit cancelled: " + hit.isCancelled());

        server.dispatch(admin, "aegis status");
        server.dispatch(admin, "aegis unflag Steve");
        // 600 ticks is 30 s at 20 ticks a second, time for scheduled work such as decay to run.
        server.tick(600);
        server.disable();
        System.out.println("logs/violations.log:");
        System.out.print(Files.readString(new File(folder, "plugins/AegisAC/logs/violations.log").toPath()));
    }
}
