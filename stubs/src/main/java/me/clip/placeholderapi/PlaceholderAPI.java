// Stand-in of PlaceholderAPI's entry point for AlvoVio's tests and start, not the real plug-in: the player and server expansions, from the server's state.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Player and server placeholders are built in here, whereas the real PlaceholderAPI fills them
 * only once its Player and Server expansions have been installed, and leaves them as written until
 * then.
 */
public final class PlaceholderAPI {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%\\s]+)%");

    private PlaceholderAPI() {}

    /** Replaces each %identifier_params% it knows; unknown ones, and player ones without a player, stay as written. */
    public static String setPlaceholders(Player player, String text) {
        if (text == null) return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String token = m.group(1);
            int cut = token.indexOf('_');
            String value = cut <= 0 ? null : switch (token.substring(0, cut).toLowerCase(Locale.ROOT)) {
                case "player" -> player == null ? null : player(player, token.substring(cut + 1).toLowerCase(Locale.ROOT));
                case "server" -> server(token.substring(cut + 1).toLowerCase(Locale.ROOT));
                default -> null;
            };
            m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String player(Player p, String param) {
        Location l = p.getLocation();
        return switch (param) {
            case "name" -> p.getName();
            case "displayname" -> p.getDisplayName();
            case "uuid" -> p.getUniqueId().toString();
            case "health" -> String.valueOf(p.getHealth());
            case "health_rounded" -> String.valueOf(Math.round(p.getHealth()));
            case "food_level" -> String.valueOf(p.getFoodLevel());
            case "level" -> String.valueOf(p.getLevel());
            case "ping" -> String.valueOf(p.getPing());
            case "world" -> l.getWorld().getName();
            case "x" -> String.valueOf(l.getBlockX());
            case "y" -> String.valueOf(l.getBlockY());
            case "z" -> String.valueOf(l.getBlockZ());
            case "gamemode" -> p.getGameMode().name().toLowerCase(Locale.ROOT);
            case "is_op" -> p.isOp() ? "yes" : "no";
            default -> null;
        };
    }

    private static String server(String param) {
        return switch (param) {
            case "online" -> String.valueOf(Bukkit.getOnlinePlayers().size());
            case "max_players" -> String.valueOf(Bukkit.getMaxPlayers());
            default -> null;
        };
    }
}
