/*
 * Exposes one facade of string-returning tool methods over a set of optional server-plugin
 * integrations plus three helpers that are always available. The constructor checks the Bukkit
 * plugin manager (or, for one helper, the class path) and builds each integration helper
 * reflectively only when its plugin is there. It leaves the field null otherwise, or when
 * construction fails. Most public methods route through delegate, which replies with a "<plugin>
 * not installed" text for a null helper and turns any Exception from the helper into an "Error:
 * ..." text. The database, NBT and placeholder methods skip that wrapper and call their helpers
 * directly, while listIntegrations reports which helpers ended up non-null.
 */
package com.alvovio.tools.integration;

import com.alvovio.tools.integration.database.DatabaseTools;
import com.alvovio.tools.integration.nbt.NBTTools;

/**
 * Holds one helper per integration. Every field is assigned only in the constructor and afterwards
 * only read by the forwarding methods and listIntegrations.
 */
public class IntegrationTools extends com.alvovio.tools.BaseTools {

    /**
     * Optional helpers: null means the plugin was not found when this object was built, or the
     * helper's constructor threw. Each forwarding method hands its field to delegate, which checks
     * for null before the lambda dereferences the field.
     */
    private com.alvovio.tools.integration.worldguard.WGTools wgTools;
    private com.alvovio.tools.integration.luckperms.LPTools lpTools;
    private com.alvovio.tools.integration.vault.VaultTools vaultTools;
    private com.alvovio.tools.integration.oraxen.OraxenTools oraxenTools;
    private com.alvovio.tools.integration.citizens.CitizensTools citizensTools;
    private com.alvovio.tools.integration.hologram.HologramTools hologramTools;
    private com.alvovio.tools.integration.coreprotect.CoreProtectTools coreProtectTools;
    private com.alvovio.tools.integration.skript.SkriptTools skriptTools;
    private com.alvovio.tools.integration.essentials.EssentialsTools essentialsTools;
    private com.alvovio.tools.integration.griefprevention.GPTools gpTools;
    private com.alvovio.tools.integration.mythicmobs.MMTools mmTools;
    private com.alvovio.tools.integration.discordsrv.DSTools dsTools;
    private com.alvovio.tools.integration.unt.UNTTools untTools;

    /**
     * Built with new in the constructor and never reassigned, so these are non-null once
     * construction succeeds; an exception from any of their constructors escapes the
     * IntegrationTools constructor itself.
     */
    private final DatabaseTools databaseTools;
    private final NBTTools nbtTools;
    private final MiscTools miscTools;

    public IntegrationTools(com.alvovio.tools.ToolContext ctx) {
        super(ctx);
        // Detection runs once, here. A plugin enabled or removed later is not picked up, because
        // nothing else assigns these fields.
        wgTools = createIfPresent("WorldGuard", com.alvovio.tools.integration.worldguard.WGTools.class, ctx);
        lpTools = createIfPresent("LuckPerms", com.alvovio.tools.integration.luckperms.LPTools.class, ctx);
        vaultTools = createIfPresent("Vault", com.alvovio.tools.integration.vault.VaultTools.class, ctx);
        oraxenTools = createIfPresent("Oraxen", com.alvovio.tools.integration.oraxen.OraxenTools.class, ctx);
        citizensTools = createIfPresent("Citizens", com.alvovio.tools.integration.citizens.CitizensTools.class, ctx);
        // Holograms accept either of two plugin names, and the helper is built if at least one is
        // registered. createInstance is called directly because createIfPresent tests a single
        // name only.
        hologramTools = (org.bukkit.Bukkit.getPluginManager().getPlugin("DecentHolograms") != null
                || org.bukkit.Bukkit.getPluginManager().getPlugin("HolographicDisplays") != null)
                ? createInstance(com.alvovio.tools.integration.hologram.HologramTools.class, ctx) : null;
        coreProtectTools = createIfPresent("CoreProtect", com.alvovio.tools.integration.coreprotect.CoreProtectTools.class, ctx);
        skriptTools = createIfPresent("Skript", com.alvovio.tools.integration.skript.SkriptTools.class, ctx);
        essentialsTools = createIfPresent("Essentials", com.alvovio.tools.integration.essentials.EssentialsTools.class, ctx);
        gpTools = createIfPresent("GriefPrevention", com.alvovio.tools.integration.griefprevention.GPTools.class, ctx);
        mmTools = createIfPresent("MythicMobs", com.alvovio.tools.integration.mythicmobs.MMTools.class, ctx);
        dsTools = createIfPresent("DiscordSRV", com.alvovio.tools.integration.discordsrv.DSTools.class, ctx);
        // Detected by loading a fully qualified class name instead of asking the plugin manager,
        // so this helper depends on class visibility rather than on a registered plugin name.
        untTools = createIfPresentByReflection("org.alexdev.unlimitednametags.UnlimitedNameTags", com.alvovio.tools.integration.unt.UNTTools.class, ctx);
        // The three unconditional helpers are built last. If one of them throws, construction
        // fails as a whole even though the optional fields above were already filled.
        databaseTools = new DatabaseTools(ctx);
        nbtTools = new NBTTools(ctx);
        miscTools = new MiscTools(ctx);
    }

