/*
 * Keeps a client's mods and coremods folders limited to files that were there at startup or that
 * match an exception. The constructor loads the exceptions, initialize records an MD5 for every
 * file found, and startMonitoring then runs a daemon thread that rescans and deletes mod-type
 * files whose path is new or whose contents changed, unless an exception matches. The hash map and
 * the exception set are concurrent collections that the monitor thread reads. initialize must run
 * before monitoring starts; otherwise the map is empty and every mod file that matches no
 * exception is deleted.
 */
package ru.lorlara.launcher.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.client.ClientProfile;
import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;

/**
 * Проверка целостности клиента.
 * Удаляет посторонние моды, учитывая список исключений (белый список).
 */
public class ClientIntegrityChecker {

    /**
     * Keys are "prefix/name" paths such as "mods/sub/a.jar". Only files present when initialize()
     * runs count as legitimate. A file that could not be read then has an empty hash and is kept
     * by its path alone.
     */
    private final Map<String, String> validHashes = new ConcurrentHashMap<>();
    /**
     * Lowercased entries: exact file names, or prefixes ending in '*'.
     */
    private final Set<String> allowedFiles = ConcurrentHashMap.newKeySet();

    /**
     * Only files ending in one of these are ever checked or deleted; ".jar.disabled" is listed
     * because a name such as "a.jar.disabled" does not end in ".jar".
     */
    private static final Set<String> ALLOWED_MOD_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".jar", ".jar.disabled", ".zip"
    ));

    /**
     * Subfolders with these names, compared in lower case at any depth, are skipped by the scan,
     * the check and the count alike.
     */
    private static final Set<String> MUTABLE_DIRS = new HashSet<>(Arrays.asList(
            "saves", "screenshots", "logs", "resourcepacks", "shaderpacks",
            "crash-reports", "schematics", "journeymap", "optional"
    ));

    private final File clientDir;
    private final ClientProfile profile;
    /**
     * Volatile because the caller's thread writes these flags while the monitor thread reads them.
     */
    private volatile boolean monitoring = false;
    private volatile boolean initialCheckComplete = false;
    private Thread monitorThread;
    private Process gameProcess;

    // Длительность начальной частой проверки
    private static final long INITIAL_CHECK_DURATION = 30_000;
    // Интервал проверки в режиме мониторинга
    private static final long MONITOR_INTERVAL = 15_000;

    private Consumer<String> onFileDeletedCallback;
    /**
     * A copy-on-write list, so readers can iterate while the monitor thread adds names.
     */
    private final List<String> deletedFiles = new CopyOnWriteArrayList<>();

    public ClientIntegrityChecker(File clientDir, ClientProfile profile) {
        this.clientDir = clientDir;
        this.profile = profile;
        // Exceptions are read only here; later config changes reach this instance only through
        // addAllowedException.
        loadAllowedFiles();
    }

    /**
     * Загружает исключения из конфига + файл mods_allowed.txt
     */
    private void loadAllowedFiles() {
        try {
            Config config = LorlaRaLauncher.getInstance().getConfig();
            String allowedMods = config.get("integrity.allowed_mods", "");
            if (!allowedMods.isEmpty()) {
                // Comma-separated, trimmed and lowercased, with empty pieces dropped: " OptiFine*,
                // jei.jar" gives "optifine*" and "jei.jar".
                for (String mod : allowedMods.split(",")) {
                    String trimmed = mod.trim().toLowerCase();
                    if (!trimmed.isEmpty()) {
                        allowedFiles.add(trimmed);
                        LogHelper.info("Allowed mod: " + trimmed);
                    }
                }
            }

            // One entry per line in the client folder, where lines starting with '#' are skipped;
            // if reading fails partway, entries already added stay.
            File allowedFile = new File(clientDir, "mods_allowed.txt");
            if (allowedFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(allowedFile))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim().toLowerCase();
                        if (!line.isEmpty() && !line.startsWith("#")) {
                            allowedFiles.add(line);
                            LogHelper.info("Allowed mod (from file): " + line);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.warning("Failed to load allowed mods: " + e.getMessage());
        }
    }

    /**
     * Проверяем, разрешён ли мод (без учёта регистра, поддержка маски *)
     */
    private boolean isFileAllowed(String filename) {
        String fileLower = filename.toLowerCase();
        // Exact match first, then prefix match: "optifine*" allows "OptiFine_HD.jar". A '*'
        // anywhere but at the end is compared literally, and only the file name is matched, so an
        // entry applies in any subfolder.
        if (allowedFiles.contains(fileLower)) return true;
        for (String allowed : allowedFiles) {
            if (allowed.endsWith("*")) {
                String prefix = allowed.substring(0, allowed.length() - 1);
                if (fileLower.startsWith(prefix)) return true;
            }
        }
        return false;
    }

    /**
     * Инициализация с начальным хэшированием
     */
    public boolean initialize() {
        try {
            LogHelper.info("Initializing client integrity checker...");
            // Clearing lets a repeat call set a fresh baseline; the exception list is left as it
            // is.
            validHashes.clear();

            File modsDir = new File(clientDir, "mods");
            if (modsDir.exists()) {
                scanDirectory(modsDir, "mods");
            }
            File coremodsDir = new File(clientDir, "coremods");
            if (coremodsDir.exists()) {
                scanDirectory(coremodsDir, "coremods");
            }

            LogHelper.info("Integrity checker initialized with " + validHashes.size() + " valid files");
            return true;
        } catch (Exception e) {
            LogHelper.error("Failed to initialize integrity checker", e);
            return false;
        }
    }

    /**
     * Запуск мониторинга с автоудалением
     */
    public void startMonitoring(Process gameProcess, Consumer<String> onFileDeleted) {
        // A second call while monitoring is already on does nothing.
        if (monitoring) return;
        this.gameProcess = gameProcess;
        this.onFileDeletedCallback = onFileDeleted;
        monitoring = true;
        initialCheckComplete = false;
        deletedFiles.clear();

        monitorThread = new Thread(() -> {
            LogHelper.info("Client integrity monitoring started (initial check: 30 sec)");
            long startTime = System.currentTimeMillis();

            // Ends when monitoring is switched off or the game process exits, so gameProcess must
            // not be null.
            while (monitoring && gameProcess.isAlive()) {
                long elapsed = System.currentTimeMillis() - startTime;
                if (!initialCheckComplete && elapsed < INITIAL_CHECK_DURATION) {
                    checkAndRemoveIllegalFiles();
                    try { Thread.sleep(3000); } catch (InterruptedException e) { break; }
                    continue;
                }
                // Runs once when the fast phase ends, logs a summary of everything deleted so far,
                // and then falls through to an immediate check.
                if (!initialCheckComplete) {
                    initialCheckComplete = true;
                    LogHelper.info("Initial integrity check complete. Switching to monitoring mode.");
                    if (!deletedFiles.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Удалено подложенных файлов: ").append(deletedFiles.size());
                        for (String f : deletedFiles) sb.append("\n - ").append(f);
                        LogHelper.warning(sb.toString());
                    }
                }
                checkAndRemoveIllegalFiles();
                // stopMonitoring's interrupt wakes this sleep, so the thread stops without waiting
                // out the 15 seconds.
                try { Thread.sleep(MONITOR_INTERVAL); } catch (InterruptedException e) { break; }
            }
            LogHelper.info("Client integrity monitoring stopped");
        }, "IntegrityMonitor");
        monitorThread.setDaemon(true);
        monitorThread.start();
    }

    private void checkAndRemoveIllegalFiles() {
        try {
            File modsDir = new File(clientDir, "mods");
            if (modsDir.exists()) checkDirectoryAndRemove(modsDir, "mods");
            File coremodsDir = new File(clientDir, "coremods");
            if (coremodsDir.exists()) checkDirectoryAndRemove(coremodsDir, "coremods");
        } catch (Exception e) {
            LogHelper.warning("Integrity check error: " + e.getMessage());
        }
    }

    private void checkDirectoryAndRemove(File dir, String prefix) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Built the same way as in scanDirectory, with "/" as the separator on any OS, so the
            // keys match the baseline map.
            String relativePath = prefix + "/" + file.getName();
            if (file.isDirectory()) {
                if (!MUTABLE_DIRS.contains(file.getName().toLowerCase())) {
                    checkDirectoryAndRemove(file, relativePath);
                }
            } else {
                String name = file.getName().toLowerCase();
                boolean isModFile = false;
                for (String ext : ALLOWED_MOD_EXTENSIONS) {
                    if (name.endsWith(ext)) { isModFile = true; break; }
                }
                if (!isModFile) continue;

                // A baseline file is kept while its contents hash the same as at initialize(); one
                // that cannot be read now is kept too.
                String baseline = validHashes.get(relativePath);
                // Trace: an unknown path has a null baseline and becomes a deletion candidate; an
                // empty baseline or an unreadable file leaves current equal to baseline, so the
                // file is kept; a changed hash makes it a candidate.
                String current = baseline;
                if (baseline != null && !baseline.isEmpty()) {
                    try { current = calculateHash(file); } catch (Exception e) { }
                }
                if (baseline == null || !baseline.equals(current)) {
                    // Exceptions are consulted only for candidates, so a listed name may be new or
                    // changed.
                    if (isFileAllowed(file.getName())) {
                        LogHelper.info("Allowed file (exception): " + file.getName());
                        continue;
                    }
                    LogHelper.warning("Removing illegal file: " + file.getName());
                    try {
                        if (file.delete()) {
                            deletedFiles.add(file.getName());
                            // The callback runs on the monitor thread.
                            if (onFileDeletedCallback != null) onFileDeletedCallback.accept(file.getName());
                            LogHelper.info("Deleted: " + file.getName());
                        } else {
                            // If the file cannot be deleted now, it is deleted when this JVM
                            // exits; it is not added to deletedFiles, and each later pass tries
                            // again and logs again.
                            file.deleteOnExit();
                            LogHelper.warning("File locked, will delete on exit: " + file.getName());
                        }
                    } catch (Exception e) {
                        LogHelper.warning("Failed to delete: " + file.getName() + " - " + e.getMessage());
                    }
                }
            }
        }
    }

    public void stopMonitoring() {
        monitoring = false;
        if (monitorThread != null) monitorThread.interrupt();
    }

    private void scanDirectory(File dir, String prefix) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            // Records every file, not only mod extensions, though only mod files are later
            // compared.
            String relativePath = prefix + "/" + file.getName();
            if (file.isDirectory()) {
                if (!MUTABLE_DIRS.contains(file.getName().toLowerCase())) {
                    scanDirectory(file, relativePath);
                }
            } else {
                scanFile(file, relativePath);
            }
        }
    }

    private void scanFile(File file, String relativePath) {
        if (!file.exists()) return;
        try {
            String hash = calculateHash(file);
            validHashes.put(relativePath, hash);
        } catch (Exception e) {
            // An empty hash marks a file that existed but could not be read; the check then keeps
            // it by path alone.
            validHashes.put(relativePath, "");
            LogHelper.warning("Failed to hash: " + relativePath);
        }
    }

    private String calculateHash(File file) throws Exception {
        // Produces a 32-character lowercase hex string, read in 8 KB chunks, so large jars are not
        // loaded whole.
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) md.update(buffer, 0, read);
        }
        byte[] hash = md.digest();
        StringBuilder sb = new StringBuilder();
        // "%02x" on a boxed byte prints the unsigned value, so -1 becomes "ff".
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public int countMods() {
        int count = 0;
        File modsDir = new File(clientDir, "mods");
        if (modsDir.exists()) count += countJarsInDir(modsDir);
        return count;
    }

    private int countJarsInDir(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!MUTABLE_DIRS.contains(file.getName().toLowerCase())) {
                    count += countJarsInDir(file);
                }
            } else if (file.getName().endsWith(".jar")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a snapshot copy, so callers cannot change the internal list.
     */
    public List<String> getDeletedFiles() { return new ArrayList<>(deletedFiles); }
    public boolean isInitialCheckComplete() { return initialCheckComplete; }
    public void addAllowedException(String filename) { allowedFiles.add(filename.toLowerCase()); }

    /**
     * Сохранить список разрешённых модов в конфиг
     */
    public static void saveAllowedMods(List<String> allowedModsList) {
        try {
            Config config = LorlaRaLauncher.getInstance().getConfig();
            // Replaces the stored list, joined with commas so loadAllowedFiles can split it again;
            // checkers that already exist keep their current set.
            config.set("integrity.allowed_mods", String.join(",", allowedModsList));
            config.save();
        } catch (Exception e) {
            LogHelper.error("Failed to save allowed mods", e);
        }
    }
}
