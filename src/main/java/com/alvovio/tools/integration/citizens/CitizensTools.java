/*
 * Exposes Citizens NPC operations (create, delete, list, inspect, teleport, speak, pathfind), each
 * as a blocking call that returns a text result. Every method first checks the citizens.manage
 * permission and throws IllegalStateException when it is absent. It then schedules the
 * CitizensHelper call through SchedulerHelper.runTask and waits up to 30 seconds on a
 * CompletableFuture. Helper text arrives via complete, while helper exceptions arrive via
 * completeExceptionally, so f.get throws an ExecutionException wrapping them. Methods taking a
 * world name resolve it inside the task and return World not found. when it resolves to null.
 */
package com.alvovio.tools.integration.citizens;

import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.CitizensHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.World;

/**
 * Citizens NPC tools: create, list, inspect, delete, teleport, speak and pathfind.
 */
public class CitizensTools extends BaseTools {

    public CitizensTools(ToolContext ctx) { super(ctx); }

    /**
     * Only the permission is checked before scheduling; no hasCitizens test runs here, so name,
     * skin and the integer block coordinates go straight to CitizensHelper.createNpc.
     */
    public String createNpc(String name, String skin, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The world is looked up inside the scheduled task, alongside the helper call that
                // uses it.
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(CitizensHelper.createNpc(name, skin, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        // If the task never completes the future, this throws TimeoutException after 30 seconds.
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Like createNpc, this skips the hasCitizens test, and the id is passed to
     * CitizensHelper.deleteNpc as given.
     */
    public String deleteNpc(int id) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.deleteNpc(id)); }
            catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcList() throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        // When Citizens is absent the method returns this text without scheduling anything.
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.listNpcs()); }
            catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcInfo(int id) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.npcInfo(id)); }
            catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String npcTeleport(int id, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(CitizensHelper.npcTeleport(id, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * The message text goes to CitizensHelper.npcSpeak unchanged.
     */
    public String npcSpeak(int id, String message) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { f.complete(CitizensHelper.npcSpeak(id, message)); }
            catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Follows the same shape as npcTeleport, but hands the resolved world and target block
     * coordinates to CitizensHelper.npcPath instead.
     */
    public String npcPath(int id, String worldName, int x, int y, int z) throws Exception {
        if (!ctx.getConfig().permissions().has("citizens.manage")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCitizens()) return "Citizens not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                World w = resolveWorld(worldName);
                if (w == null) { f.complete("World not found."); return; }
                f.complete(CitizensHelper.npcPath(id, w, x, y, z));
            } catch (Exception e) { f.completeExceptionally(e); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

}
