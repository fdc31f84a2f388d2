/*
 * Checks Config on a missing file and on bad values, both of which give back the default. Saving
 * must create missing parent folders and keep non-ASCII text intact when reloaded.
 */
package ru.lorlara.launcher.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @Test
    void missingFileAndBadValuesGiveTheDefaults(@TempDir Path dir) {
        Config config = new Config(dir.resolve("absent/config.properties").toFile());
        config.load();
        assertEquals("def", config.get("api.url", "def"));
        assertEquals(4096, config.getInt("ram.max", 4096));
        assertTrue(config.getBoolean("hide.launcher", true));
        // A value that is not a number makes getInt return the supplied default.
        config.set("ram.max", "много");
        assertEquals(4096, config.getInt("ram.max", 4096));
    }

    @Test
    void savedValuesReadBackInUtf8(@TempDir Path dir) {
        File file = dir.resolve("new/config.properties").toFile();
        Config config = new Config(file);
        // Stored with a leading space, the value still reads back as 3072 after the reload.
        config.set("ram.max", " 3072");
        config.set("fullscreen", "true");
        config.set("last.server", "Техно Мэджик");
        config.save();
        assertTrue(file.isFile(), "save creates the folder");

        Config reloaded = new Config(file);
        reloaded.load();
        assertEquals(3072, reloaded.getInt("ram.max", 0));
        assertTrue(reloaded.getBoolean("fullscreen", false));
        // A key never set reads as the supplied default.
        assertFalse(reloaded.getBoolean("hide.launcher", false));
        assertEquals("Техно Мэджик", reloaded.get("last.server", ""));
    }
}
