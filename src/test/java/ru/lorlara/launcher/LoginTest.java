/*
 * Walks a player through the login screen in a fixed order against the stub server, each test
 * starting where the previous one left the single shared launcher. A failed login comes first,
 * then a remembered login that checks the saved login and password, the skin head and closing the
 * vote dialog, then a vote and a second login the same day, then a login with a Cyrillic password.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.Base64;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lorlara.launcher.gui.LoginPanel;
import ru.lorlara.launcher.gui.MainPanel;
import ru.lorlara.launcher.gui.components.ModernButton;
import ru.lorlara.launcher.gui.components.VoteDialog;
import ru.lorlara.launcher.utils.Config;

/** Login screen, log in, vote dialog and logout against the web API stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {

    @BeforeAll
    static void startWithStub() throws Exception {
        start(true);
    }

    @Test
    @Order(1)
    void statusSaysServerReachable() {
        LoginPanel panel = await(LoginPanel.class, p -> true, "login panel");
        // The status label is read through reflection on the event thread until it reports the
        // server as reachable.
        waitUntil(() -> onEdt(() -> ((JLabel) field(panel, "serverStatusLabel")).getText()).equals("Сервер доступен"),
                20000, "Сервер доступен");
    }

    @Test
    @Order(2)
    void wrongPasswordShowsTheServersError() throws Exception {
        login("Player", "wrong", true);
        label("Неверный логин или пароль");
        // A failed login must leave the main panel hidden.
        assertFalse(onEdt(() -> frame().getMainPanel().isShowing()));
    }

    @Test
    @Order(3)
    void rightPasswordOpensMainScreenWithNameAndSkinHead() throws Exception {
        login("Player", "lorlara", true);
        label("Добро пожаловать!");
        label("Player");
        MainPanel main = frame().getMainPanel();
        // The skin head appears some time after the main screen opens, so the test waits for the
        // field to be set.
        waitUntil(() -> field(main, "skinHead") != null, 20000, "the skin head");
        BufferedImage head = field(main, "skinHead");
        // Two pixels compared with colours the sample skin data is expected to produce: one from
        // the face, one from the hat layer drawn over it.
        assertEquals(new Color(56, 189, 248).getRGB(), head.getRGB(32, 60), "face of the skin");
        assertEquals(new Color(139, 92, 246).getRGB(), head.getRGB(32, 4), "hat layer of the skin");

        // A new Config reads the file from disk, so this checks what was written, not the
        // launcher's in-memory copy.
        Config saved = new Config(workDir().resolve("config.properties").toFile());
        saved.load();
        assertEquals("Player", saved.get("saved.login", ""));
        String stored = saved.get("saved.password", "");
        // The stored value must contain neither the plain password nor its Base64 form.
        assertFalse(stored.contains("lorlara") || stored.contains(Base64.getEncoder().encodeToString("lorlara".getBytes())),
                "the saved password is not readable from the file: " + stored);
        // A new LoginPanel plays the next start: its fields must be filled from the saved config.
        LoginPanel nextStart = onEdt(() -> new LoginPanel(frame()));
        assertEquals("Player", onEdt(() -> ((JTextComponent) field(nextStart, "loginField")).getText()));
        assertEquals("lorlara", onEdt(() -> ((JTextComponent) field(nextStart, "passwordField")).getText()));
        assertTrue(onEdt(() -> ((JCheckBox) field(nextStart, "rememberCheckbox")).isSelected()));

        // The vote dialog's cross closes it without marking a vote
        VoteDialog vote = await(VoteDialog.class, d -> true, "vote dialog");
        click(await(JButton.class, b -> !(b instanceof ModernButton) && b.getRootPane() == vote.getRootPane(),
                "the cross"));
        waitUntil(() -> !vote.isShowing(), 5000, "the vote dialog to close");
        // Closing with the cross does not count as a vote, so the dialog would still be offered
        // for Player.
        assertTrue(VoteDialog.shouldShow("Player"));

        // Logs out through icon button 1 so the next test starts on the login screen.
        click(iconButton(1));
        button("ВОЙТИ В ИГРУ");
    }

    @Test
    @Order(4)
    void voteOpensTheUrlAndIsOfferedOnceADay() throws Exception {
        login("Player", "lorlara", false);
        VoteDialog vote = await(VoteDialog.class, d -> true, "vote dialog");
        // The default "x" tells a missing key apart from an empty one; logging in without the tick
        // must leave saved.login empty.
        assertEquals("", LorlaRaLauncher.getInstance().getConfig().get("saved.login", "x"), "unticked clears");
        click(button("ГОЛОСОВАТЬ"));
        waitUntil(() -> !vote.isShowing(), 10000, "the vote dialog to close");
        waitUntil(() -> openedContains(VOTE_URL), 10000, "the vote page to open");
        assertFalse(VoteDialog.shouldShow("Player"));

        click(iconButton(1));
        login("Player", "lorlara", false);
        label("Player");
        // Gives a second vote dialog time to appear before asserting that none did.
        Thread.sleep(1500);
        assertNull(onEdt(() -> find(VoteDialog.class, d -> true)), "no second vote dialog the same day");
        assertTrue(Files.exists(workDir().resolve("config.properties")));
    }

    @Test
    @Order(5)
    void aPasswordWithRussianLettersIsAcceptedWhateverThePlatformCharset() throws Exception {
        // The previous test ended on the main screen, so this logs out first.
        click(iconButton(1));
        login("Ivan", "пароль", false);
        label("Добро пожаловать!");
    }
}
