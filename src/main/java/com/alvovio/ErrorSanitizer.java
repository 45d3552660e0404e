package com.alvovio;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Error sanitizer — converts internal Java exceptions into safe,
 * client-friendly error strings. Logs full stack traces (server-side).
 */
public class ErrorSanitizer {

    private static final Logger LOGGER = Logger.getLogger("AlvoVio");

    /** Sanitize an exception into a safe client-facing error string. */
    public static String sanitize(Exception e, String toolName, String remoteAddr) {
        // A null exception is neither logged nor classified.
        if (e == null) return "Internal error";

        // Always log full stack trace server-side
        LOGGER.log(Level.WARNING,
            String.format("[MCP ERROR] tool=%s ip=%s exception=%s", toolName, remoteAddr, e.getClass().getName()), e);

        // Classify and return safe message
        String type = e.getClass().getSimpleName();
        // A null message becomes "", which stripSensitive turns into "...".
        String msg = e.getMessage() != null ? e.getMessage() : "";

        // Matches the exact simple class name, not the hierarchy. A FileNotFoundException falls to
        // default and returns "Internal error: FileNotFoundException". Only the two Illegal* cases
        // pass on any of the message.
        return switch (type) {
            case "IllegalArgumentException" -> "Bad request: " + stripSensitive(msg);
            case "IllegalStateException" -> "Operation not allowed: " + stripSensitive(msg);
            case "SecurityException" -> "Access denied";
            case "IOException" -> "File or I/O error";
            case "NullPointerException" -> "Internal error (null reference)";
            default -> "Internal error: " + type;
        };
    }

    /** Strip JDBC URLs, file paths, UUIDs and bearer tokens from error messages */
    private static String stripSensitive(String msg) {
        if (msg == null || msg.isBlank()) return "...";
        // Strip JDBC URLs, file paths (Unix and Windows), UUIDs and bearer tokens
        String cleaned = msg
            .replaceAll("(?i)jdbc:[a-z]+://[^\\s]+", "<jdbc-url>")
            .replaceAll("(/[\\w.-]+)+", "<path>")
            .replaceAll("([A-Za-z]:\\\\[^\\s]+)", "<path>")
            .replaceAll("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12})", "<uuid>")
            .replaceAll("Bearer\\s+\\S+", "Bearer <token>")
            .trim();
        // Limit length to prevent oversized error messages
        if (cleaned.length() > 200) cleaned = cleaned.substring(0, 200) + "...";
        return cleaned.isEmpty() ? "..." : cleaned;
    }
}
