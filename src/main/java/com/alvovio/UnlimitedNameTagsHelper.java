/*
 * Drives the UnlimitedNameTags plugin through reflection, so none of that plugin's classes are
 * referenced at compile time. init must run first: it resolves the API singleton and its nametag
 * manager, caches Method handles in static volatile fields, and reads the plugin version. Every
 * action then checks availability and the player, invokes its cached handle on either the manager
 * or the API object, and turns any failure into returned text rather than throwing. When the
 * plugin is missing, init fails quietly and every action answers "UnlimitedNameTags API not
 * available.".
 */
package com.alvovio;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class UnlimitedNameTagsHelper {

    /**
     * Receivers for the cached handles: the manager methods are invoked on manager, and the
     * forced-nametag and shift-system methods are invoked on api.
     */
    private static volatile Object api;
    private static volatile Object manager;
    private static volatile String pluginVersion;

    private static volatile Method forceRefresh;
    private static volatile Method hideNametag;
    private static volatile Method showNametag;
    private static volatile Method hasOverride;
    private static volatile Method removeOverride;
    private static volatile Method setScale;
    private static volatile Method setSeeThrough;
    private static volatile Method setShadowed;
    private static volatile Method setForced;
    private static volatile Method clearForced;
    private static volatile Method setShiftBlocked;
    private static volatile Method isShiftBlocked;

    /**
     * Set only after every lookup in init has succeeded, so a partial failure leaves it false even
     * though some fields may already be assigned.
     */
    private static volatile boolean ok;

    /**
     * Returns at once after a successful run; after a failed run ok stays false, so a later call
     * retries the whole lookup.
     */
    public static void init() {
        if (ok) return;
        try {
            // Throws ClassNotFoundException when the plugin is absent, which the empty catch at
            // the end swallows.
            Class<?> apiClass = Class.forName("org.alexdev.unlimitednametags.UNTPaperAPI");
            Method getInstance = apiClass.getMethod("getInstance");
            api = getInstance.invoke(null);

            Method getManager = apiClass.getMethod("nametagManager");
            manager = getManager.invoke(api);

            // Lookups use the manager's runtime class; getMethod only finds public methods there.
            Class<?> mgrClass = manager.getClass();
            forceRefresh = mgrClass.getMethod("forceRefresh", Player.class);
            hideNametag = mgrClass.getMethod("hideNametag", Player.class);
            showNametag = mgrClass.getMethod("showNametag", Player.class);
            hasOverride = mgrClass.getMethod("hasNametagOverride", Player.class);
            removeOverride = mgrClass.getMethod("removeNametagOverride", Player.class);
            // getMethod needs the exact parameter types, so these use primitive float.class and
            // boolean.class; the wrapper classes would not match.
            setScale = mgrClass.getMethod("setNametagScale", Player.class, float.class);
            setSeeThrough = mgrClass.getMethod("setNametagSeeThrough", Player.class, boolean.class);
            setShadowed = mgrClass.getMethod("setNametagShadowed", Player.class, boolean.class);

            // API-level methods
            setForced = apiClass.getMethod("setForcedNametag", Player.class, Component.class);
            clearForced = apiClass.getMethod("clearForcedNametag", Player.class);
            setShiftBlocked = apiClass.getMethod("setShiftSystemBlocked", Player.class, boolean.class);
            isShiftBlocked = apiClass.getMethod("isShiftSystemBlocked", Player.class);

            // Get paper plugin version
            Method paperPlugin = apiClass.getMethod("paperPlugin");
            // The version string comes from the plugin object returned by paperPlugin, via its
            // getPluginVersion method.
            Object pluginInstance = paperPlugin.invoke(api);
            Method getPluginVersion = pluginInstance.getClass().getMethod("getPluginVersion");
            pluginVersion = (String) getPluginVersion.invoke(pluginInstance);

            // Set last, so ok is true only when all handles and the version are in place.
            ok = true;
        } catch (Exception ignored) {
        }
    }

    public static boolean isAvailable() { return ok; }
    /**
     * Reports "N/A" until init has succeeded.
     */
    public static String getVersion() { return ok ? pluginVersion : "N/A"; }

    /**
     * Shared precondition check: returns the error text to send back, or null when the call may
     * proceed.
     */
    private static String checkAvailable(Player p) {
        // Availability is checked before the player, so with the API missing a null player still
        // gets the availability message.
        if (!ok) return "UnlimitedNameTags API not available.";
        if (p == null) return "Player not found.";
        return null;
    }

    public static String forceRefresh(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
        // Reflection and invocation errors, including exceptions thrown inside the plugin (by
        // their own message), are turned into "Error: ..." text.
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
        // The reflective result is unboxed to boolean; a null result would fail the unboxing and
        // fall into the catch.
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
        // The float is boxed for invoke and unboxed to match the float parameter resolved in init.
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
        try {
            // Component.text makes a plain text component, so formatting codes in the input are
            // not interpreted and show literally.
            Component comp = Component.text(text);
            setForced.invoke(api, p, comp);
            return "Set forced nametag for " + p.getName() + ": " + text;
        } catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }

    public static String clearForcedNametag(Player p) {
        String e = checkAvailable(p); if (e != null) return e;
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
        // Invoked on the API object; the boxed result is unboxed the same way as in hasOverride.
        try { boolean r = (Boolean) isShiftBlocked.invoke(api, p); return "Shift-blocked: " + r; }
        catch (Exception ex) { return "Error: " + (ex instanceof InvocationTargetException ite ? ite.getCause() : ex).getMessage(); }
    }
}
