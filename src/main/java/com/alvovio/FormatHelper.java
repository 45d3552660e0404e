package com.alvovio;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

/**
 * Universelle Farbcode- und MiniMessage-Formatierungs-Hilfsklasse.
 * Konvertiert MiniMessage-Tags (<bold>...</bold>) in Legacy-Farbcodes (§),
 * danach werden normale & Farbcodes (&0-&f, &k-&o, &r) konvertiert.
 */
public class FormatHelper {
    /**
     * Null in gives null out. MiniMessage runs only when both < and > occur, and if parsing
     * throws, the original text is used. & codes are translated last, so "&aHi" becomes "§aHi".
     */
    public static String format(String text) {
        if (text == null) return null;
        // 1. MiniMessage -> Legacy
        try {
            if (text.contains("<") && text.contains(">")) {
                Component comp = MiniMessage.miniMessage().deserialize(text);
                text = LegacyComponentSerializer.legacySection().serialize(comp);
            }
        } catch (Exception e) {
            // Ignoriere Parse-Fehler, nutze den Originaltext weiter
        }
        // 2. & -> § Konvertierung
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
