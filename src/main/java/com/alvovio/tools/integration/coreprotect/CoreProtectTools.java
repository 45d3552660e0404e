/*
 * Wraps CoreProtectHelper lookups and rollback behind permission and install checks, running each
 * helper call directly on the calling thread with no scheduling or timeout. Lookups need
 * coreprotect.lookup and rollback needs coreprotect.rollback. A missing permission throws
 * IllegalStateException, while a missing CoreProtect returns a message instead.
 */
package com.alvovio.tools.integration.coreprotect;

import com.alvovio.integration.helpers.CoreProtectHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

/**
 * CoreProtect tools: block lookup, player lookup and rollback.
 */
public class CoreProtectTools extends BaseTools {

    public CoreProtectTools(ToolContext ctx) { super(ctx); }

    public String coLookupBlock(String world, int x, int y, int z, int time) {
        if (!ctx.getConfig().permissions().has("coreprotect.lookup")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        return CoreProtectHelper.lookupBlock(world, x, y, z, time);
    }

    public String coLookupPlayer(String player, int time) {
        player = sanitizePlayerName(player);
        if (!ctx.getConfig().permissions().has("coreprotect.lookup")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        return CoreProtectHelper.lookupPlayer(player, time);
    }

    /**
     * The checks run in a fixed order: permission, then installation, then requireConfirm with the
     * tool name co_rollback, and performRollback runs after them.
     */
    public String coRollback(String player, int time, String radius, String world, boolean confirm) {
        if (!ctx.getConfig().permissions().has("coreprotect.rollback")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasCoreProtect()) return "CoreProtect not installed.";
        requireConfirm(confirm, "co_rollback");
        return CoreProtectHelper.performRollback(player, time, radius, world);
    }

}
