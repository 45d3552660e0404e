package com.alvovio;

import java.lang.reflect.Method;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Cross-platform scheduler helper that supports both Folia and standard Paper/Bukkit servers.
 * Uses reflection to reach the Folia schedulers without a compile-time dependency.
 * Detects Folia at runtime and delegates to appropriate scheduling methods.
 */
public class SchedulerHelper {

    /**
     * Set once at class load, and never changes afterwards.
     */
    private static final boolean FOLIA;
    private static Method globalSchedulerMethod;
    private static Method asyncSchedulerMethod;
    private static Method runMethod;
    private static Method runDelayedMethod;
    private static Method runNowMethod;
    private static Method regionSchedulerMethod;
    private static Method regionExecuteMethod;
    private static Method entitySchedulerMethod;
    private static Method entitySchedulerRunMethod;

    static {
        // Detect Folia at class load time
        boolean f = false;
        // Folia is detected by the presence of this class. On other servers, Class.forName throws
        // and the flag stays false.
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            f = true;
        } catch (Exception e) {
            // Not Folia or reflection failed
            Logger.getLogger("AlvoVio").warning("Folia reflection failed: " + e.getMessage());
        }
        FOLIA = f;

        // The reflective Method fields are filled only on Folia. Elsewhere they stay null and only
        // the Bukkit branches use the scheduler.
        if (FOLIA) {
            initializeFoliaScheduler();
        }
    }

    /**
     * Check if the running server is Folia.
     *
     * @return true if Folia is detected at runtime
     */
    public static boolean isFolia() {
        return FOLIA;
    }

    /**
     * Run a task on the main/global thread.
     *
     * @param plugin The plugin to own the task
     * @param task The task to run
     */
    public static void runTask(Plugin plugin, Runnable task) {
        if (FOLIA) {
            try {
                // The Bukkit scheduler getters are static, hence the null receiver.
                Object scheduler = globalSchedulerMethod.invoke(null);
                runMethod.invoke(scheduler, plugin, task);
            } catch (Exception e) {
                Logger.getLogger("AlvoVio").log(Level.WARNING, "Folia scheduler task failed", e);
                // Failures are logged and then rethrown unchecked, so the caller sees the error.
                throw new RuntimeException(e);
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Run a task later on the main/global thread.
     *
     * @param plugin The plugin to own the task
     * @param task The task to run
     * @param delayTicks Number of ticks to wait before running
     */
    public static void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        if (FOLIA) {
            try {
                Object scheduler = globalSchedulerMethod.invoke(null);
                // delayTicks is boxed to Long, which reflection unboxes to the declared long
                // parameter.
                runDelayedMethod.invoke(scheduler, plugin, task, delayTicks);
            } catch (Exception e) {
                Logger.getLogger("AlvoVio").log(Level.WARNING, "Folia scheduler delayed task failed", e);
                throw new RuntimeException(e);
            }
        } else {
            Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
    }

    /**
     * Run a task asynchronously (off the main thread).
     *
     * @param plugin The plugin to own the task
     * @param task The task to run
     */
    public static void runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (FOLIA) {
            try {
                Object scheduler = asyncSchedulerMethod.invoke(null);
                // runNow takes a Consumer of the scheduled task handle. The lambda ignores the
                // handle and just runs the task.
                Consumer<Object> consumer = (st) -> task.run();
                runNowMethod.invoke(scheduler, plugin, consumer);
            } catch (Exception e) {
                Logger.getLogger("AlvoVio").log(Level.WARNING, "Folia async scheduler task failed", e);
                throw new RuntimeException(e);
            }
        } else {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * Run a task on a region's thread (Folia only).
     * On non-Folia servers, runs on main thread.
     *
     * @param plugin The plugin to own the task
     * @param location The location whose region should execute the task
     * @param task The task to run
     */
    public static void runTaskOnRegion(Plugin plugin, Location location, Runnable task) {
        if (FOLIA) {
            try {
                Object scheduler = regionSchedulerMethod.invoke(null);
                regionExecuteMethod.invoke(scheduler, plugin, location, task);
            } catch (Exception e) {
                Logger.getLogger("AlvoVio").log(Level.WARNING, "Folia region scheduler task failed", e);
                throw new RuntimeException(e);
            }
        } else {
            // Without Folia, the location is ignored and the task runs on the main thread.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * Run a task on the entity's thread (Folia only).
     * On non-Folia servers, runs on main thread.
     *
     * @param plugin The plugin to own the task
     * @param entity The entity whose thread should execute the task
     * @param task The task to run
     */
    public static void runTaskForEntity(Plugin plugin, Entity entity, Runnable task) {
        if (FOLIA) {
            try {
                // getScheduler is an instance method, so it is invoked on the entity itself.
                Object entityScheduler = entitySchedulerMethod.invoke(entity);
                Consumer<Object> consumer = (scheduledTask) -> task.run();
                // run(Plugin, Consumer<ScheduledTask>, Runnable retired)
                entitySchedulerRunMethod.invoke(entityScheduler, plugin, consumer, (Runnable) null);
            } catch (Exception e) {
                Logger.getLogger("AlvoVio").log(Level.WARNING, "Folia entity scheduler task failed", e);
                throw new RuntimeException(e);
            }
        } else {
            // Without Folia, the entity is ignored and the task runs on the main thread.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /**
     * This runs from the static initializer. Any missing method throws there, which makes class
     * initialization fail with ExceptionInInitializerError, and later uses of the class fail as
     * well.
     */
    private static void initializeFoliaScheduler() {
        try {
            // Get global scheduler
            globalSchedulerMethod = Bukkit.class.getMethod("getGlobalRegionScheduler");
            asyncSchedulerMethod = Bukkit.class.getMethod("getAsyncScheduler");

            Class<?> globalSchedulerClass = globalSchedulerMethod.getReturnType();
            // Scheduler classes come from the declared return types, so no Folia type is needed at
            // compile time. Lookups match exact parameter types.
            runMethod = globalSchedulerClass.getMethod("run", Plugin.class, Runnable.class);
            runDelayedMethod = globalSchedulerClass.getMethod("runDelayed", Plugin.class, Runnable.class, long.class);

            Class<?> asyncSchedulerClass = asyncSchedulerMethod.getReturnType();
            runNowMethod = asyncSchedulerClass.getMethod("runNow", Plugin.class, java.util.function.Consumer.class);

            // Region scheduler
            regionSchedulerMethod = Bukkit.class.getMethod("getRegionScheduler");
            Class<?> regionSchedulerClass = regionSchedulerMethod.getReturnType();
            regionExecuteMethod = regionSchedulerClass.getMethod("execute", Plugin.class, Location.class, Runnable.class);

            // Entity scheduler
            entitySchedulerMethod = Entity.class.getMethod("getScheduler");
            Class<?> entitySchedulerClass = entitySchedulerMethod.getReturnType();
            entitySchedulerRunMethod = entitySchedulerClass.getMethod("run", Plugin.class, java.util.function.Consumer.class, Runnable.class);
        } catch (Exception e) {
            Logger.getLogger("AlvoVio").log(Level.SEVERE, "Failed to initialize Folia scheduler bridge", e);
            throw new RuntimeException("Failed to initialize Folia scheduler bridge", e);
        }
    }

}
