/*
 * Drives the main screen and settings screen after one login as Guest, returning to the main
 * screen before each test. It checks that a radial menu item opens its page, that settings reach
 * the config file through both Save and Back and are read again by a new panel, and that the
 * folder, delete-clients and clear-cache buttons ask first and act only on the final yes. Results
 * are read from disk and from the file of opened URLs.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.lorlara.launcher.gui.SettingsPanel;
import ru.lorlara.launcher.gui.components.RadialMenuButton;
import ru.lorlara.launcher.utils.Config;

/** Radial menu, settings and the data buttons of the settings screen. */
class MainScreenTest {

    @BeforeAll
    static void startAndLogIn() throws Exception {
        start(true);
        loginToMainScreen("Guest", "guest");
    }

    @BeforeEach
    void backToMainScreen() {
        // A test that leaves the settings screen open is taken back, so each test starts on the
        // main panel.
        if (onEdt(() -> find(SettingsPanel.class, p -> true) != null)) click(button("< Назад"));
        waitUntil(() -> onEdt(() -> frame().getMainPanel().isShowing()), 5000, "the main screen");
    }

    @Test
    void radialMenuOpensOnHoverAndClickOpensTheItemsUrl() throws Exception {
        RadialMenuButton menu = await(RadialMenuButton.class, m -> true, "radial menu");
        // The mouse enters at the point the test uses as the arc's centre: horizontally centred,
        // 28 px above the bottom.
        mouse(menu, MouseEvent.MOUSE_ENTERED, new Point(menu.getWidth() / 2, menu.getHeight() - 28));
        Thread.sleep(1500);
        // "Магазин", the second item, sits at 0.62 pi on the arc of radius 65 around the button
        double angle = Math.PI * 0.62;
        Point shop = new Point(menu.getWidth() / 2 + (int) (Math.cos(angle) * 65),
                menu.getHeight() - 28 - (int) (Math.sin(angle) * 65));
        mouse(menu, MouseEvent.MOUSE_MOVED, shop);
        mouse(menu, MouseEvent.MOUSE_CLICKED, shop);
        waitUntil(() -> openedContains("https://portal.example/shop/"), 10000, "the shop page to open");
    }

    @Test
    void settingsAreSavedByBothButtonsAndReloaded() throws Exception {
        openSettings();
        JSlider ram = await(JSlider.class, s -> true, "RAM slider");
        onEdt(() -> {
            // RAM 3072 is expected to save ram.min as 1536, half the maximum.
            ram.setValue(3072);
            checkbox("Полноэкранный режим").setSelected(true);
            checkbox("Скрывать при запуске игры").setSelected(false);
            return null;
        });
        label("Отлично (рекомендуется)");
        click(button("Сохранить"));
        label("Настройки сохранены!");
        click(button("OK"));
        Config saved = savedConfig();
        assertEquals("3072", saved.get("ram.max", ""));
        assertEquals("1536", saved.get("ram.min", ""));
        assertEquals("true", saved.get("fullscreen", ""));
        assertEquals("false", saved.get("hide.launcher", ""));

        // The value is changed without pressing Save; leaving through Back must also write it,
        // giving 5120 on disk.
        onEdt(() -> { ram.setValue(5120); return null; });
        click(button("< Назад"));
        waitUntil(() -> onEdt(() -> frame().getMainPanel().isShowing()), 5000, "the main screen");
        assertEquals("5120", savedConfig().get("ram.max", ""));

        // A new SettingsPanel built from the config must show the values saved above.
        SettingsPanel reloaded = onEdt(() -> new SettingsPanel(frame()));
        assertEquals(5120, onEdt(() -> ((JSlider) field(reloaded, "ramSlider")).getValue()));
        assertTrue(onEdt(() -> ((JCheckBox) field(reloaded, "fullscreenCheckbox")).isSelected()));
        assertFalse(onEdt(() -> ((JCheckBox) field(reloaded, "hideLauncherCheckbox")).isSelected()));
    }

    @Test
    void openFolderOpensTheWorkDir() throws Exception {
        openSettings();
        click(button("Открыть папку"));
        waitUntil(() -> openedContains(workDir().toString()), 10000, "the work dir to open");
    }

    @Test
    void deleteClientsAsksThenKeepsAssetsAndJava() throws Exception {
        Path clients = workDir().resolve("clients");
        Files.createDirectories(clients.resolve("HiTech/mods"));
        // 2048 bytes is the whole client, so the report must say 2.0 KB, formatted in the default
        // locale just as the launcher formats it.
        Files.write(clients.resolve("HiTech/mods/a.jar"), new byte[2048]);
        Files.createDirectories(clients.resolve("assets1.12/indexes"));
        Files.createDirectories(clients.resolve("jre8/bin"));
        openSettings();

        click(button("Удалить клиенты"));
        click(button("Отмена"));
        // Gives the button's work time to run before checking that cancel deleted nothing.
        Thread.sleep(500);
        assertTrue(Files.exists(clients.resolve("HiTech/mods/a.jar")), "cancel deletes nothing");

        click(button("Удалить клиенты"));
        click(button("Да"));
        // One deleted client: the assets and jre folders are kept and not counted.
        label("Удалено клиентов: 1");
        label("Освобождено: " + String.format("%.1f KB", 2.0));
        click(button("OK"));
        assertFalse(Files.exists(clients.resolve("HiTech")));
        assertTrue(Files.isDirectory(clients.resolve("assets1.12/indexes")));
        assertTrue(Files.isDirectory(clients.resolve("jre8/bin")));
    }

    @Test
    void clearCacheAsksTwiceThenDeletesClientsAndLogs() throws Exception {
        Path clients = workDir().resolve("clients");
        Files.createDirectories(clients.resolve("assets1.12/indexes"));
        openSettings();

        click(button("Очистить кэш"));
        click(button("Да"));
        label("Последнее предупреждение");
        // Cancelling the second question must stop the clear although the first answer was yes.
        click(button("Отмена"));
        Thread.sleep(500);
        assertTrue(Files.isDirectory(clients.resolve("assets1.12")), "the second answer decides");

        click(button("Очистить кэш"));
        click(button("Да"));
        label("Последнее предупреждение");
        click(button("Да"));
        label("Кэш очищен!");
        click(button("OK"));
        // The whole clients folder is gone, and the absent startup line shows the log file was
        // deleted as well.
        assertFalse(Files.exists(clients));
        assertFalse(log().contains("Launcher started successfully"), "the old log is gone");
    }

    private static void openSettings() {
        click(iconButton(0));
        await(SettingsPanel.class, p -> true, "settings screen");
    }

    private static JCheckBox checkbox(String text) {
        return find(JCheckBox.class, b -> b.getText().equals(text));
    }

    /**
     * Reads the config from disk fresh each time, independent of the launcher's in-memory
     * settings.
     */
    private static Config savedConfig() {
        Config config = new Config(workDir().resolve("config.properties").toFile());
        config.load();
        return config;
    }

    /**
     * Builds a mouse event at the given point with button 1 and dispatches it to the menu on the
     * event thread.
     */
    private static void mouse(RadialMenuButton menu, int id, Point at) {
        onEdt(() -> {
            menu.dispatchEvent(new MouseEvent(menu, id, System.currentTimeMillis(), 0, at.x, at.y, 1, false,
                    MouseEvent.BUTTON1));
            return null;
        });
    }
}
