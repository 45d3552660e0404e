/*
 * Starts one shared server that loads only Vault and turns on the economy.give and economy.take
 * keys. It drives get_balance, give_money and take_money through ts.text and checks each reply
 * against the Economy provider registered with Bukkit, the saved data file and the server log.
 * Both test methods share the server and the provider, so each one joins a different player to
 * keep the balances apart.
 */
package com.alvovio;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J25: get_balance, give_money and take_money through the Vault stand-in's economy. */
class EconomyToolsTest {
    static TestServer ts;
    static Economy economy;

    @BeforeAll
    static void up() throws Exception {
        // The predicate chooses plug-ins by name, so only Vault is loaded and the economy provider
        // read below comes from it.
        ts = TestServer.start(n -> n.equals("Vault"), Map.of(), "economy.give", "economy.take");
        // getRegistration returns null when nothing is registered, so this line fails at start-up
        // if Vault did not register an Economy.
        economy = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
    }

    @AfterAll
    static void down() { ts.close(); }

    /** Amounts as AlvoVio prints them (two decimals, default locale). */
    static String f(double d) { return String.format("%.2f", d); }

    @Test
    void giveTakeAndReadBalance() throws Exception {
        Player steve = ts.server.join("Steve");
        // A player who has just joined starts with nothing, so giving 25.5 leaves 25.5, and taking
        // 5.5 then leaves 20.
        assertEquals("Gave " + f(25.5) + " to Steve. New balance: " + f(25.5), ts.text("give_money", "player", "Steve", "amount", 25.5));
        assertEquals("Took " + f(5.5) + " from Steve. New balance: " + f(20), ts.text("take_money", "player", "Steve", "amount", 5.5));
        assertEquals(20, economy.getBalance(steve));
        assertEquals("player=Steve\nbalance=" + f(20) + "\ncurrency=dollars", ts.text("get_balance", "player", "Steve"));
        // The balance is saved under the player's UUID, written as a double, so 20 appears as
        // 20.0.
        assertTrue(Files.readString(ts.root.resolve("plugins/Vault/data.properties")).contains("balance." + steve.getUniqueId() + "=20.0"));
        ts.console("alvovio status");
        // The status command writes the names of the hooked economy, permission and chat providers
        // on one log line.
        assertTrue(Files.readString(ts.root.resolve("logs/latest.log")).contains("StandInEconomy | Perms: StandInPermission | Chat: StandInChat"));
    }

    @Test
    void takingMoreThanTheBalanceOrFromAnUnknownPlayerChangesNothing() throws Exception {
        Player alex = ts.server.join("Alex");
        ts.text("give_money", "player", "Alex", "amount", 10);
        // 10.01 is one cent more than the balance of 10, so the take is refused and the balance
        // stays at 10.
        assertEquals("Insufficient funds. Balance: " + f(10), ts.text("take_money", "player", "Alex", "amount", 10.01));
        assertEquals(10, economy.getBalance(alex));
        // Nobody never joined, so both tools answer Not found, and the economy holds no money for
        // that name.
        assertEquals("Not found: Nobody", ts.text("give_money", "player", "Nobody", "amount", 5));
        assertEquals("Not found: Nobody", ts.text("get_balance", "player", "Nobody"));
        assertEquals(0, economy.getBalance(Bukkit.getOfflinePlayer("Nobody")));
        // -32602 is the JSON-RPC invalid-params code, so a negative amount fails as a protocol
        // error rather than as tool text.
        assertEquals(-32602, ts.errorCode("take_money", "player", "Alex", "amount", -3));
    }
}
