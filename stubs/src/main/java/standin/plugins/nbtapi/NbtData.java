// Stand-in of NBT-API's access to item and entity data for AlvoVio's tests and start, not the real plug-in: the custom data kept on a stand-in item meta or entity.
package standin.plugins.nbtapi;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import standin.player.StandInItemMeta;
import standin.world.StandInEntity;

public final class NbtData {
    private NbtData() {}

    public static Map<String, Object> read(ItemStack item) {
        return item.getItemMeta() instanceof StandInItemMeta m ? Snbt.copy(m.getCustomTags()) : new LinkedHashMap<>();
    }

    public static void write(ItemStack item, Map<String, Object> compound) {
        ItemMeta meta = item.getItemMeta();
        if (!(meta instanceof StandInItemMeta m)) throw new IllegalArgumentException("This item cannot hold NBT data: " + item.getType());
        m.setCustomTags(Snbt.copy(compound));
        item.setItemMeta(m);
    }

    public static Map<String, Object> read(Entity entity) {
        return entity instanceof StandInEntity e ? Snbt.copy(e.getNbt()) : new LinkedHashMap<>();
    }

    public static void write(Entity entity, Map<String, Object> compound) {
        if (!(entity instanceof StandInEntity e)) throw new IllegalArgumentException("This entity cannot hold NBT data: " + entity.getType());
        e.setNbt(Snbt.copy(compound));
    }
}
