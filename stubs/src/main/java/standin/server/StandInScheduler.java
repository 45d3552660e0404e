// Stand-in server part (not the real server): the scheduler. One real main thread ticks 20 times a second; runTask
// queues to it, delayed tasks wait real ticks, async tasks run on a pool; TPS is measured from the ticks.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int TICK_HISTORY = 20 * 60 * 15;

    private final Logger logger;
    private final Runnable onStop;
    private final AtomicInteger ids = new AtomicInteger();
    private final BlockingQueue<Task> queue = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> delayed = new PriorityQueue<>((a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Integer.compare(a.id, b.id));
    private final ExecutorService async;
    private final Thread mainThread;
    private final long[] tickTimes = new long[TICK_HISTORY];
    private final long startNanos = System.nanoTime();
    private volatile long currentTick;
    private volatile boolean stopRequested;

    /** Starts the main thread; when asked to stop it runs onStop on itself, then ends. */
    StandInScheduler(Logger logger, Runnable onStop) {
        this.logger = logger;
        this.onStop = onStop;
        AtomicInteger asyncIds = new AtomicInteger();
        async = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "Stand-in async task " + asyncIds.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        mainThread = new Thread(this::loop, "Stand-in main thread");
        mainThread.start();
    }

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long due;

        Task(Plugin owner, Runnable body, long due) {
            this.owner = owner;
            this.body = body;
            this.due = due;
        }

        @Override
        public void run() {
            if (owner != null && !owner.isEnabled()) return;
            try {
                body.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task #" + id + " for " + (owner == null ? "the server" : owner.getName()) + " threw an exception", t);
            }
        }
    }

    private void loop() {
        long nextTick = System.nanoTime();
        while (!stopRequested) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                tick(now);
                nextTick = Math.max(nextTick + TICK_NANOS, now - 5 * TICK_NANOS);
                continue;
            }
            try {
                Task task = queue.poll(nextTick - now, TimeUnit.NANOSECONDS);
                if (task != null) task.run();
            } catch (InterruptedException e) {
                break;
            }
        }
        onStop.run();
    }

    private void tick(long now) {
        long tick = ++currentTick;
        tickTimes[(int) (tick % TICK_HISTORY)] = now;
        List<Task> due = new ArrayList<>();
        synchronized (delayed) {
            while (!delayed.isEmpty() && delayed.peek().due <= tick) due.add(delayed.poll());
        }
        for (Task task : due) task.run();
        for (Task task; (task = queue.poll()) != null; ) task.run();
    }

    /** Ticks per second over the last 1, 5 and 15 minutes, at most 20. */
    public double[] getTps() {
        long now = System.nanoTime(), tick = currentTick;
        double[] out = new double[3];
        long[] windows = {60, 300, 900};
        for (int w = 0; w < 3; w++) {
            long windowNanos = Math.min(windows[w] * 1_000_000_000L, now - startNanos);
            if (windowNanos < 1_000_000_000L) { out[w] = 20.0; continue; }
            long count = 0;
            for (long t = tick; t > 0 && t > tick - TICK_HISTORY; t--) {
                if (now - tickTimes[(int) (t % TICK_HISTORY)] > windowNanos) break;
                count++;
            }
            out[w] = Math.min(20.0, count * 1e9 / windowNanos);
        }
        return out;
    }

    public boolean isMainThread() { return Thread.currentThread() == mainThread; }

    public boolean isRunning() { return mainThread.isAlive() && !stopRequested; }

    /** Runs the call on the main thread (inline when already on it) and waits for its result. */
    public <T> T callSync(Callable<T> call, long timeoutSeconds) throws Exception {
        if (isMainThread() || !isRunning()) return call.call();
        CompletableFuture<T> f = new CompletableFuture<>();
        queue.add(new Task(null, () -> {
            try { f.complete(call.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        }, 0));
        try {
            return f.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ex ? ex : e;
        }
    }

    /** Asks the main thread to stop after its current task; waits for it unless called on it. */
    void stop() {
        stopRequested = true;
        queue.add(new Task(null, () -> {}, 0));
        if (!isMainThread()) {
            try {
                mainThread.join(60_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Ends the async pool (called on stop). */
    void shutdownPool() { async.shutdownNow(); }

    /**
     * Unlike Bukkit's scheduler, which throws when the plugin is null or disabled, this stub
     * queues the task anyway, and a task whose owner is disabled is skipped without notice when
     * its turn comes.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0);
        queue.add(t);
        return t;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        Task t = new Task(plugin, task, currentTick + Math.max(1, delay));
        synchronized (delayed) { delayed.add(t); }
        return t;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(plugin, task, 0);
        async.execute(t);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (delayed) { delayed.removeIf(t -> t.owner == plugin); }
        queue.removeIf(t -> t.owner == plugin);
    }
}
