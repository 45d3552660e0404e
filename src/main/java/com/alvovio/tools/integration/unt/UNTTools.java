/*
 * Exposes UnlimitedNameTags operations on a named online player as tool calls that return strings.
 * Each public method hands off to one of two private runners. untAction picks a fixed helper call
 * by its key, while untMutate applies a function from the caller and also asks for confirmation.
 * Both runners sanitize the name, check a permission node in the config and check that the plugin
 * has UnlimitedNameTags. They then do the player lookup and the helper call in a task scheduled
 * through SchedulerHelper, blocking the caller for up to 30 seconds on a future for the result.
 * untInfo alone runs directly, with no permission check.
 */
package com.alvovio.tools.integration.unt;

import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.UnlimitedNameTagsHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * UnlimitedNameTags (UNT) tool handlers.
 *
 * <p>Covers refresh, visibility (show/hide/forced nametag),
 * override operations, and property mutations (scale, see-through, shadow).
 */
public class UNTTools extends BaseTools {

    public UNTTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Common UNT action handler.
     *
     * @param action            the UNT helper action key
     * @param playerName        target player name
     * @param requiredPermission permission node
     * @param actionName        tool action name
     * @return result string
     */
    private String untAction(String action, String playerName, String requiredPermission,
                              String actionName) throws Exception {
        // Sanitizing comes before the permission and install checks, and the scheduled task only
        // ever sees the sanitized name.
        String safeName = sanitizePlayerName(playerName);
        // A missing permission throws IllegalStateException, while a missing plugin on the next
        // line returns an ordinary message, so callers see these two cases differently.
        if (!ctx.getConfig().permissions().has(requiredPermission))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        // The player lookup and the helper call run inside the scheduled task, not on the caller's
        // thread; the future carries the outcome back.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Player p = Bukkit.getPlayerExact(safeName);
            // getPlayerExact only finds an online player by full name, so an offline or misspelled
            // player ends here with a normal message rather than an error.
            if (p == null) {
                f.complete("Player not found: " + safeName);
                return;
            }
            try {
                String result;
                switch (action) {
                    case "refresh" -> result = UnlimitedNameTagsHelper.forceRefresh(p);
                    case "show" -> result = UnlimitedNameTagsHelper.showNametag(p);
                    case "hide" -> result = UnlimitedNameTagsHelper.hideNametag(p);
                    case "has_override" -> result = UnlimitedNameTagsHelper.hasOverride(p);
                    case "remove_override" -> result = UnlimitedNameTagsHelper.removeOverride(p);
                    // An action key outside the five cases completes with "Unknown action" rather
                    // than failing.
                    default -> result = "Unknown action";
                }
                f.complete(result);
            } catch (Exception e) {
                // A helper exception fails the future, so f.get below throws an ExecutionException
                // that wraps it instead of returning a string.
                f.completeExceptionally(e);
            }
        });
        // If the task has not finished within 30 seconds, get throws TimeoutException; nothing
        // here cancels the scheduled task, so it may still run later.
        return f.get(30, TimeUnit.SECONDS);
    }

    private String untMutate(String playerName, String requiredPermission, boolean confirmDestructive,
                             String actionName, Function<Player, String> mutation)
            throws Exception {
        String safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has(requiredPermission))
            throw new IllegalStateException("Disabled.");
        // Confirmation is checked before the install check, so requireConfirm handles an
        // unconfirmed call even when UnlimitedNameTags is absent.
        requireConfirm(confirmDestructive, actionName);
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Player p = Bukkit.getPlayerExact(safeName);
            if (p == null) {
                f.complete("Player not found: " + safeName);
                return;
            }
            try {
                // Whatever string the mutation returns becomes the tool result, and its exceptions
                // fail the future just as in untAction.
                f.complete(mutation.apply(p));
            } catch (Exception e) {
                f.completeExceptionally(e);
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ── Visibility & refresh ────────────────────────────────────────────

    public String untRefresh(String playerName) throws Exception {
        return untAction("refresh", playerName, "unlimitednametags.refresh", "unt_refresh");
    }

    public String untShow(String playerName) throws Exception {
        return untAction("show", playerName, "unlimitednametags.show", "unt_show");
    }

    public String untHide(String playerName) throws Exception {
        return untAction("hide", playerName, "unlimitednametags.hide", "unt_hide");
    }

    // ── Forced nametag (mutation path) ───────────────────────────────────

    public String untSetForcedNametag(String playerName, String text, boolean confirm) throws Exception {
        return untMutate(playerName, "unlimitednametags.forced-nametag", confirm,
                "unt_set_forced_nametag",
                p -> UnlimitedNameTagsHelper.setForcedNametag(p, text));
    }

    public String untClearForcedNametag(String playerName) throws Exception {
        // Passes true as the confirmation flag, so clearing a forced nametag needs no confirmation
        // from the caller, unlike setting one.
        return untMutate(playerName, "unlimitednametags.forced-nametag", true,
                "unt_clear_forced_nametag",
                UnlimitedNameTagsHelper::clearForcedNametag);
    }

    // ── Override operations ─────────────────────────────────────────────

    public String untHasOverride(String playerName) throws Exception {
        // The override check and the override removal share one permission node, so granting
        // either grants both.
        return untAction("has_override", playerName, "unlimitednametags.override", "unt_has_override");
    }

    public String untRemoveOverride(String playerName) throws Exception {
        return untAction("remove_override", playerName, "unlimitednametags.override", "unt_remove_override");
    }

    // ── Property mutations ──────────────────────────────────────────────

    public String untSetScale(String playerName, double scale, boolean confirm) throws Exception {
        return untMutate(playerName, "unlimitednametags.property", confirm,
                "unt_set_scale",
                p -> UnlimitedNameTagsHelper.setScale(p, (float) scale));
    }

    public String untSetSeeThrough(String playerName, boolean seeThrough, boolean confirm) throws Exception {
        return untMutate(playerName, "unlimitednametags.property", confirm,
                "unt_set_seethrough",
                p -> UnlimitedNameTagsHelper.setSeeThrough(p, seeThrough));
    }

    public String untSetShadowed(String playerName, boolean shadowed, boolean confirm) throws Exception {
        return untMutate(playerName, "unlimitednametags.property", confirm,
                "unt_set_shadow",
                p -> UnlimitedNameTagsHelper.setShadowed(p, shadowed));
    }

    // ── Info ────────────────────────────────────────────────────────────

    public String untInfo() throws Exception {
        // Runs on the calling thread without scheduling and without a permission check; only the
        // install check guards it.
        if (!ctx.getPlugin().hasUnlimitedNameTags()) return "UnlimitedNameTags not installed.";
        return "UnlimitedNameTags v" + UnlimitedNameTagsHelper.getVersion()
                + "\nAPI available: " + UnlimitedNameTagsHelper.isAvailable()
                + "\nTools: refresh, show, hide, forced nametag, overrides, scale, see-through, shadow, shift opacity";
    }
}
