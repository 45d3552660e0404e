/*
 * Exposes hologram management as text-returning tools. Each method first checks the
 * "holograms.manage" config permission, which throws, and then checks whether the hologram
 * integration is present, which returns a message. It then hands the work to HologramHelper on a
 * task scheduled through SchedulerHelper and blocks the caller on a CompletableFuture for up to 30
 * seconds. A helper exception completes that future exceptionally, so get rethrows it wrapped in
 * an ExecutionException, while a slow task ends in a TimeoutException.
 */
package com.alvovio.tools.integration.hologram;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class HologramTools extends BaseTools {

    public HologramTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Lines come from one string split on '|', and the -1 limit keeps trailing empty pieces:
     * "Hello|World|" becomes ["Hello", "World", ""], and an empty string becomes one empty line. A
     * null string is rejected before any task is scheduled.
     */
    public String createHologram(String name, String linesStr, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("holograms.manage"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms())
            return "DecentHolograms not installed.";
        if (linesStr == null)
            throw new IllegalArgumentException("lines cannot be null.");
        var lines = Arrays.asList(linesStr.split("\\|", -1));
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The world is resolved inside the scheduled task, not on the calling thread. An
                // unknown world is reported as an ordinary result string rather than as an
                // exception.
                var w = resolveWorld(worldName);
                if (w == null) {
                    future.complete("World not found.");
                    return;
                }
                future.complete(com.alvovio.integration.helpers.HologramHelper.createHologram(name, lines, w, x, y, z));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        // On timeout the caller gives up, but the task may still run later and complete a future
        // that nobody reads.
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * The name is forwarded unchanged, with no null or format check here.
     */
    public String deleteHologram(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("holograms.manage"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms())
            return "DecentHolograms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                future.complete(com.alvovio.integration.helpers.HologramHelper.deleteHologram(name));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    public String hologramList() throws Exception {
        if (!ctx.getConfig().permissions().has("holograms.manage"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms())
            return "DecentHolograms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                future.complete(com.alvovio.integration.helpers.HologramHelper.listHolograms());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * The line number and text go to the helper unchanged; this method does no range check on the
     * line.
     */
    public String hologramEditLine(String name, int line, String text) throws Exception {
        if (!ctx.getConfig().permissions().has("holograms.manage"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms())
            return "DecentHolograms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                future.complete(com.alvovio.integration.helpers.HologramHelper.editHologramLine(name, line, text));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }

    /**
     * Resolves the world the same way createHologram does, so an unknown world again yields "World
     * not found." rather than a move.
     */
    public String hologramMove(String name, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("holograms.manage"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasHolograms())
            return "DecentHolograms not installed.";
        var future = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                var w = resolveWorld(worldName);
                if (w == null) {
                    future.complete("World not found.");
                    return;
                }
                future.complete(com.alvovio.integration.helpers.HologramHelper.moveHologram(name, w, x, y, z));
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future.get(30, TimeUnit.SECONDS);
    }
}
