/*
 * File tools that sit behind permission flags and work inside the server root. Each public method
 * first checks its permission key, then maps caller paths through resolvePath, so sandbox rules
 * and symlink resolution come from BaseTools. Methods that write, edit, copy or move call
 * verifyStillInSandbox on the result after the change is made. Text is read and written as UTF-8,
 * and the search skips files whose extension marks them as binary. Results come back as plain
 * strings for display.
 */
package com.alvovio.tools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * File operations — sandboxed read/write/edit/move/copy/delete/search/download.
 */
public class FileTools extends BaseTools {

    public FileTools(ToolContext ctx) {
        super(ctx);
    }

    // ==================== File Operations ====================

    private static final java.util.Set<String> BIN = java.util.Set.of(".jar", ".zip", ".gz", ".tar", ".class", ".so", ".dll", ".exe", ".png", ".jpg", ".jpeg", ".gif", ".bmp", ".ico", ".webp", ".mp3", ".ogg", ".wav", ".mp4", ".avi", ".mkv", ".dat", ".mca", ".nbt", ".db", ".sqlite", ".ldb");

    /**
     * Matches on the lowercased file name suffix, so "r.0.0.MCA" counts as binary.
     */
    private boolean isBin(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        return BIN.stream().anyMatch(n::endsWith);
    }

    private boolean has(String k) {
        // Each public method checks one key such as "files.read" and throws "Disabled." when it is
        // absent.
        return ctx.getConfig().permissions().has(k);
    }

    public String listFiles(String path, boolean recursive, int maxDepth) throws IOException {
        if (!has("files.read")) throw new IllegalStateException("Disabled.");
        Path root = resolvePath(path);
        if (!Files.exists(root)) throw new IllegalArgumentException("Not found: " + root);
        // Depth 1 lists the path and its direct children; recursive with maxDepth 0 is raised to
        // 1.
        int d = recursive ? Math.max(1, maxDepth) : 1;
        try (Stream<Path> w = Files.walk(root, d)) {
            return w.sorted().map(p -> {
                String pre = Files.isDirectory(p) ? "dir " : "file";
                Path abs = p.toAbsolutePath().normalize();
                // Entries under the server root are shown relative to it; others keep their
                // absolute path.
                String disp = abs.startsWith(ctx.getServerRoot()) ? ctx.getServerRoot().relativize(abs).toString() : abs.toString();
                try {
                    // A failed size lookup leaves the entry without a size rather than failing the
                    // listing.
                    if (!Files.isDirectory(p)) disp += " (" + Files.size(p) + "b)";
                } catch (IOException ignored) {
                }
                return pre + " " + disp;
            }).collect(Collectors.joining("\n"));
        }
    }

    public String readFile(String path, int startLine, int endLine) throws IOException {
        if (!has("files.read")) throw new IllegalStateException("Disabled.");
        Path file = resolvePath(path);
        if (!Files.exists(file) || Files.isDirectory(file)) throw new IllegalArgumentException("Not found: " + file);
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // A range is used only when both bounds are positive; otherwise the whole file is returned
        // without line numbers.
        if (startLine > 0 && endLine > 0) {
            int s = Math.max(1, startLine) - 1, e = Math.min(lines.size(), endLine);
            StringBuilder sb = new StringBuilder("Lines " + (s + 1) + "-" + e + " of " + lines.size() + ":\n");
            for (int i = s; i < e; i++) sb.append(i + 1).append(": ").append(lines.get(i)).append('\n');
            return sb.toString();
        }
        return String.join("\n", lines);
    }

