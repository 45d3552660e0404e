/*
 * Reports which optional plugins the server has and how AlvoVio sees them, and expands
 * PlaceholderAPI text for a named player. listIntegrations only reads plugin-manager lookups and
 * the plugin's own has-checks, building a three-section text report. parsePlaceholder checks the
 * placeholders.parse permission and whether PlaceholderAPI is present. It then hands the expansion
 * to SchedulerHelper.runTask and blocks on a CompletableFuture until the task completes it or 30
 * seconds pass.
 */
package com.alvovio.tools.integration;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Miscellaneous tools: integration overview and placeholder parsing.
 */
public class MiscTools extends BaseTools {

    public MiscTools(ToolContext ctx) { super(ctx); }

    /**
     * Each call re-reads plugin state and changes nothing.
     */
    public String listIntegrations() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== AlvoVio Plugin Integrations ===\n\n");

        // Rows are name, status, description, and their order is the output order. Vault has three
        // states: an economy gives HOOKED, Vault without one gives LOADED (no economy), and
        // otherwise NOT INSTALLED. WorldEdit can only be LOADED or NOT INSTALLED, so at most 16 of
        // the 17 rows can be HOOKED.
        String[][] known = {
            {"Citizens", Bukkit.getPluginManager().getPlugin("Citizens") != null ? "HOOKED" : "NOT INSTALLED", "Interactive NPCs"},
            {"NBTAPI", Bukkit.getPluginManager().getPlugin("NBTAPI") != null ? "HOOKED" : "NOT INSTALLED", "Advanced NBT Editor"},
            {"DecentHolograms", Bukkit.getPluginManager().getPlugin("DecentHolograms") != null ? "HOOKED" : "NOT INSTALLED", "Floating Texts"},
            {"Vault", ctx.getPlugin().getEconomy() != null ? "HOOKED" : (Bukkit.getPluginManager().getPlugin("Vault") != null ? "LOADED (no economy)" : "NOT INSTALLED"), "Economy, permissions, chat prefix/suffix"},
            {"PlaceholderAPI", ctx.getPlugin().hasPAPI() ? "HOOKED" : "NOT INSTALLED", "Parse placeholders like %player_health%"},
            {"WorldGuard", ctx.getPlugin().hasWorldGuard() ? "HOOKED" : "NOT INSTALLED", "Region protection: create, delete, flags, members"},
            {"WorldEdit", Bukkit.getPluginManager().getPlugin("WorldEdit") != null ? "LOADED" : "NOT INSTALLED", "Required by WorldGuard"},
            {"LuckPerms", ctx.getPlugin().hasLuckPerms() ? "HOOKED" : "NOT INSTALLED", "Permission groups, player perms"},
            {"Oraxen", ctx.getPlugin().hasOraxen() ? "HOOKED" : "NOT INSTALLED", "Custom items, blocks, furniture"},
            {"CoreProtect", ctx.getPlugin().hasCoreProtect() ? "HOOKED" : "NOT INSTALLED", "Block lookup & rollback"},
            {"Skript", ctx.getPlugin().hasSkript() ? "HOOKED" : "NOT INSTALLED", "Script management & variables"},
            {"EssentialsX", ctx.getPlugin().hasEssentials() ? "HOOKED" : "NOT INSTALLED", "Kits, warps, fly, heal, god, mute, tp"},
            {"GriefPrevention", ctx.getPlugin().hasGriefPrevention() ? "HOOKED" : "NOT INSTALLED", "Claim management"},
            {"MythicMobs", ctx.getPlugin().hasMythicMobs() ? "HOOKED" : "NOT INSTALLED", "Custom mob spawning"},
            {"DiscordSRV", ctx.getPlugin().hasDiscordSRV() ? "HOOKED" : "NOT INSTALLED", "Discord chat bridge integration"},
            {"UnlimitedNameTags", ctx.getPlugin().hasUnlimitedNameTags() ? "HOOKED" : "NOT INSTALLED", "Custom nametags with animations & glow"},
            {"spark", Bukkit.getPluginManager().getPlugin("spark") != null ? "HOOKED" : "NOT INSTALLED", "Performance profiling and health metrics"},
        };

        sb.append("--- Integrated Plugins ---\n");
        for (String[] k : known) {
            // Both LOADED forms give [--], and NOT INSTALLED falls through to [NO].
            String icon = k[1].startsWith("HOOKED") ? "[OK]" : (k[1].startsWith("LOADED") ? "[--]" : "[NO]");
            sb.append(icon).append(" ").append(k[0]).append(": ").append(k[1]).append("\n");
            sb.append("     ").append(k[2]).append("\n");
        }

        sb.append("\n--- All Server Plugins ---\n");
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            boolean isKnown = false;
            for (String[] k : known) {
                // A case-insensitive name match keeps plugins from the table out of this second
                // list.
                if (k[0].equalsIgnoreCase(p.getName())) { isKnown = true; break; }
            }
            if (!isKnown) {
                sb.append(p.isEnabled() ? "[ON]  " : "[OFF] ").append(p.getName()).append(" v").append(p.getDescription().getVersion()).append("\n");
            }
        }

        sb.append("\n--- Summary ---\n");
        // The total includes the plugins from the table too.
        sb.append("Total plugins: ").append(Bukkit.getPluginManager().getPlugins().length).append("\n");
        // Only HOOKED rows count, so with Citizens and LuckPerms hooked and the rest missing this
        // reads 2/17 active.
        long hooked = Arrays.stream(known).filter(k -> k[1].startsWith("HOOKED")).count();
        sb.append("AlvoVio integrations: ").append(hooked).append("/").append(known.length).append(" active\n");

        return sb.toString();
    }

    /**
     * Exceptions inside the scheduled task come back as an Error: string rather than being thrown.
     * The permission check throws IllegalStateException, and the wait can throw TimeoutException
     * after 30 seconds.
     */
    public String parsePlaceholder(String player, String placeholder) throws Exception {
        player = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("placeholders.parse")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasPAPI()) return "PlaceholderAPI not installed.";
        // Needed because player is reassigned above and a lambda can only capture effectively
        // final locals.
        String safePlayer = player;
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // The name is resolved inside the task, and the placeholder text goes to
                // PlaceholderAPI unchanged.
                Player p = Bukkit.getPlayer(safePlayer);
                String result = PlaceholderAPI.setPlaceholders(p, placeholder);
                f.complete(result);
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

}
