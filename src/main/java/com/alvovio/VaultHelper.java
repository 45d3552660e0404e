/*
 * Finds the economy, permission and chat providers registered with Bukkit's services manager and
 * formats economy and chat calls as text. Each hook method returns null when no provider is
 * registered. The other methods take the provider as Object and cast it to the Vault type, so
 * callers pass back what the hooks returned. Only the name getters accept null; the rest call
 * straight into the provider.
 */
package com.alvovio;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

public class VaultHelper {

    public static Economy hookEconomy() {
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        // Null when nothing has registered an economy service.
        return rsp != null ? rsp.getProvider() : null;
    }

    public static Permission hookPermissions() {
        RegisteredServiceProvider<Permission> rsp = Bukkit.getServicesManager().getRegistration(Permission.class);
        return rsp != null ? rsp.getProvider() : null;
    }

    public static Chat hookChat() {
        RegisteredServiceProvider<Chat> rsp = Bukkit.getServicesManager().getRegistration(Chat.class);
        return rsp != null ? rsp.getProvider() : null;
    }

    /**
     * Casting lets callers keep the provider as Object; passing a different type throws
     * ClassCastException.
     */
    public static String getEconomyName(Object eco) {
        return eco != null ? ((Economy) eco).getName() : null;
    }

    public static String getPermissionsName(Object perms) {
        return perms != null ? ((Permission) perms).getName() : null;
    }

    public static String getChatName(Object chat) {
        return chat != null ? ((Chat) chat).getName() : null;
    }

    public static String getBalance(Object eco, Player p) {
        Economy e = (Economy) eco;
        double bal = e.getBalance(p);
        // The balance is formatted to two decimals, so 12.345 prints as 12.35, followed by the
        // provider's plural currency name.
        return "player=" + p.getName() + "\nbalance=" + String.format("%.2f", bal) + "\ncurrency=" + e.currencyNamePlural();
    }

    public static String giveMoney(Object eco, Player p, double amount) {
        Economy e = (Economy) eco;
        EconomyResponse r = e.depositPlayer(p, amount);
        if (r.transactionSuccess()) {
            // r.balance is the balance the provider reports after the deposit.
            return "Gave " + String.format("%.2f", amount) + " to " + p.getName() +
                    ". New balance: " + String.format("%.2f", r.balance);
        }
        return "Failed: " + r.errorMessage;
    }

    public static String takeMoney(Object eco, Player p, double amount) {
        Economy e = (Economy) eco;
        // Checks funds first, so an overdraw returns the current balance without attempting a
        // withdrawal; that balance is fetched by a second lookup.
        if (!e.has(p, amount)) {
            return "Insufficient funds. Balance: " + String.format("%.2f", e.getBalance(p));
        }
        EconomyResponse r = e.withdrawPlayer(p, amount);
        if (r.transactionSuccess()) {
            return "Took " + String.format("%.2f", amount) + " from " + p.getName() +
                    ". New balance: " + String.format("%.2f", r.balance);
        }
        return "Failed: " + r.errorMessage;
    }

    public static String getPrefix(Object chatObj, Player p) {
        Chat chat = (Chat) chatObj;
        String prefix = chat.getPlayerPrefix(p);
        String suffix = chat.getPlayerSuffix(p);
        // A null prefix or suffix is shown as empty quotes.
        return "Player: " + p.getName() + "\n" +
                "Prefix: '" + (prefix != null ? prefix : "") + "'\n" +
                "Suffix: '" + (suffix != null ? suffix : "") + "'";
    }

    public static String setPrefix(Object chatObj, Player p, String type, String value) {
        Chat chat = (Chat) chatObj;
        // Any type other than "suffix" in any case, including null, falls through and sets the
        // prefix.
        if ("suffix".equalsIgnoreCase(type)) {
            // The world argument is passed as null.
            chat.setPlayerSuffix(null, p, value);
            return "Set suffix for " + p.getName() + " to '" + value + "'";
        }
        chat.setPlayerPrefix(null, p, value);
        return "Set prefix for " + p.getName() + " to '" + value + "'";
    }
}
