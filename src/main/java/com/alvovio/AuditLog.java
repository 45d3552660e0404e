/*
 * Writes audit lines for tool calls and other events to files in a data folder, through one
 * background writer thread. log and logEvent format a line and put it on a queue. The writer
 * thread polls the queue and appends each line while holding this object's lock, rotating first
 * when the day has changed (daily mode) or the byte count has reached the limit (the other mode).
 * Rotation resets the byte count and then deletes the oldest audit-*.log files by modified time.
 * shutdown stops the loop, waits up to two seconds for the thread, then writes any lines still
 * queued on the calling thread.
 */
package com.alvovio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class AuditLog {

    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final String AUDIT_LOG_NAME = "audit.log";
    private static final String AUDIT_PREFIX = "audit-";
    private static final String AUDIT_SUFFIX = ".log";
    private static final long MB = 1024 * 1024;

    private final Path logDir;
    /**
     * Cleared when setup fails, which turns log and logEvent into no-ops.
     */
    private volatile boolean enabled;
    private final McpConfig.RotationMode rotationMode;
    private final long maxSizeBytes;
    private final int maxFiles;

    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * The writer loop keeps going while this is true or lines remain queued; shutdown or an
     * interrupt of the writer clears it.
     */
    private volatile boolean running = true;
    private Thread writerThread;

    private volatile Path currentFile;
    private volatile LocalDate currentDate;
    /**
     * Bytes in the current file: its size on disk at start plus each UTF-8 line appended since;
     * only size mode compares it with maxSizeBytes.
     */
    private long currentSize;

    /**
     * A null rotation gives daily mode, 10 MB and 7 files; a maxSizeMb of 10 becomes 10,485,760
     * bytes. With enabled false, no directory, file or thread is created and writerThread stays
     * null.
     */
    public AuditLog(Path pluginDataFolder, boolean enabled, McpConfig.AuditLogRotation rotation) {
        this.logDir = pluginDataFolder;
        this.enabled = enabled;
        this.rotationMode = rotation != null ? rotation.mode() : McpConfig.RotationMode.DAILY;
        this.maxSizeBytes = rotation != null ? rotation.maxSizeMb() * MB : 10 * MB;
        this.maxFiles = rotation != null ? rotation.maxFiles() : 7;

        if (enabled) {
            try {
                Files.createDirectories(pluginDataFolder);
                initializeCurrentFile();
                startWriter();
            } catch (IOException e) {
                Logger.getLogger("AlvoVio").warning("Failed to initialize audit log: " + e.getMessage());
                this.enabled = false;
            }
        }
    }

    /**
     * Daily mode names the file audit-yyyy-MM-dd.log, the other mode uses audit.log. Reading the
     * existing size lets size mode resume counting after a restart; a failed read counts as 0.
     */
    private void initializeCurrentFile() {
        synchronized (this) {
            if (rotationMode == McpConfig.RotationMode.DAILY) {
                currentDate = LocalDate.now();
                currentFile = logDir.resolve(AUDIT_PREFIX + currentDate.format(DATE_FMT) + AUDIT_SUFFIX);
            } else {
                currentDate = LocalDate.now();
                currentFile = logDir.resolve(AUDIT_LOG_NAME);
            }
            if (Files.exists(currentFile)) {
                try {
                    currentSize = Files.size(currentFile);
                } catch (IOException e) {
                    currentSize = 0;
                }
            } else {
                currentSize = 0;
            }
        }
    }

    /**
     * The one-second poll timeout makes an idle loop recheck running at least once a second. As a
     * daemon, the thread does not keep the JVM alive.
     */
    private void startWriter() {
        writerThread = new Thread(() -> {
            while (running || !queue.isEmpty()) {
                try {
                    String line = queue.poll(1, TimeUnit.SECONDS);
                    if (line != null) {
                        writeLine(line);
                    }
                } catch (InterruptedException e) {
                    // After an interrupt, the remaining lines are written directly with no
                    // rotation check, and the thread then exits. The interrupt flag is set again
                    // only after the drain, so it cannot fail interruptible writes.
                    running = false;

                    String line;
                    while ((line = queue.poll()) != null) {
                        try {
                            writeLineSync(line);
                        } catch (IOException ex) {
                            Logger.getLogger("AlvoVio").warning("Audit log drain failed: " + ex.getMessage());
                        }
                    }
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }, "AlvoVio-AuditLog");
        writerThread.setDaemon(true);
        writerThread.start();
    }

    /**
     * The rotation check and the append share one lock, so no line can land between deciding to
     * rotate and switching files. A failed write is logged and that line is lost.
     */
    private void writeLine(String line) throws InterruptedException {
        synchronized (this) {
            if (shouldRotate()) {
                try {
                    rotate();
                } catch (IOException e) {
                    Logger.getLogger("AlvoVio").warning("Audit log rotation failed: " + e.getMessage());
                }
            }

            try {
                Files.writeString(currentFile, line,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                // Size is counted in UTF-8 bytes, not characters: "é" adds 2.
                currentSize += line.getBytes(StandardCharsets.UTF_8).length;
            } catch (IOException e) {
                Logger.getLogger("AlvoVio").warning("Audit log write failed: " + e.getMessage());
            }
        }
    }

    /**
     * No rotation check here, and write errors go to the caller; both drain loops use it.
     */
    private void writeLineSync(String line) throws IOException {
        synchronized (this) {
            Files.writeString(currentFile, line,
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            currentSize += line.getBytes(StandardCharsets.UTF_8).length;
        }
    }

    private boolean shouldRotate() {
        if (rotationMode == McpConfig.RotationMode.DAILY) {
            return LocalDate.now().isAfter(currentDate);
        } else {
            // The check runs before each write, so a file can pass the limit by one line: at
            // 10,485,700 bytes of 10,485,760, a 200-byte line makes 10,485,900 and the next line
            // triggers rotation.
            return currentSize >= maxSizeBytes;
        }
    }

    /**
     * Daily mode just switches to today's file name. Size mode renames audit.log to
     * audit-yyyy-MM-dd_HH-mm-ss.log and recreates an empty audit.log; if the file already exists
     * at that moment it is deleted and created again. Cleanup runs after the inner block, but
     * writeLine still holds the lock.
     */
    private void rotate() throws IOException {
        synchronized (this) {
            currentDate = LocalDate.now();
            if (rotationMode == McpConfig.RotationMode.DAILY) {
                currentFile = logDir.resolve(AUDIT_PREFIX + currentDate.format(DATE_FMT) + AUDIT_SUFFIX);
            } else {
                Path oldFile = logDir.resolve(AUDIT_LOG_NAME);
                if (Files.exists(oldFile)) {
                    Path rotatedFile = logDir.resolve(AUDIT_PREFIX + LocalDateTime.now().format(
                            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + AUDIT_SUFFIX);
                    Files.move(oldFile, rotatedFile, StandardCopyOption.REPLACE_EXISTING);
                    try {
                        Files.createFile(oldFile);
                    } catch (FileAlreadyExistsException e) {
                        Files.delete(oldFile);
                        Files.createFile(oldFile);
                    }
                }
                currentFile = oldFile;
            }
            currentSize = 0;
        }

        cleanupOldFiles();
    }

    /**
     * The glob audit-*.log matches both daily files and timestamped rotated files, but not
     * audit.log itself. In daily mode today's file is left out of the count, so it is never
     * deleted here. Nothing is deleted until the count reaches maxFiles.
     */
    private void cleanupOldFiles() {
        Set<Path> toKeep = new HashSet<>();
        if (rotationMode == McpConfig.RotationMode.DAILY) {
            toKeep.add(logDir.resolve(AUDIT_PREFIX + currentDate.format(DATE_FMT) + AUDIT_SUFFIX));
        }

        List<Path> rotatedFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(logDir, AUDIT_PREFIX + "*" + AUDIT_SUFFIX)) {
            for (Path p : stream) {
                if (!toKeep.contains(p)) {
                    rotatedFiles.add(p);
                }
            }
        } catch (IOException e) {
            Logger.getLogger("AlvoVio").warning("Audit log cleanup failed: " + e.getMessage());
            return;
        }

        if (rotatedFiles.size() >= maxFiles) {
            // Sorted oldest first by modified time; a file whose time cannot be read counts as 0,
            // so it sorts first and is deleted first.
            rotatedFiles.sort(Comparator.comparingLong(file -> {
                try {
                    return Files.getLastModifiedTime(file).toMillis();
                } catch (IOException e) {
                    return 0L;
                }
            }));
            // Delete the oldest files so that at most maxFiles - 1 rotated files remain
            int toDelete = rotatedFiles.size() - maxFiles + 1;
            // With maxFiles 7 and 9 rotated files, toDelete is 3 and 6 files remain.
            for (int i = 0; i < toDelete && i < rotatedFiles.size(); i++) {
                try {
                    Files.deleteIfExists(rotatedFiles.get(i));
                } catch (IOException e) {
                    Logger.getLogger("AlvoVio").warning("Failed to delete old audit log: " + rotatedFiles.get(i));
                }
            }
        }
    }

    /**
     * Log a tool invocation to the audit file.
     */
    public void log(String remoteAddr, String toolName, String args, String result, long durationMs) {
        // When disabled, entries are dropped without any message.
        if (!enabled) return;

        if (args == null) args = "";
        if (result == null) result = "";

        // Args are capped at 500 characters and results at 200, each with "..." added. The line
        // break comes from %n; line breaks inside the values are written as \n and \r.
        String truncArgs = args.length() > 500 ? args.substring(0, 500) + "..." : args;
        String truncResult = result.length() > 200 ? result.substring(0, 200) + "..." : result;

        // Each entry is exactly one line: timestamp, address, tool, args, result and the duration
        // in milliseconds.
        String line = String.format("[%s] [%s] tool=%s args=%s result=%s time=%dms%n",
                LocalDateTime.now().format(FMT), remoteAddr, oneLine(toolName), oneLine(truncArgs), oneLine(truncResult), durationMs);

        // offer does not block the caller; if it returns false, the line goes to the server log
        // instead.
        if (!queue.offer(line)) {
            Logger.getLogger("AlvoVio").warning("[OVERFLOW] Audit log queue full, entry dropped: " + line.trim());
        }
    }

    /** Keeps a value on its audit line: line breaks are written as the two characters \n or \r. */
    private static String oneLine(String s) {
        // null stays null, and String.format then prints it as "null".
        return s == null ? null : s.replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Log a non-tool event to the audit file.
     */
    public void logEvent(String remoteAddr, String event) {
        // Same queueing path as log, with the event text on one line after "EVENT:".
        if (!enabled) return;

        if (event == null) event = "";

        String line = String.format("[%s] [%s] EVENT: %s%n",
                LocalDateTime.now().format(FMT), remoteAddr, oneLine(event));

        if (!queue.offer(line)) {
            Logger.getLogger("AlvoVio").warning("[OVERFLOW] Audit log queue full, entry dropped: " + line.trim());
        }
    }

    /**
     * Clearing running before the interrupt lets the writer exit its loop. join waits at most 2000
     * ms, and an interrupted join is ignored. Lines still queued afterwards, such as when the
     * thread did not finish in time, are written here on the caller's thread with no rotation
     * check.
     */
    public void shutdown() {
        running = false;
        if (writerThread != null) {
            writerThread.interrupt();
            try {
                writerThread.join(2000);
            } catch (InterruptedException ignored) {}
        }

        String line;
        while ((line = queue.poll()) != null) {
            try {
                writeLineSync(line);
            } catch (IOException e) {
                Logger.getLogger("AlvoVio").warning("Audit log final drain failed: " + e.getMessage());
            }
        }
    }
}
