/*
 * Builds the result of the JSON-RPC initialize call: the negotiated protocol version, the
 * advertised capabilities and server identity, plus the client's own clientInfo echoed back when
 * it was sent.
 */
package com.alvovio.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.bukkit.plugin.java.JavaPlugin;

public class McpProtocolHandler {

    /** MCP protocol revision this build speaks. */
    public static final String SUPPORTED_PROTOCOL_VERSION = "2024-11-05";

    /**
     * Used only to read the plugin's version for serverInfo.
     */
    private final JavaPlugin plugin;

    public McpProtocolHandler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public JsonObject initialize(JsonElement id, JsonObject params) {
        // Negotiate: use the client's requested version when it matches the supported one,
        // otherwise answer with the supported version instead of rejecting.
        String negotiated = SUPPORTED_PROTOCOL_VERSION;
        com.google.gson.JsonElement clientInfoEcho = null;
        if (params != null) {
            if (params.has("protocolVersion") && params.get("protocolVersion").isJsonPrimitive()
                    && SUPPORTED_PROTOCOL_VERSION.equals(params.get("protocolVersion").getAsString())) {
                negotiated = params.get("protocolVersion").getAsString();
            }
            if (params.has("clientInfo")) {
                clientInfoEcho = params.get("clientInfo");
            }
        }

        JsonObject caps = new JsonObject();
        // Tools, resources and prompts are always advertised as empty capability objects, with no
        // per-feature options.
        caps.add("tools", new JsonObject());
        caps.add("resources", new JsonObject());
        caps.add("prompts", new JsonObject());

        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("name", "AlvoVio");
        serverInfo.addProperty("version", plugin.getDescription().getVersion());

        JsonObject result = new JsonObject();
        result.addProperty("protocolVersion", negotiated);
        result.add("capabilities", caps);
        result.add("serverInfo", serverInfo);
        // clientInfo is copied as received, whatever JSON type the client sent.
        if (clientInfoEcho != null) result.add("clientInfo", clientInfoEcho);
        return McpJsonRpc.result(id, result);
    }
}
