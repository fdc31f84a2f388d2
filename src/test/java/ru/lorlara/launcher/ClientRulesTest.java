/*
 * Checks client download and the integrity watch in one launcher JVM started against the stub
 * server and its generated sample data. The download tests sync a client, tamper with local and
 * server files, sync again and look at what was kept, replaced or removed. Later tests reuse the
 * launcher's shared Config and work folder, so any setting a test changes is put back in a finally
 * block.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.lorlara.launcher.Harness.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.lorlara.launcher.client.ClientLauncher;
import ru.lorlara.launcher.client.ClientProfile;
import ru.lorlara.launcher.download.DownloadManager;
import ru.lorlara.launcher.security.ClientIntegrityChecker;
import ru.lorlara.launcher.utils.Config;

/** The rules that download and the integrity watch rest on, against the file server stand-in. */
class ClientRulesTest {
    private static final ClientProfile HITECH = new ClientProfile("HiTech", "1.7.10", "", 0, "HiTech");
    private static final ClientProfile MAGIC = new ClientProfile("TechnoMagic", "1.12.2", "", 0, "TechnoMagic");

    @BeforeAll
    static void startWithStub() throws Exception {
        // The allowed-mods pattern optifine* is what lets OptiFine_HD.jar survive in the integrity
        // watch test below.
        start(true, "integrity.allowed_mods=optifine*, ");
    }

    @Test
    void syncRemovesExtrasAndOnlyChangedFilesAreFetchedAgain() throws Exception {
        assertTrue(new DownloadManager().downloadClient(HITECH, p -> { }));
        Path client = workDir().resolve("clients/HiTech");
        // Files ending in .jar or .jar.disabled that the server does not list must be deleted by
        // the second sync; the .txt must not.
        Files.write(client.resolve("mods/extra.jar"), new byte[3]);
        Files.write(client.resolve("mods/extra.jar.disabled"), new byte[3]);
        Files.write(client.resolve("config/old.cfg"), new byte[3]);
        Files.write(client.resolve("mods/notes.txt"), new byte[3]);
        byte[] original = Files.readAllBytes(client.resolve("mods/buildcraft.jar"));
        // Overwriting with zeros of the same length keeps the size, so the sync must compare
        // content hashes to notice the change.
        Files.write(client.resolve("mods/buildcraft.jar"), new byte[original.length]);
        // Appending to the server's copy changes that file on the server side, so the next sync
        // has to fetch it again.
        Files.write(data.resolve("clients/HiTech/mods/industrialcraft.jar"), new byte[] {1, 2},
                StandardOpenOption.APPEND);
        // An old timestamp marks the file; if the sync rewrote an unchanged file, the timestamp
        // would no longer be this value.
        client.resolve("minecraft.jar").toFile().setLastModified(1_000_000_000_000L);

        assertTrue(new DownloadManager().downloadClient(HITECH, p -> { }));
        assertFalse(Files.exists(client.resolve("mods/extra.jar")));
        assertFalse(Files.exists(client.resolve("mods/extra.jar.disabled")));
        assertFalse(Files.exists(client.resolve("config/old.cfg")));
        assertTrue(Files.exists(client.resolve("mods/notes.txt")), "other file types are left alone");
        assertArrayEquals(original, Files.readAllBytes(client.resolve("mods/buildcraft.jar")), "same size, other hash");
        assertArrayEquals(Files.readAllBytes(data.resolve("clients/HiTech/mods/industrialcraft.jar")),
                Files.readAllBytes(client.resolve("mods/industrialcraft.jar")), "changed on the server");
        assertEquals(1_000_000_000_000L, client.resolve("minecraft.jar").toFile().lastModified(), "up to date: kept");
    }

    @Test
    void aModThePlayerDisabledStaysDisabled() throws Exception {
        assertTrue(new DownloadManager().downloadClient(MAGIC, p -> { }));
        Path optional = workDir().resolve("clients/TechnoMagic/mods/optional");
        // Renaming to .disabled is how a player turns an optional mod off; the next sync must
        // neither restore optifine.jar nor delete the disabled copy.
        Files.move(optional.resolve("optifine.jar"), optional.resolve("optifine.jar.disabled"));

        assertTrue(new DownloadManager().downloadClient(MAGIC, p -> { }));
        assertFalse(Files.exists(optional.resolve("optifine.jar")));
        assertTrue(Files.exists(optional.resolve("optifine.jar.disabled")));
        assertTrue(Files.exists(optional.resolve("journeymap.jar")));
    }

