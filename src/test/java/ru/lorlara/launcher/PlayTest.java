/*
 * Drives the launcher's main screen end to end after one login shared by all tests, so the
 * launcher instance, work folder, config and log carry over from test to test. The order is
 * load-bearing: test 3 leaves TechnoMagic selected for tests 4 and 5, and test 4 downloads the
 * client that test 5 launches. Test 6 counts game starts by splitting that shared log. The helpers
 * at the end find components by predicate through the Harness waits. They also click cards on the
 * event thread.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import ru.lorlara.launcher.gui.components.ModernProgressBar;
import ru.lorlara.launcher.gui.components.ModsDialog;
import ru.lorlara.launcher.gui.components.ServerCard;

/** Server cards, download, optional mods, launch and the integrity watch against the stand-ins. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayTest {

    @BeforeAll
    static void startAndLogIn() throws Exception {
        // The argument true makes the web API reachable, unlike StartTest, so the login below can
        // succeed and reach the server list.
        start(true);
        loginToMainScreen("Player", "lorlara");
    }

    @Test
    @Order(1)
    void cardsShowReachabilityAndAClickSelectsOne() {
        ServerCard hitech = card("HiTech");
        ServerCard magic = card("TechnoMagic");
        // The cards probe their ports in the background; the private checking flag is read by
        // reflection and must be false on both before isServerOnline means anything, with up to 10
        // seconds allowed.
        waitUntil(() -> !(boolean) field(hitech, "checking") && !(boolean) field(magic, "checking"), 10000,
                "the reachability checks");
        assertTrue(hitech.isServerOnline(), "the game server stand-in listens on 25565");
        assertFalse(magic.isServerOnline(), "nothing listens on 25566");
        // The play button stays disabled until some card is selected.
        assertFalse(onEdt(play()::isEnabled));

        // Selecting the unreachable card is still allowed: it enables play and marks only that
        // card as selected. It also stores its title under last.server in the config.
        select(magic);
        label("Выбран сервер: TechnoMagic");
        assertTrue(onEdt(play()::isEnabled));
        assertTrue((boolean) field(magic, "selected"));
        assertFalse((boolean) field(hitech, "selected"));
        assertEquals("TechnoMagic", LorlaRaLauncher.getInstance().getConfig().get("last.server", ""));
    }

    @Test
    @Order(2)
    void downloadFailureSaysSo() throws Exception {
        Path served = data.resolve("clients/HiTech");
        Path aside = data.resolve("clients/HiTech-aside");
        Files.move(served, aside);
        try {
            // HiTech is reachable, so play goes straight to the download without a confirmation
            // prompt.
            select(card("HiTech"));
            click(play());
            label("Ошибка загрузки клиента");
        } finally {
            Files.move(aside, served);
        }
    }

    @Test
    @Order(3)
    void unreachableServerAsksFirst() {
        // An unreachable server makes play ask first. Declining must leave no client folder
        // behind, so nothing was fetched.
        select(card("TechnoMagic"));
        click(play());
        click(button("Нет, выберу другой"));
        label("Выберите другой сервер");
        assertFalse(Files.exists(workDir().resolve("clients/TechnoMagic")));
    }

    @Test
    @Order(4)
    void downloadFetchesClientAssetsAndJavaThenModsDialogCanCancel() throws Exception {
        Path client = workDir().resolve("clients/TechnoMagic");
        Files.createDirectories(client.resolve("mods"));
        Files.write(client.resolve("mods/extra.jar"), new byte[10]);
        // No select call here: TechnoMagic is still selected from test 3, so the confirmation
        // prompt appears again.
        click(play());
        click(button("Да, загрузить"));

        await(ModsDialog.class, d -> true, "mods dialog");
        await(JCheckBox.class, b -> b.getText().equals("journeymap.jar") && b.isSelected(), "journeymap.jar");
        await(JCheckBox.class, b -> b.getText().equals("optifine.jar") && b.isSelected(), "optifine.jar");
        label("Готово!");
        // The progress bar is read on the event thread and must end at 100.
        assertEquals(100, onEdt(() -> find(ModernProgressBar.class, p -> true).getValue()));
        // These paths cover the client jar, the agent jar, a required mod, a config file, a
        // library and an optional mod.
        for (String file : new String[] {"minecraft.jar", "authlib-injector.jar", "mods/thaumcraft.jar",
                "config/forge.cfg", "libraries/launchwrapper/launchwrapper-1.12.jar", "mods/optional/optifine.jar"}) {
            assertTrue(Files.isRegularFile(client.resolve(file)), file);
        }
        assertFalse(Files.exists(client.resolve("mods/extra.jar")), "an extra mod is removed by the sync");
        // Assets and the Java runtime land in shared folders under clients, outside the client's
        // own folder. The java binary must also be executable or the launch in test 5 could not
        // start it.
        assertTrue(Files.isRegularFile(workDir().resolve("clients/assets1.12/indexes/1.12.json")));
        assertTrue(Files.isExecutable(workDir().resolve("clients/jre8/bin/java")));

        // Cancelling the dialog cancels only the launch. The downloaded files stay for test 5.
        click(button("Отмена"));
        label("Запуск отменён");
    }

    @Test
    @Order(5)
    void launchStartsTheGameWithTheSettingsAndComesBack() throws Exception {
        // The first icon button opens the settings screen, found here by waiting for its RAM
        // slider. RAM 3072 and fullscreen set there must reappear as -Xmx and --fullscreen in the
        // game's command line.
        click(iconButton(0));
        JSlider ram = await(JSlider.class, s -> true, "RAM slider");
        onEdt(() -> {
            ram.setValue(3072);
            find(JCheckBox.class, b -> b.getText().equals("Полноэкранный режим")).setSelected(true);
            return null;
        });
        click(button("< Назад"));

        click(play());
        click(button("Да, загрузить"));
        // Unchecking optifine must make the launcher rename it to optifine.jar.disabled before the
        // game starts, as asserted below.
        JCheckBox optifine = await(JCheckBox.class, b -> b.getText().equals("optifine.jar"), "optifine.jar");
        onEdt(() -> { optifine.setSelected(false); return null; });
        click(button("Запустить"));

        // Lines the game prints reach the launcher log with an [MC] prefix. The 30 seconds cover
        // the sync plus the JVM start-up.
        waitUntil(() -> log().contains("[MC] Game arguments"), 30000, "the game stand-in");
        // The launcher window hides while the game process runs.
        waitUntil(() -> !onEdt(frame()::isVisible), 5000, "the launcher to hide while the game runs");
        Path client = workDir().resolve("clients/TechnoMagic");
        assertTrue(Files.exists(client.resolve("mods/optional/optifine.jar.disabled")));
        assertFalse(Files.exists(client.resolve("mods/optional/optifine.jar")));

        String log = log();
        // The agent's argument must be the configured auth.server address.
        assertTrue(log.contains("[MC] authlib-injector stand-in, argument: "
                + LorlaRaLauncher.getInstance().getConfig().get("auth.server", "")), log);
        // With the slider at 3072, the expected -Xms is 1536M, half of -Xmx.
        assertTrue(log.matches("(?s).*JVM arguments: \\[[^\\n]*-Xms1536M, -Xmx3072M,.*"), "RAM from settings");
        Matcher prefetched = Pattern.compile("-Dauthlibinjector\\.yggdrasil\\.prefetched=([A-Za-z0-9+/=]+)").matcher(log);
        assertTrue(prefetched.find());
        assertTrue(new String(Base64.getDecoder().decode(prefetched.group(1))).contains("\"meta\""));
        // The classpath must be minecraft.jar then the launchwrapper library, joined by ':', the
        // separator on Unix-like systems.
        assertTrue(log.contains("Classpath: " + client.resolve("minecraft.jar") + ":"
                + client.resolve("libraries/launchwrapper/launchwrapper-1.12.jar")), log);
        assertTrue(log.matches("(?s).*Game arguments: --username Player --version 1\\.12\\.2 .*--assetIndex 1\\.12 "
                + "--uuid [0-9a-f]{32} --accessToken [0-9a-f]{32} .*--fullscreen --tweakClass.*"), log);

        waitUntil(() -> onEdt(frame()::isVisible), 40000, "the launcher to come back");
        label("Игра завершена");
    }

    @Test
    @Order(6)
    void modDroppedDuringPlayIsDeletedAndListedAfterTheGame() throws Exception {
        ServerCard hitech = card("HiTech");
        select(hitech);
        click(play());
        // HiTech is reachable, so there is no prompt and the mods dialog's Запустить starts the
        // game directly.
        click(button("Запустить"));
        // n occurrences of the marker split the log into n+1 parts. So 3 parts means the second
        // start, the first being test 5's game.
        waitUntil(() -> log().split("\\[MC] Game stand-in started").length == 3, 30000, "the second game");
        Path client = workDir().resolve("clients/HiTech");
        Path dropped = client.resolve("mods/cheat.jar");
        // A jar dropped into mods while the game runs must be deleted by the integrity watch
        // within 10 seconds.
        Files.write(dropped, new byte[100]);
        waitUntil(() -> !Files.exists(dropped), 10000, "the dropped mod to be deleted");

        // After the game a dialog lists each deleted mod with a bullet. It must be dismissed with
        // OK before the finished status shows.
        label("• cheat.jar");
        click(button("OK"));
        label("Игра завершена");
        // modsCount is the card's private field, read by reflection. It must reflect the folder
        // after cheat.jar was removed.
        assertEquals(2, (int) field(hitech, "modsCount"), "mods count refreshed from the client folder");
    }

    private static ServerCard card(String title) {
        // Waits for the card whose profile title matches; the title doubles as the description
        // shown if the wait times out.
        return await(ServerCard.class, c -> c.getProfile().getTitle().equals(title), title);
    }

    private static AbstractButton play() {
        // The predicate accepts the idle label starting with ИГРА and a label ending in "...".
        // That way the button is found whichever state it is in.
        return await(AbstractButton.class, b -> b.getText().startsWith("ИГРА") || b.getText().endsWith("..."),
                "the play button");
    }

    private static void select(ServerCard card) {
        // A synthetic MOUSE_CLICKED with button 1 and one click at (10,10) is dispatched straight
        // to the card on the event thread. The card's mouse listener runs without a real pointer
        // or a visible position.
        onEdt(() -> {
            card.dispatchEvent(new MouseEvent(card, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 10, 10,
                    1, false, MouseEvent.BUTTON1));
            return null;
        });
    }
}