    public String writeFile(String path, String content, boolean append) throws IOException {
        if (!has("files.write")) throw new IllegalStateException("Disabled.");
        Path file = resolvePath(path);
        // Missing parent directories are created before the write.
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        if (append) {
            Files.writeString(file, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            verifyStillInSandbox(file);
            return "Appended to " + file;
        }
        // CREATE with TRUNCATE_EXISTING replaces any old content; the reported count is in Java
        // chars, not bytes.
        Files.writeString(file, content, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        verifyStillInSandbox(file);
        return "Wrote " + file + " (" + content.length() + " chars)";
    }

    public String editFileLines(String path, int startLine, int endLine, String replacement) throws IOException {
        if (!has("files.edit")) throw new IllegalStateException("Disabled.");
        if (startLine < 1 || endLine < startLine) throw new IllegalArgumentException("Invalid range.");
        Path file = resolvePath(path);
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // The range is inclusive and 1-based, so endLine may equal the line count but not exceed
        // it.
        if (endLine > lines.size()) throw new IllegalArgumentException("endLine>" + lines.size());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < startLine - 1; i++) out.add(lines.get(i));
        if (!replacement.isEmpty()) out.addAll(List.of(replacement.split("\n", -1)));
        for (int i = endLine; i < lines.size(); i++) out.add(lines.get(i));
        // Files.write ends every line with the platform line separator, so the file always ends
        // with a newline.
        Files.write(file, out, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        verifyStillInSandbox(file);
        return "Updated lines " + startLine + "-" + endLine;
    }

    public String replaceInFile(String path, String target, String replacement, boolean all) throws IOException {
        if (!has("files.edit")) throw new IllegalStateException("Disabled.");
        if (target.isEmpty()) throw new IllegalArgumentException("target empty.");
        Path file = resolvePath(path);
        String content = Files.readString(file, StandardCharsets.UTF_8), result;
        // In replace-all mode a missing target is not an error, and the file is rewritten
        // unchanged.
        if (all) result = content.replace(target, replacement);
        else {
            int idx = content.indexOf(target);
            if (idx < 0) throw new IllegalArgumentException("Not found.");
            // Only the first occurrence is replaced in this mode.
            result = content.substring(0, idx) + replacement + content.substring(idx + target.length());
        }
        Files.writeString(file, result, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);
        verifyStillInSandbox(file);
        return "Replaced in " + file;
    }

    public String deleteFile(String path, boolean confirm) throws IOException {
        if (!has("files.delete")) throw new IllegalStateException("Disabled.");
        requireConfirm(confirm, "delete_file");
        Path p = resolvePath(path);
        // Fails with an IOException for a missing file or a non-empty directory.
        Files.delete(p);
        return "Deleted " + p;
    }

    public String downloadFile(String url, String path, boolean overwrite) throws IOException {
        if (!has("files.download")) throw new IllegalStateException("Disabled.");
        URI u = URI.create(url);
        String s = u.getScheme();
        // The scheme is checked before directories are created; openDownload checks it again on
        // each redirect hop.
        if (s == null || (!s.equalsIgnoreCase("http") && !s.equalsIgnoreCase("https")))
            throw new SecurityException("Only http/https URLs are allowed.");
        Path tgt = resolvePath(path);
        // A path that resolves to one with no parent, such as the filesystem root, throws
        // NullPointerException here.
        Files.createDirectories(tgt.getParent());
        try (InputStream in = openDownload(u)) {
            // Without overwrite, an existing target makes Files.copy throw
            // FileAlreadyExistsException.
            if (overwrite) Files.copy(in, tgt, StandardCopyOption.REPLACE_EXISTING);
            else Files.copy(in, tgt);
        }
        return "Downloaded " + url + " -> " + tgt + " (" + Files.size(tgt) + "b)";
    }

    public String copyFile(String source, String destination, boolean overwrite) throws IOException {
        if (!has("files.copy")) throw new IllegalStateException("Disabled.");
        Path src = resolvePath(source), dst = resolvePath(destination);
        Files.createDirectories(dst.getParent());
        // NOFOLLOW_LINKS copies a symlink as a link instead of its target.
        if (overwrite) Files.copy(src, dst, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
        else Files.copy(src, dst, LinkOption.NOFOLLOW_LINKS);
        verifyStillInSandbox(dst);
        return "Copied " + src + "->" + dst;
    }

    public String moveFile(String source, String destination) throws IOException {
        if (!has("files.move")) throw new IllegalStateException("Disabled.");
        Path src = resolvePath(source), dst = resolvePath(destination);
        Files.createDirectories(dst.getParent());
        // Always replaces an existing destination.
        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
        verifyStillInSandbox(dst);
        return "Moved " + src + "->" + dst;
    }

    /**
     * Finds ")+" or ")*", a quantified group, in a regex query.
     */
    private static final java.util.regex.Pattern REDOS_PATTERN = java.util.regex.Pattern.compile("\\)\\+|\\)\\*");

    public String searchFiles(String path, String query, boolean regex, int maxResults) throws IOException {
        if (!has("files.search")) throw new IllegalStateException("Disabled.");
        if (query.isBlank()) throw new IllegalArgumentException("query required.");
        if (query.length() > 256) throw new IllegalArgumentException("Query too long (max 256 characters).");
        Path root = resolvePath(path);
        Pattern pat;
        if (regex) {
            // Queries containing a quantified group are refused before compiling; other patterns
            // compile as given and match case-sensitively.
            if (REDOS_PATTERN.matcher(query).find()) throw new IllegalArgumentException("Regex pattern may cause ReDoS — avoid nested quantifiers.");
            try { pat = Pattern.compile(query); } catch (PatternSyntaxException e) { throw new IllegalArgumentException("Invalid regex: " + e.getMessage()); }
        } else {
            // Plain queries are quoted and matched case-insensitively.
            pat = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        }
        List<String> res = new ArrayList<>();
        // Clamped to 1..200, so maxResults 0 gives 1 and 500 gives 200.
        int lim = Math.min(Math.max(1, maxResults), MAX_SEARCH_RESULTS);
        try (Stream<Path> w = Files.walk(root, 10)) {
            // Walks up to 10 levels below the root and collects every non-binary regular file
            // before any are read.
            List<Path> files = w.filter(Files::isRegularFile).filter(p -> !isBin(p)).collect(Collectors.toList());
            for (Path f : files) {
                if (res.size() >= lim) break;
                try {
                    // A file with bytes that are not valid UTF-8 makes readAllLines throw, and it
                    // is skipped through the catch below.
                    List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
                    for (int i = 0; i < lines.size() && res.size() < lim; i++) {
                        Matcher m = pat.matcher(lines.get(i));
                        if (m.find())
                            res.add(root.relativize(f) + ":" + (i + 1) + ": " + lines.get(i).trim());
                    }
                } catch (Exception e) {
                    // Any failure while reading or matching one file is logged at fine level and
                    // the search goes on with the next file.
                    ctx.getPlugin().getLogger().fine("[FileTools] failed to relativize path: " + e.getMessage());
                }
            }
        }
        return res.isEmpty() ? "No matches." : String.join("\n", res);
    }

    public String createDirectory(String path) throws IOException {
        if (!has("files.mkdir")) throw new IllegalStateException("Disabled.");
        Path d = resolvePath(path);
        // Succeeds without error when the directory already exists.
        Files.createDirectories(d);
        return "Created " + d;
    }

    public String fileInfo(String path) throws IOException {
        if (!has("files.read")) throw new IllegalStateException("Disabled.");
        Path p = resolvePath(path);
        if (!Files.exists(p)) throw new IllegalArgumentException("Not found");
        BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class);
        // Reads basic attributes following symlinks, so a link reports the size and times of its
        // target.
        return "path=" + p + "\ntype=" + (a.isDirectory() ? "dir" : "file") + "\nsize=" + a.size() + "b\ncreated=" + a.creationTime() + "\nmodified=" + a.lastModifiedTime();
    }
}
