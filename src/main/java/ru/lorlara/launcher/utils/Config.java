/*
 * Holds launcher settings as string key/value pairs in memory and moves them to and from a UTF-8
 * properties file. load adds the file's entries to the map when the file exists, and save rewrites
 * the whole file after creating its folder; both log a failure instead of throwing. The typed
 * getters parse the stored string and fall back to the caller's default.
 */
package ru.lorlara.launcher.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Настройки лаунчера: java.util.Properties в файле (UTF-8). Отсутствующий файл - пустой конфиг.
 */
public class Config {
    private final File file;
    private final Properties properties = new Properties();

    public Config(File file) {
        this.file = file;
    }

    public void load() {
        // A missing file is not an error: the map keeps whatever it already holds, so every get
        // returns its default.
        if (!file.exists()) return;
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (Exception e) {
            LogHelper.error("Failed to load config: " + file, e);
        }
    }

    public void save() {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            properties.store(writer, "LorlaRa Launcher");
        } catch (Exception e) {
            LogHelper.error("Failed to save config: " + file, e);
        }
    }

    public String get(String key, String def) {
        return properties.getProperty(key, def);
    }

    /**
     * Parses the trimmed value, so " 42 " gives 42; text such as "abc", or a number past the int
     * range such as "9999999999", gives def.
     */
    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(get(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a stored "yes" or "1" gives
     * false, not def.
     */
    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(get(key, String.valueOf(def)).trim());
    }

    public void set(String key, String value) {
        properties.setProperty(key, value);
    }
}
