/*
 * Starts one shared server that loads every plug-in and turns on the listed keys. It drives the
 * item, NPC, hologram, NBT, placeholder and nametag tools through ts.text. Each result is checked
 * in the plug-in's own API, the world's entities, player inventories or files under the server
 * root. Players who join stay online for the rest of the class, so each test uses its own names.
 * Methods without @Order run before the one pinned to Integer.MAX_VALUE, which starts a second
 * server.
 */
package com.alvovio;

import de.tr7zw.nbtapi.NBTEntity;
import de.tr7zw.nbtapi.NBTItem;
import eu.decentsoftware.holograms.api.DHAPI;
import eu.decentsoftware.holograms.api.holograms.Hologram;
import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;
import net.kyori.adventure.text.Component;
import org.alexdev.unlimitednametags.UNTPaperAPI;
import org.alexdev.unlimitednametags.nametags.NametagManager;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.player.StandInPlayer;
import standin.world.StandInEntity;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** J39-J43, J50: Oraxen, Citizens, holograms, NBT, PlaceholderAPI and UnlimitedNameTags through their stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemAndNpcIntegrationsTest {
    static TestServer ts;
    static World world;

    @BeforeAll
    static void up() throws Exception {
        // n -> true loads every plug-in that is found, and each string after the map turns on one
        // key, which enables a group of tools.
        ts = TestServer.start(n -> true, Map.of(), "oraxen.give-item", "citizens.manage", "holograms.manage", "nbt.modify",
                "inventory.give", "unlimitednametags.refresh", "unlimitednametags.show", "unlimitednametags.hide",
                "unlimitednametags.forced-nametag", "unlimitednametags.override", "unlimitednametags.property");
        world = ts.server.getWorld("world");
    }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * Compares the world by identity and the coordinates as exact doubles, so it suits block
     * positions that the tools set exactly, such as a teleport to 0, 70, 0.
     */
    static boolean at(Location l, World w, double x, double y, double z) {
        return l.getWorld() == w && l.getX() == x && l.getY() == y && l.getZ() == z;
    }

    /**
     * Walks the whole inventory and skips empty slots, which are null. Returns the first stack of
     * the given material, or null if there is none, so a caller that reads the result fails with a
     * NullPointerException when the item is missing.
     */
    static ItemStack find(Player p, Material type) {
        return Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).filter(i -> i.getType() == type).findFirst().orElse(null);
    }

    @Test
    void j39OraxenItemsFromTheirFilesToAPlayerAndThePack() throws Exception {
        // The cast gives access to received(), the list of messages sent to this player.
        StandInPlayer alex = (StandInPlayer) ts.server.join("Alex");
        // Each writing tool needs confirm=true; without it the tool answers with the DESTRUCTIVE
        // error checked in a later test.
        assertEquals("Created item ruby_blade in Oraxen/items/alvovio.yml. Use /o reload to apply.",
                ts.text("oraxen_create_item", "item_id", "ruby_blade", "material", "diamond_sword", "display_name", "<red>Ruby Blade",
                        "lore", "Sharp|Shiny", "enchantments", "sharpness:5", "custom_model_data", 1001, "confirm", true));
        ts.text("oraxen_create_armor", "set_id", "ruby", "display_name", "Ruby", "custom_model_data_start", 2000, "confirm", true);
        ts.text("oraxen_create_block", "block_id", "ruby_ore", "display_name", "Ruby Ore", "custom_model_data", 3000, "confirm", true);
        ts.text("oraxen_create_furniture", "furniture_id", "ruby_chair", "display_name", "Chair", "confirm", true);
        // The pattern rows are split on commas; R refers to the Oraxen block created above and S
        // to a vanilla material, so the recipe file records an oraxen_item entry for ruby_ore.
        ts.text("oraxen_create_recipe", "item_id", "ruby_blade", "pattern", " R , R , S ", "ingredients", "R=oraxen:ruby_ore,S=STICK", "confirm", true);
        assertTrue(Files.readString(ts.root.resolve("plugins/Oraxen/recipes/alvovio_recipes.yml")).contains("oraxen_item: ruby_ore"));

        // The armor set id ruby gives four pieces, ruby_helmet to ruby_boots, and the seven ids
        // are listed one per line in alphabetical order.
        assertEquals(Arrays.asList("ruby_blade", "ruby_boots", "ruby_chair", "ruby_chestplate", "ruby_helmet", "ruby_leggings", "ruby_ore"),
                Arrays.asList(ts.text("oraxen_list_items").split("\n")));
        // The <red> tag becomes the §c colour code, and sharpness is reported under Bukkit's
        // enchantment name DAMAGE_ALL.
        assertEquals("=== ruby_blade ===\nmaterial=DIAMOND_SWORD\nname=§cRuby Blade\nlore=Sharp|Shiny\ncmd=1001\nenchants=DAMAGE_ALL:5\n",
                ts.text("oraxen_get_item_info", "item_id", "ruby_blade"));
        // An amount of 0 is raised to 1, as the reply shows.
        assertEquals("Gave 1x ruby_blade to Alex", ts.text("oraxen_give_item", "player", "Alex", "item_id", "ruby_blade", "amount", 0));
        assertEquals(1001, find(alex, Material.DIAMOND_SWORD).getItemMeta().getCustomModelData());
        // 64 * 36 stones fill all 36 main slots, so both blades given next must land on the
        // ground.
        alex.getInventory().addItem(new ItemStack(Material.STONE, 64 * 36)); // full: what does not fit is dropped
        assertEquals("Gave 2x ruby_blade to Alex", ts.text("oraxen_give_item", "player", "Alex", "item_id", "ruby_blade", "amount", 2));
        Location here = alex.getLocation();
        // The overflow shows up as an ITEM entity at exactly the player's position.
        assertTrue(world.getEntities().stream().anyMatch(e -> e.getType() == EntityType.ITEM && at(e.getLocation(), world, here.getX(), here.getY(), here.getZ())));
        alex.getInventory().clear();

        ts.text("oraxen_pack_generate");
        assertTrue(Files.exists(ts.root.resolve("plugins/Oraxen/pack/pack.zip")));
        // The pack is sent by running a console command, and it reaches the player as a
        // resourcepack line in received().
        assertEquals("Dispatched 'oraxen pack send'.", ts.text("oraxen_send_pack", "player", "Alex"));
        assertTrue(alex.received().stream().anyMatch(l -> l.startsWith("[resourcepack -> Alex] ")));

        // Deleting the item also removes it from the recipe file, as the check two lines down
        // shows.
        assertEquals("Deleted ruby_blade from AlvoVio Oraxen files. Use /o reload.", ts.text("oraxen_delete_item", "item_id", "ruby_blade", "confirm", true));
        assertFalse(ts.text("oraxen_list_items").contains("ruby_blade"));
        assertFalse(Files.readString(ts.root.resolve("plugins/Oraxen/recipes/alvovio_recipes.yml")).contains("ruby_blade"));
    }

    @Test
    void j40NpcsAreEntitiesThatMoveSpeakAndGo() throws Exception {
        StandInPlayer steve = (StandInPlayer) ts.server.join("Steve");
        steve.teleport(new Location(world, 12, 64, 10));
        // The registry assigns the NPC id, so it is captured from the reply with a regex and used
        // in every later call.
        Matcher m = Pattern.compile("Created NPC 'Guide' with ID: (\\d+) at 10.0, 64.0, 10.0")
                .matcher(ts.text("create_npc", "name", "Guide", "skin", "Notch", "world", "world", "x", 10, "y", 64, "z", 10));
        assertTrue(m.matches());
        int id = Integer.parseInt(m.group(1));
        // The id leads through the Citizens registry to a spawned body, which must be in the
        // world, be of type PLAYER and carry the requested skin.
        NPC npc = CitizensAPI.getNPCRegistry().getById(id);
        Entity body = npc.getEntity();
        assertTrue(world.getEntities().contains(body));
        assertEquals(EntityType.PLAYER, body.getType());
        assertEquals("Notch", npc.getOrAddTrait(SkinTrait.class).getSkinName());

        assertTrue(ts.text("npc_list").contains("ID=" + id + " name=Guide type=PLAYER at="));
        assertTrue(ts.text("npc_info", "id", id).contains("spawned: true\nlocation: "));
        assertTrue(ts.text("npc_info", "id", id).contains("traits: SkinTrait"));

        ts.text("npc_speak", "id", id, "message", "Welcome, traveller");
        // If the message is missing, the second argument prints everything Steve received.
        assertTrue(steve.received().contains("[-> Steve] [Guide]: Welcome, traveller"), steve.received().toString());
        // The speech is also logged, so it can be read back from the last 20 console lines.
        assertTrue(ts.text("read_console", "lines", 20).contains("[Guide]: Welcome, traveller"));

        assertEquals("Teleported NPC " + id + " to 0.0, 70.0, 0.0", ts.text("npc_teleport", "id", id, "world", "world", "x", 0, "y", 70, "z", 0));
        assertTrue(at(body.getLocation(), world, 0, 70, 0));
        // Walking takes place over server ticks, so the position is polled with waitFor until it
        // reaches 3, 70, 4 instead of being asserted at once.
        ts.text("npc_path", "id", id, "world", "world", "x", 3, "y", 70, "z", 4);
        TestServer.waitFor("NPC walked to its target", () -> at(body.getLocation(), world, 3, 70, 4));

        // Deletion removes the registry entry and also takes the body out of the world.
        assertEquals("Deleted NPC with ID: " + id, ts.text("delete_npc", "id", id));
        assertNull(CitizensAPI.getNPCRegistry().getById(id));
        assertFalse(world.getEntities().contains(body));
    }

    @Test
    void j41HologramsByName() throws Exception {
        // The lines argument is split on |, which gives two lines.
        assertEquals("Created hologram 'welcome' with 2 lines.",
                ts.text("create_hologram", "name", "welcome", "lines", "Hello|World", "world", "world", "x", 5, "y", 80, "z", 5));
        assertEquals("Holograms loaded: 1. Use /dh list ingame for details.", ts.text("hologram_list"));
        // Line numbers start at 0, so index 1 replaces World while Hello at index 0 stays.
        ts.text("hologram_edit_line", "name", "welcome", "line", 1, "text", "Server");
        Hologram h = DHAPI.getHologram("welcome");
        assertEquals("Hello", DHAPI.getHologramLine(h, 0).getContent());
        assertEquals("Server", DHAPI.getHologramLine(h, 1).getContent());
        // A move can change the world as well as the coordinates, here to world_nether.
        ts.text("hologram_move", "name", "welcome", "world", "world_nether", "x", 1, "y", 2, "z", 3);
        assertTrue(at(h.getLocation(), ts.server.getWorld("world_nether"), 1, 2, 3));
        assertEquals("Deleted hologram: welcome", ts.text("delete_hologram", "name", "welcome"));
        assertNull(DHAPI.getHologram("welcome"));
    }

    @Test
    void j42NbtMergedIntoItemsAndEntities() throws Exception {
        Player nia = ts.server.join("Nia");
        assertEquals("Gave 2x DIAMOND with custom NBT.",
                ts.text("nbt_give_item", "player", "Nia", "material", "diamond", "amount", 2, "json", "{\"quest\":{\"stage\":7,\"done\":true}}"));
        ItemStack given = find(nia, Material.DIAMOND);
        assertEquals(2, given.getAmount());
        // The JSON becomes NBT in which whole numbers stay ints and true becomes the byte 1b.
        assertEquals("{quest:{stage:7,done:1b}}", new NBTItem(given).toString());

        nia.getInventory().setItemInMainHand(new ItemStack(Material.STICK));
        // The tags are merged into the stick in the main hand, and the reply ends with the
        // resulting NBT, in which 3.5 is a double shown as 3.5d.
        String held = ts.text("nbt_modify_held_item", "player", "Nia", "json", "{\"owner\":\"Nia\",\"uses\":3.5}");
        assertTrue(held.endsWith("New NBT: {owner:\"Nia\",uses:3.5d}"), held);

        Location here = nia.getLocation();
        // The pig stands one block off on both x and z, about 1.41 blocks from Nia, which is
        // inside radius 3, so it is the nearest entity.
        StandInEntity pig = new StandInEntity(EntityType.PIG, new Location(world, here.getX() + 1, here.getY(), here.getZ() + 1));
        assertEquals("Merged NBT into nearest entity (PIG).", ts.text("nbt_modify_entity", "player", "Nia", "radius", 3, "json", "{\"Tame\":{\"by\":\"Nia\"}}"));
        assertEquals("{Tame:{by:\"Nia\"}}", new NBTEntity(pig).toString());
    }

    @Test
    void j43PlaceholdersFromThePlayerAndServer() throws Exception {
        ts.server.join("Papi");
        // Player placeholders resolve from the online player, with 20.0 as full health, and
        // server_online matches the live count. vault_eco_balance comes back as typed.
        assertEquals("Papi has 20.0 hp in world, online=" + ts.server.getOnlinePlayers().size() + ", %vault_eco_balance%",
                ts.text("parse_placeholder", "player", "Papi",
                        "placeholder", "%player_name% has %player_health% hp in %player_world%, online=%server_online%, %vault_eco_balance%"));
    }

    @Test
    void j50NametagStatePerPlayer() throws Exception {
        Player uno = ts.server.join("Uno");
        // The tag object is fetched once and then changed in place by each tool, so its fields
        // show the effect of every later call.
        NametagManager.Nametag tag = UNTPaperAPI.getInstance().nametagManager().get(uno);
        assertEquals("Set forced nametag for Uno: Champion", ts.text("unt_set_forced_nametag", "player", "Uno", "text", "Champion", "confirm", true));
        // A forced nametag sets the shown component to the given text and counts as an override.
        assertEquals(Component.text("Champion"), tag.shown);
        assertEquals("Has override", ts.text("unt_has_override", "player", "Uno"));
        assertTrue(ts.text("unt_info").startsWith("UnlimitedNameTags v1.7.3-standin\nAPI available: true"));

        ts.text("unt_hide", "player", "Uno");
        // Hiding sets hidden and clears shown to null.
        assertTrue(tag.hidden);
        assertNull(tag.shown);
        ts.text("unt_show", "player", "Uno");
        // Scale, see-through and shadow are writing tools, so each needs confirm=true.
        ts.text("unt_set_scale", "player", "Uno", "scale", 1.5, "confirm", true);
        ts.text("unt_set_seethrough", "player", "Uno", "seethrough", true, "confirm", true);
        ts.text("unt_set_shadow", "player", "Uno", "shadow", true, "confirm", true);
        assertEquals(1.5f, tag.scale);
        assertTrue(tag.seeThrough && tag.shadowed && !tag.hidden);

        // After the override is removed, a forced text is set and then cleared again, so the
        // refresh that follows starts from no forced text.
        ts.text("unt_remove_override", "player", "Uno");
        assertEquals("No override", ts.text("unt_has_override", "player", "Uno"));
        ts.text("unt_set_forced_nametag", "player", "Uno", "text", "Again", "confirm", true);
        ts.text("unt_clear_forced_nametag", "player", "Uno");
        int before = tag.refreshes;
        // Each refresh adds exactly one to the refreshes counter, and with no forced text the
        // shown text falls back to the player's name.
        assertEquals("Refreshed nametag for Uno", ts.text("unt_refresh", "player", "Uno"));
        assertEquals(before + 1, tag.refreshes);
        assertEquals(Component.text("Uno"), tag.shown);
    }

    @Test
    void unknownIdsBadIdsAndDeniedKeys() throws Exception {
        assertEquals("Not found.", ts.text("oraxen_get_item_info", "item_id", "no_such_item"));
        // Ids may hold only letters, digits, underscore and hyphen, so the dot in bad.id is
        // refused.
        assertEquals("Error: Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.",
                ts.text("oraxen_create_item", "item_id", "bad.id", "confirm", true));
        assertEquals("Error: DESTRUCTIVE: 'oraxen_create_item' requires confirm=true", ts.text("oraxen_create_item", "item_id", "x"));
        assertTrue(ts.text("npc_info", "id", 4242).endsWith("NPC with ID 4242 not found."));
        assertTrue(ts.text("hologram_edit_line", "name", "nothing", "line", 0, "text", "x").endsWith("Hologram not found: nothing"));
        ts.server.join("Kim");
        // Enchantments under tag is a denied key, so the call fails as a protocol error, read
        // through ts.error, and no stone reaches Kim.
        assertTrue(ts.error("nbt_give_item", "player", "Kim", "material", "stone", "json", "{\"tag\":{\"Enchantments\":[]}}")
                .contains("NBT key(s) not allowed: [Enchantments]"));
        assertNull(find(ts.server.getPlayerExact("Kim"), Material.STONE));
    }

    @Test
    void playersNotOnline() throws Exception {
        // Each integration words its missing-player reply in its own way, so each reply is matched
        // exactly.
        assertEquals("Error: Player not online.", ts.text("oraxen_send_pack", "player", "Ghost"));
        assertEquals("Player not found.", ts.text("oraxen_give_item", "player", "Ghost", "item_id", "ruby_ore"));
        assertEquals("Player not found: Ghost", ts.text("unt_hide", "player", "Ghost"));
        // For a player who is not online, player placeholders stay as typed while server
        // placeholders such as max players still resolve.
        assertEquals("%player_name% / %server_max_players%".replace("%server_max_players%", String.valueOf(ts.server.getMaxPlayers())),
                ts.text("parse_placeholder", "player", "Ghost", "placeholder", "%player_name% / %server_max_players%"));
        // The NBT tools report a player who is not online as a protocol error, not as tool text.
        assertTrue(ts.error("nbt_modify_held_item", "player", "Ghost", "json", "{}").contains("Player not online: Ghost"));
    }

    @Test
    @Order(Integer.MAX_VALUE) // a second server takes over Bukkit, so it comes last
    void absentPlugInsAnswerNotInstalled() throws Exception {
        // n -> false loads no plug-ins, and try-with-resources closes this second server when the
        // block ends.
        try (TestServer bare = TestServer.start(n -> false, Map.of(), "oraxen.give-item", "citizens.manage", "holograms.manage",
                "unlimitednametags.hide")) {
            assertEquals("Oraxen not installed", bare.text("oraxen_pack_generate"));
            assertEquals("PlaceholderAPI not installed.", bare.text("parse_placeholder", "player", "Nobody", "placeholder", "%player_name%"));
            assertEquals("UnlimitedNameTags not installed.", bare.text("unt_hide", "player", "Nobody"));
            // Calling Oraxen tools while Oraxen is absent does not create its folder.
            assertFalse(Files.exists(bare.root.resolve("plugins/Oraxen")));
        }
    }
}
