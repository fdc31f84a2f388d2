/*
 * Boots the real launcher through LorlaRaLauncher.main inside a temporary home folder, with a
 * config that points every URL at a local port, and optionally starts the stub server process on
 * that port first. Tests then drive the Swing UI through it: lookups walk every window's component
 * tree depth-first, reads run on the event thread through onEdt, and clicks are queued with
 * invokeLater. waitUntil is the common polling loop behind await, button and label, failing the
 * test after a timeout. Its state lives in static fields shared by all tests of one class.
 */
package ru.lorlara.launcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import ru.lorlara.launcher.gui.MainFrame;
import ru.lorlara.launcher.gui.components.ModernButton;
import ru.lorlara.launcher.gui.components.VoteDialog;

/**
 * Starts the launcher as main() does, in a temporary user.home, optionally with the stand-ins of
 * stubs/ serving fresh sample data, and finds and clicks what a player would. One launcher per
 * test JVM (surefire forks one JVM per test class).
 */
public final class Harness {
    public static final Path PROJECT = Path.of("").toAbsolutePath();
    /**
     * The file the xdg open helper appends to, taken from OPENED_LOG when set; openedContains
     * searches it.
     */
    public static final Path OPENED = Path.of(System.getenv().getOrDefault("OPENED_LOG", "target/opened.log"));
    /**
     * Written into the config as vote.url so the vote test can look for it among the opened pages.
     */
    public static final String VOTE_URL = "https://vote.example/lorlara";

    /**
     * Temporary folder used as user.home; workDir and log resolve against it, so it must be set by
     * start first.
     */
    public static Path home;
    /**
     * Folder of generated sample data; set only when start runs with the stub.
     */
    public static Path data;
    private static Process stub;

    private Harness() {
    }

    /** With the stand-ins the sample users are Player/lorlara and Guest/guest. */
    public static void start(boolean withStub, String... settings) throws Exception {
        home = Files.createTempDirectory("lorlara-home");
        // Removing the old file keeps URLs opened by an earlier run from satisfying
        // openedContains.
        Files.deleteIfExists(OPENED);
        int apiPort = freePort();
        List<String> config = new ArrayList<>(List.of("api.url=http://127.0.0.1:" + apiPort + "/api",
                "skins.url=http://127.0.0.1:" + apiPort + "/skins/",
                "files.url=http://127.0.0.1:" + apiPort + "/clients/",
                "auth.server=http://127.0.0.1:" + apiPort + "/authlib", "vote.url=" + VOTE_URL));
        // Extra settings go after the defaults; properties loading keeps the last value for a key,
        // so a passed files.url would replace the default one.
        config.addAll(List.of(settings));
        Files.createDirectories(home.resolve(".lorlara"));
        // The config is in place before main runs, so the launcher reads these URLs at startup.
        Files.write(home.resolve(".lorlara/config.properties"), config);
        if (withStub) startStub(apiPort);
        // Set before main so the launcher's work folder lands in the temporary home wherever the
        // APPDATA branch is not taken.
        System.setProperty("user.home", home.toString());
        LorlaRaLauncher.main(new String[0]);
        // Waits up to 20 s for the instance and its main window to be showing.
        waitUntil(() -> LorlaRaLauncher.getInstance() != null && frame() != null && frame().isShowing(),
                20000, "the launcher window");
    }

