/*
 * Drives the UnlimitedNameTags plugin through reflection, with no compile-time reference to its
 * classes. init() must run first: it finds the API singleton and its nametag manager, caches a
 * Method for each operation, and reads the plugin version, setting ok only after every step
 * succeeds. Each public operation checks ok and the player, invokes the cached Method on either
 * the manager or the API object, and returns a status or error string instead of throwing. All
 * shared state is held in static volatile fields so values written by init are visible to other
 * threads.
 */
package com.alvovio.integration.helpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class UnlimitedNameTagsHelper {
    /**
     * The receiver for the forced-nametag and shift-blocking methods looked up on the API class.
     */
    private static volatile Object api;          // UNTPaperAPI instance
    /**
     * The receiver for the methods looked up from this object's runtime class.
     */
    private static volatile Object manager;      // nametag manager instance

    private static volatile String pluginVersion;
    /**
     * Each Method is resolved once in init by exact name and parameter types. A lookup that fails
     * aborts init, leaving ok false.
     */
    private static volatile Method forceRefresh, hideNametag, showNametag;
    private static volatile Method hasOverride, removeOverride;
    private static volatile Method setScale, setSeeThrough, setShadowed;
    private static volatile Method setForced, clearForced;
    private static volatile Method setShiftBlocked, isShiftBlocked;

    /**
     * Written last in init, so true means every field above was assigned. It stays false after a
     * failure.
     */
    private static volatile boolean ok;

    /**
     * Returns at once after a successful init. After a failure, a later call retries every lookup
     * from the start.
     */
    public static void init() {
        if (ok) return;
        try {
            // Throws ClassNotFoundException when the plugin is absent; the catch below handles it.
            Class<?> apiClass = Class.forName("org.alexdev.unlimitednametags.UNTPaperAPI");
            Method getInstance = apiClass.getMethod("getInstance");
            api = getInstance.invoke(null);

            Method getManager = apiClass.getMethod("nametagManager");
            manager = getManager.invoke(api);

            // Methods are taken from the manager's runtime class; getMethod finds only public
            // methods.
            Class<?> mgrClass = manager.getClass();
            forceRefresh = mgrClass.getMethod("forceRefresh", Player.class);
            hideNametag = mgrClass.getMethod("hideNametag", Player.class);
            showNametag = mgrClass.getMethod("showNametag", Player.class);
            hasOverride = mgrClass.getMethod("hasNametagOverride", Player.class);
            removeOverride = mgrClass.getMethod("removeNametagOverride", Player.class);
            // Primitive float and boolean parameter types must match exactly for the lookup to
            // succeed. Boxed arguments are unboxed by invoke.
            setScale = mgrClass.getMethod("setNametagScale", Player.class, float.class);
            setSeeThrough = mgrClass.getMethod("setNametagSeeThrough", Player.class, boolean.class);
            setShadowed = mgrClass.getMethod("setNametagShadowed", Player.class, boolean.class);

            // These live on the API object itself
            setForced = apiClass.getMethod("setForcedNametag", Player.class, Component.class);
            clearForced = apiClass.getMethod("clearForcedNametag", Player.class);
            setShiftBlocked = apiClass.getMethod("setShiftSystemBlocked", Player.class, boolean.class);
            isShiftBlocked = apiClass.getMethod("isShiftSystemBlocked", Player.class);

            // Read the plugin version via paperPlugin()
            Method paperPlugin = apiClass.getMethod("paperPlugin");
            Object pluginInstance = paperPlugin.invoke(api);
            // The version getter is looked up on the runtime class of the object returned by
            // paperPlugin().
            Method getPluginVersion = pluginInstance.getClass().getMethod("getPluginVersion");
            pluginVersion = (String) getPluginVersion.invoke(pluginInstance);

            ok = true;
        } catch (Exception e) {
            Logger.getLogger("AlvoVio").log(Level.SEVERE, "UnlimitedNameTags reflection init failed", e);
        }
    }

    public static boolean isAvailable() { return ok; }

    /**
     * Returns "N/A" until init has succeeded.
     */
    public static String getVersion() { return ok ? pluginVersion : "N/A"; }

    /**
     * Returns null when the call can proceed, otherwise the message the caller returns as-is.
     * Availability is checked before the null player.
     */
    private static String checkAvailable(Player p) {
        if (!ok) return "UnlimitedNameTags API not available.";
        if (p == null) return "Player not found.";
        return null;
    }

    public static String forceRefresh(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        // An InvocationTargetException wraps the plugin's own exception, so its cause's message is
        // reported instead. A cause with no message yields "Error: null".
        try { forceRefresh.invoke(manager, p); return "Refreshed nametag for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String hideNametag(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        try { hideNametag.invoke(manager, p); return "Hidden nametag for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String showNametag(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        try { showNametag.invoke(manager, p); return "Shown nametag for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String hasOverride(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        // The boxed Boolean result is cast and unboxed; a null return would throw and be reported
        // as an error.
        try { boolean r = (Boolean) hasOverride.invoke(manager, p); return r ? "Has override" : "No override"; }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String removeOverride(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        try { removeOverride.invoke(manager, p); return "Removed override for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String setScale(Player p, float scale) {
        String e = checkAvailable(p); if (e != null) return e;
        // The float argument is boxed for invoke and unboxed again to match the float parameter.
        try { setScale.invoke(manager, p, scale); return "Set scale to " + scale + " for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String setSeeThrough(Player p, boolean v) {
        String e = checkAvailable(p); if (e != null) return e;
        try { setSeeThrough.invoke(manager, p, v); return "Set see-through=" + v + " for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String setShadowed(Player p, boolean v) {
        String e = checkAvailable(p); if (e != null) return e;
        try { setShadowed.invoke(manager, p, v); return "Set shadowed=" + v + " for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String setForcedNametag(Player p, String text) {
        String e = checkAvailable(p); if (e != null) return e;
        // Component.text makes literal text without parsing formatting, so markup or colour codes
        // in text are shown as typed.
        try { Component comp = Component.text(text); setForced.invoke(api, p, comp); return "Set forced nametag for " + p.getName() + ": " + text; }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String clearForcedNametag(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        // Invoked on the API object rather than the manager, like the other forced and shift
        // methods.
        try { clearForced.invoke(api, p); return "Cleared forced nametag for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String setShiftBlocked(Player p, boolean blocked) {
        String e = checkAvailable(p); if (e != null) return e;
        try { setShiftBlocked.invoke(api, p, blocked); return "Set shift-blocked=" + blocked + " for " + p.getName(); }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String isShiftBlocked(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        // Uses the same unboxing cast as hasOverride, but reports the value as "Shift-blocked:
        // true" or "Shift-blocked: false".
        try { boolean r = (Boolean) isShiftBlocked.invoke(api, p); return "Shift-blocked: " + r; }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }
}
