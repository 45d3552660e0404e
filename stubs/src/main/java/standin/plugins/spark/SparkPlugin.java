// Stand-in of spark for AlvoVio's tests and start, not the real plug-in: a small sampling profiler and measured TPS, CPU and memory, printed to the console.
package standin.plugins.spark;

import java.io.File;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Imitates spark's profiler with a plain Java sampler: start runs a daemon thread that every 10 ms
 * reads the stack of the thread that issued the command, and stop lists the 25 most frequent
 * frames and saves that list under the plug-in's profiles folder, whereas spark builds full call
 * trees and uploads them to its web viewer.
 */
public class SparkPlugin extends JavaPlugin {
    private static final int INTERVAL_MS = 10;
    private volatile Thread sampler;
    private long startedAt;
    private volatile int samples;
    private final Map<String, Integer> frames = new ConcurrentHashMap<>();

    @Override
    public void onDisable() {
        if (sampler != null) sampler.interrupt();
    }

    @Override
    public boolean onCommand(CommandSender s, Command command, String label, String[] a) {
        String sub = String.join(" ", a).toLowerCase().trim();
        switch (sub) {
            case "profiler start" -> start(s);
            case "profiler stop" -> stop(s);
            case "profiler", "profiler info" -> s.sendMessage(sampler == null ? "[spark] No profiler run is going on."
                    : "[spark] Profiler sampling for " + seconds() + "s, " + samples + " samples so far.");
            case "info" -> s.sendMessage("[spark] spark " + getDescription().getVersion() + " on " + Bukkit.getName() + " " + Bukkit.getVersion()
                    + "\n" + tps() + "\n" + cpu() + "\n" + memory() + "\nProfiler: " + (sampler == null ? "not running" : "running for " + seconds() + "s"));
            case "health" -> s.sendMessage("[spark] Health figures of the stand-in server\n" + tps() + "\n" + cpu() + "\n" + memory() + "\n" + disk() + "\n" + gc());
            default -> s.sendMessage("[spark] Usage: /spark profiler start|stop|info, /spark info, /spark health");
        }
        return true;
    }

    private synchronized void start(CommandSender s) {
        if (sampler != null) { s.sendMessage("[spark] A profiler run is going on already."); return; }
        frames.clear();
        samples = 0;
        startedAt = System.nanoTime();
        Thread self = Thread.currentThread();
        sampler = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // Samples the thread that runs the server's commands (its main thread).
                StackTraceElement[] st = self.getStackTrace();
                // Only the top frame is counted, so a method's callers get none of its time; with
                // 40 samples, a method seen on top 10 times reports 25.0%.
                if (st.length > 0) frames.merge(st[0].getClassName() + "." + st[0].getMethodName(), 1, Integer::sum);
                samples++;
                try { Thread.sleep(INTERVAL_MS); } catch (InterruptedException e) { return; }
            }
        }, "spark-sampler");
        sampler.setDaemon(true);
        sampler.start();
        s.sendMessage("[spark] Profiler started, sampling " + self.getName() + " every " + INTERVAL_MS + "ms.");
    }

    private synchronized void stop(CommandSender s) {
        if (sampler == null) { s.sendMessage("[spark] No profiler run is going on."); return; }
        sampler.interrupt();
        try { sampler.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        sampler = null;
        StringBuilder report = new StringBuilder("spark profile: " + seconds() + "s, " + samples + " samples every " + INTERVAL_MS + "ms\n");
        frames.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(25)
                .forEach(e -> report.append(String.format("%5.1f%%  %s%n", 100.0 * e.getValue() / Math.max(1, samples), e.getKey())));
        File out = new File(new File(getDataFolder(), "profiles"), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + ".txt");
        try {
            Files.createDirectories(out.getParentFile().toPath());
            Files.writeString(out.toPath(), report);
            s.sendMessage("[spark] Profiler stopped. No upload in this stand-in; report saved to plugins/spark/profiles/" + out.getName() + "\n" + report);
        } catch (IOException e) {
            s.sendMessage("[spark] Profiler stopped; the report could not be saved: " + e.getMessage() + "\n" + report);
        }
    }

    private String seconds() { return String.format("%.1f", (System.nanoTime() - startedAt) / 1e9); }

    private static String tps() {
        double[] t = Bukkit.getTPS();
        return String.format("Ticks per second (1, 5 and 15 min averages): %.2f, %.2f, %.2f", t[0], t[1], t[2]);
    }

    private static String cpu() {
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os)
            return String.format("CPU: process %.1f%%, whole system %.1f%% (%d cores)", Math.max(0, os.getProcessCpuLoad()) * 100,
                    Math.max(0, os.getCpuLoad()) * 100, os.getAvailableProcessors());
        return "CPU: load average " + ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
    }

    private static String memory() {
        Runtime r = Runtime.getRuntime();
        long used = r.totalMemory() - r.freeMemory();
        return String.format("Heap: %d MB used of %d MB (max %d MB)", used >> 20, r.totalMemory() >> 20, r.maxMemory() >> 20);
    }

    private String disk() {
        File root = getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
        long total = root.getTotalSpace(), free = root.getUsableSpace();
        return String.format("Disk: %d GB used of %d GB", (total - free) >> 30, total >> 30);
    }

    private static String gc() {
        StringBuilder sb = new StringBuilder("GC:");
        for (GarbageCollectorMXBean g : ManagementFactory.getGarbageCollectorMXBeans())
            sb.append(" ").append(g.getName()).append(" ").append(g.getCollectionCount()).append(" collections (").append(g.getCollectionTime()).append("ms)");
        return sb.toString();
    }
}