    /**
     * Returns null without touching clazz when the plugin manager has no plugin under exactly this
     * name; otherwise hands off to createInstance, which may still return null. For example,
     * createIfPresent("Skript", SkriptTools.class, ctx) on a server without Skript yields null and
     * logs nothing.
     */
    private static <T> T createIfPresent(String pluginName, Class<T> clazz, com.alvovio.tools.ToolContext ctx) {
        if (org.bukkit.Bukkit.getPluginManager().getPlugin(pluginName) == null) return null;
        return createInstance(clazz, ctx);
    }

    /**
     * Requires each helper class to declare a constructor taking a single ToolContext, and invokes
     * it with ctx. Catching Throwable rather than Exception also covers linkage errors raised
     * while the helper's classes load against a plugin's API. A mismatch then costs only a logged
     * warning and a null helper instead of aborting the whole constructor.
     */
    private static <T> T createInstance(Class<T> clazz, com.alvovio.tools.ToolContext ctx) {
        try {
            return clazz.getDeclaredConstructor(com.alvovio.tools.ToolContext.class).newInstance(ctx);
        } catch (Throwable t) {
            ctx.getPlugin().getLogger().warning("Failed to instantiate " + clazz.getSimpleName() + ": " + t.getMessage());
            return null;
        }
    }

