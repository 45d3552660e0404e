package com.alvovio;

import de.tr7zw.nbtapi.NBTContainer;
import de.tr7zw.nbtapi.NBTEntity;
import de.tr7zw.nbtapi.NBTItem;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * NBT manipulation helpers using NBT-API.
 */
public class NbtHelper {

    /**
     * Merge a JSON NBT string into the item the player is currently holding
     * in their main hand.
     *
     * @param player     the target player
     * @param jsonString a valid JSON string in the same format as /give ... {nbt_data}
     * @return a summary describing what was added
     * @throws IllegalArgumentException if the player holds no item
     */
    public static String modifyHeldItemNbt(Player player, String jsonString) {
        // The merged item comes back from nbti.getItem() and is put in the hand. The summary then
        // re-reads the hand to show what was stored.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Player is not holding an item in main hand.");
        }

        NBTItem nbti = new NBTItem(item);
        // Malformed NBT JSON throws here, before the held item is replaced.
        NBTContainer insert = new NBTContainer(jsonString);

        nbti.mergeCompound(insert);

        player.getInventory().setItemInMainHand(nbti.getItem());

        return "Merged NBT into held item for " + player.getName() + ".\n"
                + "New NBT: " + new NBTItem(player.getInventory().getItemInMainHand()).toString();
    }

    /**
     * Merge a JSON NBT string into the nearest non-player entity within the radius.
     *
     * @param player     the requesting player
     * @param radius     max distance to search
     * @param jsonString valid vanilla-format NBT JSON
     * @return summary of the operation
     * @throws IllegalArgumentException if no entity is found
     */
    public static String modifyNearestEntityNbt(Player player, double radius, String jsonString) {
        Entity nearest = null;
        double minDist = Double.MAX_VALUE;
        // getNearbyEntities takes half-extents, so the search covers a box and not a sphere. For
        // example, radius 5 gives a 10x10x10 box, and its corners lie farther than 5 blocks away.
        for (Entity e : player.getNearbyEntities(radius, radius, radius)) {
            if (e instanceof Player) continue; // skip players
            // Squared distances compare the same way as real ones, so no square root is needed.
            double d = e.getLocation().distanceSquared(player.getLocation());
            if (d < minDist) {
                minDist = d;
                nearest = e;
            }
        }

        if (nearest == null) {
            throw new IllegalArgumentException(
                    "No entities found within " + radius + " blocks.");
        }

        NBTEntity nbtEnt = new NBTEntity(nearest);
        NBTContainer insert = new NBTContainer(jsonString);
        // This writes to the live entity, so no write-back step is needed.
        nbtEnt.mergeCompound(insert);

        return "Merged NBT into nearest entity (" + nearest.getType().name() + ").";
    }

    /**
     * Create an item with custom NBT and give it to the player.
     * Items that do not fit in the inventory are dropped at the player's location.
     *
     * @param player          target player
     * @param materialName    Bukkit material name (e.g. "DIAMOND_SWORD")
     * @param amount          stack size
     * @param jsonString      NBT JSON to merge in
     * @return summary
     */
    public static String createItemWithNbt(Player player, String materialName,
                                            int amount, String jsonString) {
        Material mat = Material.matchMaterial(materialName);
        if (mat == null) {
            throw new IllegalArgumentException("Unknown material: " + materialName);
        }
        // Amounts below 1 are raised to 1, and the returned message shows the amount given.
        ItemStack item = new ItemStack(mat, Math.max(1, amount));
        NBTItem nbti = new NBTItem(item);
        NBTContainer insert = new NBTContainer(jsonString);
        nbti.mergeCompound(insert);

        // addItem returns the stacks that did not fit. Those are dropped at the player's location.
        HashMap<Integer, ItemStack> left = player.getInventory()
                .addItem(nbti.getItem());
        if (!left.isEmpty()) {
            for (ItemStack drop : left.values()) {
                player.getWorld().dropItem(player.getLocation(), drop);
            }
        }
        return "Gave " + item.getAmount() + "x " + mat.name() + " with custom NBT.";
    }
}
