/*
 * Applies NBT changes for an online player: editing the held item, editing the nearest entity
 * within a radius, or creating an item with NBT. Each method sanitizes the player name and checks
 * its permission keys. It then runs a SchedulerHelper task that looks the player up and delegates
 * to NbtHelper, whose returned string becomes the result. The caller blocks up to 30 seconds on
 * the future. Any failure, including an offline player, completes the future exceptionally, so get
 * throws an ExecutionException wrapping the cause rather than returning an error string.
 */
package com.alvovio.tools.integration.nbt;

import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.NbtHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * NBT integration tools (NBT modification of items and entities).
 */
public class NBTTools extends BaseTools {

    public NBTTools(ToolContext ctx) {
        super(ctx);
    }

    public String nbtModifyHeldItem(String playerName, String json) throws Exception {
        // The name is sanitized before the permission check. It is then copied to safeName because the
        // reassigned parameter cannot be captured by the lambda.
        playerName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("nbt.modify")) throw new IllegalStateException("Disabled.");
        var safeName = playerName;
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The player is looked up inside the task, so the online check reflects when the
                // task runs, not when the method was called.
                Player p = Bukkit.getPlayer(safeName);
                if (p == null) {
                    f.completeExceptionally(new IllegalArgumentException("Player not online: " + safeName));
                    return;
                }
                f.complete(NbtHelper.modifyHeldItemNbt(p, json));
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String nbtModifyEntity(String playerName, double radius, String json) throws Exception {
        playerName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("nbt.modify")) throw new IllegalStateException("Disabled.");
        // Zero is allowed; only negative radii are rejected, before any task is scheduled.
        if (radius < 0) throw new IllegalArgumentException("Radius cannot be negative.");
        var safeName = playerName;
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(safeName);
                if (p == null) {
                    f.completeExceptionally(new IllegalArgumentException("Player not online: " + safeName));
                    return;
                }
                f.complete(NbtHelper.modifyNearestEntityNbt(p, radius, json));
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String nbtGiveItem(String playerName, String materialName, int amount, String json) throws Exception {
        playerName = sanitizePlayerName(playerName);
        // Both nbt.modify and inventory.give must be enabled; if either is off, the method throws.
        if (!ctx.getConfig().permissions().has("nbt.modify") || !ctx.getConfig().permissions().has("inventory.give")) throw new IllegalStateException("Disabled.");
        var safeName = playerName;
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayer(safeName);
                if (p == null) {
                    f.completeExceptionally(new IllegalArgumentException("Player not online: " + safeName));
                    return;
                }
                // This method passes materialName, amount and json to NbtHelper as given, with no
                // checks of its own.
                f.complete(NbtHelper.createItemWithNbt(p, materialName, amount, json));
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
