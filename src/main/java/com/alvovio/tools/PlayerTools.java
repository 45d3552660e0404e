/*
 * Exposes player administration as string-returning tool calls: listing and inspecting players,
 * kicks and bans, the whitelist, messages and titles, inventory and item edits, potion and sound
 * effects, balances, advancements and books. Each public method first checks its permission key in
 * the shared ToolContext config, and the destructive ones also pass requireConfirm, before
 * touching the server. Per-player work goes through runOnPlayer, and its result strings are read
 * elsewhere in the class, where a null or "Not found" prefix means the player was missing.
 * Server-wide work is handed to SchedulerHelper.runTask, and some callers wait on a
 * CompletableFuture for up to 30 seconds while others return at once.
 */
package com.alvovio.tools;

import com.alvovio.FormatHelper;
import com.alvovio.SchedulerHelper;
import com.alvovio.integration.helpers.VaultHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Player management, moderation, economy, visuals, and effects tools.
 */
public class PlayerTools extends BaseTools {

    /**
     * Holds no state of its own; every method reads permissions, the plugin, its economy and the
     * chat buffer through the ctx kept by BaseTools.
     */
    public PlayerTools(ToolContext ctx) { super(ctx); }


    /**
     * Returns the player's latency in milliseconds, or -1 when it can't be read, so callers can
     * always append a number. A NoSuchMethodError from getPing means the running server API lacks
     * that method, and the spigot() accessor is tried instead.
     */
    private static int safePing(Player pl) {
        try { return pl.getPing(); }
        catch (NoSuchMethodError e) {
            try { return pl.spigot().getPing(); }
            catch (Exception e2) {
                // Neither ping API is available
                return -1;
            }
        }
    }

    /**
     * Builds one summary line per online player, with health and position rounded to whole numbers
     * by %.0f. For example, 19.6 of 20 health prints as "hp=20/20".
     */
    public String listPlayers() throws Exception {
        if (!ctx.getConfig().permissions().has("players.list")) throw new IllegalStateException("Disabled.");
        // Per-player details are read through runOnPlayer.
        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        if (players.isEmpty()) return "No players online.";
        List<String> result = new ArrayList<>();
        for (Player p : players) {
            // Each player is looked up again by name, so the details come from the player object
            // that runOnPlayer resolves, not from the snapshot collection.
            String line = runOnPlayer(p.getName(), pl -> {
                String w = pl.getWorld() != null ? pl.getWorld().getName() : "(unloaded)";
                return pl.getName() + " uuid=" + pl.getUniqueId() + " hp=" + String.format("%.0f/%.0f", pl.getHealth(), pl.getMaxHealth()) + " world=" + w + " pos=" + String.format("%.0f,%.0f,%.0f", pl.getLocation().getX(), pl.getLocation().getY(), pl.getLocation().getZ()) + " gm=" + pl.getGameMode() + " ping=" + safePing(pl) + "ms op=" + pl.isOp();
            });
            // A player who left between the snapshot and the lookup yields null or a "Not found"
            // string and is skipped. If every player left, the final check reports "No players
            // online." again.
            if (line != null && !line.startsWith("Not found")) result.add(line);
        }
        return result.isEmpty() ? "No players online." : String.join("\n", result);
    }

