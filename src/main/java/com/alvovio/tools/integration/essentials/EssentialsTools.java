/*
 * Exposes server-administration actions as methods that each build an essentials: console command
 * string and return a short text reply. Each action method checks a named permission in ctx's
 * config, throwing IllegalStateException "Disabled." when it is absent. It calls requireConfirm
 * when it takes a confirm flag, and returns a plain message when hasEssentials is false. It then
 * hands Bukkit.dispatchCommand to SchedulerHelper.runTask and blocks the caller on a
 * CompletableFuture for the reply. That reply is a fixed sentence written by the task after
 * dispatch, not the command's own output. Free-text arguments such as reasons, messages and
 * nicknames are filtered with per-method regular expressions before being joined into the command.
 */
package com.alvovio.tools.integration.essentials;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;

/**
 * EssentialsX tool implementations.
 * All public methods perform permission + Essentials-presence checks.
 */
public class EssentialsTools extends BaseTools {

    public EssentialsTools(ToolContext ctx) { super(ctx); }

    /**
     * Runs the kit command with no argument, so its text goes to the console sender and the caller
     * only gets a fixed note. Unlike the other methods, failures while scheduling, inside the task
     * or while waiting become returned "Error: ..." strings instead of thrown exceptions. The wait
     * is 60 seconds rather than 30.
     */
    public String essListKits() throws Exception {
        if (!ctx.getConfig().permissions().has("essentialsx.list-kits")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        // Catching here turns an exception from SchedulerHelper.runTask itself into a returned
        // error string rather than letting it propagate.
        try {
            SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                try {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:kit");
                    f.complete("See kits output above");
                } catch (Exception e) {
                    // Completing f with an error string lets the waiting caller return at once
                    // instead of sitting until the timeout when dispatch throws.
                    f.complete("Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
                }
            });
        } catch (Exception e) {
            return "Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
        }
        try {
            return f.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A messageless exception gets the timeout suffix. For example, a TimeoutException
            // raised with no text yields "Error: TimeoutException (timed out after 60s)", and any
            // other exception without a message gets the same suffix.
            return "Error: " + e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : " (timed out after 60s)");
        }
    }

    /**
     * The player name is processed before the permission check, so anything sanitizePlayerName
     * rejects fails even when the tool is disabled. After that the order is permission, then
     * confirmation, then presence of the plugin, so a disabled tool throws before confirmation is
     * looked at.
     */
    public String essKit(String player, String kit, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.kit")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_kit");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Keeps only ASCII letters, digits, underscore and hyphen, so "starter kit!" becomes
        // "starterkit". A null kit throws NullPointerException here.
        String safeKit = kit.replaceAll("[^a-zA-Z0-9_-]", "");
        // Input made only of other characters, such as "!!", reduces to empty and is rejected
        // before anything is scheduled.
        if (safeKit.isEmpty()) throw new IllegalArgumentException("Invalid kit name.");
        CompletableFuture<String> f = new CompletableFuture<>();
        // This task has no catch, so if dispatchCommand throws, f is never completed and the get
        // below ends in a TimeoutException after 30 seconds.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:kit " + safeKit + " " + safePlayer);
            // The boolean that dispatchCommand returns is not read, so this reply is the same
            // whether or not the kit was actually given.
            f.complete("Dispatched kit " + safeKit + " to " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essListWarps() throws Exception {
        if (!ctx.getConfig().permissions().has("essentialsx.list-warps")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:warps");
                f.complete("See warps output");
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essWarp(String player, String warp, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        // The warp name goes through sanitizeHomeName, the same helper the home methods use for
        // home names.
        String safeWarp = sanitizeHomeName(warp);
        if (!ctx.getConfig().permissions().has("essentialsx.warp")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_warp");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The player comes before the warp name in this command, e.g. "essentials:warp Steve
            // mine".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:warp " + safePlayer + " " + safeWarp);
            f.complete("Warped " + safePlayer + " to " + safeWarp);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Follows the shared single-player template: process the name, check permission and
     * confirmation, check for the plugin, then dispatch and wait up to 30 seconds for the fixed
     * reply.
     */
    public String essFly(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.fly")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_fly");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:fly " + safePlayer);
            f.complete("Toggled flight for " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same template as essFly, dispatching the heal command for one player.
     */
    public String essHeal(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.heal")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_heal");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:heal " + safePlayer);
            f.complete("Healed " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same template as essFly, dispatching the god command for one player.
     */
    public String essGod(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.god")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_god");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:god " + safePlayer);
            f.complete("Toggled god mode for " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same template as essFly, dispatching the feed command for one player.
     */
    public String essFeed(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.feed")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_feed");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:feed " + safePlayer);
            f.complete("Fed " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essMute(String player, int minutes, String reason, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.mute")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_mute");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Sanitize reason to prevent command injection: strip newlines (command chaining)
        String safeReason = reason != null ? reason.replaceAll("[\\n\\r]", " ") : "";
        // A positive minute count becomes a duration such as "10m". Zero or a negative count
        // leaves out the duration argument entirely.
        String timeArg = minutes > 0 ? minutes + "m" : "";
        // Only line breaks are replaced in the reason, so other characters reach the command as
        // given.
        String reasonArg = !safeReason.isEmpty() ? " " + safeReason : "";
        // Steve, 10 and "spam" give "essentials:mute Steve 10m spam", while Steve, 0 and a null
        // reason give "essentials:mute Steve". trim removes the trailing spaces a blank reason
        // such as "  " would otherwise leave.
        String cmd = ("essentials:mute " + safePlayer + (timeArg.isEmpty() ? "" : " " + timeArg) + reasonArg).trim();
        CompletableFuture<String> f = new CompletableFuture<>();
        // cmd is fully built before scheduling, so the lambda captures a finished, effectively
        // final string.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            f.complete("Muted " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same template as essFly, dispatching the unmute command for one player.
     */
    public String essUnmute(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.unmute")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_unmute");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:unmute " + safePlayer);
            f.complete("Unmuted " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Same template as essFly, dispatching the clearinventory command for one player.
     */
    public String essClearInv(String player, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.clear-inventory")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_clear_inventory");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:clearinventory " + safePlayer);
            f.complete("Cleared inventory of " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTp(String player, String target, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        // Both names go through sanitizePlayerName before the permission check, so either one can
        // fail first.
        String safeTarget = sanitizePlayerName(target);
        if (!ctx.getConfig().permissions().has("essentialsx.tp")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tp");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The player is passed before the target, e.g. "essentials:tp Steve Alex".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tp " + safePlayer + " " + safeTarget);
            f.complete("Teleported " + safePlayer + " to " + safeTarget);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTphere(String player, String target, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        String safeTarget = sanitizePlayerName(target);
        if (!ctx.getConfig().permissions().has("essentialsx.tphere")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tphere");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The order is reversed relative to essTp: target comes first, then player, which
            // matches the reply naming target as the one moved.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tphere " + safeTarget + " " + safePlayer);
            f.complete("Teleported " + safeTarget + " to " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essBroadcast(String message, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("essentialsx.broadcast")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_broadcast");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Sanitize message to prevent command injection
        // Strip newlines (prevent chaining), control chars and shell-like metacharacters
        String safeMessage = message == null ? "" : message.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&]", " ").trim();
        // The character class turns newline, tab, every ASCII control character, semicolon,
        // backtick, dollar, pipe and ampersand into a space before trimming. So "hi;there" becomes
        // "hi there", while "\n\t" trims to empty and is rejected here.
        if (safeMessage.isEmpty()) throw new IllegalArgumentException("Broadcast message is empty after sanitization.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:broadcast " + safeMessage);
            f.complete("Broadcast sent");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTempban(String player, String reason, int days, String unit, boolean confirm) throws Exception {
        String safePlayer = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.tempban")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tempban");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // A positive count is joined to unit, which defaults to "d" when null, so 7 and "h" give
        // "7h". Zero or negative days always yield "30d" and ignore unit. unit is appended as
        // given, without filtering.
        String time = days > 0 ? days + (unit != null ? unit : "d") : "30d";
        // Sanitize reason: strip newlines, control chars and shell-like metacharacters
        String safeReason = reason == null ? "Banned" : reason.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&]", " ").trim();
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Steve, "griefing" and 7 days give "essentials:tempban Steve 7d griefing". A null
            // reason sends "Banned". A reason that is blank after filtering leaves the command
            // ending in the time followed by a space.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                "essentials:tempban " + safePlayer + " " + time + " " + safeReason);
            f.complete("Tempbanned " + safePlayer + " for " + time);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ======================== Essentials: Homes ========================

    public String essHome(String player, String home) throws Exception {
        String safeName = sanitizePlayerName(player);
        // A null, empty or "*" home means no home argument, so the command names only the player.
        // Any other value goes through sanitizeHomeName. This method has no confirm flag.
        String safeHome = (home != null && !home.isEmpty() && !home.equals("*")) ? sanitizeHomeName(home) : null;
        if (!ctx.getConfig().permissions().has("essentialsx.home")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Built inside the task. Steve and "base" give "essentials:home Steve base", while
            // Steve and "*" give "essentials:home Steve".
            String cmd = "essentials:home " + safeName + (safeHome != null ? " " + safeHome : "");
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            f.complete("Teleported " + safeName + " to home" + (safeHome != null ? " " + safeHome : ""));
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSetHome(String player, String name, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        // Unlike essHome, a name is always required here and always passed to sanitizeHomeName,
        // with no "*" or empty shortcut.
        String safeHome = sanitizeHomeName(name);
        if (!ctx.getConfig().permissions().has("essentialsx.set-home")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_set_home");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:sethome " + safeName + " " + safeHome);
            f.complete("Set home '" + safeHome + "' for " + safeName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essDelHome(String player, String home, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        // Same argument handling as essSetHome; the command names the player, then the home to
        // delete.
        String safeHome = sanitizeHomeName(home);
        if (!ctx.getConfig().permissions().has("essentialsx.del-home")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_del_home");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:delhome " + safeName + " " + safeHome);
            f.complete("Deleted home '" + safeHome + "' for " + safeName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essListHomes(String player) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.list-homes")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The listing goes to the console sender, so only the fixed note below returns to
                // the caller.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:listhomes " + safeName);
                f.complete("Homes listed for " + safeName);
            } catch (Exception e) {
                // An exception without a message produces "Error: null".
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ======================== Essentials: Teleportation ========================

    public String essBack(String player, boolean confirm) throws Exception {
        // Same template as essFly, dispatching the back command for one player.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.back")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_back");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:back " + safeName);
            f.complete("Teleported " + safeName + " back");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essTppos(String player, double x, double y, double z, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.tppos")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_tppos");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Doubles are joined with Double.toString, so 12, 64.5 and -3 appear as "12.0 64.5
            // -3.0". Magnitudes of ten million or more switch to exponent form such as "1.0E7".
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:tppos " + safeName + " " + x + " " + y + " " + z);
            f.complete("Teleported " + safeName + " to " + x + ", " + y + ", " + z);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ======================== Essentials: Item Management ========================

    public String essRepair(String player, boolean confirm) throws Exception {
        // Same template as essFly, dispatching the repair command for one player.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.repair")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_repair");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:repair " + safeName);
            f.complete("Repaired items for " + safeName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essHat(String player, boolean confirm) throws Exception {
        // Same template as essFly, dispatching the hat command for one player.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.hat")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_hat");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:hat " + safeName);
            f.complete("Hat toggled for " + safeName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essSpeed(String player, String type, double speed, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.speed")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_speed");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Only "fly", in any letter case, selects flyspeed. Any other value, including null, falls
        // back to walkspeed, because equalsIgnoreCase returns false for null.
        String cmd = "fly".equalsIgnoreCase(type) ? "essentials:flyspeed" : "essentials:walkspeed";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd + " " + safeName + " " + speed);
            // The reply echoes type as passed, so a null type reads "Set null speed ...". Speed
            // prints as a double, e.g. 2 becomes "2.0".
            f.complete("Set " + type + " speed for " + safeName + " to " + speed);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essNick(String player, String nick, boolean confirm) throws Exception {
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.nick")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_nick");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // Sanitize nick: strip command injection vectors, newlines, control chars, color codes
        String safeNick = nick == null ? "" : nick.replaceAll("[\\n\\r\\t\\x00-\\x1F;`$|&§]", " ").trim();
        // The broadcast character set plus the section sign is replaced with spaces and the result
        // trimmed, so "§cBob" becomes "cBob". A nick of only such characters is rejected here.
        if (safeNick.isEmpty()) throw new IllegalArgumentException("Nick cannot be empty after sanitization.");
        // The 32 limit counts the UTF-16 chars of the filtered, trimmed nick, not the raw input.
        if (safeNick.length() > 32) throw new IllegalArgumentException("Nick too long (max 32 chars).");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:nick " + safeName + " " + safeNick);
            f.complete("Set nick for " + safeName + " to " + safeNick);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ======================== Essentials: Communication ========================

    public String essMsg(String player, String message) throws Exception {
        // The permission and plugin checks come before the player name is processed, the reverse
        // of most methods here, and there is no confirm step.
        if (!ctx.getConfig().permissions().has("essentialsx.msg")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        // A null message becomes empty and is still sent as "essentials:msg Steve " with a
        // trailing space, since no emptiness check follows.
        if (message == null) message = "";
        String safePlayer = sanitizePlayerName(player);
        // Strip newlines, tabs and semicolons from message to prevent injection (no length cap)
        String safeMessage = message.replaceAll("[\\n\\r\\t;]", " ");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:msg " + safePlayer + " " + safeMessage);
            f.complete("Messaged " + safePlayer);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essAfk(String player, boolean confirm) throws Exception {
        // Same template as essFly, dispatching the afk command for one player.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.afk")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_afk");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:afk " + safeName);
            f.complete("Toggled AFK for " + safeName);
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    // ======================== Essentials: Spawn & Economy ========================

    public String essSpawn(String player, boolean confirm) throws Exception {
        // Same template as essFly, dispatching the spawn command for one player.
        String safeName = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("essentialsx.spawn")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_spawn");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:spawn " + safeName);
            f.complete("Teleported " + safeName + " to spawn");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Takes no player; the command is issued from the console sender with no arguments at all.
     */
    public String essSetSpawn(boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("essentialsx.set-spawn")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "ess_set_spawn");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "essentials:setspawn");
            f.complete("Spawn location set");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    public String essBalanceTop(int page) throws Exception {
        if (!ctx.getConfig().permissions().has("essentialsx.balance-top")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasEssentials()) return "EssentialsX not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Only pages above 1 are appended, so 0, 1 and negative numbers all send the bare
                // command. The reply still prints the given number, e.g. page 0 gives "(page 0)".
                String cmd = "essentials:baltop" + (page > 1 ? " " + page : "");
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Balance top listed (page " + page + ")");
            } catch (Exception e) {
                // A messageless exception completes f with "Error: null", and the caller still
                // returns without waiting for the timeout.
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
