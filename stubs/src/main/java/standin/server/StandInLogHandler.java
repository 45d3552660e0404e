// Stand-in server part (not the real server): the console log handler on the root logger. Each record is printed as
// "[HH:mm:ss LEVEL]: message" to stdout and appended to logs/latest.log (the previous latest.log is archived as a .gz).
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.zip.GZIPOutputStream;

/**
 * Writes each INFO-or-higher record to both stdout and logs/latest.log, naming SEVERE as ERROR and
 * WARNING as WARN and appending any stack trace. At construction a non-empty latest.log is gzipped
 * to <day>-<n>.log.gz, where the day comes from its last-modified time and n is the first free
 * number from 1.
 */
final class StandInLogHandler extends Handler {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private final PrintStream out = System.out;
    private final Writer file;

    StandInLogHandler(Path logsDir) throws IOException {
        Files.createDirectories(logsDir);
        Path latest = logsDir.resolve("latest.log");
        if (Files.exists(latest) && Files.size(latest) > 0) archive(logsDir, latest);
        file = Files.newBufferedWriter(latest, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        setLevel(Level.INFO);
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder().append('[').append(TIME.format(r.getInstant())).append(' ')
                        .append(levelName(r.getLevel())).append("]: ").append(formatMessage(r));
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(System.lineSeparator()).append(sw.toString().stripTrailing());
                }
                return sb.append(System.lineSeparator()).toString();
            }
        });
    }

    private static String levelName(Level level) {
        if (level == Level.SEVERE) return "ERROR";
        if (level == Level.WARNING) return "WARN";
        return level.getName();
    }

    private static void archive(Path logsDir, Path latest) throws IOException {
        String day = LocalDate.ofInstant(Instant.ofEpochMilli(Files.getLastModifiedTime(latest).toMillis()), ZoneId.systemDefault()).toString();
        Path target;
        for (int n = 1; Files.exists(target = logsDir.resolve(day + "-" + n + ".log.gz")); n++) { }
        try (OutputStream gz = new GZIPOutputStream(Files.newOutputStream(target))) {
            Files.copy(latest, gz);
        }
    }

    @Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) return;
        String line = getFormatter().format(record);
        out.print(line);
        out.flush();
        try {
            file.write(line);
            file.flush();
        } catch (IOException ignored) {
        }
    }

    @Override
    public synchronized void flush() {
        out.flush();
    }

    @Override
    public synchronized void close() {
        try {
            file.close();
        } catch (IOException ignored) {
        }
    }
}
