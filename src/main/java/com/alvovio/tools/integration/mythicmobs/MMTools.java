/*
 * Exposes MythicMobs operations as tool methods by issuing MythicMobs console commands. Each
 * method first checks its permission key in the context config and throws IllegalStateException
 * when it is off, then returns a plain message if MythicMobs is absent. The command work is handed
 * to SchedulerHelper.runTask while the calling thread blocks on a CompletableFuture for up to 30
 * seconds, so a task that never completes surfaces as a TimeoutException from get. Returned
 * strings report that a command was dispatched; the command's own output is not captured.
 */
package com.alvovio.tools.integration.mythicmobs;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * MythicMobs integration tools.
 */
public class MMTools extends BaseTools {

    public MMTools(ToolContext ctx) {
        super(ctx);
    }

    public String mmListMobs() throws Exception {
        if (!ctx.getConfig().permissions().has("mythicmobs.list-mobs")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The boolean from dispatchCommand is ignored, so "Mobs listed" is reported even
                // if the command fails without throwing; the listing itself goes to the console
                // sender.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs list");
                f.complete("Mobs listed");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String mmSpawnMob(String mobName, String world, double x, double y, double z, int amount, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("mythicmobs.spawn-mob")) throw new IllegalStateException("Disabled.");
        // Permission is checked before confirmation, and both before the install check, so a
        // disabled tool throws even when confirm is false.
        requireConfirm(confirm, "mm_spawn_mob");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";

        // Strips every character outside letters, digits, underscore and hyphen, e.g. "Skeleton
        // King!" becomes "SkeletonKing"; a mob name with nothing left is rejected, while the world
        // name gets no such check.
        var safeMobName = mobName.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeMobName.isEmpty()) throw new IllegalArgumentException("Invalid mob name.");
        var safeWorld = world.replaceAll("[^a-zA-Z0-9_-]", "");

        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The int casts truncate toward zero, so x = -3.7 becomes -3, not -4.
            var coords = safeWorld + "," + (int) x + "," + (int) y + "," + (int) z;
            // Clamps the count to 1..100: amount 0 or -5 spawns 1, 250 spawns 100, and the message
            // reports the clamped number.
            var amt = Math.max(1, Math.min(amount, 100));
            for (int i = 0; i < amt; i++) {
                // Each command spawns a single mob, so the loop issues amt separate commands at
                // the same coordinates.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs spawn " + safeMobName + " 1 " + coords);
            }
            f.complete("Spawned " + amt + "x " + safeMobName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String mmMobInfo(String mobName) throws Exception {
        if (!ctx.getConfig().permissions().has("mythicmobs.mob-info")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        var safeName = mobName.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeName.isEmpty()) throw new IllegalArgumentException("Invalid mob name.");
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs info " + safeName);
                f.complete("Info for " + safeName);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String mmReload(boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("mythicmobs.reload")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "mm_reload");
        if (!ctx.getPlugin().hasMythicMobs()) return "MythicMobs not installed.";
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "mythicmobs reload");
                f.complete("MythicMobs reloaded");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
