/*
 * Starts the launcher with the web API unreachable and checks start-up effects, the
 * single-instance handoff, the security manager guard and the login form's errors. All tests share
 * one launcher started before them and declare no order, so each must hold whatever the others
 * leave behind.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import foreign.ReplaceSecurityManager;
import ru.lorlara.launcher.gui.LoginPanel;
import ru.lorlara.launcher.security.LauncherGuard;

/** Start, and the login screen with no web API reachable. */
class StartTest {

    @BeforeAll
    static void startWithoutApi() throws Exception {
        start(false);
    }

    @Test
    void startShowsLoginAndASecondStartBringsItBack() throws Exception {
        button("ВОЙТИ В ИГРУ");
        assertTrue(LauncherGuard.getHWID().matches("[0-9a-f]{64}"));
        assertTrue(Files.isDirectory(workDir().resolve("logs")));
        assertEquals(VOTE_URL, LorlaRaLauncher.getInstance().getConfig().get("vote.url", ""));

        // The first window is hidden, then a second JVM starts with the same classpath and
        // user.home. It must find the running instance and bring that window back while staying
        // alive itself.
        onEdt(() -> { frame().setVisible(false); return null; });
        Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, LorlaRaLauncher.class.getName()).inheritIO().start();
        try {
            waitUntil(() -> frame().isShowing(), 20000, "the first window to come back");
            assertTrue(second.isAlive(), "the second start waits on its message");
        } finally {
            second.destroy();
        }
        // Exactly one start-up marker in the log means the second process never completed a start
        // of its own.
        assertEquals(1, Files.readString(workDir().resolve("logs/launcher.log")).split("Launcher started successfully").length - 1);
    }

    @Test
    void codeOutsideTheLauncherCannotReplaceItsSecurityManager() throws Exception {
        AtomicReference<Throwable> refused = new AtomicReference<>();
        // The foreign package stands for code outside the launcher. Its uncaught exception is
        // captured so the test can require a SecurityException and a manager still installed.
        Thread foreign = new Thread(new ReplaceSecurityManager());
        foreign.setUncaughtExceptionHandler((thread, error) -> refused.set(error));
        foreign.start();
        foreign.join();
        assertTrue(refused.get() instanceof SecurityException, String.valueOf(refused.get()));
        assertTrue(System.getSecurityManager() != null);
    }

    @Test
    void statusSaysServerUnreachable() {
        LoginPanel panel = await(LoginPanel.class, p -> true, "login panel");
        // The status label is read by reflection on the event thread. The ping has up to 20
        // seconds to fail.
        waitUntil(() -> onEdt(() -> ((JLabel) field(panel, "serverStatusLabel")).getText()).equals("Сервер недоступен"),
                20000, "Сервер недоступен");
    }

    @Test
    void emptyFieldsAreRefusedOnTheForm() throws Exception {
        login("", "", false);
        label("Введите логин");
        login("Player", "", false);
        label("Введите пароль");
    }

    @Test
    void loginWithoutApiSaysConnectionError() throws Exception {
        login("Player", "lorlara", false);
        label("Ошибка соединения с сервером");
    }
}
