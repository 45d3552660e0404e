// Stand-in server implementation (not the real server) of PlayerInventory: slots 0-35 storage (0-8 hotbar),
// 36-39 boots/leggings/chestplate/helmet, 40 off hand, as CraftBukkit numbers them. Getters return the live stacks.
package standin.player;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInPlayerInventory implements PlayerInventory {
    private static final int STORAGE = 36, BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private final ItemStack[] slots = new ItemStack[41];
    private static final int HELD_SLOT = 0;

    @Override public int getSize() { return slots.length; }

    @Override public synchronized ItemStack getItem(int index) { return slots[index]; }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item.clone();
    }

    @Override public ItemStack getHelmet() { return getItem(HELMET); }
    @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }
    @Override public ItemStack getChestplate() { return getItem(CHESTPLATE); }
    @Override public ItemStack getLeggings() { return getItem(LEGGINGS); }
    @Override public ItemStack getBoots() { return getItem(BOOTS); }

    /**
     * The main hand is always slot 0 here, while Bukkit reads the hotbar slot the player has
     * selected.
     */
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(HELD_SLOT)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(HELD_SLOT, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }

    private static ItemStack orAir(ItemStack s) { return s != null ? s : new ItemStack(Material.AIR); }

    /** Tops up similar stacks first, then fills empty storage slots, never past the material's stack size. */
    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item is skipped here, while Bukkit throws IllegalArgumentException for one.
            if (item == null || item.getType().isAir()) continue;
            int left = item.getAmount();
            int max = Math.max(1, item.getType().getMaxStackSize());
            for (int s = 0; s < STORAGE && left > 0; s++) {
                ItemStack slot = slots[s];
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int put = Math.min(left, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + put);
                    left -= put;
                }
            }
            for (int s = 0; s < STORAGE && left > 0; s++) {
                if (slots[s] == null) {
                    int put = Math.min(left, max);
                    ItemStack stack = item.clone();
                    stack.setAmount(put);
                    slots[s] = stack;
                    left -= put;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override public synchronized ItemStack[] getContents() { return slots.clone(); }

    @Override public synchronized void clear() { java.util.Arrays.fill(slots, null); }
}
