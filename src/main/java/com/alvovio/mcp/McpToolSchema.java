/*
 * Builds a catalogue of tool descriptors, keyed by tool name, the first time it is asked for. Each
 * descriptor's input schema is a JSON object built with Gson. In generateAll, each tool passes its
 * properties to params as triples: a Param that carries the description, the key, and a typed
 * Param. params merges each triple into one Param. register turns the resulting ordered map into
 * an object schema with "properties" and a "required" array, then stores it in the static SCHEMAS
 * map. getSchemas runs generateAll while the map is still empty, holding a lock on the map, and
 * hands out a read-only view. getSchema finds one tool through that view. Insertion order is kept
 * at every step, so tools come out in registration order and each schema lists its properties in
 * the order they were passed.
 */
package com.alvovio.mcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every member is static and all shared state lives in SCHEMAS, so nothing here needs an instance
 * to work.
 */
public class McpToolSchema {
    /**
     * Holds one property before it becomes JSON. type is written verbatim as the JSON type name:
     * "string", "number" or "boolean" from the factories below. required decides whether the key
     * joins the schema's required array. def, when not null, becomes the "default" value. The
     * record is private and nested, so the enclosing static methods read its component fields
     * directly, as in p.type and p.desc.
     */
    private record Param(String type, String desc, boolean required, Object def) {}

    /**
     * The public result for one tool. name repeats the SCHEMAS key, description is the tool text
     * passed to register, and inputSchema is the object register built. The record holds the same
     * mutable JsonObject instance that stays reachable through SCHEMAS. A caller that changes
     * inputSchema therefore changes what later lookups return.
     */
    public record ToolSchema(String name, String description, JsonObject inputSchema) {}

    /**
     * A string property with a default. In a triple this form is the third element, so only its
     * type, required flag and def survive params. Its desc argument, which in generateAll repeats
     * the key, is dropped. A null def, as most calls pass, leads register to write no "default"
     * key. A value such as "." is written through toString unchanged.
     */
    private static Param str(String desc, boolean req, String def) {
        return new Param("string", desc, req, def);
    }

    /**
     * The two-argument form is used as the first element of each triple. params reads only desc
     * from this Param, so the required flag given here does not reach the schema; the third
     * element's flag is the one emitted. For example, str("Relative file path", true) contributes
     * just the text "Relative file path".
     */
    private static Param str(String desc, boolean req) {
        return new Param("string", desc, req, null);
    }

    /**
     * Accepts any Number, so both Integer and Double defaults are used. Integer 100 is emitted as
     * 100 and Double 0.5 as 0.5.
     */
    private static Param num(String desc, boolean req, Number def) {
        // The Number is kept as given, and register's Number branch hands it to Gson unchanged, so
        // the boxed runtime class decides how the default prints. play_sound's volume 1.0 is a
        // Double and is emitted as 1.0. give_item's amount 1 is an Integer and is emitted as 1.
        // read_file's -1 stays -1.
        return new Param("number", desc, req, def);
    }

    /**
     * def is a boxed Boolean, so null would mean "no default key". The calls in generateAll pass
     * false or true, and register's Boolean branch writes that value as a JSON boolean rather than
     * as a string.
     */
    private static Param bool(String desc, boolean req, Boolean def) {
        return new Param("boolean", desc, req, def);
    }

    // Arguments come in triples: the first gives the description, the key (second) and the
    // Param (third) give the rest.
    private static Map<String, Param> params(Object... triples) {
        // LinkedHashMap keeps keys in call order, and register relies on that order when it writes
        // "properties" and "required". A hash-ordered map would let those arrays come out in an
        // arbitrary order from one tool to the next.
        Map<String, Param> map = new LinkedHashMap<>();
        // Arguments must come in exact groups of three. With four arguments the loop enters at i =
        // 3 and reading triples[4] throws ArrayIndexOutOfBoundsException. With no arguments the loop
        // never runs and the map is empty.
        for (int i = 0; i < triples.length; i += 3) {
            // This cast throws ClassCastException if a triple is shifted, for example when a Param
            // lands in the key slot. Nothing here catches it, so it would propagate out of
            // generateAll and then out of getSchemas.
            String key = (String) triples[i + 1];
            // The description is the text of the leading str(...) of each triple, such as "Must
            // be true"; type, required and default come from the third element.
            Param p = (Param) triples[i + 2];
            // A fresh Param is built instead of reusing p, because p's own desc only repeats the
            // key. Trace for read_console: the elements (desc "Number of lines to retrieve",
            // "lines", number/false/100) become "lines" mapped to Param("number", "Number of lines
            // to retrieve", false, 100). If one call repeats a key, put stores the later Param but
            // keeps the key in its first position.
            map.put(key, new Param(p.type, ((Param) triples[i]).desc, p.required, p.def));
        }
        // A call with no arguments returns an empty map. register treats that the same as the new
        // LinkedHashMap<>() passed by tools that have no parameters.
        return map;
    }

    /**
     * The shared store that register fills and getSchemas reads. It also serves as the lock object
     * in getSchemas, and its emptiness acts as the "not yet generated" flag. Because it keeps
     * insertion order, anyone iterating the view sees tools in the order generateAll registers
     * them, from server_info to list_integrations.
     */
    private static final Map<String, ToolSchema> SCHEMAS = new LinkedHashMap<>();

    /**
     * Turns one ordered parameter map into an object schema and stores it. The same name becomes
     * both the SCHEMAS key and ToolSchema.name, so a lookup and the record it returns agree.
     * Registering a name a second time replaces the stored ToolSchema, while the key keeps its
     * original position in the order.
     */
    private static void register(String name, String description, Map<String, Param> params) {
        // A new JsonObject is created on each call, so no two tools share schema objects.
        JsonObject schema = new JsonObject();
        // The top level describes a single object whose named properties are the tool's arguments.
        // A client sends one JSON object, not a bare value or an array.
        schema.addProperty("type", "object");
        // Filled in the loop and attached only after it. For a tool with no parameters it stays
        // empty.
        JsonObject props = new JsonObject();
        // Filled in parameter order, so the required keys keep the same relative order they have
        // in "properties". For write_file this gives ["path","content"], and append is left out
        // because its flag is false.
        JsonArray req = new JsonArray();

        // Walks entries in the insertion order of the map that params or the caller built.
        for (var e : params.entrySet()) {
            // One property object per key, holding type, description and possibly a default.
            JsonObject p = new JsonObject();
            // The type text is copied as given. Since the factories above produce only "string",
            // "number" and "boolean", the "number" type covers both whole values such as 64 and
            // fractions such as 0.5.
            p.addProperty("type", e.getValue().type);
            // The emitted description is the text params took from the first element, e.g.
            // "Number of lines to retrieve".
            p.addProperty("description", e.getValue().desc);
            // Defaults keep their JSON type: num(..., 300) gives 300, bool(..., false) gives
            // false, and str(...) a string. A null default means no "default" key at all.
            if (e.getValue().def instanceof Number n) p.addProperty("default", n);
            else if (e.getValue().def instanceof Boolean b) p.addProperty("default", b);
            else if (e.getValue().def != null) p.addProperty("default", e.getValue().def.toString());
            // props.add would replace a member with the same name, but keys read from a map are
            // distinct, so each parameter appears once in the output.
            props.add(e.getKey(), p);
            // The required flag and the default are independent. A required property can still
            // carry a default; teleport_player's y, for example, is required and also emits 64.
            if (e.getValue().required) req.add(e.getKey());
        }

        // Added even when empty, which gives "properties": {} for tools such as list_worlds.
        schema.add("properties", props);
        // Added unconditionally. When every property is optional, as in read_console, the schema
        // carries "required": [] instead of leaving the key out.
        schema.add("required", req);
        // Stored last, after props and req are attached. The value put into the map is therefore
        // the finished schema object.
        SCHEMAS.put(name, new ToolSchema(name, description, schema));
    }

