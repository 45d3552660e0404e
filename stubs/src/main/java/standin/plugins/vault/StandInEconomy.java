// Stand-in of an economy plug-in behind Vault for AlvoVio's tests and start, not a real one: one balance per player.
package standin.plugins.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.OfflinePlayer;

public class StandInEconomy implements Economy {
    private final VaultPlugin vault;

    StandInEconomy(VaultPlugin vault) { this.vault = vault; }

    @Override public String getName() { return "StandInEconomy"; }

    @Override public String currencyNamePlural() { return "dollars"; }

    @Override
    public double getBalance(OfflinePlayer player) {
        String v = vault.get(key(player));
        return v == null ? 0 : Double.parseDouble(v);
    }

    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        synchronized (vault) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(balance, ResponseType.FAILURE, "A negative amount cannot be taken");
            if (balance < amount) return new EconomyResponse(balance, ResponseType.FAILURE, "The balance is too low");
            vault.put(key(player), Double.toString(balance - amount));
            return new EconomyResponse(balance - amount, ResponseType.SUCCESS, null);
        }
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        synchronized (vault) {
            double balance = getBalance(player);
            if (amount < 0) return new EconomyResponse(balance, ResponseType.FAILURE, "A negative amount cannot be given");
            vault.put(key(player), Double.toString(balance + amount));
            return new EconomyResponse(balance + amount, ResponseType.SUCCESS, null);
        }
    }

    private static String key(OfflinePlayer player) { return "balance." + player.getUniqueId(); }
}
