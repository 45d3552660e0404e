package com.alvovio.mcp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Routes JSON-RPC method names to the protocol, tool, resource and prompt handlers. Everything
 * except initialize and notifications/initialized requires a session that has been marked
 * initialized. A null resource or prompt handler means that feature is switched off: its methods
 * are then not found.
 */
public class McpDispatcher {

    private final McpProtocolHandler protocol;
    private final McpToolHandler tools;
    private final McpResourceHandler resources;
    private final McpPromptHandler prompts;
    private final McpSessionManager sessionManager;

    public McpDispatcher(McpProtocolHandler protocol, McpToolHandler tools,
                         McpResourceHandler resources, McpPromptHandler prompts,
                         McpSessionManager sessionManager) {
        this.protocol = protocol;
        this.tools = tools;
        this.resources = resources;
        this.prompts = prompts;
        this.sessionManager = sessionManager;
    }

    /** Entry point without a session; dispatches with a null session. */
    @Deprecated
    public JsonObject dispatch(String method, JsonObject params, JsonElement id, String remoteAddr) {
        return dispatch(method, params, id, remoteAddr, null);
    }

    /**
     * Dispatch an MCP method for the given session.
     *
     * @param method     JSON-RPC method name (e.g. "tools/call")
     * @param params     JSON-RPC params object
     * @param id         JSON-RPC id (may be null for notifications)
     * @param remoteAddr client address, passed on to tool calls
     * @param session    session of the caller, or null
     */
    public JsonObject dispatch(String method, JsonObject params, JsonElement id, String remoteAddr, McpSession session) {
        try {
            // A null method makes the String switch throw NullPointerException. The generic catch
            // below reports it as -32000.
            if ((resources == null && method.startsWith("resources/")) || (prompts == null && method.startsWith("prompts/")))
                throw new IllegalArgumentException("Method not found: " + method);
            switch (method) {
                case "initialize": {
                    // protocolVersion is optional; default to "2024-11-05" when missing.
                    String requestedVersion = (params != null && params.has("protocolVersion")
                            && params.get("protocolVersion").isJsonPrimitive())
                            ? params.get("protocolVersion").getAsString()
                            : "2024-11-05";
                    com.google.gson.JsonElement clientInfo = (params != null && params.has("clientInfo"))
                            ? params.get("clientInfo") : null;
                    // A new session is created on every initialize, regardless of the session
                    // argument.
                    McpSession newSession = sessionManager.create(requestedVersion, clientInfo);
                    // JSON-RPC handshake completes via notifications/initialized.
                    JsonObject resp = protocol.initialize(id, params);
                    // Expose the new session id in the result.
                    if (resp.has("result")) {
                        // The sessionId is added only to a successful result, not to an error
                        // response.
                        resp.getAsJsonObject("result").addProperty("sessionId", newSession.getSessionId());
                    }
                    return resp;
                }
                case "notifications/initialized":
                    // Without a session, the notification still gets an empty result, and nothing
                    // is marked.
                    if (session != null) session.markInitialized();
                    return McpJsonRpc.result(id, new JsonObject());
                case "tools/list":
                    return requireInitialized(session, id, () -> tools.list(id));
                case "tools/call":
                    return requireInitialized(session, id, () -> tools.call(id, params, remoteAddr));
                case "resources/list":
                    return requireInitialized(session, id, () -> resources.list(id));
                case "resources/read":
                    return requireInitialized(session, id, () -> resources.read(id, params));
                case "prompts/list":
                    return requireInitialized(session, id, () -> prompts.list(id));
                case "prompts/get":
                    return requireInitialized(session, id, () -> prompts.get(id, params));
                default:
                    throw new IllegalArgumentException("Method not found: " + method);
            }
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException thrown directly in this method maps to -32601.
            // Exceptions from handlers are wrapped by requireInitialized and end up as -32000.
            return McpJsonRpc.error(id, -32601, e.getMessage());
        } catch (Exception e) {
            // For wrapped handler exceptions, the message is the cause's toString(), so it
            // includes the cause's class name.
            return McpJsonRpc.error(id, -32000, e.getMessage());
        }
    }

    /**
     * Lets the handler lambdas throw checked exceptions.
     */
    @FunctionalInterface
    interface ThrowingSupplier { JsonObject get() throws Exception; }

    private JsonObject requireInitialized(McpSession session, JsonElement id, ThrowingSupplier action) {
        if (session == null || !session.isInitialized()) {
            // Returned as a response, not thrown, so the catch blocks above never see it.
            return McpJsonRpc.error(id, -32002, "Server not initialized");
        }
        try {
            return action.get();
        } catch (Exception e) {
            // propagate to outer try/catch by rethrowing as runtime
            throw new RuntimeException(e);
        }
    }
}
