/*
 * Builds JSON-RPC 2.0 response objects: result and error both start from one shared envelope that
 * carries the protocol version and the request id, then attach their own payload under their own
 * key.
 */
package com.alvovio.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Builds JSON-RPC 2.0 response envelopes for the mcp handlers.
 */
final class McpJsonRpc {

    private McpJsonRpc() {}

    static JsonObject result(JsonElement id, JsonObject result) {
        JsonObject o = envelope(id);
        o.add("result", result);
        return o;
    }

    static JsonObject error(JsonElement id, int code, String message) {
        JsonObject o = envelope(id);
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        o.add("error", e);
        return o;
    }

    private static JsonObject envelope(JsonElement id) {
        JsonObject o = new JsonObject();
        o.addProperty("jsonrpc", "2.0");
        // A null id becomes JSON null, so the id key is present in every response.
        o.add("id", id == null ? JsonNull.INSTANCE : id);
        return o;
    }
}
