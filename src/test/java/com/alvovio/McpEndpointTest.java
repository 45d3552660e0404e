/*
 * Exercises the JSON-RPC endpoint over HTTP on one TestServer that all three tests share. It
 * covers the initialize handshake and its session header, the gate that holds back other methods
 * until the initialized notification arrives, and the error codes for bad methods and bad bodies.
 * It also checks that the tool catalogue is complete and how tools/call failures map to error
 * codes. The predicate passed to start accepts no name and no settings are passed, so every test
 * sees the same plain server.
 */
package com.alvovio;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** J6 session handshake, J7 tools/list, J8 tools/call dispatch. */
class McpEndpointTest {
    /**
     * Started once before all tests and closed after them, so state left by one test, such as
     * metrics counts, is visible to the others.
     */
    static TestServer ts;

    @BeforeAll
    static void up() throws Exception { ts = TestServer.start(n -> false, Map.of()); }

    @AfterAll
    static void down() { ts.close(); }

    /**
     * Assumes the body is a JSON object; Gson throws if the body is any other JSON value.
     */
    static JsonObject parse(HttpResponse<String> r) { return JsonParser.parseString(r.body()).getAsJsonObject(); }

    @Test
    void sessionHandshakeAndProtocolErrors() throws Exception {
        String auth = "Bearer " + TestServer.TOKEN;
        HttpResponse<String> init = ts.post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2024-11-05\"}}",
                "Authorization", auth);
        // orElseThrow fails the test if initialize sends no session header, and the same id must
        // come back in result.sessionId.
        String sid = init.headers().firstValue("Mcp-Session-Id").orElseThrow();
        JsonObject result = parse(init).getAsJsonObject("result");
        assertEquals(sid, result.get("sessionId").getAsString());
        assertEquals("AlvoVio", result.getAsJsonObject("serverInfo").get("name").getAsString());

        String list = "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}";
        // A missing session header and an unknown session id are both refused at the HTTP level
        // with 400, not with a JSON-RPC error.
        assertEquals(400, ts.post(list, "Authorization", auth).statusCode());
        assertEquals(400, ts.post(list, "Authorization", auth, "Mcp-Session-Id", "nope").statusCode());
        // The session is valid but has not yet sent notifications/initialized, so tools/list gets
        // -32002. Calls must therefore go in the order initialize, the initialized notification,
        // then other methods.
        assertEquals(-32002, parse(ts.post(list, "Authorization", auth, "Mcp-Session-Id", sid))
                .getAsJsonObject("error").get("code").getAsInt());

        // The notification carries no id, so its response is not checked.
        ts.post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}", "Authorization", auth, "Mcp-Session-Id", sid);
        assertTrue(parse(ts.post(list, "Authorization", auth, "Mcp-Session-Id", sid)).has("result"));
        // -32601 is the JSON-RPC code for an unknown method and -32700 for unparseable JSON. Even
        // the malformed body gets a JSON object back carrying the error.
        assertEquals(-32601, parse(ts.post("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"no/such\"}", "Authorization", auth, "Mcp-Session-Id", sid))
                .getAsJsonObject("error").get("code").getAsInt());
        assertEquals(-32700, parse(ts.post("{not json", "Authorization", auth, "Mcp-Session-Id", sid))
                .getAsJsonObject("error").get("code").getAsInt());
        // ping answers in tool-result shape, with its first content item holding the text pong.
        assertEquals("pong", parse(ts.post("{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"ping\"}", "Authorization", auth, "Mcp-Session-Id", sid))
                .getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString());
    }

    @Test
    void toolsListHasEveryToolWithItsSchema() throws Exception {
        var tools = ts.rpc("tools/list", null).getAsJsonObject("result").getAsJsonArray("tools");
        // The count is exact, so adding or removing a tool means changing 283 here.
        assertEquals(283, tools.size());
        for (var t : tools) {
            JsonObject o = t.getAsJsonObject();
            // The tool name is the failure message, so a wrong schema type names the tool at
            // fault.
            assertEquals("object", o.getAsJsonObject("inputSchema").get("type").getAsString(), o.get("name").getAsString());
            if (o.get("name").getAsString().equals("read_console"))
                assertEquals("Number of lines to retrieve", o.getAsJsonObject("inputSchema").getAsJsonObject("properties")
                        .getAsJsonObject("lines").get("description").getAsString());
        }
    }

    @Test
    void toolsCallAnswersUnderTheRequestIdWithItsErrorCodes() throws Exception {
        // ts.call answers under id 7 for both a success and an error.
        JsonObject ok = ts.call("server_info");
        assertEquals(7, ok.get("id").getAsInt());
        String info = ok.getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
        assertTrue(info.contains("worlds=2"), info);

        JsonObject unknown = ts.call("no_such_tool");
        assertEquals(7, unknown.get("id").getAsInt());
        // An unknown tool name is reported as -32602, not as an unknown method.
        assertEquals(-32602, unknown.getAsJsonObject("error").get("code").getAsInt());
        // Under this server's settings, fill_area is refused with -32603. A read_file path that
        // climbs out of the root gets its own code, -32604.
        assertEquals(-32603, ts.errorCode("fill_area", "x1", 0, "y1", 0, "z1", 0, "x2", 1, "y2", 1, "z2", 1, "block", "STONE"));
        assertEquals(-32604, ts.errorCode("read_file", "path", "../../../etc/passwd"));
        // The metrics text lists server_info because it was called earlier in this same test, so
        // this check must stay after that call.
        assertTrue(ts.text("metrics").contains("server_info"));
    }
}