    /**
     * Returns a multi-line key=value report; health and location keep one decimal place, unlike
     * the whole numbers in listPlayers.
     */
    public String getPlayerInfo(String name) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("players.get-info")) throw new IllegalStateException("Disabled.");
        String result = runOnPlayer(name, p -> {
            String w = p.getWorld() != null ? p.getWorld().getName() : "(unloaded)";
            return "name=" + p.getName() + "\nuuid=" + p.getUniqueId() + "\nhealth=" + String.format("%.1f/%.1f", p.getHealth(), p.getMaxHealth()) + "\nfood=" + p.getFoodLevel() + "\nxp=" + p.getLevel() + "\ngamemode=" + p.getGameMode() + "\nworld=" + w + "\nlocation=" + String.format("%.1f,%.1f,%.1f", p.getLocation().getX(), p.getLocation().getY(), p.getLocation().getZ()) + "\nping=" + safePing(p) + "ms\nop=" + p.isOp() + "\nflying=" + p.isFlying();
        });
        // A missing player becomes an exception here, while most other per-player methods return
        // runOnPlayer's string unchanged.
        if (result == null || result.startsWith("Not found"))
            throw new IllegalArgumentException("Player not found: " + name);
        return result;
    }

    /**
     * The player name is sanitized before the permission check and the confirmation, and the
     * reason is passed to kickPlayer unmodified.
     */
    public String kickPlayer(String name, String reason, boolean confirmed) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("players.kick")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "kick");
        return runOnPlayer(name, p -> { p.kickPlayer(reason); return "Kicked " + p.getName() + ": " + reason; });
    }

    /**
     * The player need not be online, because the ban goes through a console "ban" command. An
     * online player is also kicked with the same cleaned reason.
     */
    public String banPlayer(String name, String reason, boolean confirmed) throws Exception {
        if (!ctx.getConfig().permissions().has("players.ban")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "ban");
        // The name must be 3 to 16 letters, digits or underscores before it is joined into a
        // command string, so it can't carry spaces or extra arguments.
        if (name == null || !name.matches("^[a-zA-Z0-9_]{3,16}$"))
            throw new IllegalArgumentException("Invalid player name. Must be 3-16 alphanumeric characters or underscores.");
        String safeName = name.trim();
        // Newlines, carriage returns, tabs and semicolons become spaces, so the reason stays
        // inside one command line; a null reason becomes empty.
        String safeReason = reason != null ? reason.replaceAll("[\\n\\r\\t;]", " ").trim() : "";
        // The command runs later on the scheduler, so this method returns without knowing whether
        // the ban command succeeded.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ban " + safeName + " " + safeReason));
        // Kick the player after ban so they don't keep playing
        Player pl = Bukkit.getPlayerExact(safeName);
        if (pl != null) {
            return runOnPlayer(safeName, p -> { p.kickPlayer("Banned: " + safeReason); return "Banned " + safeName; });
        }
        return "Banned " + safeName;
    }

    /**
     * Handles the actions on, off, list, add and remove, matched case-insensitively. Any other
     * action returns an "Unknown action" string rather than throwing.
     */
    public String manageWhitelist(String action, String name) throws Exception {
        if (!ctx.getConfig().permissions().has("players.whitelist")) throw new IllegalStateException("Disabled.");

        // A null action throws NullPointerException here, before any branch runs.
        return switch (action.toLowerCase()) {
            case "on" -> {
                CompletableFuture<String> f = new CompletableFuture<>();
                SchedulerHelper.runTask(ctx.getPlugin(), () -> { Bukkit.setWhitelist(true); f.complete("Whitelist ON."); });
                // Each of the on, off and list branches waits up to 30 seconds for the scheduled
                // task, and a timeout surfaces as an exception from get.
                yield f.get(30, TimeUnit.SECONDS);
            }
            case "off" -> {
                CompletableFuture<String> f = new CompletableFuture<>();
                SchedulerHelper.runTask(ctx.getPlugin(), () -> { Bukkit.setWhitelist(false); f.complete("Whitelist OFF."); });
                yield f.get(30, TimeUnit.SECONDS);
            }
            case "list" -> {
                CompletableFuture<String> f = new CompletableFuture<>();
                SchedulerHelper.runTask(ctx.getPlugin(), () -> {
                    Set<OfflinePlayer> wl = Bukkit.getWhitelistedPlayers();
                    f.complete(wl.isEmpty() ? "Empty." : wl.stream().map(p -> p.getName() + " (" + p.getUniqueId() + ")").collect(Collectors.joining("\n")));
                });
                yield f.get(30, TimeUnit.SECONDS);
            }
            case "add" -> {
                // add and remove require a non-blank name, and the name regex rejects anything
                // outside 3 to 16 word characters before it reaches the command.
                if (name.isBlank()) throw new IllegalArgumentException("Player required.");
                if (!name.matches("^[a-zA-Z0-9_]{3,16}$"))
                    throw new IllegalArgumentException("Invalid player name. Must be 3-16 alphanumeric characters or underscores.");
                String safeName = name.trim();
                // Unlike on, off and list, this branch dispatches the console command and returns
                // immediately, so "Added" only means the command was queued.
                SchedulerHelper.runTask(ctx.getPlugin(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist add " + safeName));
                yield "Added " + safeName;
            }
            case "remove" -> {
                if (name.isBlank()) throw new IllegalArgumentException("Player required.");
                if (!name.matches("^[a-zA-Z0-9_]{3,16}$"))
                    throw new IllegalArgumentException("Invalid player name. Must be 3-16 alphanumeric characters or underscores.");
                String safeName = name.trim();
                SchedulerHelper.runTask(ctx.getPlugin(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "whitelist remove " + safeName));
                yield "Removed " + safeName;
            }
            // An unrecognised action reaches this branch without the name ever being checked.
            default -> "Unknown action: " + action;
        };
    }

    /**
     * The message goes through FormatHelper.format before delivery, the same formatting used by
     * broadcast, titles and the action bar.
     */
    public String sendMessage(String name, String msg) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("players.send-message")) throw new IllegalStateException("Disabled.");
        return runOnPlayer(name, p -> { p.sendMessage(FormatHelper.format(msg)); return "Sent to " + p.getName(); });
    }

    /**
     * Sends a formatted message to everyone through the scheduler and returns at once.
     */
    public String broadcast(String msg) throws Exception {
        if (!ctx.getConfig().permissions().has("server.broadcast")) throw new IllegalStateException("Disabled.");
        SchedulerHelper.runTask(ctx.getPlugin(), () -> Bukkit.broadcastMessage(FormatHelper.format(msg)));
        // The reported count is taken now, on the calling thread, so a player who joins or leaves
        // before the task runs can make it differ from the real recipient count.
        return "Broadcasted to " + Bukkit.getOnlinePlayers().size() + " players";
    }

    /**
     * Lists every non-empty inventory slot by index, then armor and the off-hand item, as one text
     * block.
     */
    public String getInventory(String name) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("inventory.view")) throw new IllegalStateException("Disabled.");
        return runOnPlayer(name, p -> {
            PlayerInventory inv = p.getInventory();
            StringBuilder sb = new StringBuilder("=== " + p.getName() + " ===\n");
            // Slots holding null or AIR are left out, so the listed indexes can skip numbers, for
            // example slot[0] followed by slot[8].
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (item != null && item.getType() != Material.AIR) {
                    sb.append("slot[").append(i).append("]: ").append(item.getType().name()).append(" x").append(item.getAmount()).append('\n');
                }
            }
            sb.append("--- Armor ---\n");
            ItemStack h = inv.getHelmet(), c = inv.getChestplate(), l = inv.getLeggings(), b = inv.getBoots();
            sb.append("helmet: ").append(h != null ? h.getType().name() : "empty").append('\n');
            sb.append("chest: ").append(c != null ? c.getType().name() : "empty").append('\n');
            sb.append("legs: ").append(l != null ? l.getType().name() : "empty").append('\n');
            sb.append("boots: ").append(b != null ? b.getType().name() : "empty").append('\n');
            // The off-hand line treats both null and AIR as "empty"; the armor lines above only
            // test for null.
            ItemStack off = inv.getItemInOffHand();
            sb.append("offhand: ").append(off != null && off.getType() != Material.AIR ? off.getType().name() : "empty");
            return sb.toString();
        });
    }

    /**
     * The material is resolved before the player is looked up, so an unknown material fails even
     * when the player is offline.
     */
    public String giveItem(String name, String mat, int amt) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("inventory.give")) throw new IllegalStateException("Disabled.");
        Material m = Material.matchMaterial(mat);
        if (m == null) throw new IllegalArgumentException("Unknown material: " + mat);
        // The amount is clamped to the range 1 to MAX_STACK_SIZE: 0 or -5 become 1, and anything
        // above the cap becomes the cap.
        int a = Math.max(1, Math.min(amt, MAX_STACK_SIZE));
        ItemStack item = new ItemStack(m, a);
        return runOnPlayer(name, p -> {
            // addItem returns whatever did not fit, keyed by argument index. An empty map means
            // everything was placed.
            HashMap<Integer, ItemStack> leftover = p.getInventory().addItem(item);
            if (leftover.isEmpty()) return "Gave " + a + "x " + m.name();
            // Only what fit is counted as given. For example, 64 requested with 24 left over
            // reports "Gave 40x ... (24 overflow)", and the leftover items are not placed anywhere
            // by this method.
            int dropped = leftover.values().stream().mapToInt(ItemStack::getAmount).sum();
            return "Gave " + (a - dropped) + "x " + m.name() + " (" + dropped + " overflow)";
        });
    }

    /**
     * Requires confirmation under the key "clear_inv", then empties the player's inventory through
     * PlayerInventory.clear.
     */
    public String clearInventory(String name, boolean confirmed) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("inventory.clear")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "clear_inv");
        return runOnPlayer(name, p -> { p.getInventory().clear(); return "Cleared " + p.getName(); });
    }

    /**
     * Grants operator status to an online player once the permission and confirmation checks pass.
     */
    public String opPlayer(String name, boolean confirmed) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("operators.op")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "op");
        return runOnPlayer(name, p -> { p.setOp(true); return "OP " + p.getName(); });
    }

    /**
     * Removes operator status; it uses its own permission key, separate from op.
     */
    public String deopPlayer(String name, boolean confirmed) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("operators.deop")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "deop");
        return runOnPlayer(name, p -> { p.setOp(false); return "DeOP " + p.getName(); });
    }

    /**
     * Returns the newest count messages from the shared chat buffer, one per line, or "No
     * messages." when it yields none.
     */
    public String readChat(int count) {
        if (!ctx.getConfig().permissions().has("chat.read")) throw new IllegalStateException("Disabled.");
        List<String> msgs = ctx.getChatBuffer().latest(count);
        return msgs.isEmpty() ? "No messages." : String.join("\n", msgs);
    }

    // === Player Stats ===
    public String getPlayerStats(String name) throws Exception {
        // Each statistic is read in its own try block, so one statistic the server can't provide
        // is logged at fine level and left out, while the rest are still reported.
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("stats.view")) throw new IllegalStateException("Disabled.");
        return runOnPlayer(name, p -> {
            StringBuilder sb = new StringBuilder("=== Stats: " + p.getName() + " ===\n");
            // PLAY_ONE_MINUTE is counted in ticks: dividing by 20 gives seconds and then by
            // SECONDS_PER_MINUTE gives minutes, with integer truncation. For example, 72000 ticks
            // gives 3600 seconds.
            try { sb.append("play_time=").append(p.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20 / SECONDS_PER_MINUTE).append(" min\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat play_time: " + e.getMessage()); }
            try { sb.append("deaths=").append(p.getStatistic(Statistic.DEATHS)).append('\n'); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat deaths: " + e.getMessage()); }
            try { sb.append("player_kills=").append(p.getStatistic(Statistic.PLAYER_KILLS)).append('\n'); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat player_kills: " + e.getMessage()); }
            try { sb.append("mob_kills=").append(p.getStatistic(Statistic.MOB_KILLS)).append('\n'); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat mob_kills: " + e.getMessage()); }
            // Damage statistics are stored in tenths of a health point, so 125 becomes 12.5 hp;
            // the 10.0 divisor keeps the fraction.
            try { sb.append("damage_dealt=").append(p.getStatistic(Statistic.DAMAGE_DEALT) / 10.0).append(" hp\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat damage_dealt: " + e.getMessage()); }
            try { sb.append("damage_taken=").append(p.getStatistic(Statistic.DAMAGE_TAKEN) / 10.0).append(" hp\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat damage_taken: " + e.getMessage()); }
            // Walking distance is stored in centimetres, and integer division by 100 drops the
            // remainder, so 250 cm reports 2m.
            try { sb.append("distance_walked=").append(p.getStatistic(Statistic.WALK_ONE_CM) / 100).append("m\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat distance_walked: " + e.getMessage()); }
            try { sb.append("jumps=").append(p.getStatistic(Statistic.JUMP)).append('\n'); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat jumps: " + e.getMessage()); }
            try { sb.append("animals_bred=").append(p.getStatistic(Statistic.ANIMALS_BRED)).append('\n'); } catch (Exception e) { ctx.getPlugin().getLogger().fine("Failed to read stat animals_bred: " + e.getMessage()); }
            return sb.toString();
        });
    }

    // === Potion Effects ===
    public String giveEffect(String name, String effectName, int durationSec, int amplifier) throws Exception {
        // The effect type is resolved from an upper-cased name before the player is looked up, and
        // an unknown name throws with a list of example names.
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("effects.give")) throw new IllegalStateException("Disabled.");
        PotionEffectType type = PotionEffectType.getByName(effectName.toUpperCase());
        if (type == null) throw new IllegalArgumentException("Unknown effect: " + effectName + ". Use: SPEED, SLOW, FAST_DIGGING, REGENERATION, DAMAGE_RESISTANCE, FIRE_RESISTANCE, WATER_BREATHING, INVISIBILITY, NIGHT_VISION, JUMP, POISON, HEAL, HARM, etc.");
        // Duration in seconds, at least one second
        int ticks = Math.max(1, durationSec) * 20;
        // The amplifier is clamped to 0 to 255, and the message shows it plus one as the level.
        // For example, amplifier 1 reads "level 2".
        int amp = Math.max(0, Math.min(amplifier, 255));
        // The two true flags mark the effect as ambient and keep its particles. A duration of 30
        // seconds becomes 600 ticks, and 0 or a negative value still gives 20 ticks.
        PotionEffect eff = new PotionEffect(type, ticks, amp, true, true);
        return runOnPlayer(name, p -> {
            p.addPotionEffect(eff);
            // The message repeats the requested durationSec, so a request for 0 seconds reports
            // "0s" although one second was applied.
            return "Gave " + type.getName() + " level " + (amp + 1) + " for " + durationSec + "s to " + p.getName();
        });
    }

    /**
     * Accepts "all" or "*" to clear every active effect, or else one effect name resolved
     * case-insensitively.
     */
    public String removeEffect(String name, String effectName) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("effects.remove")) throw new IllegalStateException("Disabled.");
        return runOnPlayer(name, p -> {
            // Each active effect is removed by its type, one call per effect.
            if (effectName.equalsIgnoreCase("all") || effectName.equals("*")) {
                for (PotionEffect activeEff : p.getActivePotionEffects()) {
                    p.removePotionEffect(activeEff.getType());
                }
                return "Removed all effects from " + p.getName();
            }
            // The name is resolved inside the player task, so an unknown effect fails only after
            // the player has been found.
            PotionEffectType type = PotionEffectType.getByName(effectName.toUpperCase());
            if (type == null) throw new IllegalArgumentException("Unknown effect: " + effectName);
            p.removePotionEffect(type);
            return "Removed " + type.getName() + " from " + p.getName();
        });
    }

    // === Visual/Sound Effects ===
    public String sendTitle(String name, String title, String subtitle, int fadeIn, int stay, int fadeOut) throws Exception {
        // Sends a title with fade-in, stay and fade-out times passed straight to sendTitle, which
        // measures them in ticks.
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("visual.title")) throw new IllegalStateException("Disabled.");
        // An empty title is sent as a single space and an empty subtitle as null; both are assumed
        // non-null, and only non-empty text is formatted.
        return runOnPlayer(name, p -> { p.sendTitle(title.isEmpty() ? " " : FormatHelper.format(title), subtitle.isEmpty() ? null : FormatHelper.format(subtitle), fadeIn, stay, fadeOut); return "Sent title to " + p.getName(); });
    }

    public String sendActionbar(String name, String message) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("visual.actionbar")) throw new IllegalStateException("Disabled.");
        // The component is built once outside the player task and sent as an action-bar message
        // through the spigot() accessor.
        TextComponent component =
            new TextComponent(FormatHelper.format(message));
        return runOnPlayer(name, p -> { p.spigot().sendMessage(ChatMessageType.ACTION_BAR, component); return "Sent actionbar to " + p.getName(); });
    }

    /**
     * Plays a named sound at the player's own location, so only sounds near that player are heard.
     */
    public String playSound(String name, String soundName, double volume, double pitch) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("visual.sound")) throw new IllegalStateException("Disabled.");
        // Sound.valueOf throws IllegalArgumentException for a name that isn't an exact constant
        // after upper-casing.
        Sound sound = Sound.valueOf(soundName.toUpperCase());
        float vol = (float) Math.max(0.1, volume);
        // Volume only has a floor of 0.1, while pitch is held between 0.1 and 2.0; for example, a
        // pitch of 3.0 becomes 2.0.
        float pit = (float) Math.max(0.1, Math.min(2.0, pitch));
        return runOnPlayer(name, p -> { p.playSound(p.getLocation(), sound, vol, pit); return "Played " + sound.name() + " to " + p.getName(); });
    }

    // === Economy — Vault ===
    public String getBalance(String name) throws Exception {
        // When no economy object is registered on the plugin, this returns an explanatory string
        // rather than throwing; the balance text itself comes from VaultHelper.
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("economy.balance")) throw new IllegalStateException("Disabled.");
        Object eco = ctx.getPlugin().getEconomy();
        // The economy is kept as a plain Object here and only handled inside VaultHelper.
        if (eco == null) return "Vault economy not available. Install Vault + an economy plugin.";
        return runOnPlayer(name, p -> VaultHelper.getBalance(eco, p));
    }

    public String giveMoney(String name, double amount) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("economy.give")) throw new IllegalStateException("Disabled.");
        Object eco = ctx.getPlugin().getEconomy();
        if (eco == null) return "Vault economy not available.";
        // Zero and negative amounts are rejected, but only after the economy check, so a missing
        // economy is reported first.
        if (amount <= 0) throw new IllegalArgumentException("Amount must be positive.");
        return runOnPlayer(name, p -> VaultHelper.giveMoney(eco, p, amount));
    }

    public String takeMoney(String name, double amount) throws Exception {
        name = sanitizePlayerName(name);
        if (!ctx.getConfig().permissions().has("economy.take")) throw new IllegalStateException("Disabled.");
        Object eco = ctx.getPlugin().getEconomy();
        if (eco == null) return "Vault economy not available.";
        if (amount <= 0) throw new IllegalArgumentException("Amount must be positive.");
        return runOnPlayer(name, p -> VaultHelper.takeMoney(eco, p, amount));
    }

    // === Advancements ===
    public String grantAdvancement(String player, String advName) throws Exception {
        // Fails with "Player not online" before runOnPlayer, so an offline player gets that
        // message rather than runOnPlayer's own result.
        player = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("advancements.grant")) throw new IllegalStateException("Disabled.");
        // Player must be online
        Player target = Bukkit.getPlayerExact(player);
        // finalPlayer below copies the reassigned parameter because a lambda can only capture
        // effectively final variables.
        if (target == null) throw new IllegalArgumentException("Player not online: " + player);
        String finalPlayer = player;
        return runOnPlayer(player, p -> {
            // A name with a colon is split once into namespace and key; without one the minecraft
            // namespace is used. For example, "story/mine_stone" becomes
            // minecraft:story/mine_stone.
            String[] parts = advName.split(":", 2);
            NamespacedKey key = parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : NamespacedKey.minecraft(advName);
            Advancement adv = Bukkit.getAdvancement(key);
            if (adv == null) throw new IllegalArgumentException("Advancement not found: " + advName);
            AdvancementProgress prog = p.getAdvancementProgress(adv);
            int count = 0;
            // Each criterion not yet met is awarded, and the count reports how many there were, so
            // an advancement that is already complete reports 0 criteria.
            for (String criteria : prog.getRemainingCriteria()) { prog.awardCriteria(criteria); count++; }
            return "Granted advancement " + advName + " (" + count + " criteria) to " + finalPlayer;
        });
    }

    /**
     * Mirrors grantAdvancement, including the online check and key parsing, but requires
     * confirmation first.
     */
    public String revokeAdvancement(String player, String advName, boolean confirmed) throws Exception {
        player = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("advancements.revoke")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "revoke_advancement");
        // Player must be online
        Player target = Bukkit.getPlayerExact(player);
        if (target == null) throw new IllegalArgumentException("Player not online: " + player);
        String finalPlayer = player;
        return runOnPlayer(player, p -> {
            String[] parts = advName.split(":", 2);
            NamespacedKey key = parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : NamespacedKey.minecraft(advName);
            Advancement adv = Bukkit.getAdvancement(key);
            if (adv == null) throw new IllegalArgumentException("Advancement not found: " + advName);
            AdvancementProgress prog = p.getAdvancementProgress(adv);
            int count = 0;
            // Revokes only the criteria already awarded, so an advancement the player never
            // started reports 0.
            for (String criteria : prog.getAwardedCriteria()) { prog.revokeCriteria(criteria); count++; }
            return "Revoked advancement " + advName + " (" + count + " criteria) from " + finalPlayer;
        });
    }

    // === Book Writing ===
    public String writeBook(String player, String title, String author, JsonArray pages) throws Exception {
        // Builds a written book with the given title, author and pages and gives it to the player,
        // or drops it at their feet when the inventory is full.
        player = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("books.write")) throw new IllegalStateException("Disabled.");
        String finalPlayer = player;
        return runOnPlayer(player, p -> {
            ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
            ItemMeta rawMeta = book.getItemMeta();
            // The pattern match both checks the meta type and binds it as meta for the setters
            // below.
            if (!(rawMeta instanceof BookMeta meta)) {
                return "Cannot create book: item meta is not BookMeta";
            }
            meta.setTitle(title);
            meta.setAuthor(author);
            // Each JSON element becomes one page through getAsString, so every element must be a
            // JSON primitive.
            for (JsonElement pg : pages) {
                meta.addPage(pg.getAsString());
            }
            book.setItemMeta(meta);
            HashMap<Integer, ItemStack> left = p.getInventory().addItem(book);
            // A single book either fits or is returned whole as leftover, so dropping the original
            // stack places exactly one book in the world.
            if (!left.isEmpty()) {
                p.getWorld().dropItem(p.getLocation(), book);
            }
            return "Gave book '" + title + "' to " + finalPlayer;
        });
    }

    // === Ban Management ===
    public String listBans() {
        // Reads the name ban list on the scheduler and waits up to 30 seconds for the text.
        if (!ctx.getConfig().permissions().has("moderation.list-bans")) throw new IllegalStateException("Disabled.");
        CompletableFuture<String> f = new CompletableFuture<>();
        // Each entry becomes one line with target, reason and source; an empty list leaves only
        // the heading.
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            StringBuilder sb = new StringBuilder("=== Banned Players ===\n");
            for (BanEntry entry : Bukkit.getBanList(BanList.Type.NAME).getBanEntries()) {
                sb.append(entry.getTarget()).append(" | Reason: ").append(entry.getReason());
                sb.append(" | Source: ").append(entry.getSource());
                // The expiry is printed only for timed bans; a null expiration means the ban is
                // permanent.
                if (entry.getExpiration() != null) sb.append(" | Expires: ").append(entry.getExpiration());
                sb.append("\n");
            }
            f.complete(sb.toString());
        });
        // A timeout or failure becomes an "Error:" string instead of an exception, unlike the
        // whitelist branches.
        try { return f.get(30, TimeUnit.SECONDS); } catch (Exception e) { return "Error: " + e.getMessage(); }
    }

    /**
     * Pardons a name-banned player whether or not they are online, waiting up to 30 seconds for
     * the scheduled result.
     */
    public String unbanPlayer(String player, boolean confirmed) {
        if (!ctx.getConfig().permissions().has("moderation.unban")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "unban_player");
        // Sanitizing happens after the permission and confirmation checks, so those failures are
        // reported even for a bad name.
        String safeName = sanitizePlayerName(player);
        CompletableFuture<String> f = new CompletableFuture<>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            BanList bl = Bukkit.getBanList(BanList.Type.NAME);
            // Checking isBanned first lets the reply tell "not banned" apart from a real pardon.
            if (!bl.isBanned(safeName)) {
                f.complete("Player " + safeName + " is not banned.");
                return;
            }
            bl.pardon(safeName);
            f.complete("Player " + safeName + " has been unbanned.");
        });
        try { return f.get(30, TimeUnit.SECONDS); } catch (Exception e) { return "Error: " + e.getMessage(); }
    }

    /**
     * Shares the "players.ban" permission with banPlayer but writes to the ban list directly, with
     * an optional expiry.
     */
    public String tempbanPlayer(String player, String reason, int days, int hours, boolean confirmed) {
        if (!ctx.getConfig().permissions().has("players.ban")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirmed, "tempban_player");
        if (player == null || !player.matches("^[a-zA-Z0-9_]{3,16}$"))
            throw new IllegalArgumentException("Invalid player name. Must be 3-16 alphanumeric characters or underscores.");
        String safeName = player.trim();
        // Line breaks, tabs and semicolons become spaces, the same cleanup banPlayer applies, and
        // a null reason becomes empty.
        String safeReason = reason != null ? reason.replaceAll("[\\n\\r\\t;]", " ").trim() : "";

        // Calculate expiration date; no days or hours means a permanent ban
        Date expires = null;
        // The expiry is set only when days or hours are positive; with both at zero or below,
        // finalExpires stays null.
        if (days > 0 || hours > 0) {
            long ms = System.currentTimeMillis();
            // The long literals keep the multiplication in 64-bit arithmetic. For example, days=1
            // and hours=2 add 86400000 + 7200000 = 93600000 ms to the current time.
            ms += days * 86400000L + hours * 3600000L;
            expires = new Date(ms);
        }

        // Schedule the ban on the main thread (finalize for lambda capture)
        final Date finalExpires = expires;
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            BanList bl = Bukkit.getBanList(BanList.Type.NAME);
            // The ban goes straight into the name ban list rather than through a console command,
            // so an expiry can be attached. "AlvoVio" is recorded as the ban source.
            bl.addBan(safeName, safeReason, finalExpires, "AlvoVio");
        });

        // Kick the player if online
        Player pl = Bukkit.getPlayerExact(safeName);
        // The online check runs right after the ban is queued, so the reply can say whether a kick
        // was attempted.
        if (pl == null) {
            // Player offline, ban is sufficient
            return "Banned " + safeName + (expires != null ? " until " + expires : " permanently.") + " (player is offline)";
        }

        // The kick is attempted separately so that a failed kick still reports the queued ban,
        // with the failure message appended.
        String kickResult = null;
        try {
            kickResult = runOnPlayer(safeName, p -> { p.kickPlayer("You have been banned:\n" + safeReason); return "kicked"; });
        } catch (Exception e) {
            return "Banned " + safeName + (expires != null ? " until " + expires : " permanently.") + " (kick failed: " + e.getMessage() + ")";
        }
        // Player went offline before the kick; the ban still applies
        if (kickResult == null || kickResult.startsWith("Not found")) {
            return "Banned " + safeName + (expires != null ? " until " + expires : " permanently.") + " (player went offline)";
        }
        return "Banned " + safeName + (expires != null ? " until " + expires : " permanently.") + " (kicked)";
    }

    // === Enchant Item ===
    public String enchantItem(String playerName, String enchantmentName, int level, String slot) throws Exception {
        // Reuses the "inventory.give" permission and resolves the enchantment by upper-cased name
        // before looking up the player.
        playerName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("inventory.give")) throw new IllegalStateException("Disabled.");
        // Enchantment.getByName returns null for an unknown name, which becomes an
        // IllegalArgumentException here.
        Enchantment enchant = Enchantment.getByName(enchantmentName.toUpperCase());
        if (enchant == null) throw new IllegalArgumentException("Unknown enchantment: " + enchantmentName);
        // The hand choice is fixed outside the lambda so the task and the reply agree on it.
        boolean hand = slot.equalsIgnoreCase("hand");
        return runOnPlayer(playerName, p -> {
            // slot is "hand", "offhand" or an inventory index 0-35.
            ItemStack item = hand ? p.getInventory().getItemInMainHand() : slot.equalsIgnoreCase("offhand")
                    ? p.getInventory().getItemInOffHand() : p.getInventory().getItem(Integer.parseInt(slot));
            // Null and AIR both count as nothing to enchant. A slot that isn't "hand", "offhand"
            // or a number makes Integer.parseInt throw NumberFormatException first.
            if (item == null || item.getType() == Material.AIR) return hand ? "Player is not holding any item." : "No item in slot " + slot + ".";
            // addUnsafeEnchantment applies the level as given, without the item-type or
            // maximum-level checks of addEnchantment; level itself is never clamped here.
            item.addUnsafeEnchantment(enchant, level);
            return "Enchanted " + (hand ? "held item" : "item in slot " + slot) + " with " + enchant.getName() + " level " + level;
        });
    }

    // === Rename Held Item ===
    public String renameHeldItem(String playerName, String name) throws Exception {
        // Also guarded by "inventory.give"; renames only the main-hand item.
        playerName = sanitizePlayerName(playerName);
        if (!ctx.getConfig().permissions().has("inventory.give")) throw new IllegalStateException("Disabled.");
        return runOnPlayer(playerName, p -> {
            ItemStack item = p.getInventory().getItemInMainHand();
            // An empty hand is reported as a string instead of an error.
            if (item.getType() == Material.AIR) return "Player is not holding any item.";
            ItemMeta meta = item.getItemMeta();
            // The new name is set as given, without the FormatHelper formatting that message
            // methods apply, and is written back with setItemMeta so the change sticks.
            if (meta != null) {
                meta.setDisplayName(name);
                item.setItemMeta(meta);
                return "Renamed held item to: " + name;
            }
            return "Cannot rename this item.";
        });
    }

}
