/*
 * Checks JSON-form NBT against a deny-list of tag names, then merges it into a player's held item,
 * into the nearest non-player entity, or into a newly created item stack, using NBT-API wrappers.
 * Each public method validates first, so a listed key, excessive nesting or unparsable JSON throws
 * IllegalArgumentException before anything changes. Validation parses the string with Gson,
 * collects every object key at every depth up to a fixed limit, and compares those keys with the
 * static set. The same string is then parsed again by NBTContainer for the merge.
 */
package com.alvovio.integration.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.tr7zw.nbtapi.NBTContainer;
import de.tr7zw.nbtapi.NBTEntity;
import de.tr7zw.nbtapi.NBTItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class NbtHelper {
    /** Keys that must not be modified directly to prevent NBT injection attacks. */
    private static final Set<String> DANGEROUS_NBT_KEYS = new HashSet<>();
    /** Maximum recursion depth for nested NBT structures. */
    private static final int DEFAULT_MAX_DEPTH = 32;

    static {
        // Core item identity & behavior
        DANGEROUS_NBT_KEYS.add("ForgeData");
        DANGEROUS_NBT_KEYS.add("AttributeModifiers");
        DANGEROUS_NBT_KEYS.add("Enchantments");
        DANGEROUS_NBT_KEYS.add("StoredEnchantments");
        DANGEROUS_NBT_KEYS.add("EnchantmentLevels");
        DANGEROUS_NBT_KEYS.add("CanPlaceOn");
        DANGEROUS_NBT_KEYS.add("CanDestroy");
        DANGEROUS_NBT_KEYS.add("CanBreak");
        DANGEROUS_NBT_KEYS.add("CustomPotionEffects");
        DANGEROUS_NBT_KEYS.add("CustomPotionColor");

        // Skull & player data
        DANGEROUS_NBT_KEYS.add("SkullOwner");
        DANGEROUS_NBT_KEYS.add("SkullOwnerBase64");
        DANGEROUS_NBT_KEYS.add("resolved");
        DANGEROUS_NBT_KEYS.add("generation");

        // Fireworks
        DANGEROUS_NBT_KEYS.add("Fireworks");
        DANGEROUS_NBT_KEYS.add("FireworkColor");
        DANGEROUS_NBT_KEYS.add("FireworkFade");
        DANGEROUS_NBT_KEYS.add("FireworkStar");
        DANGEROUS_NBT_KEYS.add("FireworkType");

        // Mobs & players
        DANGEROUS_NBT_KEYS.add("Flight");
        DANGEROUS_NBT_KEYS.add("Attributes");
        DANGEROUS_NBT_KEYS.add("Health");
        DANGEROUS_NBT_KEYS.add("AbsorptionAmount");
        DANGEROUS_NBT_KEYS.add("Invulnerable");
        DANGEROUS_NBT_KEYS.add("FallDistance");
        DANGEROUS_NBT_KEYS.add("PortalCooldown");
        DANGEROUS_NBT_KEYS.add("bounded");

        // Entity storage (bucket, item frames, armor stands, etc.)
        DANGEROUS_NBT_KEYS.add("EntityTag");
        DANGEROUS_NBT_KEYS.add("BucketTag");

        // Banners
        DANGEROUS_NBT_KEYS.add("Patterns");
        DANGEROUS_NBT_KEYS.add("BaseColor");

        // Name & display
        DANGEROUS_NBT_KEYS.add("CustomName");
        DANGEROUS_NBT_KEYS.add("CustomNameVisible");

        // Block entities
        DANGEROUS_NBT_KEYS.add("BlockState");
        DANGEROUS_NBT_KEYS.add("block_entity_data");
        DANGEROUS_NBT_KEYS.add("BlockEntityTag");
        DANGEROUS_NBT_KEYS.add("TileEntityData");

        // Identifiers
        DANGEROUS_NBT_KEYS.add("UUID");
        DANGEROUS_NBT_KEYS.add("UUIDLeast");
        DANGEROUS_NBT_KEYS.add("UUIDMost");

        // Inventory & storage
        DANGEROUS_NBT_KEYS.add("Item");
        DANGEROUS_NBT_KEYS.add("Slot");
        DANGEROUS_NBT_KEYS.add("Count");
        DANGEROUS_NBT_KEYS.add("id");
        DANGEROUS_NBT_KEYS.add("LOD");

        // Display & lore
        DANGEROUS_NBT_KEYS.add("display");
        DANGEROUS_NBT_KEYS.add("RepairCost");
        DANGEROUS_NBT_KEYS.add("Lore");
        DANGEROUS_NBT_KEYS.add("HideFlags");
        DANGEROUS_NBT_KEYS.add("Unbreakable");
        DANGEROUS_NBT_KEYS.add("EnchantmentVisibility");
    }

    /**
     * Starts the walk at depth 0 with the default limit.
     */
    private static void extractKeys(JsonElement element, Set<String> keys) {
        extractKeys(element, keys, 0, DEFAULT_MAX_DEPTH);
    }

    /**
     * Only object keys are collected. Array elements are walked for nested objects but add no
     * names of their own, and primitives add nothing. Keys go into a set, so a name repeated at
     * several levels is recorded once.
     */
    private static void extractKeys(JsonElement element, Set<String> keys, int depth, int maxDepth) {
        if (element == null) return;
        if (depth > maxDepth) throw new IllegalArgumentException("NBT nesting too deep (max " + maxDepth + ")");
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (String key : obj.keySet()) {
                keys.add(key);
                extractKeys(obj.get(key), keys, depth + 1, maxDepth);
            }
        } else if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray())
                extractKeys(item, keys, depth + 1, maxDepth);
        }
    }

    /**
     * Depth errors and deny-list hits are already IllegalArgumentExceptions and pass through the
     * first catch unchanged. Anything else, such as a Gson parse error on malformed JSON, is
     * rewrapped with an "Invalid JSON" message.
     */
    private static void validateNbtJsonRecursive(String jsonString) {
        try {
            JsonElement root = JsonParser.parseString(jsonString);
            Set<String> allKeys = new HashSet<>();
            extractKeys(root, allKeys);
            Set<String> foundDangerous = new HashSet<>();
            for (String key : allKeys) {
                // Removes all whitespace inside and around the key, so " Health " and "Hea lth"
                // both normalize to "Health". A key that is nothing but whitespace is skipped.
                String normalized = key.replaceAll("\\s+", "").trim();
                if (normalized.isEmpty()) continue;
                // An exact match is checked first. Otherwise a case-insensitive scan catches
                // variants, for example "health" matching "Health". The error reports the key as
                // it was spelled in the input.
                if (DANGEROUS_NBT_KEYS.contains(normalized)) foundDangerous.add(key);
                else for (String dangerous : DANGEROUS_NBT_KEYS)
                    if (normalized.equalsIgnoreCase(dangerous) && !foundDangerous.contains(dangerous))
                        foundDangerous.add(key);
            }
            // Every offending key is gathered first, so one error names all of them.
            if (!foundDangerous.isEmpty())
                throw new IllegalArgumentException("NBT key(s) not allowed: " + foundDangerous + ". These tags could enable item manipulation or privilege escalation.");
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalArgumentException("Invalid JSON: " + e.getMessage()); }
    }

    /**
     * Delegates to validateNbtJsonRecursive.
     */
    @Deprecated
    private static void validateNbtJson(String jsonString) {
        validateNbtJsonRecursive(jsonString);
    }

    /**
     * Validation runs before the hand is read, so a rejected payload fails even when the hand is
     * empty. An empty or air main hand throws.
     */
    public static String modifyHeldItemNbt(Player player, String jsonString) {
        validateNbtJson(jsonString);
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Player is not holding an item in main hand.");
        NBTItem nbti = new NBTItem(item);
        nbti.mergeCompound(new NBTContainer(jsonString));
        // The merged stack is taken from nbti.getItem() and written back into the main hand. The
        // returned message reads the hand again to show the stored NBT.
        player.getInventory().setItemInMainHand(nbti.getItem());
        return "Merged NBT into held item for " + player.getName() + ".\nNew NBT: " + new NBTItem(player.getInventory().getItemInMainHand()).toString();
    }

    /**
     * Players are skipped, including other players, so only non-player entities can be chosen.
     */
    public static String modifyNearestEntityNbt(Player player, double radius, String jsonString) {
        validateNbtJson(jsonString);
        Entity nearest = null;
        double minDist = Double.MAX_VALUE;
        // getNearbyEntities searches a box extending radius on each axis, so an entity in a box
        // corner can be chosen even when it lies farther than radius away.
        for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof Player) continue;
            // Squared distance gives the same ordering as true distance without a square root. The
            // strict less-than keeps the first entity found when two are equally close.
            double d = e.getLocation().distanceSquared(player.getLocation());
            if (d < minDist) { minDist = d; nearest = e; }
        }
        if (nearest == null) throw new IllegalArgumentException("No entities found within " + radius + " blocks.");
        NBTEntity nbtEnt = new NBTEntity(nearest);
        // NBTEntity writes straight to the live entity, so no write-back step follows.
        nbtEnt.mergeCompound(new NBTContainer(jsonString));
        return "Merged NBT into nearest entity (" + nearest.getType().name() + ").";
    }

    public static String createItemWithNbt(Player player, String materialName, int amount, String jsonString) {
        validateNbtJson(jsonString);
        // matchMaterial resolves the name and returns null for unknown names, which throws here.
        Material mat = Material.matchMaterial(materialName);
        if (mat == null) throw new IllegalArgumentException("Unknown material: " + materialName);
        // The amount is clamped to at least 1, so 0 or -5 gives a single item.
        ItemStack item = new ItemStack(mat, Math.max(1, amount));
        NBTItem nbti = new NBTItem(item);
        nbti.mergeCompound(new NBTContainer(jsonString));
        HashMap<Integer, ItemStack> left = player.getInventory().addItem(nbti.getItem());
        // addItem returns the stacks that did not fit; each leftover stack is dropped at the
        // player's location so nothing is lost.
        if (!left.isEmpty()) for (ItemStack drop : left.values()) player.getWorld().dropItem(player.getLocation(), drop);
        return "Gave " + item.getAmount() + "x " + mat.name() + " with custom NBT.";
    }
}