    @Test
    void aFileListBrokenPartwayIsNotUsedAndRemovesNothing() throws Exception {
        assertTrue(new DownloadManager().downloadClient(MAGIC, p -> { }));
        // A server on a free loopback port whose file list has a good first entry and a second
        // entry without name or size.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", ex -> {
            byte[] list = "{\"files\":[{\"name\":\"minecraft.jar\",\"size\":1},{\"path\":\"mods/botania.jar\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, list.length);
            ex.getResponseBody().write(list);
            ex.close();
        });
        broken.start();
        Config config = LorlaRaLauncher.getInstance().getConfig();
        String files = config.get("files.url", "");
        // The shared launcher config is pointed at the broken server and restored in finally, so
        // later tests still reach the real stub.
        config.set("files.url", "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
        try {
            assertTrue(new DownloadManager().downloadClient(MAGIC, p -> { }), "the client already there is used");
        } finally {
            config.set("files.url", files);
            broken.stop(0);
        }
        Path client = workDir().resolve("clients/TechnoMagic");
        // These files exist only from the first good sync; they prove the bad list neither deleted
        // nor replaced anything.
        for (String file : new String[] {"mods/thaumcraft.jar", "mods/botania.jar", "config/forge.cfg"}) {
            assertTrue(Files.exists(client.resolve(file)), file);
        }
    }

    @Test
    void withNoJavaFoundTheGameStartsWithTheJavaOnPath() throws Exception {
        // A profile whose client folder holds only a copied minecraft.jar, with no bundled Java
        // under clients.
        ClientProfile modern = new ClientProfile("Modern", "1.18.2", "", 0, "Modern");
        Path client = Files.createDirectories(workDir().resolve("clients/Modern"));
        Files.copy(data.resolve("clients/HiTech/minecraft.jar"), client.resolve("minecraft.jar"));
        ClientLauncher launcher = modern.createLauncher("Player", "token", "uuid");
        assertTrue(launcher.launch(), "no clients/jre17, no JAVA_HOME: java from PATH");
        // The started game process is killed so it does not outlive the test.
        launcher.getGameProcess().destroy();
    }

    @Test
    void integrityWatchKeepsBaselineAndAllowedModsAndDeletesTheRest() throws Exception {
        // The Watched client has two jars before initialize, and these form the baseline the watch
        // compares against.
        Path client = Files.createDirectories(workDir().resolve("clients/Watched/mods"));
        Files.write(client.resolve("base.jar"), new byte[1]);
        Files.write(client.resolve("changed.jar"), new byte[1]);
        // The allowed-mods file sits beside mods and has a comment line; journeymap.jar written
        // later survives although the listed name is JourneyMap.jar.
        Files.writeString(client.resolveSibling("mods_allowed.txt"), "# allowed\nJourneyMap.jar\n");
        ClientIntegrityChecker checker = new ClientIntegrityChecker(client.getParent().toFile(), HITECH);
        assertTrue(checker.initialize());
        // A sleep process plays the running game, so the watch has a live process to monitor.
        Process game = new ProcessBuilder("sleep", "30").start();
        try {
            checker.startMonitoring(game, name -> { });
            // Changing a baseline jar's content makes it illegal, so changed.jar is expected among
            // the deleted files.
            Files.write(client.resolve("changed.jar"), new byte[] {1});
            // OptiFine_HD.jar passes by the config pattern and journeymap.jar by the allowed list,
            // cheat.jar is deleted, and notes.txt is ignored as a non-jar.
            for (String name : new String[] {"OptiFine_HD.jar", "journeymap.jar", "cheat.jar", "notes.txt"}) {
                Files.write(client.resolve(name), new byte[1]);
            }
            Files.createDirectories(client.resolve("sub"));
            // A zip inside a subfolder of mods is also caught, which makes three deletions in all:
            // changed.jar, cheat.jar and hidden.zip.
            Files.write(client.resolve("sub/hidden.zip"), new byte[1]);
            waitUntil(() -> checker.getDeletedFiles().size() == 3, 10000, "the illegal files to be deleted");
        } finally {
            checker.stopMonitoring();
            game.destroy();
        }
        assertEquals(List.of("changed.jar", "cheat.jar", "hidden.zip"), checker.getDeletedFiles().stream().sorted().toList());
        for (String name : new String[] {"base.jar", "OptiFine_HD.jar", "journeymap.jar", "notes.txt"}) {
            assertTrue(Files.exists(client.resolve(name)), name);
        }
    }
}
