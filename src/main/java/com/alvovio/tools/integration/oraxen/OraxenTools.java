/*
 * Exposes Oraxen item operations as string-returning tool methods: listing, inspecting and giving
 * items in the running server, writing new item, armor, block, furniture and recipe entries into
 * YAML files under plugins/Oraxen, deleting those entries, and dispatching pack console commands.
 * Every method first checks a permission key in ctx's config and throws IllegalStateException when
 * it is missing. The methods that touch live game state run a task through SchedulerHelper.runTask
 * and block the caller on a CompletableFuture for up to 30 seconds. The create and delete methods
 * instead edit their files directly on the calling thread, and their changes take effect only
 * after an Oraxen reload.
 */
package com.alvovio.tools.integration.oraxen;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.items.ItemBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The create, delete and pack methods are all gated by the "oraxen.give-item" key, not by keys of
 * their own. Each create and delete method calls requireConfirm after the permission check and
 * before any file is read or written.
 */
@SuppressWarnings("unused")
public class OraxenTools extends BaseTools {

    public OraxenTools(ToolContext ctx) {
        super(ctx);
    }

    /**
     * Returns every registered Oraxen item name, sorted alphabetically and joined with newlines,
     * or "No items" when the registry returns null or an empty array.
     */
    public String oraxenListItems() throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.list-items"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        // The future carries the result from the scheduled task back to this thread.
        CompletableFuture<String> f = new CompletableFuture<>();
        // The registry is read inside a task scheduled on the plugin, while this thread waits on
        // f.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                String[] names = OraxenItems.getItemNames();
                if (names == null || names.length == 0) {
                    f.complete("No items");
                    return;
                }
                String res = Arrays.stream(names).sorted().collect(Collectors.joining("\n"));
                f.complete(res);
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        // If the task has not completed within 30 seconds, get throws TimeoutException to the
        // caller.
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Builds a fresh ItemStack for the id and reports it as key=value lines, for example "=== ruby
     * ===", then "material=PAPER", followed by name, lore, cmd and enchants lines when present.
     * Returns "Not found." for an unknown id.
     */
    public String oraxenGetItemInfo(String id) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.get-item-info"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                ItemBuilder ib = OraxenItems.getItemById(id);
                if (ib == null) {
                    f.complete("Not found.");
                    return;
                }
                ItemStack it = ib.build();
                StringBuilder sb = new StringBuilder("=== " + id + " ===\n");
                sb.append("material=").append(it.getType().toString()).append("\n");
                if (it.hasItemMeta()) {
                    ItemMeta im = it.getItemMeta();
                    // Display name, lore and custom model data are printed only when set. The
                    // enchants line is printed whenever the item has meta, even when it is empty
                    // ("enchants=").
                    if (im.hasDisplayName())
                        sb.append("name=").append(im.getDisplayName()).append("\n");
                    if (im.hasLore())
                        sb.append("lore=").append(String.join("|", im.getLore())).append("\n");
                    if (im.hasCustomModelData())
                        sb.append("cmd=").append(im.getCustomModelData()).append("\n");
                    // Each enchantment is printed as name:level, and the pairs are joined with
                    // commas.
                    sb.append("enchants=").append(im.getEnchants().entrySet().stream()
                            .map(e -> e.getKey().getName() + ":" + e.getValue()).collect(Collectors.joining(",")))
                            .append("\n");
                }
                f.complete(sb.toString());
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Gives a built Oraxen item to an online player and returns a summary line, or "Player not
     * found." or "Item not found." if a lookup fails.
     */
    public String oraxenGiveItem(String playerName, String id, int amount) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                // Bukkit.getPlayer can match by name prefix, unlike getPlayerExact in
                // oraxenSendPack. The result message echoes playerName exactly as it was passed.
                Player p = org.bukkit.Bukkit.getPlayer(playerName);
                if (p == null) {
                    f.complete("Player not found.");
                    return;
                }
                ItemBuilder ib = OraxenItems.getItemById(id);
                if (ib == null) {
                    f.complete("Item not found.");
                    return;
                }
                ItemStack it = ib.build();
                // The amount is clamped to 1..64, e.g. 0 gives 1 and 100 gives 64. The message
                // reports the clamped amount; what does not fit is dropped at the player's feet.
                it.setAmount(Math.max(1, Math.min(amount, 64)));
                // addItem returns the stacks that did not fit, keyed by index. The clone is what
                // goes into the inventory, so it still holds the clamped amount that the message
                // reads.
                p.getInventory().addItem(it.clone()).values().forEach(left -> p.getWorld().dropItem(p.getLocation(), left));
                f.complete("Gave " + it.getAmount() + "x " + id + " to " + playerName);
            } catch (Exception e) {
                f.complete("Error: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Adds or updates one item entry, keyed by id, in a single YAML file and returns a reload
     * hint. Nothing is registered in the live server.
     */
    public String oraxenCreateItem(String id, String mat, String name, String lore, String ench, int dur, int cmd,
            boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_item");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        // The pattern rejects dots, which YamlConfiguration treats as path separators, so the id
        // is always a single top-level key. A null or empty id is rejected too.
        if (id == null || !id.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");
        // The existing file is loaded when present so that other entries survive. Save then
        // rewrites the whole file.
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile())
                : new YamlConfiguration();
        // The material is uppercased, for example "diamond_sword" becomes "DIAMOND_SWORD". It
        // falls back to PAPER when null or empty.
        String matUpper = (mat != null && !mat.isEmpty()) ? mat.toUpperCase() : "PAPER";
        // The name is set unconditionally. Setting null removes the key in a Bukkit configuration,
        // so a null name clears an earlier displayname.
        yml.set(id + ".displayname", name);
        yml.set(id + ".material", matUpper);
        // Optional keys are written only when given. Re-creating an existing id therefore keeps
        // any earlier lore, max_damage, model data or enchantments that are not overwritten.
        if (lore != null && !lore.isEmpty())
            yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        if (dur > 0)
            yml.set(id + ".Components.max_damage", dur);
        if (cmd > 0)
            yml.set(id + ".Pack.custom_model_data", cmd);
        // "sharpness:2,unbreaking:3" produces Enchantments.sharpness=2 and
        // Enchantments.unbreaking=3. Pairs without exactly one colon are skipped silently.
        ench = ench == null || ench.isEmpty() ? null : ench;
        if (ench != null) {
            for (String e : ench.split(",")) {
                String[] kv = e.split(":");
                if (kv.length == 2)
                    yml.set(id + ".Enchantments." + kv[0], Integer.parseInt(kv[1]));
            }
        }
        yml.save(p.toFile());
        return "Created item " + id + " in Oraxen/items/alvovio.yml. Use /o reload to apply.";
    }

    /**
     * Writes a four-piece leather armor set into its own YAML file. The lore, durability and
     * enchantment parameters are applied identically to every piece.
     */
    public String oraxenCreateArmor(String setId, String name, String color, String lore, String ench, int dur,
            int cmdStart, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_armor");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        if (setId == null || !setId.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_armor.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile())
                : new YamlConfiguration();
        // pts and mats are index-aligned, so piece i always uses material i.
        String[] pts = new String[] { "helmet", "chestplate", "leggings", "boots" };
        String[] mats = new String[] { "LEATHER_HELMET", "LEATHER_CHESTPLATE", "LEATHER_LEGGINGS", "LEATHER_BOOTS" };
        // The set produces four items, setId_helmet through setId_boots. With cmdStart 1000 they get
        // model data 1000, 1001, 1002 and 1003.
        for (int i = 0; i < 4; i++) {
            String id = setId + "_" + pts[i];
            // The piece name is capitalised and appended, so name "Ruby" yields "Ruby Helmet",
            // "Ruby Chestplate" and so on.
            yml.set(id + ".displayname", name + " " + pts[i].substring(0, 1).toUpperCase() + pts[i].substring(1));
            yml.set(id + ".material", mats[i]);
            // The color is stored as the given string without any parsing.
            if (color != null && !color.isEmpty())
                yml.set(id + ".color", color);
            if (lore != null && !lore.isEmpty())
                yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
            if (dur > 0)
                yml.set(id + ".Components.max_damage", dur);
            // Each armor piece gets its own consecutive model data value
            if (cmdStart > 0)
                yml.set(id + ".Pack.custom_model_data", cmdStart + i);
            // The enchantment string is parsed once per piece in the same way as in
            // oraxenCreateItem. A bad level fails the whole set before save.
            if (ench != null && !ench.isEmpty()) {
                for (String e : ench.split(",")) {
                    String[] kv = e.split(":");
                    if (kv.length == 2)
                        yml.set(id + ".Enchantments." + kv[0], Integer.parseInt(kv[1]));
                }
            }
        }
        yml.save(p.toFile());
        return "Created armor set " + setId + " in Oraxen/items/alvovio_armor.yml. Use /o reload to apply.";
    }

    /**
     * Writes a custom block entry that uses the noteblock mechanic into its own YAML file.
     */
    public String oraxenCreateBlock(String id, String name, double hardness, String dropItem, int dropAmount, int lightLevel, int cmd,
            String bestTool, String lore, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_block");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        if (id == null || !id.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_blocks.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile())
                : new YamlConfiguration();
        yml.set(id + ".displayname", name);
        // The material is always NOTE_BLOCK with custom_variation set to true, whatever the other
        // arguments are.
        yml.set(id + ".material", "NOTE_BLOCK");
        yml.set(id + ".Mechanics.noteblock.custom_variation", true);
        // Hardness, light level and model data are written only when positive. Zero or negative
        // values leave those keys out.
        if (hardness > 0)
            yml.set(id + ".Mechanics.noteblock.hardness", hardness);
        if (lightLevel > 0)
            yml.set(id + ".Mechanics.noteblock.luminance", lightLevel);
        if (cmd > 0)
            yml.set(id + ".Pack.custom_model_data", cmd);
        if (lore != null && !lore.isEmpty())
            yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        // A drop item adds one loot entry under the key "0" with probability 1.0. dropAmount is
        // written as given, including zero or negative values.
        if (dropItem != null && !dropItem.isEmpty()) {
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.oraxen_item", dropItem);
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.probability", 1.0);
            yml.set(id + ".Mechanics.noteblock.drop.loots.0.amount", dropAmount);
        }
        // The tool type is uppercased, so "diamond_pickaxe" becomes "DIAMOND_PICKAXE".
        if (bestTool != null && !bestTool.isEmpty())
            yml.set(id + ".Mechanics.noteblock.break_tools.0.type", bestTool.toUpperCase());
        yml.save(p.toFile());
        return "Created block " + id + " in Oraxen/items/alvovio_blocks.yml. Use /o reload to apply.";
    }

    /**
     * Writes a furniture entry into its own YAML file. The material defaults to PAPER and is
     * uppercased, as in oraxenCreateItem.
     */
    public String oraxenCreateFurniture(String id, String name, String material, boolean barrier, boolean rotatable,
            boolean dropSelf, int lightLevel, int cmd, String lore, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_furniture");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        if (id == null || !id.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/items/alvovio_furniture.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile())
                : new YamlConfiguration();
        yml.set(id + ".displayname", name);
        yml.set(id + ".material", material != null && !material.isEmpty() ? material.toUpperCase() : "PAPER");
        // barrier and rotatable are always written, including false. drop_self is written only
        // when true.
        yml.set(id + ".Mechanics.furniture.barrier", barrier);
        yml.set(id + ".Mechanics.furniture.rotatable", rotatable);
        if (dropSelf)
            yml.set(id + ".Mechanics.furniture.drop_self", true);
        if (lightLevel > 0)
            yml.set(id + ".Mechanics.furniture.light_level", lightLevel);
        if (cmd > 0)
            yml.set(id + ".Pack.custom_model_data", cmd);
        if (lore != null && !lore.isEmpty())
            yml.set(id + ".lore", Arrays.asList(lore.split("\\|")));
        yml.save(p.toFile());
        return "Created furniture " + id + " in Oraxen/items/alvovio_furniture.yml. Use /o reload to apply.";
    }

    /**
     * Writes a shaped, shapeless or furnace recipe whose result is the Oraxen item id. A null
     * type, pattern or ingredients would throw on the first string call that uses it.
     */
    public String oraxenCreateRecipe(String id, String type, String pattern, String ingredients, int amount, int cookTime,
            int exp, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_create_recipe");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        if (id == null || !id.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");
        Path p = ctx.getServerRoot().resolve("plugins/Oraxen/recipes/alvovio_recipes.yml");
        YamlConfiguration yml = Files.exists(p) ? YamlConfiguration.loadConfiguration(p.toFile())
                : new YamlConfiguration();
        // Recipes are keyed id + "_recipe". oraxenDeleteItem relies on this suffix to find them.
        String k = id + "_recipe";
        if (type.equalsIgnoreCase("shaped")) {
            yml.set(k + ".type", "shaped");
            yml.set(k + ".result.oraxen_item", id);
            // The result amount is written only above 1, for example amount 4 writes
            // result.amount=4 and amount 1 writes nothing.
            if (amount > 1)
                yml.set(k + ".result.amount", amount);
            // Each comma-separated part becomes one row of the shape, for example "AAA,ABA,AAA".
            yml.set(k + ".shape", Arrays.asList(pattern.split(",")));
            // Ingredients are given as "key=item" pairs; "oraxen:" marks a custom item
            for (String i : ingredients.split(",")) {
                String[] kv = i.split("=");
                if (kv.length == 2) {
                    // "A=DIAMOND,B=oraxen:ruby" writes A.minecraft_item=DIAMOND and
                    // B.oraxen_item=ruby. substring(7) strips the seven-character "oraxen:"
                    // prefix. Entries without exactly one "=" are skipped.
                    if (kv[1].startsWith("oraxen:"))
                        yml.set(k + ".ingredients." + kv[0] + ".oraxen_item", kv[1].substring(7));
                    else
                        yml.set(k + ".ingredients." + kv[0] + ".minecraft_item", kv[1]);
                }
            }
        } else if (type.equalsIgnoreCase("shapeless")) {
            yml.set(k + ".type", "shapeless");
            yml.set(k + ".result.oraxen_item", id);
            if (amount > 1)
                yml.set(k + ".result.amount", amount);
            // Shapeless ingredients become a list of single-entry maps, so "STICK,oraxen:ruby"
            // gives [{minecraft_item: STICK}, {oraxen_item: ruby}].
            java.util.List<java.util.Map<String, String>> il = new java.util.ArrayList<>();
            for (String i : ingredients.split(",")) {
                java.util.Map<String, String> m = new java.util.HashMap<>();
                if (i.startsWith("oraxen:"))
                    m.put("oraxen_item", i.substring(7));
                else
                    m.put("minecraft_item", i);
                il.add(m);
            }
            yml.set(k + ".ingredients", il);
        } else if (type.equalsIgnoreCase("furnace")) {
            yml.set(k + ".type", "furnace");
            yml.set(k + ".result.oraxen_item", id);
            if (amount > 1)
                yml.set(k + ".result.amount", amount);
            // A furnace recipe takes the whole ingredients string as its single ingredient, with
            // no splitting on commas.
            if (ingredients.startsWith("oraxen:"))
                yml.set(k + ".ingredient.oraxen_item", ingredients.substring(7));
            else
                yml.set(k + ".ingredient.minecraft_item", ingredients);
            // Experience and cooking time are always written, even when zero.
            yml.set(k + ".experience", exp);
            yml.set(k + ".cooking_time", cookTime);
        } else {
            // An unknown type throws before save, so the file stays untouched.
            throw new IllegalArgumentException("Unknown recipe type: " + type);
        }
        yml.save(p.toFile());
        return "Created recipe for " + id + " in Oraxen/recipes/alvovio_recipes.yml. Use /o reload to apply.";
    }

    /**
     * Removes top-level entries named id, and id + "_recipe", from the five YAML files the create
     * methods write.
     */
    public String oraxenDeleteItem(String id, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "oraxen_delete_item");
        if (!ctx.getPlugin().hasOraxen())
            return "Oraxen not installed.";
        if (id == null || !id.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException(
                    "Invalid ID. Only alphanumeric, underscore, and hyphen are allowed.");

        // Every file is scanned. Both id and id + "_recipe" are removed wherever they appear, each
        // followed by a save. Armor pieces are stored as setId_helmet and so on, so each piece is
        // deleted by its own ID.
        String[] fs = {
                "items/alvovio.yml",
                "items/alvovio_armor.yml",
                "items/alvovio_blocks.yml",
                "items/alvovio_furniture.yml",
                "recipes/alvovio_recipes.yml"
        };
        // del records whether any file had either key, and it selects the returned message.
        boolean del = false;
        for (String f : fs) {
            Path p = ctx.getServerRoot().resolve("plugins/Oraxen/" + f);
            if (Files.exists(p)) {
                YamlConfiguration yml = YamlConfiguration.loadConfiguration(p.toFile());
                // contains checks the top-level key, and setting null removes the whole entry.
                if (yml.contains(id)) {
                    yml.set(id, null);
                    yml.save(p.toFile());
                    del = true;
                }
                // This check uses the same in-memory yml, so the second save writes both removals.
                if (yml.contains(id + "_recipe")) {
                    yml.set(id + "_recipe", null);
                    yml.save(p.toFile());
                    del = true;
                }
            }
        }
        return del
                ? "Deleted " + id + " from AlvoVio Oraxen files. Use /o reload."
                : "Item " + id + " not found in AlvoVio Oraxen files.";
    }

    /**
     * Dispatches "oraxen pack generate" as the console. There is no Oraxen-installed check, and
     * the result only confirms that the command was sent, not that it succeeded.
     */
    public String oraxenPackGenerate() throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The task has no catch, so an exception in dispatchCommand leaves f incomplete and
            // get ends in TimeoutException after 30 seconds.
            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "oraxen pack generate");
            f.complete("Dispatched 'oraxen pack generate' to console. Check server logs!");
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Sends the resource pack to a player by dispatching "oraxen pack send" as the console.
     */
    public String oraxenSendPack(String player) throws Exception {
        if (!ctx.getConfig().permissions().has("oraxen.give-item"))
            throw new IllegalStateException("Disabled.");
        // The exact-name lookup runs on the calling thread, before scheduling, and an offline
        // player throws IllegalArgumentException.
        Player p = org.bukkit.Bukkit.getPlayerExact(player);
        if (p == null)
            throw new IllegalArgumentException("Player not online.");
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // The command uses the name exactly as it was passed, not the name of the resolved
            // Player.
            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), "oraxen pack send " + player);
            f.complete("Dispatched 'oraxen pack send'.");
        });
        return f.get(30, TimeUnit.SECONDS);
    }
}
