/*
 * Reads and writes a player's chat prefix through Vault's chat service, which the plugin hands out
 * as an untyped object passed on to VaultHelper. Both methods sanitize the name, check a
 * permission node and return early when no chat service is present. They then run the player
 * lookup and the helper call in a task scheduled via SchedulerHelper, waiting up to 30 seconds for
 * its result.
 */
package com.alvovio.tools.integration.vault;

import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.VaultHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Vault chat prefix tool handlers.
 */
public class VaultTools extends BaseTools {

    public VaultTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Get the player's prefix via Vault chat.
     */
    public String vaultGetPrefix(String playerName) throws Exception {
        String safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("vault-meta.get-prefix"))
            throw new IllegalStateException("Disabled.");
        Object chat = ctx.getPlugin().getVaultChat();
        if (chat == null) return "Vault chat not available.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayerExact(safeName);
                if (p == null) {
                    f.complete("Not found.");
                    return;
                }
                f.complete(VaultHelper.getPrefix(chat, p));
            } catch (Exception e) {
                // Exceptions become an "Error: " result string instead of failing the future, so
                // get only throws on timeout or interruption.
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Set the player's prefix via Vault chat.
     */
    public String vaultSetPrefix(String playerName, String type, String value, boolean confirmDestructive) throws Exception {
        String safeName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("vault-meta.set-prefix"))
            throw new IllegalStateException("Disabled.");
        Object chat = ctx.getPlugin().getVaultChat();
        if (chat == null) return "Vault chat not available.";
        // Confirmation is checked after the availability check, so with no chat service the call
        // returns a message without asking for confirmation.
        requireConfirm(confirmDestructive, "vault_set_prefix");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                Player p = Bukkit.getPlayerExact(safeName);
                if (p == null) {
                    f.complete("Not found.");
                    return;
                }
                // type and value are passed on as given; how they are read is left to
                // VaultHelper.setPrefix.
                f.complete(VaultHelper.setPrefix(chat, p, type, value));
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
