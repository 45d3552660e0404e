// Stand-in of the WorldEdit plug-in (main class WorldEditPlugin) for AlvoVio's tests and start, not the real plug-in.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.LocalSession;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.session.ClipboardHolder;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player sessions holding a clipboard, and the console command
 * {@code wecopy <player> <world> <x1> <y1> <z1> <x2> <y2> <z2>} that copies a box into that player's clipboard
 * (the box's lowest corner becomes the paste origin).
 */
public class WorldEditPlugin extends JavaPlugin {
    private static final long MAX_COPY = 1_000_000;
    private final Map<String, LocalSession> sessions = new ConcurrentHashMap<>();

    public LocalSession getSession(Player player) {
        return sessions.computeIfAbsent(player.getName().toLowerCase(Locale.ROOT), k -> new LocalSession());
    }

    /**
     * Unlike this stub, the real WorldEdit plug-in has no wecopy command: its copy uses the
     * player's selection and sets the clipboard origin at the player's position, while here a
     * typed box is copied by block type only, with its lowest corner as origin.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 8) {
            sender.sendMessage("Usage: wecopy <player> <world> <x1> <y1> <z1> <x2> <y2> <z2>");
            return true;
        }
        Player player = Bukkit.getPlayerExact(args[0]);
        if (player == null) { sender.sendMessage("Player not online: " + args[0]); return true; }
        World world = Bukkit.getWorld(args[1]);
        if (world == null) { sender.sendMessage("Unknown world: " + args[1]); return true; }
        int[] c = new int[6];
        try {
            for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i + 2]);
        } catch (NumberFormatException e) {
            sender.sendMessage("Coordinates must be whole numbers.");
            return true;
        }
        int x0 = Math.min(c[0], c[3]), y0 = Math.min(c[1], c[4]), z0 = Math.min(c[2], c[5]);
        BlockVector3 size = BlockVector3.at(Math.abs(c[3] - c[0]) + 1, Math.abs(c[4] - c[1]) + 1, Math.abs(c[5] - c[2]) + 1);
        long volume = (long) size.x() * size.y() * size.z();
        if (volume > MAX_COPY) { sender.sendMessage("Region too large: " + volume + " blocks (max " + MAX_COPY + ")."); return true; }
        Clipboard clip = new BlockArrayClipboard(size);
        for (int y = 0; y < size.y(); y++)
            for (int z = 0; z < size.z(); z++)
                for (int x = 0; x < size.x(); x++)
                    clip.setBlock(BlockVector3.at(x, y, z), world.getBlockAt(x0 + x, y0 + y, z0 + z).getType());
        getSession(player).setClipboard(new ClipboardHolder(clip));
        sender.sendMessage(volume + " block(s) copied to " + player.getName() + "'s clipboard (origin "
                + BlockVector3.at(x0, y0, z0) + ").");
        return true;
    }
}
