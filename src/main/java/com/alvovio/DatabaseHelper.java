/*
 * Runs one SQL statement against a JDBC URL that passes isAllowedJdbcUrl and returns the outcome
 * as text. A query result becomes a JSON array with one object per row. Any other statement
 * reports its update count. Each call opens and closes its own connection and statement.
 */
package com.alvovio;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

public class DatabaseHelper {

    static {
        // Loading the driver classes up front registers them with DriverManager; a driver missing
        // from the classpath is skipped, and URLs needing it fail later at getConnection.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {}
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException ignored) {}
    }

    public static String queryDatabase(String jdbcUrl, String query) throws Exception {
        if (!isAllowedJdbcUrl(jdbcUrl)) {
            throw new IllegalArgumentException("JDBC URL not allowed. Only local/localhost database connections are permitted.");
        }
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("Query cannot be empty.");
        }

        try (Connection conn = DriverManager.getConnection(jdbcUrl);
             Statement stmt = conn.createStatement()) {
            // A statement running past 30 seconds makes the driver abort it with an exception,
            // which propagates to the caller.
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
                            // Keys are column labels, so AS aliases apply. A non-null value is
                            // stored as its toString text and SQL NULL as JSON null. When two
                            // columns share a label, the later one overwrites the earlier.
                            obj.addProperty(meta.getColumnLabel(i), val != null ? val.toString() : null);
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

    /**
     * SQLite paths must stay relative; MySQL/PostgreSQL hosts must be exactly localhost or
     * 127.0.0.1, with an optional port, and nothing else before the first '/'.
     */
    private static boolean isAllowedJdbcUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isBlank()) return false;
        if (jdbcUrl.startsWith("jdbc:sqlite:")) {
            String path = com.alvovio.integration.helpers.DatabaseHelper.sqlitePath(jdbcUrl.substring("jdbc:sqlite:".length()));
            // SQLite: allow relative paths only (no absolute, no .., no drive letter or other prefix)
            return path.equals(":memory:") || !path.contains("..") && !path.startsWith("/") && !path.contains(":");
        }
        // MySQL/PostgreSQL must be localhost
        return jdbcUrl.matches("jdbc:(mysql|postgresql)://(localhost|127\\.0\\.0\\.1)(:\\d+)?(/.*)?");
    }

}
