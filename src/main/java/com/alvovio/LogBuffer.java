package com.alvovio;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Keeps the most recent console log lines in memory, oldest first. It is attached as a handler to
 * the Bukkit logger and the root logger, and read by the read_console tool.
 */
public class LogBuffer extends Handler {
    private final Deque<String> lines = new ArrayDeque<>();
    private final int maxLines;
    private final SimpleFormatter formatter = new SimpleFormatter();
    // The buffer hangs on the Bukkit logger and on the root logger, so a record logged below the
    // Bukkit logger arrives twice in a row; the second arrival is skipped.
    private LogRecord last;

    public LogBuffer(int maxLines) {
        // Capacity is never below 50, as in ChatBuffer.
        this.maxLines = Math.max(50, maxLines);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) return;
        String entry = "[" + Instant.ofEpochMilli(record.getMillis()) + " " + record.getLevel() + "] "
                + formatter.formatMessage(record);
        // Any thread may log, so every access to the deque holds its lock.
        synchronized (lines) {
            if (record == last) return;
            last = record;
            lines.addLast(entry);
            while (lines.size() > maxLines) {
                lines.removeFirst();
            }
        }
    }

    /**
     * Returns the last count lines, oldest first, as a new list. A count of 0 or less is treated
     * as 1, and an empty buffer gives an empty list.
     */
    public List<String> latest(int count) {
        synchronized (lines) {
            int skip = Math.max(0, lines.size() - Math.max(1, count));
            List<String> out = new ArrayList<>();
            int i = 0;
            for (String line : lines) {
                if (i++ >= skip) {
                    out.add(line);
                }
            }
            return out;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
