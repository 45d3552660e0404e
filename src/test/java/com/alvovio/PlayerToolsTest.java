/*
 * Drives the player tools on one shared TestServer. Each test joins StandInPlayer objects by name,
 * calls tools through ts.text, ts.call or ts.errorCode, and then checks both the answer text and
 * the player's state or the lines the player received. start gets extra names such as players.kick
 * and inventory.give, one for each tool family used below. Every test joins players under names no
 * other test uses, so the shared server's online list and ban list do not clash between tests.
 */
package com.alvovio;

import com.google.gson.JsonArray;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.potion.PotionEffect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.player.StandInPlayer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.jupiter.api.Assertions.*;

/** J20-J24: player, moderation, message, item and effect/advancement tools on stand-in players (J25 economy: EconomyToolsTest). */
class PlayerToolsTest {
    static TestServer ts;

    @BeforeAll
    static void up() throws Exception {
        // The strings after the settings map are the extra names described above. Without a name,
        // the matching tools are not set up to succeed here.
        ts = TestServer.start(n -> false, Map.of(),
                "players.kick", "players.ban", "players.whitelist", "players.send-message", "server.broadcast",
                "inventory.give", "inventory.clear", "operators.op", "operators.deop", "effects.give", "effects.remove",
                "visual.title", "visual.actionbar", "visual.sound", "advancements.grant", "advancements.revoke",
                "books.write", "moderation.unban");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * ts.server.join returns null for a banned name, as j21 shows, so this helper can return null
     * too.
     */
    static StandInPlayer join(String name) { return (StandInPlayer) ts.server.join(name); }

    /**
     * Matches by substring on any received line, so a line only has to contain the expected text.
     */
    static boolean received(StandInPlayer p, String line) { return p.received().stream().anyMatch(l -> l.contains(line)); }

    @Test
    void j20PlayerInfoListAndStats() throws Exception {
        StandInPlayer p = join("Steve");
        join("Alex");
        // Level 7 is reported as xp=7. WALK_ONE_CM 12345 is 123.45 m, which shows as
        // distance_walked=123m. No play time is set, so play_time reads 0 min.
        p.setLevel(7);
        p.setStatistic(Statistic.DEATHS, 3);
        p.setStatistic(Statistic.WALK_ONE_CM, 12345);
        String list = ts.text("list_players");
        // Other tests' players may be online too, so the list is checked with contains, not for
        // equality.
        assertTrue(list.contains("Steve uuid=" + p.getUniqueId() + " hp=20/20 world=world") && list.contains("Alex uuid="), list);
        // The lower-case lookup steve finds Steve, so player names are matched regardless of case.
        String info = ts.text("get_player_info", "player", "steve");
        assertTrue(info.contains("name=Steve\n") && info.contains("xp=7\n") && info.contains("gamemode=SURVIVAL"), info);
        String stats = ts.text("get_player_stats", "player", "Steve");
        assertTrue(stats.contains("play_time=0 min\ndeaths=3\n") && stats.contains("distance_walked=123m"), stats);
    }

    @Test
    void j21Moderation() throws Exception {
        StandInPlayer mod = join("Moddy");
        ts.text("op_player", "player", "Moddy", "confirm", true);
        assertTrue(mod.isOp());
        ts.text("deop_player", "player", "Moddy", "confirm", true);
        assertFalse(mod.isOp());

        StandInPlayer kicked = join("Kicky");
        assertEquals("Kicked Kicky: AFK", ts.text("kick_player", "player", "Kicky", "reason", "AFK", "confirm", true));
        // After the kick, Steve-style exact lookup no longer finds Kicky, and the reason was
        // delivered to the player as a kick line.
        assertNull(Bukkit.getPlayerExact("Kicky"));
        assertTrue(received(kicked, "[kick -> Kicky] AFK"));

        join("Griefer");
        ts.text("ban_player", "player", "Griefer", "reason", "griefing", "confirm", true);
        assertNull(Bukkit.getPlayerExact("Griefer"));
        assertTrue(ts.text("list_bans").contains("Griefer | Reason: griefing | Source: CONSOLE\n"));
        // join returns null while the ban stands, and after unban_player the same name can join
        // again.
        assertNull(ts.server.join("Griefer"));
        assertEquals("Player Griefer has been unbanned.", ts.text("unban_player", "player", "Griefer", "confirm", true));
        assertNotNull(ts.server.join("Griefer"));
        join("Tempy");
        // A tempban also kicks an online player. Its ban entry shows source AlvoVio and an expiry,
        // while the permanent ban above shows source CONSOLE.
        assertTrue(ts.text("tempban_player", "player", "Tempy", "reason", "spam", "hours", 1, "confirm", true).endsWith("(kicked)"));
        assertNull(ts.server.join("Tempy"));
        assertTrue(ts.text("list_bans").contains("Tempy | Reason: spam | Source: AlvoVio | Expires: "));

        ts.text("manage_whitelist", "action", "add", "player", "Moddy");
        // Whitelist entries are listed as the name followed by the uuid in parentheses.
        assertTrue(ts.text("manage_whitelist", "action", "list").contains("Moddy (" + mod.getUniqueId() + ")"));
    }

    @Test
    void j22Messages() throws Exception {
        StandInPlayer p = join("Talker");
        // The &a colour code arrives as §a, as the check on the received line shows.
        ts.text("send_message", "player", "Talker", "message", "&aHello");
        ts.text("send_title", "player", "Talker", "title", "Welcome", "subtitle", "to the server");
        ts.text("send_actionbar", "player", "Talker", "message", "Low health");
        assertEquals("Played ENTITY_PLAYER_LEVELUP to Talker", ts.text("play_sound", "player", "Talker", "sound", "entity_player_levelup"));
        ts.text("broadcast", "message", "Restart soon");
        assertTrue(received(p, "[-> Talker] §aHello"), p.received().toString());
        assertTrue(received(p, "[title -> Talker] Welcome | to the server"), p.received().toString());
        assertTrue(received(p, "[actionbar -> Talker] ") && received(p, "Low health"), p.received().toString());
        assertTrue(received(p, "[sound -> Talker] ENTITY_PLAYER_LEVELUP"), p.received().toString());
        // The broadcast line is polled with waitFor instead of asserted at once, so it is not
        // required to have arrived when the call returns.
        TestServer.waitFor("message received", () -> received(p, "[-> Talker] Restart soon"));

        // The console command chat makes Talker say a line, and read_chat shows it as <Talker>
        // hello everyone, its last line.
        ts.console("chat Talker hello everyone");
        assertTrue(ts.text("read_chat", "lines", 5).endsWith("<Talker> hello everyone"));
    }

    @Test
    void j23Items() throws Exception {
        StandInPlayer p = join("Crafter");
        // 70 diamonds go into slot 0 as 64 and slot 1 as 6, which is what the inventory text below
        // expects.
        assertEquals("Gave 70x DIAMOND", ts.text("give_item", "player", "Crafter", "material", "diamond", "amount", 70));
        String inv = ts.text("get_inventory", "player", "Crafter");
        assertTrue(inv.contains("slot[0]: DIAMOND x64\nslot[1]: DIAMOND x6\n--- Armor ---"), inv);
        assertTrue(inv.endsWith("offhand: empty"), inv);

        // Index 40 of a Bukkit player inventory is the offhand, so the shield becomes the offhand
        // item.
        p.getInventory().setItem(40, new ItemStack(Material.SHIELD));
        assertEquals("Enchanted item in slot offhand with MENDING level 1", ts.text("enchant_item", "player", "Crafter", "enchantment", "mending", "slot", "offhand"));
        // The slot "1" is the stack of 6 diamonds. As the assertion below shows, unbreaking is
        // stored under the Bukkit name DURABILITY.
        ts.text("enchant_item", "player", "Crafter", "enchantment", "unbreaking", "level", 3, "slot", "1");
        assertEquals(Map.of(Enchantment.getByName("MENDING"), 1), p.getInventory().getItemInOffHand().getItemMeta().getEnchants());
        assertEquals(Map.of(Enchantment.getByName("DURABILITY"), 3), p.getInventory().getItem(1).getItemMeta().getEnchants());
        // With no slot argument, enchant_item acts on the item in the main hand.
        assertEquals("Enchanted held item with DAMAGE_ALL level 5", ts.text("enchant_item", "player", "Crafter", "enchantment", "damage_all", "level", 5));
        assertEquals("Renamed held item to: Shiny", ts.text("rename_held_item", "player", "Crafter", "name", "Shiny"));
        ItemStack held = p.getInventory().getItemInMainHand();
        assertEquals(Map.of(Enchantment.getByName("DAMAGE_ALL"), 5), held.getItemMeta().getEnchants());
        assertEquals("Shiny", held.getItemMeta().getDisplayName());

        // A JSON array gives one page per element, while the plain string at the later call gives
        // a single page.
        JsonArray pages = new JsonArray();
        pages.add("Page one");
        pages.add("Page two");
        ts.text("write_book", "player", "Crafter", "title", "Rules", "author", "Admin", "pages", pages);
        // The first book lands in slot 2, the first free slot after the two diamond stacks, and
        // the second book lands in slot 3.
        BookMeta book = (BookMeta) p.getInventory().getItem(2).getItemMeta();
        assertEquals(List.of("Rules", "Admin", "Page one", "Page two"), List.of(book.getTitle(), book.getAuthor(), book.getPages().get(0), book.getPages().get(1)));
        ts.text("write_book", "player", "Crafter", "title", "Note", "author", "Admin", "pages", "Hello");
        assertEquals(List.of("Hello"), ((BookMeta) p.getInventory().getItem(3).getItemMeta()).getPages());

        assertEquals("Cleared Crafter", ts.text("clear_inventory", "player", "Crafter", "confirm", true));
        // Every slot returned by getContents must be empty afterwards, including the offhand
        // shield.
        assertTrue(Arrays.stream(p.getInventory().getContents()).allMatch(Objects::isNull));
        // With nothing held, rename_held_item answers with text, not an error.
        assertEquals("Player is not holding any item.", ts.text("rename_held_item", "player", "Crafter", "name", "x"));
    }

    @Test
    void j24EffectsAndAdvancements() throws Exception {
        StandInPlayer p = join("Brewer");
        // Amplifier 1 is reported as level 2, and the 60-second duration is stored in ticks.
        assertEquals("Gave SPEED level 2 for 60s to Brewer", ts.text("give_effect", "player", "Brewer", "effect", "speed", "duration", 60, "amplifier", 1));
        PotionEffect e = p.getActivePotionEffects().iterator().next();
        assertEquals("SPEED", e.getType().getName());
        assertEquals(1, e.getAmplifier());
        // 60 s at 20 ticks a second is 1200 ticks. The lower bound of 1100 allows for ticks that
        // pass before the check.
        assertTrue(e.getDuration() > 1100 && e.getDuration() <= 1200, "ticks left: " + e.getDuration());
        ts.text("remove_effect", "player", "Brewer", "effect", "all");
        assertTrue(p.getActivePotionEffects().isEmpty());

        Advancement adv = Bukkit.getAdvancement(NamespacedKey.minecraft("story/obtain_armor"));
        // The key is given without a namespace here and echoed as given. The criteria count is 4
        // for this advancement and 1 for mine_diamond.
        assertEquals("Granted advancement story/obtain_armor (4 criteria) to Brewer", ts.text("grant_advancement", "player", "Brewer", "advancement", "story/obtain_armor"));
        assertTrue(p.getAdvancementProgress(adv).isDone());
        assertEquals("Revoked advancement story/obtain_armor (4 criteria) from Brewer",
                ts.text("revoke_advancement", "player", "Brewer", "advancement", "story/obtain_armor", "confirm", true));
        assertFalse(p.getAdvancementProgress(adv).isDone());
        // A namespaced key is also accepted and echoed with its minecraft: prefix.
        assertEquals("Granted advancement minecraft:story/mine_diamond (1 criteria) to Brewer",
                ts.text("grant_advancement", "player", "Brewer", "advancement", "minecraft:story/mine_diamond"));
        assertEquals("Revoked advancement minecraft:story/mine_diamond (1 criteria) from Brewer",
                ts.text("revoke_advancement", "player", "Brewer", "advancement", "minecraft:story/mine_diamond", "confirm", true));
    }

    @Test
    void unknownPlayerMaterialEffectAndEnchantment() throws Exception {
        join("Tester");
        // The whole response is searched, so the message passes whether it comes back as text or
        // as an error. give_item, by contrast, answers Not found as plain text.
        assertTrue(ts.call("get_player_info", "player", "Nobody").toString().contains("Player not found: Nobody"));
        assertEquals("Not found: Nobody", ts.text("give_item", "player", "Nobody", "material", "stone"));
        // Unknown material, effect and enchantment names each give -32602.
        assertEquals(-32602, ts.errorCode("give_item", "player", "Tester", "material", "unobtainium"));
        assertEquals(-32602, ts.errorCode("give_effect", "player", "Tester", "effect", "flying"));
        assertEquals(-32602, ts.errorCode("enchant_item", "player", "Tester", "enchantment", "sharpnezz"));
    }

    @Test
    void amountOverStacksFillsTheInventoryAndReportsTheOverflow() throws Exception {
        StandInPlayer p = join("Hoarder");
        // Ender pearls stack to 16, so the 36 storage slots take 36 × 16 = 576.
        assertEquals("Gave 576x ENDER_PEARL (1728 overflow)", ts.text("give_item", "player", "Hoarder", "material", "ender_pearl", "amount", 9999));
        // Each of the 36 storage slots ends up holding a full stack of 16.
        for (int i = 0; i < 36; i++) assertEquals(16, p.getInventory().getItem(i).getAmount());
    }
}
