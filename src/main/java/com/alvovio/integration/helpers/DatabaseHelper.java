package com.alvovio.integration.helpers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

/**
 * Database query execution helper with SSRF protection and read-only enforcement.
 */
public class DatabaseHelper {

    static {
        try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) { }
        try { Class.forName("com.mysql.cj.jdbc.Driver"); } catch (ClassNotFoundException ignored) { }
    }

    /**
     * Execute a SELECT query against a database via JDBC.
     * Only allows read-only queries and local/localhost connections to prevent SSRF.
     */
    public static String queryDatabase(String jdbcUrl, String query) throws Exception {
        // Validate JDBC URL: only allow local/localhost connections to prevent SSRF
        if (!isAllowedJdbcUrl(jdbcUrl)) {
            throw new IllegalArgumentException("JDBC URL not allowed. Only local/localhost database connections are permitted.");
        }

        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("Query cannot be empty.");
        }

        // Block timing-based attack vectors
        String upperQuery = query.trim().toUpperCase();
        String[] blockedTimingFunctions = {
            "BENCHMARK(", "SLEEP(", "WAITFOR DELAY", "PG_SLEEP(", "DBMS_LOCK.SLEEP(",
            "GET_LOCK(", "RELEASE_LOCK(", "ADDDATE(", "SUBDATE(", "TIMEOUT(",
            "DELAY(", "QUEUEITQUEUE"
        };
        for (String blocked : blockedTimingFunctions) {
            if (upperQuery.contains(blocked)) {
                throw new IllegalStateException("Query contains blocked function/keyword: " + blocked.replace("(", "") +
                        ". Timing-based attack vectors are not permitted.");
            }
        }

        // Only allow SELECT queries (read-only enforcement)
        boolean isReadOnly = upperQuery.startsWith("SELECT");
        if (upperQuery.startsWith("EXPLAIN") || upperQuery.startsWith("PRAGMA")) {
            throw new IllegalStateException("EXPLAIN and PRAGMA queries are not permitted.");
        } else if (!isReadOnly) {
            throw new IllegalStateException("Only SELECT queries are allowed. Modifying queries are not permitted.");
        }

        // sqlite-jdbc refuses setReadOnly on an open connection; it takes read-only (open_mode 1) only when opening.
        java.util.Properties props = new java.util.Properties();
        if (jdbcUrl.toLowerCase().startsWith("jdbc:sqlite:")) props.setProperty("open_mode", "1");
        try (Connection conn = DriverManager.getConnection(jdbcUrl, props)) {
            try (Statement stmt = conn.createStatement()) {
                // Enforce read-only with a read-only transaction: the database then refuses any
                // write, also one in a further statement of the same query
                if (isReadOnly) {
                    conn.setReadOnly(true);
                    conn.setAutoCommit(false);
                }
                stmt.setQueryTimeout(30);
                boolean isResultSet = stmt.execute(query);
                if (isResultSet) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        ResultSetMetaData meta = rs.getMetaData();
                        int columns = meta.getColumnCount();
                        JsonArray arr = new JsonArray();
                        while (rs.next()) {
                            JsonObject obj = new JsonObject();
                            for (int i = 1; i <= columns; i++) {
                                Object val = rs.getObject(i);
                                String label = meta.getColumnLabel(i);
                                if (val == null) obj.add(label, null);
                                else obj.addProperty(label, val.toString());
                            }
                            arr.add(obj);
                        }
                        return "Query returned " + arr.size() + " rows:\n" + arr.toString();
                    }
                } else {
                    int count = stmt.getUpdateCount();
                    return "Query executed successfully. Rows affected: " + count;
                }
            }
        }
    }

    /**
     * Validate that a JDBC URL only points to a local/localhost database.
     * Prevents SSRF attacks by blocking connections to remote hosts.
     */
    static boolean isAllowedJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) return false;

        String lower = jdbcUrl.toLowerCase();

        // SQLite file-based - only allow relative paths without traversal
        if (lower.startsWith("jdbc:sqlite:")) {
            String path = jdbcUrl.substring("jdbc:sqlite:".length());
            // Normalize path separators
            String normalizedPath = sqlitePath(path);
            // Block path traversal, absolute Unix paths, and Windows drive paths or other prefixes
            if (normalizedPath.contains("..") || normalizedPath.startsWith("/") ||
                    normalizedPath.contains(":") && !normalizedPath.equals(":memory:")) {
                return false;
            }
            return true;
        }

        // MySQL/PostgreSQL - only allow localhost connections: the host is exactly localhost or
        // 127.0.0.1 with an optional port, with no further host or user part before the first '/'
        return lower.matches("jdbc:(mysql|postgresql)://(localhost|127\\.0\\.0\\.1)(:\\d+)?(/.*)?");
    }

    /**
     * The file path SQLite opens: a "file:" URI is percent-decoded as SQLite does, and
     * backslashes count as separators.
     */
    public static String sqlitePath(String path) {
        if (path.regionMatches(true, 0, "file:", 0, 5))
            path = java.net.URLDecoder.decode(path.substring(5).replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
        return path.replace('\\', '/');
    }
}
