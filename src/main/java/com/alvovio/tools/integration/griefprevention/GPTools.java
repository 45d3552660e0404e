/*
 * Manages GriefPrevention claims by building "gp ..." console commands from caller arguments. Each
 * method checks its own griefprevention.* permission. The create, delete, trust, untrust, adjust
 * and set-flag methods also call requireConfirm before testing whether GriefPrevention is
 * installed. String arguments are filtered to letters, digits, underscore and hyphen. The command
 * is dispatched from a scheduled task whose CompletableFuture the caller waits on for up to 30
 * seconds. The returned text confirms dispatch only; the command's own output is never captured.
 */
package com.alvovio.tools.integration.griefprevention;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

public class GPTools extends BaseTools {
    public GPTools(ToolContext ctx) { super(ctx); }

    public String gpListClaims(String world) throws Exception {
        if (!ctx.getConfig().permissions().has("griefprevention.list-claims")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        // Filtering can leave nothing, as with "!!", and that case is treated the same as no world
        // instead of being rejected, so the plain "gp claim list" runs.
        String safeWorld = world != null && !world.isEmpty() ? world.replaceAll("[^a-zA-Z0-9_-]", "") : "";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), safeWorld.isEmpty() ? "gp claim list" : "gp claim list " + safeWorld);
                  f.complete("Claims listed"); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        // A task that never runs makes get throw TimeoutException after 30 seconds instead of
        // returning an "Error:" string.
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpGetClaim(String claimId) throws Exception {
        if (!ctx.getConfig().permissions().has("griefprevention.get-claim")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        // A null claimId throws NullPointerException here; "12;x" is reduced to "12x", and an id
        // with no allowed characters is rejected on the next line.
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim info " + safeId); f.complete("Claim info for " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpCreateClaim(String player, String world, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        // The name is sanitized before the permission check, so a sanitizing failure surfaces even
        // when claim creation is disabled.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("griefprevention.create-claim")) throw new IllegalStateException("Disabled.");
        // Confirmation is required before the plugin-presence test, so an unconfirmed call fails
        // even when GriefPrevention is absent.
        requireConfirm(confirm, "gp_create_claim"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        String safeWorld = world != null && !world.isEmpty() ? world.replaceAll("[^a-zA-Z0-9_-]", "") : "";
        CompletableFuture<String> f = new CompletableFuture<>();
        // Player player1 with corners 0 64 0 and 10 70 10 in world nether gives "gp claim create
        // player1 0 64 0 10 70 10 world:nether"; without a world the last token is empty.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { try { String w = safeWorld.isEmpty() ? "" : "world:" + safeWorld;
            // The six coordinates are ints, so they go into the command unfiltered and can be
            // negative.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim create " + safeName + " " + x1 + " " + y1 + " " + z1 + " " + x2 + " " + y2 + " " + z2 + " " + w);
            f.complete("Creating claim for " + safeName); } catch (Exception e) { f.complete("Error: " + e.getMessage()); } });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpDeleteClaim(String claimId, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("griefprevention.delete-claim")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_delete_claim"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        // As in gpGetClaim, filtering comes after the permission and confirm checks, so a bad id
        // is reported only to an enabled, confirmed call.
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim delete " + safeId); f.complete("Deleted claim " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpTrust(String player, String claimId, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("griefprevention.trust")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_trust"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The player name comes before the claim id, e.g. "gp player trust player1 42".
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp player trust " + safeName + " " + safeId);
                  f.complete("Trusted " + safeName + " in claim " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpUntrust(String player, String claimId, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("griefprevention.untrust")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_untrust"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Builds the same shape as gpTrust with "untrust", e.g. "gp player untrust player1
            // 42".
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp player untrust " + safeName + " " + safeId);
                  f.complete("Untrusted " + safeName + " from claim " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpPlayerClaims(String player) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("griefprevention.player-claims")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Uses the same "gp claim list" subcommand as gpListClaims, with the player name where
            // that method puts the world.
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim list " + safeName); f.complete("Claims for " + safeName + " listed"); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Only x and z corners are taken; no y values reach the command.
     */
    public String gpAdjustClaim(String claimId, int x1, int z1, int x2, int z2, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("griefprevention.adjust-claim")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_adjust_claim"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Claim 42 with corners -10 -10 and 10 10 gives "gp claim extend 42 -10 -10 10 10".
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim extend " + safeId + " " + x1 + " " + z1 + " " + x2 + " " + z2);
                  f.complete("Adjusting claim " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String gpSetClaimFlag(String claimId, String flag, String value, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("griefprevention.set-claim-flag")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "gp_set_claim_flag"); if (!ctx.getPlugin().hasGriefPrevention()) return "GriefPrevention not installed.";
        String safeId = claimId.replaceAll("[^a-zA-Z0-9_-]", "");
        String safeFlag = flag.replaceAll("[^a-zA-Z0-9_-]", "");
        // The value filter also keeps dots, so "1.5" survives unchanged while "true!" becomes
        // "true".
        String safeValue = value.replaceAll("[^a-zA-Z0-9_.\\-]", "");
        // All three inputs are filtered first and then checked in the order id, flag, value, so an
        // invalid id is reported even when the flag is also invalid.
        if (safeId.isEmpty()) throw new IllegalArgumentException("Invalid claim ID.");
        if (safeFlag.isEmpty()) throw new IllegalArgumentException("Invalid flag name.");
        if (safeValue.isEmpty()) throw new IllegalArgumentException("Invalid flag value.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Claim 42, flag pvp and value false give "gp claim flag 42 pvp false".
            try { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "gp claim flag " + safeId + " " + safeFlag + " " + safeValue);
                  f.complete("Set flag '" + safeFlag + "' on claim " + safeId); }
            catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
