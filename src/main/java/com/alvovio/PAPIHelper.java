package com.alvovio;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * Keeps the PlaceholderAPI dependency inside this one class.
 */
public class PAPIHelper {

    /** Replace %placeholder% tokens using the given player as context. */
    public static String parse(Player player, String placeholder) {
        return PlaceholderAPI.setPlaceholders(player, placeholder);
    }
}