    /**
     * Class.forName loads the named class, and success is taken as proof that the plugin is
     * present. Only ClassNotFoundException maps to null here; failures while constructing the
     * helper are still absorbed inside createInstance.
     */
    private static <T> T createIfPresentByReflection(
            String pluginClassName, Class<T> helperClass, com.alvovio.tools.ToolContext ctx) {
        try {
            Class.forName(pluginClassName);
            return createInstance(helperClass, ctx);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Null-check + try/catch pattern shared by all delegate methods */
    @FunctionalInterface
    private interface ThrowingSupplier<T> { T get() throws Exception; }

    /**
     * Checks the tool argument, not the lambda, so the lambda's field access runs only when the
     * helper exists. The fallback strings are cast unchecked to T, so every caller must use T =
     * String, as all in this class do; delegate itself declares no checked exception. Example:
     * with wgTools null, wgListRegions returns "WorldGuard not installed"; if the helper throws
     * with message "no world", the result is "Error: no world".
     */
    private static <T> T delegate(Object tool, String pluginName, ThrowingSupplier<T> action) {
        if (tool == null) return (T) (pluginName + " not installed");
        // Catching Exception covers the checked exceptions ThrowingSupplier may declare. Only the
        // message text survives, so an exception without a message becomes "Error: null", and
        // throwables that are not Exceptions are not caught here.
        try { return action.get(); }
        catch (Exception e) { return (T) ("Error: " + e.getMessage()); }
    }

    // === Cross-plugin Delegators ===

    // WorldGuard
    public String wgListRegions(String worldName) throws Exception {
        // WorldGuard methods forward their arguments unchanged. World name and region id are
        // interpreted by the helper; this layer adds only the install check and the error-to-text
        // mapping.
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgListRegions(worldName));
    }

    public String wgGetRegionInfo(String worldName, String id) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgGetRegionInfo(worldName, id));
    }

    /**
     * Both corners and the confirm flag reach the helper exactly as given. This layer neither
     * orders the corners nor reads confirm.
     */
    public String wgCreateRegion(String worldName, String id, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgCreateRegion(worldName, id, x1, y1, z1, x2, y2, z2, confirm));
    }

    public String wgDeleteRegion(String worldName, String id, boolean confirm) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgDeleteRegion(worldName, id, confirm));
    }

    public String wgSetFlag(String worldName, String id, String flagName, String flagValue, boolean confirm) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgSetFlag(worldName, id, flagName, flagValue, confirm));
    }

    public String wgAddMember(String worldName, String id, String playerName, boolean owner, boolean confirm) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgAddMember(worldName, id, playerName, owner, confirm));
    }

    public String wgRemoveMember(String worldName, String id, String playerName, boolean owner, boolean confirm) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgRemoveMember(worldName, id, playerName, owner, confirm));
    }

    public String wgListMembers(String worldName, String id) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgListMembers(worldName, id));
    }

    public String wgListOwners(String worldName, String id) throws Exception {
        return delegate(wgTools, "WorldGuard", () -> wgTools.wgListOwners(worldName, id));
    }

    // LuckPerms
    public String lpListGroups() throws Exception {
        // LuckPerms methods follow the same pattern; values such as targetType, perm and weight
        // are not validated at this layer, so whatever the caller supplies reaches the helper.
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpListGroups());
    }

    public String lpGetPlayerGroups(String playerName) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpGetPlayerGroups(playerName));
    }

    public String lpSetPlayerGroup(String playerName, String group, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpSetPlayerGroup(playerName, group, confirm));
    }

    public String lpAddPermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpAddPermission(target, targetType, perm, confirm));
    }

    public String lpRemovePermission(String target, String targetType, String perm, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpRemovePermission(target, targetType, perm, confirm));
    }

    public String lpCheckPermission(String playerName, String perm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpCheckPermission(playerName, perm));
    }

    public String lpCreateGroup(String name, int weight, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpCreateGroup(name, weight, confirm));
    }

    public String lpDeleteGroup(String name, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpDeleteGroup(name, confirm));
    }

    public String lpListGroupPermissions(String group) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpListGroupPermissions(group));
    }

    public String lpSetGroupWeight(String group, int weight, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpSetGroupWeight(group, weight, confirm));
    }

    public String lpLogSearch(String query) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpLogSearch(query));
    }

    /**
     * The file argument is passed through as a plain string; nothing here checks that it exists or
     * resolves a path.
     */
    public String lpBulkUpdate(String file, boolean confirm) throws Exception {
        return delegate(lpTools, "LuckPerms", () -> lpTools.lpBulkUpdate(file, confirm));
    }

    // Vault
    public String vaultGetPrefix(String playerName) throws Exception {
        // Vault calls are gated only on a plugin named Vault being registered, not on any
        // particular service it provides.
        return delegate(vaultTools, "Vault", () -> vaultTools.vaultGetPrefix(playerName));
    }

    public String vaultSetPrefix(String playerName, String type, String value, boolean confirm) throws Exception {
        return delegate(vaultTools, "Vault", () -> vaultTools.vaultSetPrefix(playerName, type, value, confirm));
    }

    // Oraxen
    public String oraxenListItems() throws Exception {
        // Oraxen methods without a confirm flag (listing, info, giving, pack generation and
        // sending) pass straight through. The create and delete methods forward confirm as their
        // last argument.
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenListItems());
    }

    public String oraxenGetItemInfo(String id) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenGetItemInfo(id));
    }

    public String oraxenGiveItem(String playerName, String id, int amount) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenGiveItem(playerName, id, amount));
    }

    /**
     * Numeric fields such as dur and cmd are plain ints forwarded without range checks at this
     * layer.
     */
    public String oraxenCreateItem(String id, String mat, String name, String lore, String ench, int dur, int cmd, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenCreateItem(id, mat, name, lore, ench, dur, cmd, confirm));
    }
    public String oraxenCreateArmor(String setId, String name, String color, String lore, String ench, int dur, int cmdStart, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenCreateArmor(setId, name, color, lore, ench, dur, cmdStart, confirm));
    }
    public String oraxenCreateBlock(String id, String name, double hardness, String dropItem, int dropAmount, int lightLevel, int cmd, String bestTool, String lore, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenCreateBlock(id, name, hardness, dropItem, dropAmount, lightLevel, cmd, bestTool, lore, confirm));
    }
    public String oraxenCreateFurniture(String id, String name, String material, boolean barrier, boolean rotatable, boolean dropSelf, int lightLevel, int cmd, String lore, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenCreateFurniture(id, name, material, barrier, rotatable, dropSelf, lightLevel, cmd, lore, confirm));
    }
    public String oraxenCreateRecipe(String id, String type, String pattern, String ingredients, int amount, int cookTime, int exp, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenCreateRecipe(id, type, pattern, ingredients, amount, cookTime, exp, confirm));
    }
    public String oraxenDeleteItem(String id, boolean confirm) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenDeleteItem(id, confirm));
    }
    public String oraxenPackGenerate() throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenPackGenerate());
    }
    public String oraxenSendPack(String player) throws Exception {
        return delegate(oraxenTools, "Oraxen", () -> oraxenTools.oraxenSendPack(player));
    }

    // Database
    public String queryDatabase(String jdbcUrl, String query) throws Exception {
        // Database queries bypass delegate. The helper is always constructed, so there is no "not
        // installed" reply, and exceptions from queryDatabase reach the caller through throws
        // Exception instead of becoming "Error: ..." text.
        return databaseTools.queryDatabase(jdbcUrl, query);
    }

    // Citizens
    public String createNpc(String name, String skin, String worldName, int x, int y, int z) throws Exception {
        // After creation, every other Citizens call addresses an NPC by its int id. Creation
        // itself takes a name, a skin and block coordinates.
        return delegate(citizensTools, "Citizens", () -> citizensTools.createNpc(name, skin, worldName, x, y, z));
    }
    public String deleteNpc(int id) throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.deleteNpc(id));
    }
    public String npcList() throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.npcList());
    }
    public String npcInfo(int id) throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.npcInfo(id));
    }
    public String npcTeleport(int id, String worldName, int x, int y, int z) throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.npcTeleport(id, worldName, x, y, z));
    }
    public String npcSpeak(int id, String message) throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.npcSpeak(id, message));
    }
    public String npcPath(int id, String worldName, int x, int y, int z) throws Exception {
        return delegate(citizensTools, "Citizens", () -> citizensTools.npcPath(id, worldName, x, y, z));
    }

    // Hologram
    public String createHologram(String name, String linesStr, String worldName, int x, int y, int z) throws Exception {
        // The "not installed" text always names DecentHolograms, even though the helper is also
        // built when only HolographicDisplays is present. With neither plugin installed, every
        // hologram method replies "DecentHolograms not installed".
        return delegate(hologramTools, "DecentHolograms", () -> hologramTools.createHologram(name, linesStr, worldName, x, y, z));
    }
    public String deleteHologram(String name) throws Exception {
        return delegate(hologramTools, "DecentHolograms", () -> hologramTools.deleteHologram(name));
    }
    public String hologramList() throws Exception {
        return delegate(hologramTools, "DecentHolograms", () -> hologramTools.hologramList());
    }
    /**
     * The line index is forwarded as given; this layer neither shifts nor bounds-checks it.
     */
    public String hologramEditLine(String name, int line, String text) throws Exception {
        return delegate(hologramTools, "DecentHolograms", () -> hologramTools.hologramEditLine(name, line, text));
    }
    public String hologramMove(String name, String worldName, int x, int y, int z) throws Exception {
        return delegate(hologramTools, "DecentHolograms", () -> hologramTools.hologramMove(name, worldName, x, y, z));
    }

    // NBT
    public String nbtModifyHeldItem(String playerName, String json) throws Exception {
        // Like the database call, NBT methods call their always-present helper directly, so
        // failures propagate as exceptions rather than returned text.
        return nbtTools.nbtModifyHeldItem(playerName, json);
    }
    /**
     * radius is a double passed as given; no range check is applied at this layer.
     */
    public String nbtModifyEntity(String playerName, double radius, String json) throws Exception {
        return nbtTools.nbtModifyEntity(playerName, radius, json);
    }
    public String nbtGiveItem(String playerName, String materialName, int amount, String json) throws Exception {
        return nbtTools.nbtGiveItem(playerName, materialName, amount, json);
    }

    // CoreProtect
    public String coLookupBlock(String world, int x, int y, int z, int time) {
        // These three CoreProtect methods declare no throws clause. That compiles because delegate
        // declares no checked exception and turns any Exception from the helper into returned
        // text.
        return delegate(coreProtectTools, "CoreProtect", () -> coreProtectTools.coLookupBlock(world, x, y, z, time));
    }
    public String coLookupPlayer(String player, int time) {
        return delegate(coreProtectTools, "CoreProtect", () -> coreProtectTools.coLookupPlayer(player, time));
    }
    public String coRollback(String player, int time, String radius, String world, boolean confirm) {
        return delegate(coreProtectTools, "CoreProtect", () -> coreProtectTools.coRollback(player, time, radius, world, confirm));
    }

    // Skript
    public String skListScripts() throws Exception {
        // Skript methods all share the single skriptTools null check. A missing Skript plugin
        // therefore yields "Skript not installed" for every one of them, listing and mutating
        // alike.
        return delegate(skriptTools, "Skript", () -> skriptTools.skListScripts());
    }
    public String skReloadScripts(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skReloadScripts(name));
    }
    public String skEnableScript(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skEnableScript(name));
    }
    public String skDisableScript(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skDisableScript(name));
    }
    public String skGetScript(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skGetScript(name));
    }
    public String skScriptInfo(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skScriptInfo(name));
    }
    public String skCreateScript(String name, String content, boolean confirm) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skCreateScript(name, content, confirm));
    }
    public String skDeleteScript(String name, boolean confirm) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skDeleteScript(name, confirm));
    }
    /**
     * Each of the two variable-listing calls forwards to the helper method of the same name;
     * neither adds filtering or formatting here.
     */
    public String skListVariablesCsv() throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skListVariablesCsv());
    }
    public String skListVariables() throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skListVariables());
    }

    public String skGetVariable(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skGetVariable(name));
    }

    public String skSetVariable(String name, String value, boolean confirm) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skSetVariable(name, value, confirm));
    }

    public String skListFunctions(String filter) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skListFunctions(filter));
    }

    /**
     * argsStr travels as one raw string; no splitting into separate function arguments happens at
     * this layer.
     */
    public String skRunFunction(String name, String argsStr) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skRunFunction(name, argsStr));
    }

    public String skDeleteVariable(String name, boolean confirm) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skDeleteVariable(name, confirm));
    }

    public String skNumVariables() throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skNumVariables());
    }

    public String skInfo() throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skInfo());
    }

    public String skListListVariable(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skListListVariable(name));
    }

    public String skGetFunctionInfo(String name) throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skGetFunctionInfo(name));
    }

    public String skListAddons() throws Exception {
        return delegate(skriptTools, "Skript", () -> skriptTools.skListAddons());
    }

    // Essentials
    public String essListKits() throws Exception {
        // The install check uses the plugin name Essentials, while listIntegrations labels the
        // same helper EssentialsX.
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essListKits());
    }
    public String essKit(String player, String kit, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essKit(player, kit, confirm));
    }
    public String essListWarps() throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essListWarps());
    }
    public String essWarp(String player, String warp, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essWarp(player, warp, confirm));
    }
    public String essFly(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essFly(player, confirm));
    }
    public String essHeal(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essHeal(player, confirm));
    }
    public String essGod(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essGod(player, confirm));
    }
    public String essFeed(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essFeed(player, confirm));
    }
    public String essMute(String player, int minutes, String reason, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essMute(player, minutes, reason, confirm));
    }
    public String essUnmute(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essUnmute(player, confirm));
    }
    public String essClearInv(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essClearInv(player, confirm));
    }
    public String essTp(String player, String target, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essTp(player, target, confirm));
    }
    public String essTphere(String player, String target, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essTphere(player, target, confirm));
    }
    public String essBroadcast(String message, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essBroadcast(message, confirm));
    }
    /**
     * The days count and the unit string are forwarded separately; this layer neither combines nor
     * checks them.
     */
    public String essTempban(String player, String reason, int days, String unit, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essTempban(player, reason, days, unit, confirm));
    }
    public String essHome(String player, String home) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essHome(player, home));
    }
    public String essSetHome(String player, String name, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essSetHome(player, name, confirm));
    }
    public String essDelHome(String player, String home, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essDelHome(player, home, confirm));
    }
    public String essListHomes(String player) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essListHomes(player));
    }
    public String essBack(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essBack(player, confirm));
    }
    /**
     * Unlike the int block coordinates used by other teleport-style calls in this class, essTppos
     * takes doubles, so fractional positions pass through.
     */
    public String essTppos(String player, double x, double y, double z, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essTppos(player, x, y, z, confirm));
    }
    public String essRepair(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essRepair(player, confirm));
    }
    public String essHat(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essHat(player, confirm));
    }
    public String essSpeed(String player, String type, double speed, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essSpeed(player, type, speed, confirm));
    }
    public String essNick(String player, String nick, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essNick(player, nick, confirm));
    }
    public String essMsg(String player, String message) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essMsg(player, message));
    }
    public String essAfk(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essAfk(player, confirm));
    }
    public String essSpawn(String player, boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essSpawn(player, confirm));
    }
    public String essSetSpawn(boolean confirm) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essSetSpawn(confirm));
    }
    /**
     * page is forwarded as given, so zero or negative values are left to the helper.
     */
    public String essBalanceTop(int page) throws Exception {
        return delegate(essentialsTools, "Essentials", () -> essentialsTools.essBalanceTop(page));
    }

    // GriefPrevention
    public String gpListClaims(String world) throws Exception {
        // Claims are identified by a string claimId at this layer; any numeric parsing happens
        // beyond this class.
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpListClaims(world));
    }
    public String gpGetClaim(String claimId) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpGetClaim(claimId));
    }
    public String gpCreateClaim(String player, String world, int x1, int y1, int z1, int x2, int y2, int z2, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpCreateClaim(player, world, x1, y1, z1, x2, y2, z2, confirm));
    }
    public String gpDeleteClaim(String claimId, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpDeleteClaim(claimId, confirm));
    }
    public String gpTrust(String player, String claimId, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpTrust(player, claimId, confirm));
    }
    public String gpUntrust(String player, String claimId, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpUntrust(player, claimId, confirm));
    }
    public String gpPlayerClaims(String player) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpPlayerClaims(player));
    }
    /**
     * Adjustment takes only x and z corners, whereas gpCreateClaim also takes y values for both
     * corners.
     */
    public String gpAdjustClaim(String claimId, int x1, int z1, int x2, int z2, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpAdjustClaim(claimId, x1, z1, x2, z2, confirm));
    }
    public String gpSetClaimFlag(String claimId, String flag, String value, boolean confirm) throws Exception {
        return delegate(gpTools, "GriefPrevention", () -> gpTools.gpSetClaimFlag(claimId, flag, value, confirm));
    }

    // MythicMobs
    public String mmListMobs() throws Exception {
        // MythicMobs spawning takes double coordinates and an amount, both forwarded as given
        // along with confirm.
        return delegate(mmTools, "MythicMobs", () -> mmTools.mmListMobs());
    }
    public String mmSpawnMob(String mobName, String world, double x, double y, double z, int amount, boolean confirm) throws Exception {
        return delegate(mmTools, "MythicMobs", () -> mmTools.mmSpawnMob(mobName, world, x, y, z, amount, confirm));
    }
    public String mmMobInfo(String mobName) throws Exception {
        return delegate(mmTools, "MythicMobs", () -> mmTools.mmMobInfo(mobName));
    }
    public String mmReload(boolean confirm) throws Exception {
        return delegate(mmTools, "MythicMobs", () -> mmTools.mmReload(confirm));
    }

    // DiscordSRV
    public String dsBroadcast(String channel, String message, boolean confirm) throws Exception {
        // Both DiscordSRV calls depend on a plugin registered under the name DiscordSRV; channel
        // and message strings are passed untouched.
        return delegate(dsTools, "DiscordSRV", () -> dsTools.dsBroadcast(channel, message, confirm));
    }
    public String dsLookup(String player) throws Exception {
        return delegate(dsTools, "DiscordSRV", () -> dsTools.dsLookup(player));
    }

    // UnlimitedNameTags
    public String untRefresh(String player) throws Exception {
        // These calls fail with "UnlimitedNameTags not installed" whenever the class probe in the
        // constructor found nothing, because this helper is not tied to a plugin-manager name.
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untRefresh(player));
    }
    public String untShow(String player) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untShow(player));
    }
    public String untHide(String player) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untHide(player));
    }
    public String untSetForcedNametag(String player, String text, boolean confirm) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untSetForcedNametag(player, text, confirm));
    }
    public String untClearForcedNametag(String player) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untClearForcedNametag(player));
    }
    public String untHasOverride(String player) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untHasOverride(player));
    }
    public String untRemoveOverride(String player) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untRemoveOverride(player));
    }
    public String untSetScale(String player, double scale, boolean confirm) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untSetScale(player, scale, confirm));
    }
    public String untSetSeeThrough(String player, boolean seeThrough, boolean confirm) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untSetSeeThrough(player, seeThrough, confirm));
    }
    public String untSetShadowed(String player, boolean shadowed, boolean confirm) throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untSetShadowed(player, shadowed, confirm));
    }
    public String untInfo() throws Exception {
        return delegate(untTools, "UnlimitedNameTags", () -> untTools.untInfo());
    }

    // === Integration Listing ===

    public String listIntegrations() {
        // Each row holds name, status and description. A row counts as hooked only when its helper
        // field is non-null, so a plugin that is installed but whose helper failed to construct
        // shows NOT INSTALLED. The last three rows are fixed to HOOKED because those helpers are
        // always built.
        String[][] status = {
            {"WorldGuard", wgTools != null ? "HOOKED" : "NOT INSTALLED", "Region protection"},
            {"LuckPerms", lpTools != null ? "HOOKED" : "NOT INSTALLED", "Permission groups"},
            {"Vault", vaultTools != null ? "HOOKED" : "NOT INSTALLED", "Economy & chat prefix/suffix"},
            {"Oraxen", oraxenTools != null ? "HOOKED" : "NOT INSTALLED", "Custom items, blocks, furniture"},
            {"Citizens", citizensTools != null ? "HOOKED" : "NOT INSTALLED", "Interactive NPCs"},
            {"DecentHolograms", hologramTools != null ? "HOOKED" : "NOT INSTALLED", "Floating texts"},
            {"CoreProtect", coreProtectTools != null ? "HOOKED" : "NOT INSTALLED", "Block lookup & rollback"},
            {"Skript", skriptTools != null ? "HOOKED" : "NOT INSTALLED", "Script management & variables"},
            {"EssentialsX", essentialsTools != null ? "HOOKED" : "NOT INSTALLED", "Kits, warps, fly, heal, god"},
            {"GriefPrevention", gpTools != null ? "HOOKED" : "NOT INSTALLED", "Claim management"},
            {"MythicMobs", mmTools != null ? "HOOKED" : "NOT INSTALLED", "Custom mob spawning"},
            {"DiscordSRV", dsTools != null ? "HOOKED" : "NOT INSTALLED", "Discord chat bridge"},
            {"UnlimitedNameTags", untTools != null ? "HOOKED" : "NOT INSTALLED", "Custom nametags with animations"},
            {"DatabaseTools", "HOOKED", "JDBC query executor"},
            {"NBTTools", "HOOKED", "NBT item/entity editor"},
            {"MiscTools", "HOOKED", "Placeholder parsing"}
        };

        StringBuilder sb = new StringBuilder();
        sb.append("=== AlvoVio Plugin Integrations ===\n\n");

        sb.append("--- Integrated Plugins ---\n");
        for (String[] s : status) {
            // Status strings are only HOOKED or NOT INSTALLED, so the prefix test sorts each row
            // into [OK] or [NO].
            String icon = s[1].startsWith("HOOKED") ? "[OK]" : "[NO]";
            sb.append(icon).append(" ").append(s[0]).append(": ").append(s[1]).append("\n");
            sb.append("     ").append(s[2]).append("\n");
        }

        // Uses the same prefix test as the icons. Example: with only WorldGuard and LuckPerms
        // hooked, 2 optional rows plus the 3 fixed rows give 5, printed as "5/16 active".
        long hooked = java.util.Arrays.stream(status).filter(s -> s[1].startsWith("HOOKED")).count();
        sb.append("\nAlvoVio integrations: ").append(hooked).append("/").append(status.length).append(" active\n");

        return sb.toString();
    }

    // Misc
    public String parsePlaceholder(String player, String placeholder) throws Exception {
        // Placeholder parsing also skips delegate; its helper is always present, so failures
        // surface as exceptions from this call rather than as "Error: ..." text.
        return miscTools.parsePlaceholder(player, placeholder);
    }
}
