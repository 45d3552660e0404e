package com.alvovio.mcp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.BiFunction;

/**
 * Answers tools/list from McpToolSchema and hands tools/call to the executor (the HTTP server's
 * tool switch), wrapping its result as the response for the request id.
 */
public class McpToolHandler {

    private final BiFunction<JsonObject, String, JsonObject> executor;

    public McpToolHandler(BiFunction<JsonObject, String, JsonObject> executor) {
        this.executor = executor;
    }

    public JsonObject list(JsonElement id) {
        JsonArray tools = new JsonArray();
        for (McpToolSchema.ToolSchema s : McpToolSchema.getSchemas().values()) {
            JsonObject t = new JsonObject();
            t.addProperty("name", s.name());
            t.addProperty("description", s.description());
            t.add("inputSchema", s.inputSchema());
            tools.add(t);
        }
        JsonObject result = new JsonObject();
        result.add("tools", tools);
        return McpJsonRpc.result(id, result);
    }

    public JsonObject call(JsonElement id, JsonObject params, String remoteAddr) {
        JsonObject r = executor.apply(params, remoteAddr);
        // The executor returns either a bare tool result or a complete error envelope; the
        // error is answered under the request's id.
        if (r.has("error") && r.get("error").isJsonObject()) {
            JsonObject e = r.getAsJsonObject("error");
            return McpJsonRpc.error(id, e.get("code").getAsInt(), e.get("message").getAsString());
        }
        return McpJsonRpc.result(id, r);
    }
}
