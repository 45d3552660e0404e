/*
 * Runs DiscordSRV console commands to broadcast a message or look up a linked account. Each method
 * checks a config permission and reduces its inputs to a narrow character set. It then schedules
 * the console command through SchedulerHelper and blocks for up to 30 seconds on a
 * CompletableFuture, which the scheduled task completes with a status text. Exceptions thrown
 * inside the task come back as "Error: ..." strings rather than being rethrown.
 */
package com.alvovio.tools.integration.discordsrv;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

public class DSTools extends BaseTools {

    public DSTools(ToolContext ctx) { super(ctx); }

    public String dsBroadcast(String channel, String message, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("discordsrv.broadcast")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ds_broadcast");
        if (!ctx.getPlugin().hasDiscordSRV()) return "DiscordSRV not installed.";
        // A null or empty channel becomes "", which later selects the command form without a
        // channel; "#general" is reduced to "general".
        String safeChannel = channel != null && !channel.isEmpty() ? channel.replaceAll("[^a-zA-Z0-9_-]", "") : "";
        // Tabs, newlines, other control characters and ; ` $ | & become spaces, so the message
        // stays a single command argument line; "hi;\tall" becomes "hi  all".
        String safeMessage = message.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&]", " ").trim();
        if (safeMessage.isEmpty()) throw new IllegalArgumentException("Broadcast message is empty after sanitization.");
        CompletableFuture<String> f = new CompletableFuture<>();
        // The dispatch happens inside the task SchedulerHelper schedules, not on the calling
        // thread, which waits on f below.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                String cmd = !safeChannel.isEmpty()
                    ? "discord broadcast " + safeChannel + " " + safeMessage
                    : "discord broadcast " + safeMessage;
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Broadcast sent");
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        // If the task has not completed within 30 seconds, get throws TimeoutException; the
        // returned text only confirms dispatch, not the command's output.
        return f.get(30, TimeUnit.SECONDS);
    }

    public String dsLookup(String player) throws Exception {
        // Sanitizing runs before the permission check, so any exception from sanitizePlayerName
        // surfaces even when lookup is disabled.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("discordsrv.lookup")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasDiscordSRV()) return "DiscordSRV not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "discord linked " + safeName);
                f.complete("Linked account lookup done for " + safeName);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