    /**
     * Registers every tool in a fixed sequence. The banner comments only group the calls and have
     * no effect on the output. The method writes to SCHEMAS without taking a lock itself, so
     * getSchemas is the entry point that serialises the first generation. Calling it again
     * rebuilds every JsonObject and overwrites the entries with equal ones, keeping their order.
     */
    public static void generateAll() {
        // ===== Server Info =====
        register("server_info", "Get comprehensive server status including version, TPS, player count, memory, and plugin info.", new LinkedHashMap<>());
        // Takes no arguments, like server_info. The empty map gives "properties": {} and
        // "required": [], so a client sends an empty argument object.
        register("metrics", "Get MCP server operational metrics: total requests, errors, uptime, per-tool latency/error rates.", new LinkedHashMap<>());
        // Emitted exactly as {"type":"object","properties":{},"required":[]}. Seed, environment
        // and chunk counts are mentioned in the text only; the schema describes no output.
        register("list_worlds", "List all loaded worlds with player count, environment, seed, and chunk counts.", new LinkedHashMap<>());
        // Another tool without parameters. The A-Z ordering is stated in the description; the
        // schema has nothing that encodes it.
        register("list_plugins", "List every installed plugin sorted A-Z with name, version, and enabled status.", new LinkedHashMap<>());
        // Emits lines as a number with default 100 and description "Number of lines to
        // retrieve". Nothing is required.
        register("read_console", "Read recent lines from the in-memory console buffer.", params(
            str("Number of lines to retrieve", false), "lines", num("lines", false, 100)
        ));
        // Same shape as read_console but with default 200.
        register("read_logs", "Read the tail of logs/latest.log from disk.", params(
            str("Number of lines from end of file", false), "lines", num("lines", false, 200)
        ));
        // Takes no arguments. The measurements listed belong to the tool text, not to any
        // property.
        register("server_performance", "Get detailed performance snapshot including TPS averages, memory, CPU, and entity counts.", new LinkedHashMap<>());
        // A single required string with no default. The emitted property is
        // {"type":"string","description":"Command without leading slash"}, and "required" is
        // ["command"]. The no-slash rule lives in the texts only; the schema has no pattern to
        // enforce it.
        register("run_command", "Execute a console command with full server permissions. Do NOT include leading slash.", params(
            str("Command without leading slash", true), "command", str("command", true, null)
        ));

        // ===== File Ops =====
        register("list_files", "List files and directories at a path. Paths are relative to server root.", params(
            str("Relative path from server root", false), "path", str("path", false, "."),
            str("List subdirectories recursively", false), "recursive", bool("recursive", false, false),
            str("Max recursion depth when recursive=true", false), "maxDepth", num("maxDepth", false, 3)
        ));
        // Both line bounds emit a default of -1, below the 1-indexed numbering their descriptions
        // give. The schema does not state what -1 selects. Only path is required, so "required"
        // comes out as ["path"].
        register("read_file", "Read the contents of a text file. Binary files are rejected.", params(
            str("Relative file path", true), "path", str("path", true, null),
            str("First line to read (1-indexed)", false), "startLine", num("startLine", false, -1),
            str("Last line to read (1-indexed)", false), "endLine", num("endLine", false, -1)
        ));
        // content is required even when append is true. append defaults to false, so omitting it
        // means overwrite per the description.
        register("write_file", "Write content to a file. Use append=true to add to existing content.", params(
            str("Relative file path", true), "path", str("path", true, null),
            str("Text content to write", true), "content", str("content", true, null),
            str("Append instead of overwriting", false), "append", bool("append", false, false)
        ));
        // Both bounds are required and default to 1, so the default range is just the first
        // line. The endLine >= startLine rule lives only in the text. startLine 3 with endLine 5
        // spans three lines.
        register("edit_file_lines", "Replace a range of lines in a file (1-indexed). Use \\n for multiple lines.", params(
            str("Relative file path", true), "path", str("path", true, null),
            str("First line to replace (1-indexed)", true), "startLine", num("startLine", true, 1),
            str("Last line to replace (>= startLine)", true), "endLine", num("endLine", true, 1),
            str("New content. Use \\n for multiple lines", true), "replacement", str("replacement", true, null)
        ));
        // replaceAll defaults to true, unlike most booleans in this file. Omitting it replaces
        // every occurrence.
        register("replace_in_file", "Find-and-replace text inside a file.", params(
            str("Relative file path", true), "path", str("path", true, null),
            str("Exact text to find", true), "target", str("target", true, null),
            str("Text to replace it with", true), "replacement", str("replacement", true, null),
            str("Replace ALL occurrences", false), "replaceAll", bool("replaceAll", false, true)
        ));
        // confirm is required and its emitted default is false; its description "Must be true
        // ..." tells a client which value is expected. The same holds for every confirm property
        // below.
        register("delete_file", "Permanently delete a file. Only deletes files, not directories.", params(
            str("Relative file path", true), "path", str("path", true, null),
            str("Must be true to confirm deletion", true), "confirm", bool("confirm", true, false)
        ));
        // overwrite defaults to false. The text says to overwrite only when a file exists at
        // path.
        register("download_file", "Download a file from a URL to the server.", params(
            str("URL to download", true), "url", str("url", true, null),
            str("Destination path", true), "path", str("path", true, null),
            str("Overwrite if file exists", false), "overwrite", bool("overwrite", false, false)
        ));
        // source and destination are required strings. overwrite is optional and emits false as
        // its default, giving "required": ["source","destination"].
        register("copy_file", "Copy a file to a new location.", params(
            str("Source path", true), "source", str("source", true, null),
            str("Destination path", true), "destination", str("destination", true, null),
            str("Overwrite destination if it exists", false), "overwrite", bool("overwrite", false, false)
        ));
        // Unlike copy_file there is no overwrite property, so the schema holds just two required
        // strings in source-then-destination order.
        register("move_file", "Move or rename a file.", params(
            str("Current file path", true), "source", str("source", true, null),
            str("New file path", true), "destination", str("destination", true, null)
        ));
        // path defaults to "." and maxResults to 50. Only query is required; regex is off unless
        // sent.
        register("search_files", "Search for text inside files recursively. Skips binary files.", params(
            str("Directory to search", false), "path", str("path", false, "."),
            str("Text to search for", true), "query", str("query", true, null),
            str("Treat query as regular expression", false), "regex", bool("regex", false, false),
            str("Max matching lines returned", false), "maxResults", num("maxResults", false, 50)
        ));
        // One required string. No "default" key is written because def is null.
        register("create_directory", "Create a directory and any missing parents.", params(
            str("Directory path to create", true), "path", str("path", true, null)
        ));
        // The same single-path shape as create_directory. The description covers both files and
        // directories, and the schema does not tell them apart.
        register("file_info", "Get metadata for a file or directory.", params(
            str("Path to inspect", true), "path", str("path", true, null)
        ));

        // ===== Player Mgmt =====
        register("list_players", "List every online player with name, UUID, health, world, position, gamemode, and ping.", new LinkedHashMap<>());
        // Case-insensitive matching is stated only in the description. The schema carries a plain
        // required string with no enumeration.
        register("get_player_info", "Get detailed info for one online player.", params(
            str("Player name (case-insensitive)", true), "player", str("player", true, null)
        ));
        // reason defaults to "Kicked" and is written as a string default. "required" is
        // ["player","confirm"], in that order, because reason sits between them but is optional.
        register("kick_player", "Kick a player from the server.", params(
            str("Player name to kick", true), "player", str("player", true, null),
            str("Reason shown to player", false), "reason", str("reason", false, "Kicked"),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same layout as kick_player, with default reason "Banned". No duration properties
        // appear here, unlike tempban_player.
        register("ban_player", "Permanently ban a player.", params(
            str("Player name to ban", true), "player", str("player", true, null),
            str("Ban reason", false), "reason", str("reason", false, "Banned"),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // days and hours both default to 0. days 1 with hours 12 describes 36 hours, which is
        // 129600 seconds.
        register("tempban_player", "Ban or tempban a player with duration.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Ban reason", false), "reason", str("reason", false, "Banned"),
            str("Duration in days", false), "days", num("days", false, 0),
            str("Additional hours", false), "hours", num("hours", false, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // action is a free string whose allowed values appear only in the texts. player is
        // optional in the schema even though the text needs it for add and remove, so "required"
        // is just ["action"].
        register("manage_whitelist", "Manage the server whitelist. Actions: list, on, off, add, remove.", params(
            str("Action: list, on, off, add, remove", true), "action", str("action", true, null),
            str("Player name (required for add/remove)", false), "player", str("player", false, null)
        ));
        // Two required strings, emitted in the order player then message. Neither has a default
        // key.
        register("send_message", "Send a private chat message to one online player. Supports § color codes.", params(
            str("Player name to message", true), "player", str("player", true, null),
            str("Message text (supports § color codes)", true), "message", str("message", true, null)
        ));
        // Unlike send_message, no player is named, so "required" is ["message"] alone.
        register("broadcast", "Broadcast a message to ALL online players.", params(
            str("Message to broadcast (supports § color codes)", true), "message", str("message", true, null)
        ));
        // A lookup with one required player and no confirm property.
        register("get_inventory", "View a player's full inventory including armor and offhand.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // "required" is ["player","confirm"], and confirm emits false as its default.
        register("clear_inventory", "Clear every slot in a player's inventory. DESTRUCTIVE.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments; the ban details are part of the text, not the schema.
        register("list_bans", "List all banned players with ban info.", new LinkedHashMap<>());
        // The same player-plus-confirm shape as clear_inventory.
        register("unban_player", "Pardon (unban) a banned player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== World & Server =====
        register("set_gamerule", "Set a Minecraft gamerule for a world.", params(
            str("World name", true), "world", str("world", true, null),
            str("Gamerule name (e.g. keepInventory, doMobSpawning)", true), "rule", str("rule", true, null),
            str("Value: true/false or a number", true), "value", str("value", true, null)
        ));
        // world here names a folder, per the description. Both properties are required, so
        // "required" is ["world","confirm"].
        register("backup_world", "Create a ZIP backup of a world folder.", params(
            str("World folder name", true), "world", str("world", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // world has no default. y defaults to 64 while x and z default to 0, and all three
        // coordinates are required.
        register("teleport_player", "Teleport an online player to XYZ coordinates, optionally in a different world.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Target world (empty = current)", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 64),
            str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // world is optional and has no default key, so "required" is empty and "properties" holds
        // world alone. The overworld fallback is mentioned only in the description.
        register("get_time", "Get a world's current time.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null)
        ));
        // time is a string so that one property can carry either a named time or a tick number;
        // the text gives ticks 0-24000. Only time is required.
        register("set_time", "Set the time of day. Values: day, morning, noon, sunset, night, midnight, dawn, or tick number 0-24000.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Named time or tick number", true), "time", str("time", true, null)
        ));
        // duration is in seconds and defaults to 300. That is 5 minutes, or 6000 ticks at 20 per
        // second.
        register("set_weather", "Set a world's weather.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Weather: clear, rain, thunder", true), "weather", str("weather", true, null),
            str("Duration in seconds", false), "duration", num("duration", false, 300)
        ));
        // All coordinates default to 0, including y, unlike teleport_player.
        register("strike_lightning", "Strike lightning at a specific position.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Omitting both booleans gives fire "false" and break_blocks "true", so blocks break
        // without fire. power defaults to 4 within the 1-10 range given in the text.
        register("create_explosion", "Create an explosion at a location.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Explosion power (1-10)", false), "power", num("power", false, 4),
            str("Create fire", false), "fire", bool("fire", false, false),
            str("Break blocks", false), "break_blocks", bool("break_blocks", false, true),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // confirm is the only property, so "required" is ["confirm"]. A client following the
        // schema must send it even though there is nothing else to pass.
        register("reload_server", "Reload the whole server (/reload). Can break some plugins.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Shares the confirm-only schema of reload_server. The two tools differ only in name and
        // description.
        register("reload_plugin", "Reload AlvoVio configuration from config.yml without restarting.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Another confirm-only schema. The disconnect warning lives in the description.
        register("restart_server", "Restart the Minecraft server. All players are disconnected.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Confirm-only, like restart_server. The emitted JSON for both is identical apart from the
        // stored tool text.
        register("stop_server", "Shut down the server process completely. All players disconnected; JVM exits.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Items =====
        register("give_item", "Give an item to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Bukkit Material name", true), "material", str("material", true, null),
            str("Stack amount (max: 2304)", false), "amount", num("amount", false, 1)
        ));
        // slot is a string so that one property can carry "hand", "offhand" or a number from 0 to
        // 35. level is required and defaults to 1.
        register("enchant_item", "Add an enchantment to an item in a player's inventory.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Enchantment name", true), "enchantment", str("enchantment", true, null),
            str("Enchantment level (1-255)", true), "level", num("level", true, 1),
            str("Inventory slot: hand, offhand, or 0-35", false), "slot", str("slot", false, "hand")
        ));
        // Two required strings, player then name. name has no default key.
        register("rename_held_item", "Rename the item a player is holding.", params(
            str("Player name", true), "player", str("player", true, null),
            str("New item name (supports § color codes)", true), "name", str("name", true, null)
        ));

        // ===== Entities =====
        register("list_entities", "Count and group entities in a world. Useful for diagnosing entity lag.", params(
            str("World name (default: first world)", false), "world", str("world", false, null),
            str("Filter by entity type (e.g. ZOMBIE)", false), "type", str("type", false, null),
            str("Center search on this player", false), "player", str("player", false, null),
            str("Search radius in blocks", false), "radius", num("radius", false, 0)
        ));
        // world, type and confirm are all required. type takes an entity type name such as ZOMBIE,
        // per the description.
        register("kill_entities", "Remove all entities of a given type from a world.", params(
            str("World name", true), "world", str("world", true, null),
            str("Entity type (e.g. ZOMBIE, SKELETON, ITEM)", true), "type", str("type", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // y defaults to 64, matching teleport_player.
        register("spawn_entity", "Spawn an entity at XYZ in a world.", params(
            str("World name", true), "world", str("world", true, null),
            str("Entity type to spawn", true), "type", str("type", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 64),
            str("Z coordinate", true), "z", num("z", true, 0)
        ));

        // ===== Scoreboards =====
        register("list_scoreboards", "List all scoreboard objectives with criteria, display slot, and scores.", new LinkedHashMap<>());
        // The text says the objective must already exist. score is required and defaults to 0.
        register("set_score", "Set a player's score on an existing scoreboard objective.", params(
            str("Objective name (must already exist)", true), "objective", str("objective", true, null),
            str("Player or entry name", true), "player", str("player", true, null),
            str("Score value", true), "score", num("score", true, 0)
        ));
        // criteria defaults to "dummy"; displayName and displaySlot carry no default key.
        // "required" is ["action","name"] and the other three properties are optional.
        register("create_objective", "Create or delete a scoreboard objective.", params(
            str("Action: create or delete", true), "action", str("action", true, null),
            str("Unique objective name (no spaces)", true), "name", str("name", true, null),
            str("Scoring criteria", false), "criteria", str("criteria", false, "dummy"),
            str("Display name (supports § colors)", false), "displayName", str("displayName", false, null),
            str("Display slot: SIDEBAR, BELOW_NAME, PLAYER_LIST", false), "displaySlot", str("displaySlot", false, null)
        ));

        // ===== OP & Permissions =====
        register("op_player", "Grant operator (admin) permissions. Use with extreme caution.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Mirrors op_player: player and confirm, both required.
        register("deop_player", "Remove operator permissions from a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Chat =====
        register("read_chat", "Read recent chat messages from the buffer.", params(
            str("Number of recent messages", false), "lines", num("lines", false, 50)
        ));

        // ===== Blocks, Signs & Region Scans =====
        register("get_block", "Inspect a block at XYZ.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate (height 0-320)", true), "y", num("y", true, 64),
            str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // world is optional, while x, y, z, material and confirm are required, giving a five-entry
        // required array in that order.
        register("set_block", "Place a block at XYZ. Only block materials work (not items).", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 64),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Block material (e.g. STONE, DIAMOND_BLOCK, AIR)", true), "material", str("material", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // y defaults to 0 here, not 64.
        register("read_sign", "Read the text on a sign at specific coordinates.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // All four line properties are required strings with no default. Together with world, x,
        // y, z and confirm that makes nine required keys.
        register("write_sign", "Write text to a sign at specific coordinates.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Line 1", true), "line1", str("line1", true, null),
            str("Line 2", true), "line2", str("line2", true, null),
            str("Line 3", true), "line3", str("line3", true, null),
            str("Line 4", true), "line4", str("line4", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // limit defaults to 500 and the text caps it at 5000. A region spanning 10 blocks on
        // each axis holds 1000 blocks, more than the default, so the per-block array is left out
        // even with full=true.
        register("scan_region", "Return a JSON snapshot of a 3D region: bounds, totalBlocks, uniqueBlockTypes, top-20 block distribution. When full=true and totalBlocks <= limit, also includes a per-block array (skipping air).", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Max blocks array entries (default: 500, max: 5000)", false), "limit", num("limit", false, 500),
            str("Include per-block array (skipped when too large)", false), "full", bool("full", false, false)
        ));
        // The defaults y1 -64 and y2 320 are 384 apart; per the text, values beyond them are
        // clamped.
        register("scan_column", "Return all non-air blocks in a vertical column at (x, z) for a Y range, sorted from highest Y to lowest.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Lower Y bound (clamped to -64)", false), "y1", num("y1", false, -64),
            str("Upper Y bound (clamped to 320)", false), "y2", num("y2", false, 320)
        ));
        // limit defaults to 100 with a stated cap of 1000. truncated=true signals that more
        // matches exist.
        register("find_blocks", "Return every position of a specific block material inside a 3D region. Capped at limit (default 100, max 1000); sets truncated=true when more matches exist.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Block material name (e.g. GOLD_BLOCK)", true), "block", str("block", true, null),
            str("Max positions returned (default: 100, max: 1000)", false), "limit", num("limit", false, 100)
        ));
        // Six required corner coordinates, each defaulting to 0, plus an optional world. There is
        // no limit or full property, unlike scan_region and find_blocks.
        register("count_blocks", "Cheap block-count summary for a region: totalBlocks, airBlocks, nonAirBlocks, fillRatio, uniqueBlockTypes, top-20 distribution.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0)
        ));

        // ===== Spawn, Difficulty, World Border & Scheduling =====
        register("get_spawn", "Get the world spawn point.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null)
        ));
        // y defaults to 64, like teleport_player.
        register("set_spawn", "Set the world spawn point.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 64),
            str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // Takes no arguments; the whole file is described as the result.
        register("read_server_properties", "Read every key=value from server.properties.", new LinkedHashMap<>());
        // difficulty is a required string whose four accepted values appear only in the
        // description.
        register("set_difficulty", "Set the difficulty for all worlds.", params(
            str("Difficulty: PEACEFUL, EASY, NORMAL, HARD", true), "difficulty", str("difficulty", true, null)
        ));
        // world is the only property, optional and without a default key.
        register("get_world_border", "Get the current world border settings.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null)
        ));
        // size is required and defaults to 0. damage, warning_distance and warning_time default
        // to 0.
        register("set_world_border", "Set the world border center and size.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Center X coordinate", true), "centerX", num("centerX", true, 0),
            str("Center Z coordinate", true), "centerZ", num("centerZ", true, 0),
            str("Border size in blocks", true), "size", num("size", true, 0),
            str("Damage per block outside border", false), "damage", num("damage", false, 0),
            str("Warning distance", false), "warning_distance", num("warning_distance", false, 0),
            str("Warning time in seconds", false), "warning_time", num("warning_time", false, 0)
        ));
        // The same one-optional-world shape as get_world_border.
        register("reset_world_border", "Reset the world border to default (maximum size).", params(
            str("World name (default: overworld)", false), "world", str("world", false, null)
        ));
        // delay is in seconds within the stated range 1-3600. At 20 ticks per second that is up to
        // 72000 ticks. The default is 5.
        register("schedule_command", "Schedule a console command to run once after a delay.", params(
            str("Command without slash", true), "command", str("command", true, null),
            str("Delay in seconds (min: 1, max: 3600)", true), "delay", num("delay", true, 5)
        ));

        // ===== Potion Effects =====
        register("give_effect", "Apply a potion effect to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Effect name (e.g. SPEED, STRENGTH, REGENERATION)", true), "effect", str("effect", true, null),
            str("Duration in seconds", false), "duration", num("duration", false, 30),
            str("Level: 0=I, 1=II, 2=III... (max: 255)", false), "amplifier", num("amplifier", false, 0)
        ));
        // effect is required. The tool text names both 'all' and '*' as clear-everything values,
        // while the property description names only 'all'.
        register("remove_effect", "Remove a potion effect from a player. Use 'all' or '*' to clear all effects.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Effect name to remove (or 'all' for everything)", true), "effect", str("effect", true, null)
        ));

        // ===== Vault =====
        register("get_balance", "Get a player's economy balance via Vault. Requires Vault + economy plugin.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // The text says amount must be above 0, and the emitted default 0 is not, so a caller
        // has to supply amount.
        register("give_money", "Deposit money into a player's account via Vault.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Amount to deposit (must be > 0)", true), "amount", num("amount", true, 0)
        ));
        // The same shape as give_money, with amount emitted as 0 by default and both keys
        // required.
        register("take_money", "Withdraw money from a player's account via Vault.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Amount to withdraw (must be > 0)", true), "amount", num("amount", true, 0)
        ));

        // ===== PlaceholderAPI =====
        register("parse_placeholder", "Parse a PlaceholderAPI placeholder for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Placeholder string with %...% format", true), "placeholder", str("placeholder", true, null)
        ));

        // ===== Title & Action Bar =====
        register("send_title", "Display a big title + subtitle on a player's screen.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Main title (supports § color codes)", true), "title", str("title", true, null),
            str("Subtitle (supports § color codes)", true), "subtitle", str("subtitle", true, null),
            str("Fade-in ticks (20 ticks = 1 second)", false), "fadeIn", num("fadeIn", false, 10),
            str("Display ticks (default: 70 = 3.5s)", false), "stay", num("stay", false, 70),
            str("Fade-out ticks", false), "fadeOut", num("fadeOut", false, 20)
        ));
        // Two required strings, player then message, with no defaults.
        register("send_actionbar", "Show a message on the action bar (above the hotbar).", params(
            str("Player name", true), "player", str("player", true, null),
            str("Action bar text (supports § color codes)", true), "message", str("message", true, null)
        ));

        // ===== Sound =====
        register("play_sound", "Play a sound effect to a player at their location.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Bukkit Sound name", true), "sound", str("sound", true, null),
            str("Volume (>1 increases range)", false), "volume", num("volume", false, 1.0),
            str("Pitch 0.1-2.0 (lower=deep, higher=squeaky)", false), "pitch", num("pitch", false, 1.0)
        ));

        // ===== Particles =====
        register("spawn_particles", "Spawn particle effects at a location.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Particle type (e.g. FLAME, HEART, VILLAGER_HAPPY)", true), "particle", str("particle", true, null),
            str("Number of particles", false), "count", num("count", false, 10),
            str("Spread X", false), "dx", num("dx", false, 0.5),
            str("Spread Y", false), "dy", num("dy", false, 0.5),
            str("Spread Z", false), "dz", num("dz", false, 0.5),
            str("Particle speed", false), "speed", num("speed", false, 0.0)
        ));

        // ===== Boss Bar =====
        register("create_bossbar", "Create a boss bar for a player or all players.", params(
            str("Bar title text (supports § color codes)", true), "title", str("title", true, null),
            str("Color: PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE", true), "color", str("color", true, null),
            str("Style: SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20", true), "style", str("style", true, null),
            str("Progress 0.0 to 1.0", false), "progress", num("progress", false, 1.0),
            str("Player name (empty = all online players)", false), "player", str("player", false, null),
            str("Auto-remove after N seconds (0 = permanent)", false), "seconds", num("seconds", false, 10)
        ));
        // player is optional and has no default; per the text, empty means all players.
        register("remove_bossbar", "Remove all AlvoVio-created boss bars.", params(
            str("Player name (empty = all)", false), "player", str("player", false, null)
        ));

        // ===== Player Stats =====
        register("get_player_stats", "Get a player's lifetime statistics.", params(
            str("Player name", true), "player", str("player", true, null)
        ));

        // ===== Region Ops =====
        register("scan_area", "Scan a 3D region and return a block-type summary. Max region: 32x32x32.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0)
        ));
        // Eight required keys, in order: x1, y1, z1, x2, y2, z2, material, confirm. world stays
        // optional.
        register("fill_area", "Fill a 3D region with a block material.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Block material", true), "material", str("material", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // from and to are both required strings. With the six corners and confirm that makes nine
        // required keys.
        register("replace_blocks", "Replace all blocks of one type with another inside a 3D region.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Corner 1 Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Corner 2 Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Material to replace", true), "from", str("from", true, null),
            str("Replacement material", true), "to", str("to", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // dx, dy and dz are destination coordinates here, while spawn_particles uses the same keys
        // for spread values. Each tool has its own property object, so identical keys in different
        // tools do not clash. Ten keys are required.
        register("clone_area", "Copy/clone a 3D region to a new position.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Source corner 1 X", true), "x1", num("x1", true, 0),
            str("Source corner 1 Y", true), "y1", num("y1", true, 0),
            str("Source corner 1 Z", true), "z1", num("z1", true, 0),
            str("Source corner 2 X", true), "x2", num("x2", true, 0),
            str("Source corner 2 Y", true), "y2", num("y2", true, 0),
            str("Source corner 2 Z", true), "z2", num("z2", true, 0),
            str("Destination X (paste origin)", true), "dx", num("dx", true, 0),
            str("Destination Y", true), "dy", num("dy", true, 0),
            str("Destination Z", true), "dz", num("dz", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Build Functions =====
        register("build_walls", "Build the 4 walls (outline) of a cuboid region.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Wall material", true), "material", str("material", true, null),
            str("Build a roof too", false), "roof", bool("roof", false, false),
            str("Build a floor too", false), "floor", bool("floor", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // radius defaults to 5 and cy to 64.
        register("build_sphere", "Build a sphere centred at XYZ.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Centre Y", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Radius in blocks", true), "radius", num("radius", true, 5),
            str("Block material", true), "material", str("material", true, null),
            str("true=shell only, false=solid", false), "hollow", bool("hollow", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // radius defaults to 5 and height to 10, and the base Y key is cy with default 64. hollow
        // is the only optional key besides world.
        register("build_cylinder", "Build a vertical cylinder centred at XYZ.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Base Y", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Radius in blocks", true), "radius", num("radius", true, 5),
            str("Height in blocks", true), "height", num("height", true, 10),
            str("Block material", true), "material", str("material", true, null),
            str("true=tube, false=solid", false), "hollow", bool("hollow", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // size is optional with default 10 and is described as a half-size. cx, cy, cz, material
        // and confirm are required.
        register("build_pyramid", "Build a pyramid at a location.", params(
            str("World name", false), "world", str("world", false, null),
            str("Base centre X", true), "cx", num("cx", true, 0), str("Base Y", true), "cy", num("cy", true, 64), str("Base centre Z", true), "cz", num("cz", true, 0),
            str("Base half-size in blocks", false), "size", num("size", false, 10),
            str("Block material", true), "material", str("material", true, null),
            str("true=hollow, false=solid", false), "hollow", bool("hollow", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Only X and Z corners are taken. The single y property, default 64, sets the level for
        // the whole platform. Seven keys are required.
        register("build_platform", "Build a flat horizontal platform.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Y level", true), "y", num("y", true, 64),
            str("Block material", true), "material", str("material", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Start and end points are six required numbers, each defaulting to 0. material and
        // confirm complete the required list.
        register("build_line", "Draw a 3D line of blocks between two points.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y", true), "y1", num("y1", true, 0), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y", true), "y2", num("y2", true, 0), str("End Z", true), "z2", num("z2", true, 0),
            str("Block material", true), "material", str("material", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // filled defaults to false, which gives a ring outline.
        register("build_circle", "Build a 2D circle (ring) on a horizontal plane.", params(
            str("World name", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Y level", true), "y", num("y", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Radius in blocks", true), "radius", num("radius", true, 5),
            str("Block material", true), "material", str("material", true, null),
            str("true=filled disc, false=ring outline", false), "filled", bool("filled", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // There is no material property, since the text describes only removing interior blocks.
        // The six corners and confirm are required.
        register("hollow_out", "Hollow out a cuboid region - removes all interior blocks leaving only shell.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The 12 edges come from the text. The schema takes only the two corners, a material and
        // confirm.
        register("build_frame", "Build just the 12 edges (wireframe) of a cuboid.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Block material", true), "material", str("material", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Shape Functions =====
        register("shape_sphere", "Build a sphere at XYZ. hollow=true keeps only the outer shell.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Centre Y", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Radius in blocks", true), "radius", num("radius", true, 5),
            str("Block material", true), "block", str("block", true, null),
            str("true=shell only, false=solid", false), "hollow", bool("hollow", false, false)
        ));
        // Uses the same geometry keys and defaults as build_cylinder, but the material key is
        // block and there is no confirm property.
        register("shape_cylinder", "Build a vertical cylinder at XYZ. hollow=true keeps only the outer shell.", params(
            str("World name", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Base Y", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Radius in blocks", true), "radius", num("radius", true, 5),
            str("Height in blocks", true), "height", num("height", true, 10),
            str("Block material", true), "block", str("block", true, null),
            str("true=tube shell, false=solid", false), "hollow", bool("hollow", false, false)
        ));
        // baseSize and height are both required with a default of 10 each. hollow is optional and
        // defaults to false.
        register("shape_pyramid", "Build a square pyramid at XYZ with full height control.", params(
            str("World name", false), "world", str("world", false, null),
            str("Base centre X", true), "cx", num("cx", true, 0), str("Base Y", true), "cy", num("cy", true, 64), str("Base centre Z", true), "cz", num("cz", true, 0),
            str("Base size (edge length in blocks)", true), "baseSize", num("baseSize", true, 10),
            str("Pyramid height in blocks", true), "height", num("height", true, 10),
            str("Block material", true), "block", str("block", true, null),
            str("true=hollow shell, false=solid", false), "hollow", bool("hollow", false, false)
        ));
        // Unlike shape_sphere and shape_cylinder there is no hollow property. Six keys are
        // required.
        register("shape_cone", "Build a circular cone (apex on top) centred at XYZ.", params(
            str("World name", false), "world", str("world", false, null),
            str("Base centre X", true), "cx", num("cx", true, 0), str("Base Y", true), "cy", num("cy", true, 64), str("Base centre Z", true), "cz", num("cz", true, 0),
            str("Base radius in blocks", true), "radius", num("radius", true, 5),
            str("Height in blocks", true), "height", num("height", true, 10),
            str("Block material", true), "block", str("block", true, null)
        ));
        // majorRadius defaults to 8 and minorRadius to 2. Both are required numbers, alongside the
        // centre and block.
        register("shape_torus", "Build a horizontal torus (donut) centred at XYZ.", params(
            str("World name", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Centre Y", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Major radius (ring centre to tube centre)", true), "majorRadius", num("majorRadius", true, 8),
            str("Minor radius (tube thickness)", true), "minorRadius", num("minorRadius", true, 2),
            str("Block material", true), "block", str("block", true, null)
        ));
        // pattern is a free required string; the six accepted names appear only in the
        // descriptions. Nine keys are required.
        register("fill_pattern", "Fill a region using a repeating pattern of two blocks. Patterns: checkerboard, stripes_x, stripes_y, stripes_z, bricks, noise.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("First block material", true), "block1", str("block1", true, null),
            str("Second block material", true), "block2", str("block2", true, null),
            str("Pattern name (checkerboard|stripes_x|stripes_y|stripes_z|bricks|noise)", true), "pattern", str("pattern", true, null)
        ));
        // fromBlock and toBlock are both required, and the 40%-60% mid-band behaviour is described
        // only in the tool text.
        register("fill_gradient", "Fill a region with a vertical gradient: lower Y uses fromBlock, upper Y uses toBlock, and the mid-band (Y 40%-60%) alternates between the two materials per layer for a smooth transition.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Lower-Y block material", true), "fromBlock", str("fromBlock", true, null),
            str("Upper-Y block material", true), "toBlock", str("toBlock", true, null)
        ));
        // density defaults to 25, which is about one in four positions per the text.
        register("scatter_blocks", "Scatter blocks randomly throughout a region. density is 1-100 (% chance per block position).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Block material", true), "block", str("block", true, null),
            str("Density percent (1-100)", true), "density", num("density", true, 25)
        ));
        // axis is a string carrying x, y or z. The in-place rule belongs to the description, not
        // the schema.
        register("mirror_region", "Mirror a region IN PLACE across the given axis (x, y, or z). Source and destination are the same area; the contents are flipped across the axis.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Mirror axis (x, y, or z)", true), "axis", str("axis", true, null)
        ));
        // degrees is a number type with default 90; the text allows only 0, 90, 180 or 270.
        register("rotate_region", "Rotate a region 0, 90, 180, or 270 degrees around the Y axis.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Degrees (0, 90, 180, or 270)", true), "degrees", num("degrees", true, 90)
        ));
        // count defaults to 1; direction is one of six signed axis strings.
        register("stack_region", "Duplicate a region count times in a direction (+x/-x/+y/-y/+z/-z).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Number of copies to stack", true), "count", num("count", true, 1),
            str("Direction (+x|-x|+y|-y|+z|-z)", true), "direction", str("direction", true, null)
        ));
        // Has no material and no confirm property, unlike hollow_out, which also takes confirm.
        // Only the six corners are required.
        register("hollow_region", "Replace the interior of a region with air, keeping only the outer shell.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0)
        ));
        // block is required alongside the six corners. The faces-only rule lives in the text.
        register("outline_region", "Build only the six faces of the bounding box (no edges or corners).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Block material", true), "block", str("block", true, null)
        ));

        // ===== Terraform Functions =====
        register("flatten_region", "Flatten terrain between (x1,z1) and (x2,z2) to a Y level. Solid blocks above the new surface are removed.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Y level to flatten to", true), "yLevel", num("yLevel", true, 64),
            str("Fill block material", true), "fillBlock", str("fillBlock", true, null)
        ));
        // iterations is required and defaults to 1, the low end of 1-10. fillBlock is required and
        // is emitted without a default key; the grass_block default appears only in the texts.
        register("smooth_region", "Smooth a region's terrain by averaging 4-connected neighbour heights. iterations controls smoothing strength (1-10). fillBlock is the material used when raising a column (default grass_block).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Smoothing iterations (1-10)", true), "iterations", num("iterations", true, 1),
            str("Fill block material (default grass_block)", true), "fillBlock", str("fillBlock", true, null)
        ));

        // ===== Nature & Decoration Functions =====
        register("build_tree", "Generate a tree at (x, y, z). Tree types: oak, spruce, birch, jungle, acacia, dark_oak.", params(
            str("World name", false), "world", str("world", false, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate (base)", true), "y", num("y", true, 64), str("Z coordinate", true), "z", num("z", true, 0),
            str("Tree type (oak|spruce|birch|jungle|acacia|dark_oak)", true), "treeType", str("treeType", true, null),
            str("Trunk height in blocks", true), "height", num("height", true, 5)
        ));
        // width is limited to 1-7 by the text and defaults to 3. withRails defaults to false.
        register("build_bridge", "Build a bridge between two points. width is 1-7. withRails adds rails along the centreline on top.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Bridge width (1-7)", true), "width", num("width", true, 3),
            str("Block material", true), "block", str("block", true, null),
            str("Add rails on top", false), "withRails", bool("withRails", false, false)
        ));
        // spacing defaults to 8. The allowed torch types appear only in the text.
        register("place_torches", "Place torches/lanterns/shroomlights every N blocks on the top surface of the region. torchType: TORCH, SOUL_TORCH, LANTERN, SHROOMLIGHT.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Spacing between torches in blocks (1-64)", true), "spacing", num("spacing", true, 8),
            str("Torch type (TORCH|SOUL_TORCH|LANTERN|SHROOMLIGHT)", true), "torchType", str("torchType", true, null)
        ));
        // Both densities are percentages per XZ column; the defaults are 15 and 10.
        register("generate_garden", "Scatter flowers, grass, and small plants on grass surfaces. flowerDensity and grassDensity are 1-50 (% chance per XZ column).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Flower density % (1-50)", true), "flowerDensity", num("flowerDensity", true, 15),
            str("Grass density % (1-50)", true), "grassDensity", num("grassDensity", true, 10)
        ));
        // density defaults to 40 on a 1-100 scale.
        register("generate_ruins", "Scatter broken/cobblestone/mossy blocks with random gaps across the region's outer surfaces (looks like ancient ruins). density is 1-100.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Density % (1-100)", true), "density", num("density", true, 40)
        ));
        // count defaults to 10; treeType also accepts "random".
        register("scatter_trees", "Scatter N trees randomly in the XZ region. treeType: oak, spruce, birch, jungle, acacia, dark_oak, random.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Number of trees (1-5000)", true), "count", num("count", true, 10),
            str("Tree type", true), "treeType", str("treeType", true, null)
        ));

        // ===== Architecture Tools =====
        register("build_pillar", "Build a vertical pillar at (x, y, z). radius=1 yields a 1x1 column; radius>1 yields a square pillar. capBlock is an optional material placed on top.", params(
            str("World name", false), "world", str("world", false, null),
            str("Base X", true), "x", num("x", true, 0), str("Base Y", true), "y", num("y", true, 64), str("Base Z", true), "z", num("z", true, 0),
            str("Height (1-320)", true), "height", num("height", true, 10),
            str("Radius (1-16, square side = 2*radius-1)", true), "radius", num("radius", true, 1),
            str("Block material", true), "block", str("block", true, null),
            str("Optional cap block (empty = none)", true), "capBlock", str("capBlock", true, null)
        ));
        // Start and end Y default to 64, width to 3 and height to 5. Nine keys are required.
        register("build_arch", "Build a half-circle arch between two points (viewed from the side) with the given perpendicular width and apex height.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Arch width (1-7)", true), "width", num("width", true, 3),
            str("Apex height (1-64)", true), "height", num("height", true, 5),
            str("Block material", true), "block", str("block", true, null)
        ));
        // radius defaults to 3 and height to 10. railingBlock is flagged required and has no
        // default key, while its description calls it optional.
        register("build_spiral_staircase", "Build a spiral staircase going up around a central axis. railingBlock (optional) adds railing on the outer edge.", params(
            str("World name", false), "world", str("world", false, null),
            str("Centre X", true), "cx", num("cx", true, 0), str("Centre Y (base)", true), "cy", num("cy", true, 64), str("Centre Z", true), "cz", num("cz", true, 0),
            str("Staircase radius (1-16)", true), "radius", num("radius", true, 3),
            str("Total height (1-320)", true), "height", num("height", true, 10),
            str("Block material", true), "block", str("block", true, null),
            str("Optional railing block (empty = none)", true), "railingBlock", str("railingBlock", true, null)
        ));
        // postSpacing is declared with str, so it is a string property with no default key, while
        // its description gives the range 1-8. fenceType is also a free string.
        register("build_fence", "Build a fence line between two points. fenceType: OAK_FENCE, SPRUCE_FENCE, BIRCH_FENCE, JUNGLE_FENCE, ACACIA_FENCE, DARK_OAK_FENCE, NETHER_BRICK_FENCE, IRON_BARS. postSpacing is blocks between posts.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Post spacing in blocks (1-8)", true), "postSpacing", str("postSpacing", true, null),
            str("Fence type", true), "fenceType", str("fenceType", true, null)
        ));
        // windowSpacing defaults to 3 within the stated range 2-16.
        register("build_wall_pattern", "Build a decorative wall of block with periodic window openings replaced by windowBlock. windowSpacing is the gap between windows in blocks (2-16).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Wall block material", true), "block", str("block", true, null),
            str("Window block material", true), "windowBlock", str("windowBlock", true, null),
            str("Window spacing (2-16)", true), "windowSpacing", num("windowSpacing", true, 3)
        ));
        // y2 is required and defaults to 64 while its description marks it ignored. edgeBlock is
        // required as well, giving nine required keys.
        register("build_road", "Build a road/path through the region with given width. edgeBlock (optional) creates contrasting edges.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y (road surface)", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y (ignored)", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Road width (1-15)", true), "width", num("width", true, 3),
            str("Surface block material", true), "surfaceBlock", str("surfaceBlock", true, null),
            str("Optional edge block (empty = no edges)", true), "edgeBlock", str("edgeBlock", true, null)
        ));
        // Surface at y1, y2 ignored. archHeight defaults to 3.
        register("build_arched_bridge", "Build an arched bridge between two points. Flat surface at y1; arches of archHeight span the gap below.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y (bridge surface)", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y (ignored)", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Bridge width (1-7)", true), "width", num("width", true, 3),
            str("Arch height (1-32)", true), "archHeight", num("archHeight", true, 3),
            str("Block material", true), "block", str("block", true, null)
        ));
        // spacing defaults to 3 within 1-8. lampBlock is required and emits no default key; the
        // REDSTONE_LAMP default appears only in its description.
        register("build_redstone_floor", "Build a floor of redstone lamps with redstone wiring underneath. spacing controls lamp spacing (1-8).", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Lamp spacing (1-8)", true), "spacing", num("spacing", true, 3),
            str("Lamp block material (default REDSTONE_LAMP)", true), "lampBlock", str("lampBlock", true, null)
        ));

        // ===== Domes, Pyramids & Castles =====
        register("build_dome", "Build a half-sphere dome at (cx, cy, cz) facing upward. hollow=true keeps only the outer shell.", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "cx", num("cx", true, 0), str("Center Y (base)", true), "cy", num("cy", true, 64), str("Center Z", true), "cz", num("cz", true, 0),
            str("Dome radius (1-1000)", true), "radius", num("radius", true, 5),
            str("Block material", true), "block", str("block", true, null),
            str("Hollow (outer shell only)", false), "hollow", bool("hollow", false, false)
        ));
        // The default 5 steps times a stepHeight of 2 gives 10 blocks of rise. baseSize defaults
        // to 11, which is odd as the text requires.
        register("build_stepped_pyramid", "Build a Mayan-style stepped pyramid. baseSize must be odd; each step shrinks by 2 blocks per side and rises stepHeight blocks.", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "cx", num("cx", true, 0), str("Center Y (base)", true), "cy", num("cy", true, 64), str("Center Z", true), "cz", num("cz", true, 0),
            str("Base size (odd, >=3)", true), "baseSize", num("baseSize", true, 11),
            str("Number of steps (1-32)", true), "steps", num("steps", true, 5),
            str("Step height in blocks (1-32)", true), "stepHeight", num("stepHeight", true, 2),
            str("Block material", true), "block", str("block", true, null)
        ));
        // height defaults to 5. Wall and crenellation materials are separate required strings, so
        // nine keys are required in all.
        register("build_castle_wall", "Build a castle wall along the line from (x1,y1,z1) to (x2,y2,z2) with crenellations on top. Crenellation alternates every block along the run.", params(
            str("World name", false), "world", str("world", false, null),
            str("Start X", true), "x1", num("x1", true, 0), str("Start Y", true), "y1", num("y1", true, 64), str("Start Z", true), "z1", num("z1", true, 0),
            str("End X", true), "x2", num("x2", true, 0), str("End Y", true), "y2", num("y2", true, 64), str("End Z", true), "z2", num("z2", true, 0),
            str("Wall height (1-32)", true), "height", num("height", true, 5),
            str("Wall block material", true), "block", str("block", true, null),
            str("Crenellation block material", true), "crenellationBlock", str("crenellationBlock", true, null)
        ));
        // radius defaults to 3 within 2-5 and height to 10 within 5-30, per the descriptions.
        // Seven keys are required.
        register("build_castle_tower", "Build a hollow circular castle tower with crenellated top at (x, y, z).", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "x", num("x", true, 0), str("Base Y", true), "y", num("y", true, 64), str("Center Z", true), "z", num("z", true, 0),
            str("Tower radius (2-5)", true), "radius", num("radius", true, 3),
            str("Tower height (5-30)", true), "height", num("height", true, 10),
            str("Wall block material", true), "block", str("block", true, null),
            str("Crenellation block material", true), "crenellationBlock", str("crenellationBlock", true, null)
        ));
        // Only X and Z corners are taken. width defaults to 3 and depth to 2, and waterBlock is a
        // required string.
        register("build_moat", "Build a water moat in a rectangular ring between (x1,z1) and (x2,z2). Width is how wide the moat is on each side; depth is how deep the water column is.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Moat width in blocks (1-16)", true), "width", num("width", true, 3),
            str("Moat depth in blocks (1-8)", true), "depth", num("depth", true, 2),
            str("Water block material", true), "waterBlock", str("waterBlock", true, null)
        ));

        // ===== Portal Functions =====
        register("build_nether_portal", "Build a 4x5 obsidian nether portal frame at (x, y, z). If withFlintSteel is true, the result string notes that FLINT_AND_STEEL must be placed to ignite.", params(
            str("World name", false), "world", str("world", false, null),
            str("Origin X (lower-left corner)", true), "x", num("x", true, 0), str("Origin Y (base)", true), "y", num("y", true, 64), str("Origin Z (depth)", true), "z", num("z", true, 0),
            str("Mention flint-and-steel ignition", false), "withFlintSteel", bool("withFlintSteel", false, false)
        ));
        // The count adds up: a 5x5 ring around a 3x3 hole has 25 - 9 = 16 cells, and 16 minus the
        // 4 corners gives the 12 blocks named in the text. The schema only takes the origin.
        register("build_end_portal_frame", "Build the 12 END_PORTAL_FRAME blocks in the standard 5x5 arrangement (3x3 interior hole) at (x, y, z). Eyes of ender are not placed.", params(
            str("World name", false), "world", str("world", false, null),
            str("Origin X", true), "x", num("x", true, 0), str("Origin Y", true), "y", num("y", true, 64), str("Origin Z", true), "z", num("z", true, 0)
        ));

        // ===== Misc Functions =====
        register("build_lighthouse", "Build a hollow cylindrical lighthouse tower with a single light block at the very top. Radius auto-selects 2 (short) or 3 (tall).", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "x", num("x", true, 0), str("Base Y", true), "y", num("y", true, 64), str("Center Z", true), "z", num("z", true, 0),
            str("Height (5-64)", true), "height", num("height", true, 20),
            str("Tower block material", true), "block", str("block", true, null),
            str("Light block material (e.g. SEA_LANTERN)", true), "lightBlock", str("lightBlock", true, null)
        ));
        // frameBlock and glassBlock are separate required strings. With the six corners that makes
        // eight required keys.
        register("build_glass_greenhouse", "Build a glass box greenhouse with frameBlock on edges/corners and glassBlock filling the interior.", params(
            str("World name", false), "world", str("world", false, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Frame block material", true), "frameBlock", str("frameBlock", true, null),
            str("Glass block material", true), "glassBlock", str("glassBlock", true, null)
        ));
        // The key is height while its description reads Depth (2-5); the default is 3. radius
        // defaults to 2, and both materials are required.
        register("build_well", "Build a decorative well: hollow cylindrical shell of block going down `height` blocks with waterBlock at the bottom and a rim ring at the top.", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "x", num("x", true, 0), str("Ground Y", true), "y", num("y", true, 64), str("Center Z", true), "z", num("z", true, 0),
            str("Radius (2-3)", true), "radius", num("radius", true, 2),
            str("Depth (2-5)", true), "height", num("height", true, 3),
            str("Cobblestone-like block material", true), "block", str("block", true, null),
            str("Water block material", true), "waterBlock", str("waterBlock", true, null)
        ));
        // height here counts levels, 2-4, with default 3, per its description. radius defaults to
        // 4.
        register("build_fountain", "Build a decorative stepped fountain: 2-4 concentric rings of block stacked upward, water filling the topmost ring and a central pillar.", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "x", num("x", true, 0), str("Base Y", true), "y", num("y", true, 64), str("Center Z", true), "z", num("z", true, 0),
            str("Base radius (3-6)", true), "radius", num("radius", true, 4),
            str("Number of levels (2-4)", true), "height", num("height", true, 3),
            str("Stone-like block material", true), "block", str("block", true, null),
            str("Water block material", true), "waterBlock", str("waterBlock", true, null)
        ));
        // width defaults to 2 and height to 10. There are six required keys, and world is
        // optional.
        register("build_chimney", "Build a hollow chimney at (x, y, z). width is the square cross-section side (1-3); for width=1 the chimney is a solid column.", params(
            str("World name", false), "world", str("world", false, null),
            str("Center X", true), "x", num("x", true, 0), str("Base Y", true), "y", num("y", true, 64), str("Center Z", true), "z", num("z", true, 0),
            str("Height (5-64)", true), "height", num("height", true, 10),
            str("Width (1-3)", true), "width", num("width", true, 2),
            str("Block material", true), "block", str("block", true, null)
        ));

        // ===== WorldGuard =====
        register("wg_list_regions", "List all WorldGuard regions in a world.", params(
            str("World name (default: overworld)", false), "world", str("world", false, null)
        ));
        // Both world and region are required strings with no default key.
        register("wg_get_region_info", "Get detailed info about a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region name/ID", true), "region", str("region", true, null)
        ));
        // world, region, the six corners and confirm are required, which is nine keys in that
        // order.
        register("wg_create_region", "Create a new cuboid WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region ID (no spaces)", true), "region", str("region", true, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0), str("Corner 1 Y", true), "y1", num("y1", true, 0), str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0), str("Corner 2 Y", true), "y2", num("y2", true, 0), str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // world, region and confirm, all required.
        register("wg_delete_region", "Delete a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region ID", true), "region", str("region", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // flag and value are free strings; the example flags and the allow/deny values come from
        // the descriptions. Five keys are required.
        register("wg_set_flag", "Set a flag on a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region ID", true), "region", str("region", true, null),
            str("Flag name (e.g. pvp, mob-spawning, greeting)", true), "flag", str("flag", true, null),
            str("Flag value: allow/deny or text", true), "value", str("value", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // owner defaults to false, which means the player is added as a member.
        register("wg_add_member", "Add a player as member or owner of a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region name", true), "region", str("region", true, null),
            str("Player name", true), "player", str("player", true, null),
            str("Add as owner", false), "owner", bool("owner", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // owner is optional and defaults to false, as in wg_add_member. Four keys are required.
        register("wg_remove_member", "Remove a player from a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region name", true), "region", str("region", true, null),
            str("Player name", true), "player", str("player", true, null),
            str("Remove from owner", false), "owner", bool("owner", false, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // A read-only lookup with world and region required and no confirm.
        register("wg_list_members", "List all member players of a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region name", true), "region", str("region", true, null)
        ));
        // The same two-key shape as wg_list_members.
        register("wg_list_owners", "List all owner players of a WorldGuard region.", params(
            str("World name", true), "world", str("world", true, null),
            str("Region name", true), "region", str("region", true, null)
        ));

        // ===== LuckPerms =====
        register("lp_list_groups", "List all LuckPerms permission groups.", new LinkedHashMap<>());
        // A single required player. The joined-before condition is stated only in the text.
        register("lp_get_player_groups", "Get all groups a player belongs to.", params(
            str("Player name (must have joined before)", true), "player", str("player", true, null)
        ));
        // player, group and confirm, all required strings or booleans with no defaults besides
        // confirm's false.
        register("lp_set_player_group", "Set a player's primary group.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Group name", true), "group", str("group", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // target_type is a free string naming player or group, per the description. Four keys are
        // required.
        register("lp_add_permission", "Add a permission node to a player or group.", params(
            str("Player name or group name", true), "target", str("target", true, null),
            str("Target type: player or group", true), "target_type", str("target_type", true, null),
            str("Permission node", true), "permission", str("permission", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same four-key shape as lp_add_permission.
        register("lp_remove_permission", "Remove a permission node from a player or group.", params(
            str("Player name or group name", true), "target", str("target", true, null),
            str("Target type: player or group", true), "target_type", str("target_type", true, null),
            str("Permission node to remove", true), "permission", str("permission", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // A read-only check: player and permission are required, with no confirm.
        register("lp_check_permission", "Check if a player has a specific permission.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Permission node to check", true), "permission", str("permission", true, null)
        ));
        // weight is optional and defaults to 0.
        register("lp_create_group", "Create a new LuckPerms group.", params(
            str("Group name", true), "name", str("name", true, null),
            str("Optional weight (0=default)", false), "weight", num("weight", false, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // name and confirm, both required.
        register("lp_delete_group", "Delete a LuckPerms group.", params(
            str("Group name", true), "name", str("name", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required group string.
        register("lp_list_group_permissions", "List all permission nodes for a LuckPerms group.", params(
            str("Group name", true), "group", str("group", true, null)
        ));
        // weight is required and defaults to 0, unlike the optional weight in lp_create_group.
        register("lp_set_group_weight", "Set the weight of a LuckPerms group.", params(
            str("Group name", true), "group", str("group", true, null),
            str("Weight value (higher = higher priority)", true), "weight", num("weight", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Although the search only reads logs, confirm is required alongside query.
        register("lp_log_search", "Search LuckPerms action logs.", params(
            str("Search query", true), "query", str("query", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // file and confirm, both required.
        register("lp_bulk_update", "Apply a bulk update file to LuckPerms.", params(
            str("Bulk update filename", true), "file", str("file", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Vault =====
        register("vault_get_prefix", "Get a player's chat prefix and suffix.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // type is a free string holding prefix or suffix. Four keys are required.
        register("vault_set_prefix", "Set a player's chat prefix or suffix.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Type: prefix or suffix", true), "type", str("type", true, null),
            str("New value (supports § color codes)", true), "value", str("value", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Oraxen =====
        register("oraxen_list_items", "List all custom items registered in Oraxen.", new LinkedHashMap<>());
        // One required item_id string.
        register("oraxen_get_item_info", "Get detailed info about a specific Oraxen custom item.", params(
            str("Oraxen item ID", true), "item_id", str("item_id", true, null)
        ));
        // amount defaults to 1.
        register("oraxen_give_item", "Give a custom Oraxen item to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Oraxen item ID", true), "item_id", str("item_id", true, null),
            str("Stack amount", false), "amount", num("amount", false, 1)
        ));
        // Lore lines are separated by "|" and enchantments are name:level pairs separated by ",".
        // durability 0 means the default per the text.
        register("oraxen_create_item", "Create a new custom Oraxen item.", params(
            str("Unique item ID (lowercase_with_underscores)", true), "item_id", str("item_id", true, null),
            str("Base Minecraft material", true), "material", str("material", true, null),
            str("Display name with color codes", true), "display_name", str("display_name", true, null),
            str("Lore lines separated by |", false), "lore", str("lore", false, null),
            str("Enchantments as name:level pairs separated by ,", false), "enchantments", str("enchantments", false, null),
            str("Custom max durability (0 = default)", false), "durability", num("durability", false, 0),
            str("Custom model data number", false), "custom_model_data", num("custom_model_data", false, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // item_id and confirm, both required.
        register("oraxen_delete_item", "Delete a custom Oraxen item.", params(
            str("Oraxen item ID to delete", true), "item_id", str("item_id", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // color is a free string; the hex form comes from its description. durability and
        // custom_model_data_start default to 0. set_id, display_name, color and confirm are
        // required.
        register("oraxen_create_armor", "Create a full Oraxen armor set (helmet, chestplate, leggings, boots).", params(
            str("Armor set base ID (lowercase)", true), "set_id", str("set_id", true, null),
            str("Base display name", true), "display_name", str("display_name", true, null),
            str("Hex color for leather armor (e.g. #FF0000)", true), "color", str("color", true, null),
            str("Lore lines separated by |", false), "lore", str("lore", false, null),
            str("Enchantments as name:level", false), "enchantments", str("enchantments", false, null),
            str("Custom durability for all pieces", false), "durability", num("durability", false, 0),
            str("Starting CMD number", false), "custom_model_data_start", num("custom_model_data_start", false, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // hardness defaults to 5, drop_amount to 1 and best_tool to "PICKAXE". Only block_id,
        // display_name and confirm are required.
        register("oraxen_create_block", "Create a custom Oraxen block using the NoteBlock mechanic.", params(
            str("Block ID (lowercase_with_underscores)", true), "block_id", str("block_id", true, null),
            str("Display name", true), "display_name", str("display_name", true, null),
            str("Mining hardness (1-50)", false), "hardness", num("hardness", false, 5),
            str("Oraxen item ID to drop when mined", false), "drop_item", str("drop_item", false, null),
            str("Amount of items to drop", false), "drop_amount", num("drop_amount", false, 1),
            str("Light emission 0-15", false), "light_level", num("light_level", false, 0),
            str("Custom model data", false), "custom_model_data", num("custom_model_data", false, 0),
            str("Best tool: PICKAXE, AXE, SHOVEL, HOE", false), "best_tool", str("best_tool", false, "PICKAXE"),
            str("Lore lines separated by |", false), "lore", str("lore", false, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // barrier, rotatable and drop_self all default to true. material defaults to "PAPER".
        register("oraxen_create_furniture", "Create custom Oraxen furniture (decorative objects).", params(
            str("Furniture ID (lowercase)", true), "furniture_id", str("furniture_id", true, null),
            str("Display name", true), "display_name", str("display_name", true, null),
            str("Base item material", false), "material", str("material", false, "PAPER"),
            str("Place invisible barrier for collision", false), "barrier", bool("barrier", false, true),
            str("Can players rotate it", false), "rotatable", bool("rotatable", false, true),
            str("Drop itself when broken", false), "drop_self", bool("drop_self", false, true),
            str("Light emission 0-15", false), "light_level", num("light_level", false, 0),
            str("Custom model data", false), "custom_model_data", num("custom_model_data", false, 0),
            str("Lore lines separated by |", false), "lore", str("lore", false, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // cook_time defaults to 200 ticks, which is 10 s at 20 ticks per second. pattern applies
        // only to shaped recipes.
        register("oraxen_create_recipe", "Create a crafting recipe for an Oraxen item.", params(
            str("Oraxen item ID this recipe produces", true), "item_id", str("item_id", true, null),
            str("Recipe type: shaped, shapeless, or furnace", true), "type", str("type", true, null),
            str("For shaped: 3 rows separated by comma", false), "pattern", str("pattern", false, null),
            str("Letter=material pairs separated by comma", true), "ingredients", str("ingredients", true, null),
            str("Amount produced per craft", false), "result_amount", num("result_amount", false, 1),
            str("For furnace: cook time in ticks", false), "cook_time", num("cook_time", false, 200),
            str("For furnace: XP given", false), "experience", num("experience", false, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments and has no confirm property.
        register("oraxen_pack_generate", "Trigger generation of the Oraxen resource pack.", new LinkedHashMap<>());
        // One required player string.
        register("oraxen_send_pack", "Send the Oraxen resource pack to a specific player.", params(
            str("Player name", true), "player", str("player", true, null)
        ));

        // ===== Schematics =====
        register("download_schematic", "Download a .schem file from a URL.", params(
            str("Direct URL to a .schem file", true), "url", str("url", true, null),
            str("Filename without extension", true), "filename", str("filename", true, null)
        ));
        // player, filename and confirm are required. The paste location follows the player, per
        // the description, so no coordinates are declared.
        register("paste_schematic", "Paste a downloaded schematic into the world.", params(
            str("Online player: pastes in their world at their position", true), "player", str("player", true, null),
            str("Filename (e.g. castle)", true), "filename", str("filename", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same three-key shape as paste_schematic.
        register("save_schematic", "Save a player's WorldEdit clipboard to a schematic file.", params(
            str("Online player whose clipboard is saved", true), "player", str("player", true, null),
            str("Filename to save as", true), "filename", str("filename", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Database Query =====
        register("query_database", "Execute a raw SQL query via JDBC (SQLite/MySQL). Only SELECT queries are allowed.", params(
            str("JDBC connection string", true), "jdbcUrl", str("jdbcUrl", true, null),
            str("Raw SQL query", true), "query", str("query", true, null)
        ));

        // ===== Advancements =====
        register("grant_advancement", "Grant an advancement to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Advancement key (e.g. story/root)", true), "advancement", str("advancement", true, null)
        ));
        // Unlike grant_advancement, this tool requires confirm, so three keys are required.
        register("revoke_advancement", "Revoke an advancement from a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Advancement key (e.g. story/root)", true), "advancement", str("advancement", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Teams =====
        register("manage_team", "Create, delete or list teams.", params(
            str("Action: create, delete, or list", true), "action", str("action", true, null),
            str("Team name", true), "teamName", str("teamName", true, null),
            str("Optional display name for create", false), "displayName", str("displayName", false, null),
            str("Optional color (e.g. RED)", false), "color", str("color", false, null),
            str("Required if action=delete", false), "confirm", bool("confirm", false, false)
        ));
        // action, teamName and player are required, with no confirm.
        register("team_players", "Add or remove players from a team.", params(
            str("Action: add or remove", true), "action", str("action", true, null),
            str("Team name", true), "teamName", str("teamName", true, null),
            str("Player name", true), "player", str("player", true, null)
        ));

        // ===== Books =====
        register("write_book", "Create a written book and give it to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Book title", true), "title", str("title", true, null),
            str("Book author", true), "author", str("author", true, null),
            str("Array of page texts", true), "pages", str("pages", true, null)
        ));

        // ===== Warps =====
        register("create_warp", "Create a new warp point at a given location.", params(
            str("Warp name", true), "name", str("name", true, null),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0),
            str("Yaw rotation", true), "yaw", num("yaw", true, 0), str("Pitch rotation", true), "pitch", num("pitch", true, 0)
        ));
        // name and confirm, both required.
        register("delete_warp", "Delete a warp.", params(
            str("Warp name", true), "name", str("name", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments.
        register("list_warps", "List all created warps.", new LinkedHashMap<>());
        // player and warpName are required, with no confirm, unlike ess_warp, which uses the key
        // warp and requires confirm.
        register("warp_player", "Teleport a player to a warp.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Warp name", true), "warpName", str("warpName", true, null)
        ));

        // ===== Resource Pack =====
        register("set_resource_pack", "Force a player to download a resource pack from a URL.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Direct URL to a .zip resource pack", true), "url", str("url", true, null),
            str("Optional SHA-1 hash (40 hex chars)", false), "hash", str("hash", false, null)
        ));

        // ===== Citizens NPC =====
        register("create_npc", "Spawn an interactive NPC.", params(
            str("NPC Name", true), "name", str("name", true, null),
            str("Player name to fetch skin from (optional)", false), "skin", str("skin", false, null),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // id defaults to -1, which the number type does not rule out.
        register("delete_npc", "Delete a Citizens NPC by ID.", params(
            str("The integer ID of the NPC", true), "id", num("id", true, -1)
        ));
        // Takes no arguments.
        register("npc_list", "List all NPCs.", new LinkedHashMap<>());
        // id defaults to -1, as in delete_npc.
        register("npc_info", "Get detailed info about a specific NPC.", params(
            str("NPC ID", true), "id", num("id", true, -1)
        ));
        // id defaults to -1, and with world and three coordinates that makes five required keys.
        register("npc_teleport", "Teleport an NPC to a specific location.", params(
            str("NPC ID", true), "id", num("id", true, -1),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // id and message are required. id emits -1 as its default.
        register("npc_speak", "Make an NPC say a message.", params(
            str("NPC ID", true), "id", num("id", true, -1),
            str("Message text", true), "message", str("message", true, null)
        ));
        // The same id-world-xyz shape as npc_teleport. Target coordinates default to 0.
        register("npc_path", "Set an NPC's navigation target to walk to.", params(
            str("NPC ID", true), "id", num("id", true, -1),
            str("World name", true), "world", str("world", true, null),
            str("Target X", true), "x", num("x", true, 0), str("Target Y", true), "y", num("y", true, 0), str("Target Z", true), "z", num("z", true, 0)
        ));

        // ===== DecentHolograms =====
        register("create_hologram", "Create a floating hologram.", params(
            str("Hologram unique name", true), "name", str("name", true, null),
            str("Text lines separated by | (supports § color codes)", true), "lines", str("lines", true, null),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0)
        ));
        // A single required name, with no confirm.
        register("delete_hologram", "Delete a DecentHolograms hologram.", params(
            str("Hologram name", true), "name", str("name", true, null)
        ));
        // Takes no arguments.
        register("hologram_list", "List all holograms.", new LinkedHashMap<>());
        // line is 0-indexed per its description and defaults to 0, while read_file's lines count
        // from 1. Three keys are required.
        register("hologram_edit_line", "Edit a specific line of a hologram.", params(
            str("Hologram name", true), "name", str("name", true, null),
            str("Line number to edit (0-indexed)", true), "line", num("line", true, 0),
            str("New text for the line", true), "text", str("text", true, null)
        ));
        // name, world and three coordinates are required, with coordinates defaulting to 0.
        register("hologram_move", "Move a hologram to a new location.", params(
            str("Hologram name", true), "name", str("name", true, null),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0)
        ));

        // ===== NBT-API =====
        register("nbt_modify_held_item", "Merge raw NBT JSON into the player's currently held item.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Raw NBT JSON object", true), "json", str("json", true, null)
        ));
        // radius defaults to 5.
        register("nbt_modify_entity", "Merge raw NBT JSON into the nearest entity to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Search radius", true), "radius", num("radius", true, 5),
            str("Raw NBT JSON object", true), "json", str("json", true, null)
        ));
        // amount is required and defaults to 1.
        register("nbt_give_item", "Give a player an item with custom NBT JSON attached.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Item material name", true), "material", str("material", true, null),
            str("Item amount", true), "amount", num("amount", true, 1),
            str("Raw NBT JSON object", true), "json", str("json", true, null)
        ));

        // ===== CoreProtect =====
        register("co_lookup_block", "Look up who placed/broke a specific block.", params(
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0),
            str("Time range in seconds (0=all, default: 86400)", false), "time", num("time", false, 86400)
        ));
        // time defaults to 86400 seconds, which is 24 hours; 0 means all time per the text.
        register("co_lookup_player", "Look up all block changes by a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Time range in seconds (0=all, default: 86400)", false), "time", num("time", false, 86400)
        ));
        // radius is declared as a string, unlike the number radius elsewhere. time defaults to
        // 3600 seconds, which is one hour.
        register("co_rollback", "Rollback block changes by a player via CoreProtect.", params(
            str("Player name to rollback (empty = all)", false), "player", str("player", false, null),
            str("Time range in seconds (default: 3600)", false), "time", num("time", false, 3600),
            str("Radius around location (optional)", false), "radius", str("radius", false, null),
            str("World to restrict to (optional)", false), "world", str("world", false, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== Skript =====
        register("sk_list_scripts", "List all .sk scripts in the Skript scripts folder.", new LinkedHashMap<>());
        // name is optional and has no default key; per the text, empty or 'all' reloads
        // everything.
        register("sk_reload_scripts", "Reload Skript scripts.", params(
            str("Script name to reload (without .sk). Empty or 'all' reloads everything", false), "name", str("name", false, null)
        ));
        // One required name, with no confirm.
        register("sk_enable_script", "Enable a Skript script by name.", params(
            str("Script name to enable", true), "name", str("name", true, null)
        ));
        // Mirrors the enable tool: one required name.
        register("sk_disable_script", "Disable a Skript script by name.", params(
            str("Script name to disable", true), "name", str("name", true, null)
        ));
        // name may carry the .sk suffix or not, per its description.
        register("sk_get_script", "Read the full content of a Skript .sk script file.", params(
            str("Script name (with or without .sk)", true), "name", str("name", true, null)
        ));
        // The same one-name shape as the previous tool.
        register("sk_script_info", "Get info about a Skript script.", params(
            str("Script name (with or without .sk)", true), "name", str("name", true, null)
        ));
        // name, content and confirm are required. content carries the whole script text as one
        // string.
        register("sk_create_script", "Create a new .sk script file.", params(
            str("Script name (with or without .sk)", true), "name", str("name", true, null),
            str("Full script content", true), "content", str("content", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // name and confirm, both required.
        register("sk_delete_script", "Delete a .sk script file.", params(
            str("Script name (with or without .sk)", true), "name", str("name", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments.
        register("sk_list_variables", "List all Skript variables (parsed, name=value format).", new LinkedHashMap<>());
        // Takes no arguments.
        register("sk_list_variables_csv", "Get the raw Skript variables.csv file content.", new LinkedHashMap<>());
        // One required name string.
        register("sk_get_variable", "Get the value of a Skript variable.", params(
            str("Variable name", true), "name", str("name", true, null)
        ));
        // value is a string whatever the variable holds. Three keys are required.
        register("sk_set_variable", "Set a Skript variable value.", params(
            str("Variable name", true), "name", str("name", true, null),
            str("Value to set", true), "value", str("value", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // filter is optional with no default key, so "required" is empty.
        register("sk_list_functions", "List all Skript function definitions found in .sk scripts.", params(
            str("Optional filter text to match function names", false), "filter", str("filter", false, null)
        ));
        // args is required, so the key must be present even for a function with no arguments.
        // Values are separated by |, per its description.
        register("sk_run_function", "Execute a Skript function.", params(
            str("Function name", true), "name", str("name", true, null),
            str("Arguments separated by | (pipe)", true), "args", str("args", true, null)
        ));
        // Takes no arguments.
        register("sk_list_addons", "List installed Skript addons.", new LinkedHashMap<>());
        // Takes no arguments.
        register("sk_info", "Get comprehensive Skript info.", new LinkedHashMap<>());
        // Takes no arguments.
        register("sk_num_variables", "Get the total number of Skript variables.", new LinkedHashMap<>());
        // name and confirm, both required.
        register("sk_delete_variable", "Delete a Skript variable.", params(
            str("Variable name to delete", true), "name", str("name", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // name is passed without the :* suffix, per its description.
        register("sk_list_list_variable", "List all subkeys of a Skript list variable.", params(
            str("List variable name (without :*)", true), "name", str("name", true, null)
        ));
        // One required name string.
        register("sk_get_function_info", "Get detailed info about a Skript function.", params(
            str("Function name", true), "name", str("name", true, null)
        ));

        // ===== EssentialsX extras =====
        register("ess_list_kits", "List all available EssentialsX kits.", new LinkedHashMap<>());
        // player, kit and confirm, all required.
        register("ess_kit", "Give a kit to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Kit name", true), "kit", str("kit", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments.
        register("ess_list_warps", "List all EssentialsX warps.", new LinkedHashMap<>());
        // Requires confirm and uses the key warp, while warp_player uses warpName and needs no
        // confirm.
        register("ess_warp", "Teleport a player to an EssentialsX warp.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Warp name", true), "warp", str("warp", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player and confirm, both required.
        register("ess_fly", "Toggle flight mode for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same player-plus-confirm shape as ess_fly.
        register("ess_heal", "Heal a player to full health.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Player-plus-confirm again.
        register("ess_god", "Toggle god mode for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Player-plus-confirm again.
        register("ess_feed", "Feed a player to full hunger.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // minutes defaults to 0, which means indefinite per the text. reason defaults to
        // "Muted".
        register("ess_mute", "Mute a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Duration in minutes (0 = indefinite)", false), "minutes", num("minutes", false, 0),
            str("Mute reason", false), "reason", str("reason", false, "Muted"),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Player-plus-confirm, without the minutes and reason properties of ess_mute.
        register("ess_unmute", "Unmute a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same two-key schema as clear_inventory.
        register("ess_clear_inventory", "Clear a player's inventory.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player, target and confirm, all required.
        register("ess_tp", "Teleport a player to another player.", params(
            str("Player to teleport", true), "player", str("player", true, null),
            str("Target player", true), "target", str("target", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Uses source for the destination player and player for the one who moves, per the
        // descriptions.
        register("ess_tphere", "Teleport another player to you.", params(
            str("Target player to teleport", true), "player", str("player", true, null),
            str("Your player name", true), "source", str("source", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Requires confirm, unlike the plain broadcast tool.
        register("ess_broadcast", "Broadcast a message via EssentialsX.", params(
            str("Message to broadcast", true), "message", str("message", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The property named days holds the count in whatever unit is given. With the defaults
        // (30, unit "d") that is 30 days, and with unit "h" it is 30 hours.
        register("ess_tempban", "Temporarily ban a player via EssentialsX.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Ban reason", false), "reason", str("reason", false, "Banned"),
            str("Duration", false), "days", num("days", false, 30),
            str("Time unit: d=days, h=hours, m=minutes", false), "unit", str("unit", false, "d"),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // home is optional with no default key, and there is no confirm.
        register("ess_home", "Teleport a player to their home.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Home name (empty = default home)", false), "home", str("home", false, null)
        ));
        // The home key here is name, while ess_del_home uses home.
        register("ess_set_home", "Set a home for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Home name", true), "name", str("name", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Uses the key home, unlike ess_set_home's name. Three keys are required.
        register("ess_del_home", "Delete a home from a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Home name to delete", true), "home", str("home", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required player string.
        register("ess_list_homes", "List all homes for a player.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // player and confirm, both required.
        register("ess_back", "Teleport a player back to their last location.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // x, y and z all default to 0, including y, unlike teleport_player's 64.
        register("ess_tppos", "Teleport a player to specific coordinates via EssentialsX.", params(
            str("Player name", true), "player", str("player", true, null),
            str("X coordinate", true), "x", num("x", true, 0), str("Y coordinate", true), "y", num("y", true, 0), str("Z coordinate", true), "z", num("z", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player and confirm, both required.
        register("ess_repair", "Repair the item a player is holding.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player and confirm, both required.
        register("ess_hat", "Place the item in a player's hand on their head.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // speed defaults to 0.2 on a 0-1 scale.
        register("ess_speed", "Set a player's fly or walk speed.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Type: fly or walk", true), "type", str("type", true, null),
            str("Speed value (0-1)", true), "speed", num("speed", true, 0.2),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player, nick and confirm, all required.
        register("ess_nick", "Set a nickname for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Nickname (supports color codes)", true), "nick", str("nick", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player and message are required, with no confirm.
        register("ess_msg", "Send a message as console to a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Message text", true), "message", str("message", true, null)
        ));
        // player and confirm, both required.
        register("ess_afk", "Toggle AFK status for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player and confirm, both required.
        register("ess_spawn", "Teleport a player to the spawn point.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // No player property is declared, so confirm is the only key.
        register("ess_set_spawn", "Set the server spawn point to your current location.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // page defaults to 1.
        register("ess_balance_top", "List the top player balances via EssentialsX.", params(
            str("Page number", false), "page", num("page", false, 1)
        ));

        // ===== GriefPrevention =====
        register("gp_list_claims", "List all claims in a world.", params(
            str("World name (optional)", false), "world", str("world", false, null)
        ));
        // claim_id is a string so it can hold either an ID or a name, per its description.
        register("gp_get_claim", "Get info about a GriefPrevention claim.", params(
            str("Claim ID or name", true), "claim_id", str("claim_id", true, null)
        ));
        // The Y keys are described as lower and upper bounds. Nine keys are required: player,
        // world, six coordinates and confirm.
        register("gp_create_claim", "Create a GriefPrevention claim for a player.", params(
            str("Owner player name", true), "player", str("player", true, null),
            str("World name", true), "world", str("world", true, null),
            str("Corner 1 X", true), "x1", num("x1", true, 0),
            str("Lower Y", true), "y1", num("y1", true, 0),
            str("Corner 1 Z", true), "z1", num("z1", true, 0),
            str("Corner 2 X", true), "x2", num("x2", true, 0),
            str("Upper Y", true), "y2", num("y2", true, 0),
            str("Corner 2 Z", true), "z2", num("z2", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // claim_id and confirm, both required.
        register("gp_delete_claim", "Delete a GriefPrevention claim.", params(
            str("Claim ID", true), "claim_id", str("claim_id", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // player, claim_id and confirm, all required.
        register("gp_trust", "Trust a player to a GriefPrevention claim.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Claim ID", true), "claim_id", str("claim_id", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // The same three-key shape as gp_trust.
        register("gp_untrust", "Untrust a player from a GriefPrevention claim.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Claim ID", true), "claim_id", str("claim_id", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required player string.
        register("gp_player_claims", "List all claims owned by a specific player.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // Only X and Z corners are taken, so six keys are required: claim_id, four coordinates and
        // confirm.
        register("gp_adjust_claim", "Resize a GriefPrevention claim by extending its corners.", params(
            str("Claim ID", true), "claim_id", str("claim_id", true, null),
            str("New corner 1 X", true), "x1", num("x1", true, 0),
            str("New corner 1 Z", true), "z1", num("z1", true, 0),
            str("New corner 2 X", true), "x2", num("x2", true, 0),
            str("New corner 2 Z", true), "z2", num("z2", true, 0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // claim_id, flag, value and confirm, all required.
        register("gp_set_claim_flag", "Set a flag on a GriefPrevention claim.", params(
            str("Claim ID", true), "claim_id", str("claim_id", true, null),
            str("Flag name (e.g. pvp, mobspawning)", true), "flag", str("flag", true, null),
            str("Flag value (allow/deny)", true), "value", str("value", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== MythicMobs =====
        register("mm_list_mobs", "List all configured MythicMobs mobs.", new LinkedHashMap<>());
        // amount defaults to 1 and is capped at 100 per the text.
        register("mm_spawn_mob", "Spawn a MythicMob at a location.", params(
            str("MythicMob internal name", true), "mob_name", str("mob_name", true, null),
            str("World name", true), "world", str("world", true, null),
            str("X coordinate", true), "x", num("x", true, 0),
            str("Y coordinate", true), "y", num("y", true, 0),
            str("Z coordinate", true), "z", num("z", true, 0),
            str("Number to spawn (max: 100)", false), "amount", num("amount", false, 1),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required mob_name string.
        register("mm_mob_info", "Get detailed info about a MythicMob.", params(
            str("MythicMob name", true), "mob_name", str("mob_name", true, null)
        ));
        // Confirm-only schema.
        register("mm_reload", "Reload MythicMobs configuration files.", params(
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));

        // ===== DiscordSRV =====
        register("ds_broadcast", "Send a message to a Discord channel.", params(
            str("Channel name (optional, e.g. global)", false), "channel", str("channel", false, null),
            str("Message to send", true), "message", str("message", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required player string, with no confirm.
        register("ds_lookup", "Lookup a player's linked Discord account.", params(
            str("Player name", true), "player", str("player", true, null)
        ));

        // ===== UnlimitedNameTags =====
        register("unt_refresh", "Force refresh a player's nametag.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // One required player.
        register("unt_show", "Show a player's hidden nametag.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // The same one-player shape as unt_show.
        register("unt_hide", "Hide a player's nametag.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // player, text and confirm, all required.
        register("unt_set_forced_nametag", "Set a forced nametag text for a player.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Nametag text", true), "text", str("text", true, null),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // One required player and no confirm, unlike the set tool above.
        register("unt_clear_forced_nametag", "Clear a player's forced nametag.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // One required player.
        register("unt_has_override", "Check if a player has an active nametag override.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // One required player and no confirm.
        register("unt_remove_override", "Remove a player's nametag override.", params(
            str("Player name", true), "player", str("player", true, null)
        ));
        // scale defaults to 1.0.
        register("unt_set_scale", "Set a player's nametag scale.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Scale value", true), "scale", num("scale", true, 1.0),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // seethrough is required and defaults to false.
        register("unt_set_seethrough", "Toggle nametag see-through (visible through blocks).", params(
            str("Player name", true), "player", str("player", true, null),
            str("See-through enabled", true), "seethrough", bool("seethrough", true, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // shadow is required and defaults to false.
        register("unt_set_shadow", "Toggle nametag drop shadow.", params(
            str("Player name", true), "player", str("player", true, null),
            str("Shadow enabled", true), "shadow", bool("shadow", true, false),
            str("Must be true", true), "confirm", bool("confirm", true, false)
        ));
        // Takes no arguments.
        register("unt_info", "Get UnlimitedNameTags plugin info and available tools.", new LinkedHashMap<>());

        // ===== Spark Profiler =====
        register("spark_profiler", "Start, stop, or get info from the Spark profiler.", params(
            str("Action: start, stop, info, or health", true), "action", str("action", true, null)
        ));

        // ===== Integrations =====
        register("list_integrations", "Auto-detect all installed plugins and show which ones AlvoVio can integrate with.",
            new LinkedHashMap<>());
    }

    /**
     * The entry point for readers. On the first call it runs generateAll under a lock, and on
     * every call it returns a read-only view of the shared map.
     */
    public static Map<String, ToolSchema> getSchemas() {
        // Locks on SCHEMAS itself, so any other code that synchronises on the same map would wait
        // while generation runs here.
        synchronized (SCHEMAS) {
            // Checked under the lock, so a second caller waits for the first one's generateAll
            // and then sees every entry it added.
            if (SCHEMAS.isEmpty()) {
                // Runs with the lock held, so all of its register calls finish before another
                // caller can test isEmpty. If it threw partway, the entries already added would
                // leave the map non-empty, and later calls would return that partial set without
                // running generateAll again.
                generateAll();
            }
        }
        // Returned outside the lock as an unmodifiable view, not a copy. Calling put or remove
        // through it throws UnsupportedOperationException, while later writes to SCHEMAS show
        // through the view.
        return Collections.unmodifiableMap(SCHEMAS);
    }

    /**
     * Goes through getSchemas, so the first lookup by name also triggers generation. An unknown
     * name, or null, yields null because the map holds no such key.
     */
    public static ToolSchema getSchema(String name) {
        return getSchemas().get(name);
    }
}