    private static void startStub(int apiPort) throws Exception {
        data = home.resolve("stub-data");
        Path users = home.resolve("users.properties");
        // Three sample accounts; Ivan's Cyrillic password tests text encoding at login.
        Files.writeString(users, "Player=lorlara\nGuest=guest\nIvan=пароль\n");
        // The shell script fills the data folder; a nonzero exit fails the test before any server
        // starts.
        Process make = new ProcessBuilder("bash", "stubs/make-data.sh", data.toString()).inheritIO().start();
        if (make.waitFor() != 0) fail("stubs/make-data.sh failed");
        // Runs StubServer.java as a single-file source program; stderr is merged into stdout so
        // one reader sees all output.
        stub = new ProcessBuilder("java", "stubs/StubServer.java", "--port", String.valueOf(apiPort), "--data",
                data.toString(), "--users", users.toString(), "--game-ports", "25565")
                .redirectErrorStream(true).start();
        // A shutdown hook destroys the stub and waits for it, so it does not outlive the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.destroy();
            try {
                stub.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Echoes startup output until the ready line "Stub server on..." appears.
        while ((line = out.readLine()) != null && !line.startsWith("Stub server on")) {
            System.out.println("[stub] " + line);
        }
        // A null line means the stub's output closed before the ready line, so the server is not
        // up.
        if (line == null) fail("the stub server did not start");
        // Keeps reading stub output so the process never blocks on a full pipe; as a daemon it
        // does not hold the JVM open.
        Thread drain = new Thread(() -> out.lines().forEach(l -> System.out.println("[stub] " + l)));
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns that
     * number.
     */
    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static MainFrame frame() {
        return LorlaRaLauncher.getInstance() == null ? null : LorlaRaLauncher.getInstance().getMainFrame();
    }

    public static Path workDir() {
        return home.resolve(".lorlara");
    }

    public static String log() {
        return read(workDir().resolve("logs/launcher.log"));
    }

    /** What the browser and file manager stand-in of src/test/resources/xdg was asked to open. */
    public static boolean openedContains(String text) {
        return read(OPENED).contains(text);
    }

    /**
     * Returns "" when the file is missing or cannot be read, so callers can search the text
     * without checks.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Waits up to 20 s for the login button to be enabled, then fills the form on the event
     * thread: the first showing text field is taken as the login and the second as the password.
     */
    public static void login(String login, String password, boolean remember) throws Exception {
        AbstractButton loginButton = button("ВОЙТИ В ИГРУ");
        waitUntil(() -> onEdt(loginButton::isEnabled), 20000, "the login form to be ready");
        onEdt(() -> {
            fields().get(0).setText(login);
            fields().get(1).setText(password);
            find(JCheckBox.class, b -> b.getText().equals("Запомнить меня")).setSelected(remember);
            return null;
        });
        click(loginButton);
    }

    private static List<JTextComponent> fields() {
        List<JTextComponent> fields = new ArrayList<>();
        for (Window window : Window.getWindows()) collect(window, JTextComponent.class, Component::isShowing, fields);
        return fields;
    }

    /**
     * Polls every 100 ms and fails the test once the deadline passes; with 20000 ms that is about
     * 200 checks. The condition is checked at least once even with millis 0.
     */
    public static void waitUntil(BooleanSupplier condition, long millis, String what) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first showing component of that type that matches, or null. */
    public static <T extends Component> T find(Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) collect(window, type, c -> c.isShowing() && match.test(c), found);
        }
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Each poll runs find on the event thread and keeps the result, so the caller gets the
     * component that ended the wait.
     */
    public static <T extends Component> T await(Class<T> type, Predicate<T> match, String what) {
        AtomicReference<T> found = new AtomicReference<>();
        waitUntil(() -> {
            found.set(onEdt(() -> find(type, match)));
            return found.get() != null;
        }, 20000, what);
        return found.get();
    }

    public static AbstractButton button(String text) {
        return await(AbstractButton.class, b -> text.equals(b.getText()), "button " + text);
    }

    public static JLabel label(String text) {
        return await(JLabel.class, l -> text.equals(l.getText()), "label " + text);
    }

    /** The main screen's icon buttons: 0 settings, 1 logout. */
    public static AbstractButton iconButton(int index) {
        List<ModernButton> icons = new ArrayList<>();
        onEdt(() -> {
            collect(frame(), ModernButton.class, b -> b.isShowing() && b.getText().isEmpty(), icons);
            return null;
        });
        return icons.get(index);
    }

    /** Logs in and closes the vote dialog with its cross. */
    public static void loginToMainScreen(String login, String password) throws Exception {
        login(login, password, false);
        VoteDialog vote = await(VoteDialog.class, d -> true, "vote dialog");
        click(await(JButton.class, b -> !(b instanceof ModernButton) && b.getRootPane() == vote.getRootPane(),
                "the vote dialog's cross"));
        waitUntil(() -> !vote.isShowing(), 5000, "the vote dialog to close");
    }

    /** Clicks later on the event thread, so a modal dialog that the click opens does not block. */
    public static void click(AbstractButton button) {
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * Runs the task at once on the event thread, since invokeAndWait there would throw; otherwise
     * waits for it. Any exception comes back wrapped in IllegalStateException.
     */
    public static <T> T onEdt(Callable<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            if (SwingUtilities.isEventDispatchThread()) return task.call();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return result.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pre-order walk: a container is tested before its children, which is what gives find and
     * iconButton their order.
     */
    private static <T extends Component> void collect(Component c, Class<T> type, Predicate<T> match, List<T> out) {
        if (type.isInstance(c) && match.test(type.cast(c))) out.add(type.cast(c));
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) collect(child, type, match, out);
        }
    }
}
