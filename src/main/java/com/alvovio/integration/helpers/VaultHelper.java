/*
 * Wraps Vault's economy, permission and chat services as static calls that return either a
 * provider or a readable result string. Each public method first asks checkVaultEnabled whether
 * the Vault plugin is enabled; the hook methods turn a negative answer into null, while the other
 * methods return the message text itself. Providers come from the Bukkit services registry and are
 * passed back in as plain Objects, so each method needs the object its matching hook returned,
 * since a provider of another type fails the cast.
 */
package com.alvovio.integration.helpers;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultHelper {

    /**
     * Returns a failure message when the Vault plugin is not enabled and null when it is, so
     * callers test for null to carry on.
     */
    private static String checkVaultEnabled() {
        if (!Bukkit.getPluginManager().isPluginEnabled("Vault")) return "Vault not available";
        return null;
    }

    /** Hook Vault economy — returns Economy provider or null. */
    public static Economy hookEconomy() {
        if (checkVaultEnabled() != null) return null;
        RegisteredServiceProvider<Economy> rsp =
                Bukkit.getServicesManager().getRegistration(Economy.class);
        // A null registration means Vault is enabled but no plugin has registered an economy
        // service.
        return rsp != null ? rsp.getProvider() : null;
    }

    /** Hook Vault permission — returns Permission provider or null. */
    public static Permission hookPermissions() {
        if (checkVaultEnabled() != null) return null;
        RegisteredServiceProvider<Permission> rsp =
                Bukkit.getServicesManager().getRegistration(Permission.class);
        return rsp != null ? rsp.getProvider() : null;
    }

    /** Hook Vault chat — returns Chat provider or null. */
    public static Chat hookChat() {
        if (checkVaultEnabled() != null) return null;
        RegisteredServiceProvider<Chat> rsp =
                Bukkit.getServicesManager().getRegistration(Chat.class);
        return rsp != null ? rsp.getProvider() : null;
    }

    /** Get the name of the hooked economy provider. */
    public static String getEconomyName(Object eco) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        // With Vault enabled, a null provider gives null, unlike the disabled case, which gives
        // the message string.
        return eco != null ? ((Economy) eco).getName() : null;
    }

    /** Get the name of the hooked permission provider. */
    public static String getPermissionsName(Object perms) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        return perms != null ? ((Permission) perms).getName() : null;
    }

    /** Get the name of the hooked chat provider. */
    public static String getChatName(Object chat) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        return chat != null ? ((Chat) chat).getName() : null;
    }

    /** Get a player's balance and currency info. */
    public static String getBalance(Object eco, Player p) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        // Unlike the Vault check, a missing provider is reported by throwing rather than by a
        // returned message.
        if (eco == null) throw new IllegalArgumentException("Economy provider is null. Is Vault + an economy plugin installed?");
        Economy e = (Economy) eco;
        double bal = e.getBalance(p);
        // The balance is formatted to two decimals, so 1234.5 prints as 1234.50, and the three
        // fields are separated by newlines.
        return "player=" + p.getName()
                + "\nbalance=" + String.format("%.2f", bal)
                + "\ncurrency=" + e.currencyNamePlural();
    }

    /** Give money to a player. */
    public static String giveMoney(Object eco, Player p, double amount) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        if (eco == null) throw new IllegalArgumentException("Economy provider is null. Is Vault + an economy plugin installed?");
        Economy e = (Economy) eco;
        EconomyResponse r = e.depositPlayer(p, amount);
        // On success r.balance is the balance after the deposit as the economy plugin reports it;
        // on failure its errorMessage is passed back.
        if (r.transactionSuccess()) {
            return "Gave " + String.format("%.2f", amount) + " to " + p.getName()
                    + ". New balance: " + String.format("%.2f", r.balance);
        } else {
            return "Failed: " + r.errorMessage;
        }
    }

    /** Take money from a player. */
    public static String takeMoney(Object eco, Player p, double amount) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        if (eco == null) throw new IllegalArgumentException("Economy provider is null. Is Vault + an economy plugin installed?");
        Economy e = (Economy) eco;
        // The funds check runs first, so a short balance returns a message without calling
        // withdrawPlayer; a balance of 5 and an amount of 10 gives "Insufficient funds. Balance:
        // 5.00".
        if (!e.has(p, amount)) {
            return "Insufficient funds. Balance: " + String.format("%.2f", e.getBalance(p));
        }
        EconomyResponse r = e.withdrawPlayer(p, amount);
        if (r.transactionSuccess()) {
            return "Took " + String.format("%.2f", amount) + " from " + p.getName()
                    + ". New balance: " + String.format("%.2f", r.balance);
        } else {
            return "Failed: " + r.errorMessage;
        }
    }

    /** Get a player's chat prefix and suffix. */
    public static String getPrefix(Object chatObj, Player p) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        if (chatObj == null) throw new IllegalArgumentException("Chat provider is null. Is Vault + a chat plugin installed?");
        Chat chat = (Chat) chatObj;
        String prefix = chat.getPlayerPrefix(p);
        String suffix = chat.getPlayerSuffix(p);
        // Null prefix or suffix values print as empty quotes, so a player without either shows
        // Prefix: '' and Suffix: ''.
        return "Player: " + p.getName()
                + "\nPrefix: '" + (prefix != null ? prefix : "") + "'"
                + "\nSuffix: '" + (suffix != null ? suffix : "") + "'";
    }

    /** Set a player's chat prefix or suffix. */
    public static String setPrefix(Object chatObj, Player p, String type, String value) {
        String fail = checkVaultEnabled();
        if (fail != null) return fail;
        if (chatObj == null) throw new IllegalArgumentException("Chat provider is null. Is Vault + a chat plugin installed?");
        Chat chat = (Chat) chatObj;
        // Only a type equal to suffix, ignoring case, sets the suffix; any other value, null
        // included, falls through to the prefix branch.
        if ("suffix".equalsIgnoreCase(type)) {
            // The String cast picks the overload whose first parameter is a world name; a bare
            // null could match more than one overload.
            chat.setPlayerSuffix((String) null, p, value);
            return "Set suffix for " + p.getName() + " to '" + value + "'";
        } else {
            chat.setPlayerPrefix((String) null, p, value);
            return "Set prefix for " + p.getName() + " to '" + value + "'";
        }
    }
}
