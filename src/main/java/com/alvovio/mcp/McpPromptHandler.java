/*
 * Holds a fixed set of prompt templates and serves them as JSON-RPC results, either as a listing
 * or as one rendered prompt. The constructor registers the templates into a LinkedHashMap keyed by
 * name, so list reports them in registration order. get looks a template up by name and collects a
 * string for each argument the template declares. It strips quote and angle characters from each
 * value, feeds the map to the template's builder and returns the text as a single user message.
 */
package com.alvovio.mcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public class McpPromptHandler {

    private final Map<String, PromptDef> prompts = new LinkedHashMap<>();

    public McpPromptHandler() {
        register("summarize_world", "Describe the current state of world <world>",
                Map.of("world", "World name"),
                args -> "Describe the current state of the Minecraft world '" + args.get("world") +
                        "'. Include the time of day, active weather, notable structures, and any recent events players should know about.");

        register("help_player", "Find and help a specific player",
                Map.of("player", "Player name"),
                args -> "The player '" + args.get("player") + "' needs help in Minecraft. " +
                        "Find them, assess their situation, and provide assistance. " +
                        "They may be lost, under attack, or need resources.");

        register("build_schematic", "Place a schematic at coordinates",
                Map.of("schematic", "Schematic name", "world", "World name", "x", "X coordinate",
                        "y", "Y coordinate", "z", "Z coordinate"),
                args -> "Place the schematic '" + args.get("schematic") + "' in world '" + args.get("world") +
                        "' at coordinates (" + args.get("x") + ", " + args.get("y") + ", " + args.get("z") +
                        "). Verify the area is clear before building.");

        // Declares no arguments, so get passes an empty map and the builder ignores it.
        register("server_health", "Diagnose server performance", Map.of(),
                args -> "Analyze the Minecraft server performance. " +
                        "Check TPS, memory usage, player count, chunk loading, and identify any bottlenecks or issues " +
                        "that need attention.");

        register("player_report", "Generate a detailed player report",
                Map.of("player", "Player name"),
                args -> "Generate a comprehensive report for player '" + args.get("player") +
                        "'. Include their inventory, location, health, statistics, permissions, and any recent actions.");
    }

    /**
     * put replaces any earlier template with the same name and keeps that name's original position
     * in the map.
     */
    private void register(String name, String description, Map<String, String> args,
                          java.util.function.Function<Map<String, String>, String> builder) {
        prompts.put(name, new PromptDef(name, description, args, builder));
    }

    public JsonObject list(JsonElement id) {
        JsonArray arr = new JsonArray();
        for (PromptDef p : prompts.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.name);
            o.addProperty("description", p.description);
            JsonArray args = new JsonArray();
            // Argument order comes from Map.of, which has no defined iteration order.
            for (Map.Entry<String, String> e : p.args.entrySet()) {
                JsonObject a = new JsonObject();
                a.addProperty("name", e.getKey());
                a.addProperty("description", e.getValue());
                // Every argument is advertised as required, although get substitutes an empty
                // string for any that is missing.
                a.addProperty("required", true);
                args.add(a);
            }
            o.add("arguments", args);
            arr.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("prompts", arr);
        return McpJsonRpc.result(id, result);
    }

    public JsonObject get(JsonElement id, JsonObject params) {
        // A missing name becomes the empty string, which matches no template and so ends in the
        // -32011 error.
        String name = params.has("name") ? params.get("name").getAsString() : "";
        PromptDef p = prompts.get(name);
        if (p == null) return McpJsonRpc.error(id, -32011, "Prompt not found: " + name);

        JsonObject arguments = (params.has("arguments") && params.get("arguments").isJsonObject())
                ? params.getAsJsonObject("arguments") : new JsonObject();
        Map<String, String> argMap = new HashMap<>();
        // Only the declared argument keys are read; extra entries in arguments are ignored.
        for (String key : p.args.keySet()) {
            String value = arguments.has(key) ? arguments.get(key).getAsString() : "";
            // Removes <, >, double and single quotes, so O'Brien<3> becomes OBrien3 before it is
            // spliced into the text.
            value = value.replaceAll("[<>\"']", "");
            argMap.put(key, value);
        }
        String text = p.builder.apply(argMap);

        JsonObject msg = new JsonObject();
        msg.addProperty("role", "user");
        JsonObject content = new JsonObject();
        content.addProperty("type", "text");
        content.addProperty("text", text);
        msg.add("content", content);

        JsonArray messages = new JsonArray();
        messages.add(msg);

        JsonObject result = new JsonObject();
        result.addProperty("description", p.description);
        result.add("messages", messages);
        return McpJsonRpc.result(id, result);
    }

    private record PromptDef(String name, String description, Map<String, String> args,
                             java.util.function.Function<Map<String, String>, String> builder) {}
}
