// Stand-in of the Bukkit API class FileConfiguration (not the real server): a configuration read from and saved to a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    private volatile FileConfiguration defaults;

    /**
     * This stub takes only a FileConfiguration, or null, as defaults, whereas Bukkit's setDefaults
     * takes any Configuration and rejects null.
     */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    @Override
    protected ConfigurationSection getDefaultSection() { return defaults; }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
