/*
 * Exposes Skript administration as string-returning tool methods, each gated first by a permission
 * key from the config and then by whether the plugin reports Skript as present. File work
 * (listing, reading, creating and deleting scripts, reading variables.csv, scanning for function
 * declarations) uses paths under the server root's plugins/Skript folder and runs on the caller's
 * thread. Work on the live server either dispatches "sk ..." console commands or calls Skript
 * classes by reflection. The methods that dispatch commands, plus the script-info and run-function
 * methods, hand a task to SchedulerHelper.runTask and block up to 30 seconds on a
 * CompletableFuture for the text it produces.
 */
package com.alvovio.tools.integration.skript;

import com.alvovio.SchedulerHelper;
import com.alvovio.tools.BaseTools;
import com.alvovio.tools.ToolContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;

/**
 * Every public method checks its permission before checking for Skript, so a disabled tool throws
 * IllegalStateException even when Skript is absent. A missing Skript install yields a plain
 * message instead of an exception.
 */
public class SkriptTools extends BaseTools {

    /**
     * The context is used as ctx by every method for config permissions, the plugin handle and the
     * server root.
     */
    public SkriptTools(ToolContext ctx) { super(ctx); }

    /**
     * Builds one "name (N bytes)" line per .sk file in the scripts folder.
     */
    public String skListScripts() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        if (!scriptsDir.isDirectory()) return "Skript scripts directory not found.";
        // listFiles returns null on an I/O error, so both null and an empty array lead to the same
        // "No .sk scripts found." reply.
        File[] files = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
        if (files == null || files.length == 0) return "No .sk scripts found.";
        // File ordering compares abstract pathnames, so entries come out in path order, with case
        // handling that depends on the platform.
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File f : files) sb.append(f.getName()).append(" (").append(f.length()).append(" bytes)\n");
        // trim removes the newline after the last entry.
        return sb.toString().trim();
    }

    /**
     * A null, empty or "all" name (in any case) reloads everything; any other name is sanitized
     * first and reloaded on its own.
     */
    public String skReloadScripts(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.reload")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty() || name.equalsIgnoreCase("all")) {
            var f = new CompletableFuture<String>();
            // The command is dispatched from the scheduled task, and the future completes right
            // after dispatchCommand returns. The reply therefore confirms only that the command
            // was sent, not how the reload went.
            SchedulerHelper.runTask(ctx.getPlugin(), () -> { Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "sk reload all"); f.complete("Dispatched: sk reload all"); });
            // get throws TimeoutException after 30 seconds if the task has not completed the
            // future, including when dispatchCommand throws inside the task.
            return f.get(30, TimeUnit.SECONDS);
        }
        // Keeps only letters, digits, underscore and hyphen. For example, "my script!.sk" becomes
        // "myscriptsk", because the dot is removed along with the space and the "!".
        var safeName = name.replaceAll("[^a-zA-Z0-9_-]", "");
        // A name made only of stripped characters, such as "../", is rejected here before anything
        // is scheduled.
        if (safeName.isEmpty()) throw new IllegalArgumentException("Invalid script name.");
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { var cmd = "sk reload " + safeName; Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd); f.complete("Dispatched: " + cmd); });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Sends "sk enable <name>" with the same character filtering as reload, through the same
     * schedule-and-wait pattern.
     */
    public String skEnableScript(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        var safeName = name.replaceAll("[^a-zA-Z0-9_-]", "");
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { var cmd = "sk enable " + safeName; Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd); f.complete("Dispatched: " + cmd); });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Mirrors the enable method and is gated by the same "skript.enable" permission key.
     */
    public String skDisableScript(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        var safeName = name.replaceAll("[^a-zA-Z0-9_-]", "");
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> { var cmd = "sk disable " + safeName; Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd); f.complete("Dispatched: " + cmd); });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Returns the full text of one script from the scripts folder.
     */
    public String skGetScript(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        // The trailing ".sk" is cut off before filtering, so "shop.sk" becomes "shop" rather than
        // "shopsk". Separators and dots are dropped as well, so "../x.sk" becomes "x" and stays
        // inside the scripts folder.
        var safeName = name.replaceAll("\\.sk$", "").replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeName.isEmpty()) throw new IllegalArgumentException("Invalid script name.");
        // Dots never survive the filter, so safeName cannot end in ".sk" and the extension is
        // always appended.
        var fileName = safeName.endsWith(".sk") ? safeName : safeName + ".sk";
        var scriptPath = ctx.getServerRoot().resolve("plugins/Skript/scripts/" + fileName);
        if (!Files.exists(scriptPath)) return "Script not found: " + fileName;
        // Files.readString decodes the file as UTF-8 and throws on malformed bytes; that exception
        // reaches the caller.
        return Files.readString(scriptPath);
    }

    /**
     * The name handling and existence check run on the caller's thread. Line counting and the
     * loaded-state query run in a scheduled task.
     */
    public String skScriptInfo(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        var safeName = name.replaceAll("\\.sk$", "").replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeName.isEmpty()) throw new IllegalArgumentException("Invalid script name.");
        var fileName = safeName.endsWith(".sk") ? safeName : safeName + ".sk";
        var scriptPath = ctx.getServerRoot().resolve("plugins/Skript/scripts/" + fileName);
        if (!Files.exists(scriptPath)) return "Script not found: " + fileName;
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            // Any exception inside the task completes the future with an "Error: ..." text, so the
            // caller gets a reply instead of waiting out the timeout.
            try {
                var file = scriptPath.toFile();
                long lines;
                // try-with-resources closes the lazily read line stream once it has been counted.
                try (var stream = Files.lines(scriptPath)) { lines = stream.count(); }
                String loaded = "unknown";
                // Looks up ScriptLoader.isScriptLoaded(File) by reflection. Any failure, whether
                // the class or method is missing or the call throws, sets the status to "not
                // available" and is logged at fine level.
                try {
                    var sl = Class.forName("ch.njol.skript.ScriptLoader");
                    var m = sl.getMethod("isScriptLoaded", File.class);
                    boolean isLoaded = (boolean) m.invoke(null, file);
                    loaded = isLoaded ? "loaded" : "not loaded";
                } catch (Exception e) { loaded = "not available"; ctx.getPlugin().getLogger().fine("[Skript] Skript not available: " + e.getMessage()); }
                StringBuilder sb = new StringBuilder();
                sb.append("name=").append(file.getName()).append("\n");
                sb.append("size=").append(file.length()).append(" bytes\n");
                sb.append("lines=").append(lines).append("\n");
                // The reply is four key=value lines, for example "name=shop.sk", "size=120 bytes",
                // "lines=8" and "status=loaded", with no newline after the last.
                sb.append("status=").append(loaded);
                f.complete(sb.toString());
            } catch (Exception e) { f.complete("Error: " + e.getMessage()); }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Writes a new script file from the given content. The confirm flag and the tool name are
     * passed to requireConfirm before any name checks.
     */
    public String skCreateScript(String name, String content, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_create_script");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        var safeName = name.replaceAll("\\.sk$", "").replaceAll("[^a-zA-Z0-9_-]", "");
        if (safeName.isEmpty()) throw new IllegalArgumentException("Invalid script name.");
        var fileName = safeName.endsWith(".sk") ? safeName : safeName + ".sk";
        var scriptPath = ctx.getServerRoot().resolve("plugins/Skript/scripts/" + fileName);
        // An existing file is never overwritten; the method returns a message instead of writing.
        if (Files.exists(scriptPath)) return "Script already exists: " + fileName;
        // Files.writeString encodes the content as UTF-8. The new file is only written to disk
        // here; nothing in this method tells Skript to load it.
        Files.writeString(scriptPath, content);
        return "Created script: " + fileName;
    }

    /**
     * Removes one script file, after requireConfirm and the same ".sk" stripping and character
     * filtering used for reading.
     */
    public String skDeleteScript(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_delete_script");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Script name required.");
        var safeName = name.replaceAll("\\.sk$", "").replaceAll("[^a-zA-Z0-9_-]", "");
        var fileName = safeName.endsWith(".sk") ? safeName : safeName + ".sk";
        var scriptPath = ctx.getServerRoot().resolve("plugins/Skript/scripts/" + fileName);
        if (!Files.exists(scriptPath)) return "Script not found: " + fileName;
        // If the file disappears between the exists check and this call, Files.delete throws
        // NoSuchFileException to the caller.
        Files.delete(scriptPath);
        return "Deleted script: " + fileName;
    }

    /**
     * Returns variables.csv exactly as stored, with no parsing.
     */
    public String skListVariablesCsv() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        var varPath = ctx.getServerRoot().resolve("plugins/Skript/variables.csv");
        if (!Files.exists(varPath)) return "variables.csv not found.";
        return Files.readString(varPath);
    }

    /**
     * Turns each data row of variables.csv into "name = value", using the first two CSV fields and
     * ignoring the rest.
     */
    public String skListVariables() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        var varPath = ctx.getServerRoot().resolve("plugins/Skript/variables.csv");
        if (!Files.exists(varPath)) return "No variables.csv found. Use 'sk_list_variables_csv' for raw CSV output.";
        StringBuilder sb = new StringBuilder();
        // readAllLines loads the whole file into memory before any row is processed.
        for (String line : Files.readAllLines(varPath)) {
            line = line.trim();
            // Blank rows and rows starting with "#" after trimming are skipped as comments.
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = parseCsvLine(line);
            // parseCsvLine always returns at least one field. A row with no comma therefore prints
            // just its name, with no " = ".
            if (parts.length >= 1) {
                sb.append(parts[0]);
                if (parts.length >= 2) sb.append(" = ").append(parts[1]);
                sb.append("\n");
            }
        }
        String res = sb.toString();
        // If every row was skipped, the builder is empty and the "No variables found." text is
        // returned.
        return res.isEmpty() ? "No variables found." : res.trim();
    }

    /**
     * Splits one CSV row on commas that fall outside double quotes; the quote characters
     * themselves are not kept. For example, a,"b,c",d gives [a, b,c, d], and "x""y" gives x"y.
     */
    private String[] parseCsvLine(String line) {
        List<String> fields = new ArrayList<>();
        boolean inQuote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && !inQuote) { inQuote = true; }
            else if (c == '"' && inQuote) {
                // Inside a quoted section, a doubled quote adds one literal quote and skips the
                // second quote. A single quote closes the section.
                if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                else inQuote = false;
            } else if (c == ',' && !inQuote) {
                fields.add(cur.toString());
                cur.setLength(0);
            } else cur.append(c);
        }
        // The final field is added without any condition, so "a," yields ["a", ""] and an empty
        // row yields [""].
        fields.add(cur.toString());
        return fields.toArray(new String[0]);
    }

    /**
     * Reads a single variable through Variables.getVariable(String, Event, boolean), looked up by
     * reflection.
     */
    public String skGetVariable(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        // Only ClassNotFoundException becomes a message. A missing method, or an exception thrown
        // by the call, reaches the caller.
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            var getter = varsClass.getMethod("getVariable", String.class, Event.class, boolean.class);
            // The event argument is null and the boolean is false. A null result is reported as an
            // unset variable.
            Object val = getter.invoke(null, name, null, false);
            return val == null ? "Variable not set: " + name : name + " = " + val.toString();
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?). Try 'sk_get_script' to read variables.csv manually.";
        }
    }

    /**
     * The value is stored as the raw String given, with no conversion to numbers or other Skript
     * types.
     */
    public String skSetVariable(String name, String value, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_set_variable");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            // Try setVariable(String, Object, boolean) first, then (String, Object, Event, boolean)
            try {
                // The three-argument setter is tried first. Its NoSuchMethodException is the only
                // signal that moves on to the four-argument form.
                var setter = varsClass.getMethod("setVariable", String.class, Object.class, boolean.class);
                setter.invoke(null, name, value, false);
            } catch (NoSuchMethodException e) {
                try {
                    var setter = varsClass.getMethod("setVariable", String.class, Object.class, Event.class, boolean.class);
                    // In the four-argument form, the Event slot is null.
                    setter.invoke(null, name, value, null, false);
                } catch (NoSuchMethodException e2) {
                    // This message is returned only when neither setter signature exists; errors
                    // thrown by the setter itself propagate.
                    return "Skript variable API not available (old version?).";
                }
            }
            return "Set variable " + name + " = " + value;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Finds function declarations by scanning each .sk file's text; Skript's own registry is not
     * consulted. The results are grouped under a header for each file.
     */
    public String skListFunctions(String filter) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        if (!scriptsDir.isDirectory()) return "Skript scripts directory not found.";
        File[] files = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
        if (files == null || files.length == 0) return "No .sk scripts found.";
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        // Matches a line that begins, after optional whitespace, with "function", a word-character
        // name and a parenthesized part. For example, "  function heal(p: player) :: number:"
        // captures "heal". The optional trailing group does not change which lines match.
        Pattern funcPattern = Pattern.compile("^\\s*function\\s+(\\w+)\\s*\\(.*\\)\\s*(?:::)?");
        for (File f : files) {
            // Each file is read in full. An unreadable file throws and ends the whole listing.
            List<String> lines = Files.readAllLines(f.toPath());
            List<String> funcs = new ArrayList<>();
            for (String line : lines) {
                var m = funcPattern.matcher(line);
                if (m.find()) {
                    String funcName = m.group(1);
                    // When a filter is given, it is a case-insensitive substring test on the name
                    // only; "HE" keeps "heal".
                    if (filter != null && !filter.isEmpty() && !funcName.toLowerCase().contains(filter.toLowerCase()))
                        continue;
                    // Each entry repeats its file name even though it also appears under that
                    // file's header.
                    funcs.add("  " + funcName + " (" + f.getName() + ")");
                }
            }
            // Files with no matching functions get no header at all.
            if (!funcs.isEmpty()) {
                sb.append(f.getName()).append(":\n");
                for (String func : funcs) sb.append(func).append("\n");
            }
        }
        String res = sb.toString();
        return res.isEmpty() ? "No functions found" + (filter != null && !filter.isEmpty() ? " matching: " + filter : "") + "." : res.trim();
    }

    /**
     * Calls a Skript function by name, with arguments given as one pipe-separated string. This
     * happens in a scheduled task.
     */
    public String skRunFunction(String name, String argsStr) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Function name required.");
        var f = new CompletableFuture<String>();
        SchedulerHelper.runTask(ctx.getPlugin(), () -> {
            try {
                var funcsClass = Class.forName("ch.njol.skript.lang.function.Functions");
                // For example, "5|steve" becomes ["5", "steve"]. split drops trailing empty
                // pieces, so "a||" gives ["a"], while "|a" gives ["", "a"].
                String[] argParts = argsStr != null && !argsStr.isEmpty() ? argsStr.split("\\|") : new String[0];
                Object[] funcArgs = new Object[argParts.length];
                // The arguments stay strings; no type conversion happens before the call.
                System.arraycopy(argParts, 0, funcArgs, 0, argParts.length);
                // callFunction(String, Object[]) is looked up by reflection. If it is missing, the
                // catch below falls back to a console command.
                var callMethod = funcsClass.getMethod("callFunction", String.class, Object[].class);
                Object result = callMethod.invoke(null, name, funcArgs);
                f.complete("Function " + name + " executed. Result: " + (result != null ? result.toString() : "void"));
            } catch (NoSuchMethodException e) {
                // Fallback: dispatch as command
                String cmd = "sk function call " + name + (argsStr != null && !argsStr.isEmpty() ? " " + argsStr.replace("|", " ") : "");
                // In the fallback, pipes become spaces, so "5|steve" is sent as "sk function call
                // heal 5 steve".
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                f.complete("Dispatched: " + cmd);
            } catch (Exception e) {
                // An exception thrown inside the Skript function arrives wrapped in
                // InvocationTargetException, whose own message may be null.
                f.complete("Error calling function: " + e.getMessage());
            }
        });
        return f.get(30, TimeUnit.SECONDS);
    }

    /**
     * Removes a variable after requireConfirm, by reflective call on the caller's thread.
     */
    public String skDeleteVariable(String name, boolean confirm) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.enable")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        requireConfirm(confirm, "sk_delete_variable");
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Variable name required.");
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            try {
                // deleteVariable(String, Event, boolean) is tried first, with a null event.
                var deleteMethod = varsClass.getMethod("deleteVariable", String.class, Event.class, boolean.class);
                deleteMethod.invoke(null, name, null, false);
            } catch (NoSuchMethodException e) {
                // Fallback: set variable to null
                var setter = varsClass.getMethod("setVariable", String.class, Object.class, Event.class, boolean.class);
                // The fallback stores null through the four-argument setter. If that signature is
                // also missing, NoSuchMethodException reaches the caller.
                setter.invoke(null, name, null, null, false);
            }
            return "Deleted variable: " + name;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Reports Variables.numVariables(). The result is unboxed to int, so a different return type
     * throws ClassCastException to the caller.
     */
    public String skNumVariables() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            var numMethod = varsClass.getMethod("numVariables");
            int count = (int) numMethod.invoke(null);
            return "Total Skript variables: " + count;
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Builds a multi-line summary. Each section sits in its own try, so one failing lookup
     * replaces only its own line with an "unknown" or default text.
     */
    public String skInfo() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        StringBuilder sb = new StringBuilder("=== Skript Info ===\n");
        // Version
        try {
            var skriptClass = Class.forName("ch.njol.skript.Skript");
            var getVer = skriptClass.getMethod("getVersion");
            // getVersion and getMinecraftVersion are static, so they are invoked with a null
            // receiver, and each result is printed with its toString.
            Object ver = getVer.invoke(null);
            sb.append("Version: ").append(ver).append("\n");
            var getMC = skriptClass.getMethod("getMinecraftVersion");
            Object mc = getMC.invoke(null);
            sb.append("Minecraft: ").append(mc).append("\n");
        } catch (Exception e) { sb.append("Version: unknown\n"); }
        // Variables count
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            var numMethod = varsClass.getMethod("numVariables");
            sb.append("Variables: ").append(numMethod.invoke(null)).append("\n");
        } catch (Exception e) { sb.append("Variables: unknown\n"); }
        // Scripts count
        File scriptsDir = ctx.getServerRoot().resolve("plugins/Skript/scripts").toFile();
        // When the scripts folder is missing, the Scripts line is left out instead of being
        // reported as zero.
        if (scriptsDir.isDirectory()) {
            File[] scripts = scriptsDir.listFiles((d, n) -> n.endsWith(".sk"));
            sb.append("Scripts: ").append(scripts != null ? scripts.length : 0).append(" .sk files\n");
        }
        // Addons
        try {
            var addonClass = Class.forName("ch.njol.skript.Skript");
            var getAddons = addonClass.getMethod("getAddons");
            // The addons result is cast to Collection; a non-collection return type falls into the
            // catch and prints "unknown".
            var addons = (Collection<?>) getAddons.invoke(null);
            sb.append("Addons: ").append(addons != null ? addons.size() : 0).append(" registered\n");
        } catch (Exception e) { sb.append("Addons: unknown\n"); }
        // Script dir
        try {
            var skriptClass = Class.forName("ch.njol.skript.Skript");
            var getInstance = skriptClass.getMethod("getInstance");
            Object instance = getInstance.invoke(null);
            // getDeclaredMethod looks only at methods declared on the Skript class itself, not
            // inherited ones. Any failure prints the default folder path instead.
            var getFolder = skriptClass.getDeclaredMethod("getScriptsFolder");
            Object folder = getFolder.invoke(instance);
            sb.append("Scripts folder: ").append(folder).append("\n");
        } catch (Exception e) { sb.append("Scripts folder: plugins/Skript/scripts/\n"); }
        // Case sensitive
        try {
            var caseField = Class.forName("ch.njol.skript.variables.Variables").getField("caseInsensitiveVariables");
            // The stored flag is inverted to report case sensitivity. On failure, the line is left
            // out and the error is logged only at fine level.
            sb.append("Case sensitive: ").append(!caseField.getBoolean(null)).append("\n");
        } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to check case sensitivity: " + e.getMessage()); }
        return sb.toString().trim();
    }

    /**
     * Lists the entries of a Skript list variable, up to 500, as "key = value" lines.
     */
    public String skListListVariable(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("List variable name required (e.g. 'home' for {home::*}).");
        // Try to find entries for this list variable
        String lookup = name.endsWith("::*") ? name : name + "::*";
        try {
            var varsClass = Class.forName("ch.njol.skript.variables.Variables");
            // getVariableIterator(String, boolean, Event) is called with false and a null event;
            // the returned iterator is read as a raw Iterator.
            var iterMethod = varsClass.getMethod("getVariableIterator", String.class, boolean.class, Event.class);
            @SuppressWarnings("unchecked")
            Iterator<?> iter = (Iterator<?>) iterMethod.invoke(null, lookup, false, null);
            if (iter == null || !iter.hasNext()) return "No subkeys found for: " + name;
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // The loop stops after 500 entries, and the limit note is added whenever the count
            // reaches 500.
            while (iter.hasNext() && count < 500) {
                Object pair = iter.next();
                // Read key and value via reflection on the returned pair
                String key = pair.getClass().getMethod("getFirst").invoke(pair).toString();
                Object val = pair.getClass().getMethod("getSecond").invoke(pair);
                sb.append(key).append(" = ").append(val != null ? val.toString() : "null").append("\n");
                count++;
            }
            if (count == 500) sb.append("... (limited to 500 entries)");
            return sb.toString().trim();
        } catch (ClassNotFoundException e) {
            return "Skript variable API not available (old version?).";
        }
    }

    /**
     * Describes a global function found through getGlobalSignature. A null signature means the
     * function was not found.
     */
    public String skGetFunctionInfo(String name) throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        if (name == null || name.isEmpty()) throw new IllegalArgumentException("Function name required.");
        try {
            var funcsClass = Class.forName("ch.njol.skript.lang.function.Functions");
            var getSig = funcsClass.getMethod("getGlobalSignature", String.class);
            Object sig = getSig.invoke(null, name);
            if (sig == null) return "Function not found: " + name;
            StringBuilder sb = new StringBuilder("=== ").append(name).append(" ===\n");
            // Try to extract info via reflection
            try { var getName = sig.getClass().getMethod("getName"); sb.append("name=").append(getName.invoke(sig)).append("\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to read function name: " + e.getMessage()); }
            // The parameters are cast to Object[] and each is printed using its toString.
            try { var getParams = sig.getClass().getMethod("getParameters"); Object[] params = (Object[]) getParams.invoke(sig);
                if (params != null && params.length > 0) {
                    sb.append("parameters (").append(params.length).append("):\n");
                    for (Object p : params) sb.append("  ").append(p).append("\n");
                } else sb.append("parameters: none\n");
            } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to read function parameters: " + e.getMessage()); }
            try { var getRet = sig.getClass().getMethod("getReturnType"); Object ret = getRet.invoke(sig);
                sb.append("return type: ").append(ret != null ? ret.toString() : "none").append("\n");
            } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to read return type: " + e.getMessage()); }
            try { var local = sig.getClass().getMethod("isLocal"); sb.append("local: ").append(local.invoke(sig)).append("\n"); } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to check local flag: " + e.getMessage()); }
            return sb.toString().trim();
        } catch (ClassNotFoundException e) {
            return "Skript function API not available (old version?).";
        }
    }

    /**
     * Combines the addon JARs on disk with the addons Skript reports at runtime; either section
     * may be absent.
     */
    public String skListAddons() throws Exception {
        if (!ctx.getConfig().permissions().has("skript.list")) throw new IllegalStateException("Disabled.");
        if (!ctx.getPlugin().hasSkript()) return "Skript not installed.";
        StringBuilder sb = new StringBuilder("=== Skript Addons ===\n");
        // Check the addons directory on disk
        File addonsDir = ctx.getServerRoot().resolve("plugins/Skript/addons").toFile();
        if (addonsDir.isDirectory()) {
            // Only files ending in ".jar" count, and they are sorted by path before printing.
            File[] jars = addonsDir.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null && jars.length > 0) {
                Arrays.sort(jars);
                sb.append("\n--- Addon JARs (").append(jars.length).append(") ---\n");
                for (File j : jars) sb.append(j.getName()).append("\n");
            }
        }
        // Try reflection for registered addons
        try {
            var skriptClass = Class.forName("ch.njol.skript.Skript");
            var getAddons = skriptClass.getMethod("getAddons");
            var addons = (Collection<?>) getAddons.invoke(null);
            if (addons != null && !addons.isEmpty()) {
                sb.append("\n--- Registered Addons (").append(addons.size()).append(") ---\n");
                for (Object a : addons) {
                    // "?" stands in for any addon whose getName is missing, fails or returns null.
                    String addonName = "?";
                    try { var getName = a.getClass().getMethod("getName");
                        Object n = getName.invoke(a);
                        if (n != null) addonName = n.toString();
                    } catch (Exception e) { ctx.getPlugin().getLogger().fine("[Skript] failed to read addon name: " + e.getMessage()); }
                    sb.append(addonName).append("\n");
                }
            }
        } catch (Exception e) {
            ctx.getPlugin().getLogger().fine("[Skript] failed to list addons: " + e.getMessage());
            // When the reflective lookup fails, this note is added, so the result no longer equals
            // the bare header.
            sb.append("\n(API not available \u2014 showing file listing only)\n");
        }
        String res = sb.toString();
        // The "No addons found." text is returned only when neither the JAR section nor the
        // registered section added anything, and no failure note was appended.
        return res.equals("=== Skript Addons ===\n") ? "No addons found." : res.trim();
    }
}
