/*
 * Exercises ModsDialog alone on a temporary mods folder. It shows each file in mods/optional as a
 * checkbox, checked for name.jar and unchecked for name.jar.disabled with that suffix hidden, and
 * applyChanges renames files to match the boxes. The second test confirms the dialog from a helper
 * thread, because showDialog does not return until the dialog closes.
 */
package ru.lorlara.launcher.gui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModsDialogTest {

    @Test
    void applyChangesRenamesModsBothWays(@TempDir Path mods) throws Exception {
        Files.createDirectories(mods.resolve("optional"));
        Files.write(mods.resolve("optional/optifine.jar"), new byte[1]);
        Files.write(mods.resolve("optional/journeymap.jar.disabled"), new byte[1]);
        ModsDialog dialog = onEdt(() -> new ModsDialog(null, mods.toFile()));
        List<JCheckBox> boxes = field(dialog, "modBoxes");
        // journeymap.jar is expected first and shown without .disabled.
        assertEquals("journeymap.jar", boxes.get(0).getText());
        assertFalse(boxes.get(0).isSelected());
        assertTrue(boxes.get(1).isSelected());

        onEdt(() -> {
            boxes.get(0).setSelected(true);
            boxes.get(1).setSelected(false);
            return null;
        });
        // After applying, the now-checked journeymap loses .disabled and the unchecked optifine
        // gains it.
        dialog.applyChanges(mods.toFile());
        assertTrue(Files.exists(mods.resolve("optional/journeymap.jar")));
        assertTrue(Files.exists(mods.resolve("optional/optifine.jar.disabled")));
        assertFalse(Files.exists(mods.resolve("optional/optifine.jar")));
    }

    @Test
    void withoutOptionalModsItSaysSoAndCanBeConfirmed(@TempDir Path mods) throws Exception {
        File empty = mods.toFile();
        // The helper thread starts before the dialog opens; its label and button waits keep
        // polling until the dialog is shown.
        Thread confirm = new Thread(() -> {
            label("Дополнительных модов нет");
            click(button("Запустить"));
        });
        confirm.start();
        assertTrue(onEdt(() -> {
            ModsDialog dialog = new ModsDialog(null, empty);
            // showDialog returns true when closed with Запустить.
            return dialog.showDialog();
        }));
        confirm.join();
    }
}
