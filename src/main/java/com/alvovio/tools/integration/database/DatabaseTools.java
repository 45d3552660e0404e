/*
 * Checks the "database.query" permission from the tool context's config, then passes the JDBC URL
 * and query text straight to DatabaseHelper and returns its string result.
 */
package com.alvovio.tools.integration.database;

import com.alvovio.integration.helpers.DatabaseHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

public class DatabaseTools extends BaseTools {
    public DatabaseTools(ToolContext ctx) { super(ctx); }

    public String queryDatabase(String jdbcUrl, String query) throws Exception {
        if (!ctx.getConfig().permissions().has("database.query")) throw new IllegalStateException("Database querying is disabled.");
        return DatabaseHelper.queryDatabase(jdbcUrl, query);
    }
}
