/*
 * Keeps a local client installation in step with a remote file server. For each folder it fetches
 * a JSON listing, removes local files in the synced folders that the listing does not contain, and
 * compares the remaining entries by existence, size and hash. Only missing or changed files are
 * downloaded, on a four-thread pool. downloadClient fixes the order: client files first, and their
 * failure ends the run; then shared assets and a bundled Java runtime, whose failures are only
 * logged. Mods the user renamed with a .disabled suffix are collected first so they are neither
 * deleted nor fetched again, and progress with a per-second speed figure goes to the callback
 * given to downloadClient.
 */
package ru.lorlara.launcher.download;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.client.ClientProfile;
import ru.lorlara.launcher.utils.LogHelper;
import ru.lorlara.launcher.utils.OSHelper;

/**
 * downloadClient stores its callback and resets the cancel flag in fields shared by every step, so
 * one instance serves one download at a time. The pool created in the constructor stays alive
 * until shutdown().
 */
public class DownloadManager {

    /**
     * Chunk size in bytes, used both for streaming downloads and for hashing local files.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Size of the pool, and so the number of files transferred at the same time.
     */
    private static final int DOWNLOAD_THREADS = 4;
    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s of read silence. They apply both to
     * listing requests and to file downloads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    // Папки для синхронизации (полная проверка - удаляем лишние, добавляем новые)
    private static final Set<String> SYNC_FOLDERS = new HashSet<>(Arrays.asList(
            "mods", "mods/1.7.10", "config", "scripts"
    ));

    // Расширения файлов для синхронизации
    private static final Set<String> SYNC_EXTENSIONS = new HashSet<>(Arrays.asList(
            ".jar", ".zip", ".cfg", ".conf", ".json", ".zs"
    ));

    /**
     * Created once and never recreated; after shutdown() the pool rejects new tasks, so this
     * instance cannot download again.
     */
    private ExecutorService executor;
    /**
     * Volatile because cancel() is called from another thread and the flag is read inside worker
     * tasks. Only downloadClient clears it.
     */
    private volatile boolean cancelled = false;
    /**
     * Read by reportProgress from the caller thread and from several pool threads at once, so the
     * callback may run concurrently.
     */
    private Consumer<DownloadProgress> progressCallback;
    /**
     * Bare file names with the .disabled suffix removed, rebuilt on every downloadClient call and
     * looked up by name only, not by folder.
     */
    private Set<String> disabledMods = new HashSet<>();

    // Счетчики скорости
    private AtomicLong bytesDownloadedLastSecond = new AtomicLong(0);
    /**
     * Megabits per second measured over the last closed window. Volatile because one worker writes
     * it and the others read it when they report.
     */
    private volatile double currentSpeedMbps = 0;
    /**
     * Time in milliseconds when the current speed window started; compareAndSet on it decides
     * which thread closes the window.
     */
    private final AtomicLong lastSpeedUpdate = new AtomicLong(0);

    public DownloadManager() {
        this.executor = Executors.newFixedThreadPool(DOWNLOAD_THREADS);
    }

    /**
     * Скачивает клиент с сервера (файлы клиента, assets и при необходимости Java)
     */
    public boolean downloadClient(ClientProfile profile, Consumer<DownloadProgress> callback) {
        // Stored first so the reportProgress calls in every later step reach this caller.
        this.progressCallback = callback;
        // Cleared here so an instance that was cancelled earlier can download again.
        this.cancelled = false;

        try {
            File workDir = LorlaRaLauncher.getInstance().getWorkDir();
            // The same workDir/clients/<dir name> path that downloadClientFiles builds, so the
            // disabled scan looks where files will be checked.
            File clientDir = new File(workDir, "clients/" + profile.getClientDirName());

            // Сначала сканируем отключенные моды
            scanDisabledMods(clientDir);

            // 1. Скачиваем клиент (client.jar + зависимости + mods)
            reportProgress("Загрузка клиента " + profile.getTitle() + "...", 0, 0, 0);
            // The only step whose failure ends the whole run.
            if (!downloadClientFiles(profile, workDir, callback)) {
                return false;
            }
            // A step can return true after cancellation, for example when downloadFiles stops
            // submitting but every submitted file finished, so the flag is checked separately.
            if (cancelled) return false;

            // 2. Скачиваем assets (ресурсы Minecraft)
            reportProgress("Загрузка ресурсов...", 0, 0, 0);
            // A failed asset step is logged and the run continues to the Java step.
            if (!downloadAssets(profile, workDir, callback)) {
                LogHelper.warning("Assets download failed, continuing...");
            }
            if (cancelled) return false;

            // 3. Скачиваем Java (если нужна)
            reportProgress("Проверка Java...", 0, 0, 0);
            // A false result here leaves the profile's Java path as it was.
            if (!downloadJavaIfNeeded(profile, workDir, callback)) {
                LogHelper.warning("Java download failed, will use system Java");
            }

            // The only place that reports 100 percent.
            reportProgress("Готово!", 100, 0, 0);
            return true;

        } catch (Exception e) {
            // Exceptions escaping the steps end the run, and their message is shown through the
            // callback.
            LogHelper.error("Download error", e);
            reportProgress("Ошибка: " + e.getMessage(), 0, 0, 0);
            return false;
        }
    }

    /**
     * Сканирует папки на наличие отключённых модов (.disabled)
     */
    private void scanDisabledMods(File clientDir) {
        // Cleared so mods the user has enabled again since the last run are no longer treated as
        // disabled.
        disabledMods.clear();

        // Ищем в mods
        File modsDir = new File(clientDir, "mods");
        if (modsDir.exists()) {
            // Only the top level of each folder is listed; the three folders feed one flat set of
            // names.
            scanDisabledInDir(modsDir);
        }

        // Ищем в mods/1.7.10
        File mods1710Dir = new File(clientDir, "mods/1.7.10");
        if (mods1710Dir.exists()) {
            scanDisabledInDir(mods1710Dir);
        }

        // Ищем в mods/optional (опциональные моды)
        File optionalDir = new File(modsDir, "optional");
        if (optionalDir.exists()) {
            scanDisabledInDir(optionalDir);
        }

        if (!disabledMods.isEmpty()) {
            LogHelper.info("Found " + disabledMods.size() + " disabled mods: " + disabledMods);
        }
    }

    private void scanDisabledInDir(File dir) {
        // listFiles returns null when the path is not a readable directory, hence the check below.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".disabled"));
        if (files != null) {
            for (File file : files) {
                // Убираем .disabled из имени и сохраняем
                String originalName = file.getName().replace(".disabled", "");
                disabledMods.add(originalName);
                LogHelper.info("Found disabled mod: " + originalName);
            }
        }
    }

    private boolean isModDisabled(String fileName) {
        // Also matches the name plus .jar, so a listing entry named foo counts as disabled when
        // foo.jar.disabled exists.
        return disabledMods.contains(fileName) || disabledMods.contains(fileName + ".jar");
    }

    /**
     * Синхронизация папок mods/config/scripts:
     * удаляет файлы, которых нет на сервере
     */
    private void synchronizeFolders(File clientDir, List<FileEntry> serverFiles) {
        // Создаём множество путей файлов на сервере (в нижнем регистре для сравнения)
        Set<String> serverPaths = serverFiles.stream()
                .map(f -> f.path.toLowerCase().replace("\\", "/"))
                .collect(Collectors.toSet());

        // Добавляем также версии с .disabled
        Set<String> serverPathsWithDisabled = new HashSet<>(serverPaths);
        // Each server path also allows its disabled twin, so mods/a.jar on the server keeps a
        // local mods/a.jar.disabled.
        for (String path : serverPaths) {
            serverPathsWithDisabled.add(path + ".disabled");
        }

        int deletedCount = 0;

        // SYNC_FOLDERS is a HashSet, so folder order is unspecified. Each folder is scanned
        // without recursion, which is why mods/1.7.10 is listed on its own.
        for (String syncFolder : SYNC_FOLDERS) {
            File folder = new File(clientDir, syncFolder);
            if (!folder.exists() || !folder.isDirectory()) continue;

            File[] files = folder.listFiles();
            if (files == null) continue;

            for (File file : files) {
                // Subdirectories are never deleted or entered, so mods/optional survives the sync.
                if (file.isDirectory()) continue;

                // Проверяем расширение
                String fileName = file.getName().toLowerCase();
                // Only files ending in one of SYNC_EXTENSIONS, or that extension plus .disabled,
                // can be deleted; a file such as readme.txt is always kept.
                boolean shouldSync = false;
                for (String ext : SYNC_EXTENSIONS) {
                    if (fileName.endsWith(ext) || fileName.endsWith(ext + ".disabled")) {
                        shouldSync = true;
                        break;
                    }
                }

                if (!shouldSync) continue;

                // Формируем относительный путь
                String relativePath = syncFolder + "/" + file.getName();
                // Lowercased to match the lowercased server paths, so the comparison ignores case:
                // Foo.JAR in mods becomes mods/foo.jar.
                relativePath = relativePath.toLowerCase().replace("\\", "/");

                // Убираем .disabled для проверки
                String baseRelativePath = relativePath.replace(".disabled", "");

                // Проверяем - есть ли файл на сервере
                if (!serverPathsWithDisabled.contains(relativePath) &&
                    !serverPathsWithDisabled.contains(baseRelativePath)) {

                    // Файла нет на сервере - удаляем!
                    LogHelper.info("Removing extra file: " + relativePath);
                    // A failed delete is only logged, and the final count includes successful
                    // deletions only.
                    if (file.delete()) {
                        deletedCount++;
                    } else {
                        LogHelper.warning("Failed to delete: " + file.getAbsolutePath());
                    }
                }
            }
        }

        if (deletedCount > 0) {
            LogHelper.info("Removed " + deletedCount + " extra files during sync");
        }
    }

    private boolean downloadClientFiles(ClientProfile profile, File workDir, Consumer<DownloadProgress> callback) {
        try {
            File clientDir = new File(workDir, "clients/" + profile.getClientDirName());
            // The mkdirs result is not checked; a folder that cannot be created surfaces later as
            // failed file writes.
            if (!clientDir.exists()) {
                clientDir.mkdirs();
            }

            // Получаем списки файлов
            List<FileEntry> serverFiles = fetchFileList(profile.getClientDirName());
            // A null result means the fetch or parse failed, and an empty list means the listing
            // had no entries. Either way, an existing minecraft.jar or client.jar lets an
            // installed client proceed without a listing.
            if (serverFiles == null || serverFiles.isEmpty()) {
                LogHelper.warning("No files list for client, checking if already downloaded");
                // Проверяем есть ли уже minecraft.jar или client.jar
                File minecraftJar = new File(clientDir, "minecraft.jar");
                File clientJar = new File(clientDir, "client.jar");
                if (minecraftJar.exists() || clientJar.exists()) {
                    return true;
                }
                return false;
            }

            LogHelper.info("Client has " + serverFiles.size() + " files");

            // Синхронизируем папки mods/config/scripts
            reportProgress("Синхронизация файлов...", 0, 0, 0);
            // Runs only with a non-empty listing, because with no server paths every synced file
            // would be deleted. Running it before checkFiles keeps the download list unaffected by
            // extra files.
            synchronizeFolders(clientDir, serverFiles);

            // Проверяем какие файлы нужно скачать
            List<FileEntry> filesToDownload = checkFiles(clientDir, serverFiles);

            if (cancelled) return false;

            if (filesToDownload.isEmpty()) {
                LogHelper.info("All client files are up to date");
                return true;
            }

            // The sum of server-declared sizes of the files to fetch; downloadFiles uses it as the
            // denominator for percent.
            long totalSize = filesToDownload.stream().mapToLong(f -> f.size).sum();
            return downloadFiles(clientDir, filesToDownload, totalSize, "Клиент");

        } catch (Exception e) {
            LogHelper.error("Client download error", e);
            return false;
        }
    }

    private boolean downloadAssets(ClientProfile profile, File workDir, Consumer<DownloadProgress> callback) {
        try {
            // Assets live in a folder shared by all clients, so an asset index of 5 gives
            // clients/assets5 next to the client folders.
            String assetsFolder = "assets" + profile.getAssetIndex();
            File assetsDir = new File(workDir, "clients/" + assetsFolder);
            File clientAssetsDir = new File(workDir, "clients/" + profile.getClientDirName() + "/assets");

            // Получаем список assets с сервера
            List<FileEntry> serverFiles = fetchFileList(assetsFolder);
            if (serverFiles == null || serverFiles.isEmpty()) {
                // Assets могут быть в папке клиента
                LogHelper.info("No separate assets folder, checking client folder");
                // A missing or unreadable asset listing counts as success.
                return true;
            }

            // Создаём папку assets если её нет
            if (!assetsDir.exists()) {
                assetsDir.mkdirs();
            }

            // Проверяем какие файлы нужно скачать
            List<FileEntry> filesToDownload = checkFiles(assetsDir, serverFiles);

            if (filesToDownload.isEmpty()) {
                LogHelper.info("All assets are up to date");
            } else {
                long totalSize = filesToDownload.stream().mapToLong(f -> f.size).sum();
                if (!downloadFiles(assetsDir, filesToDownload, totalSize, "Ресурсы")) {
                    // A partly failed asset batch returns false before the link step.
                    return false;
                }
            }

            // Создаём симлинк на assets в папке клиента
            if (!clientAssetsDir.exists() && assetsDir.exists()) {
                // The link is made only when the client has no assets entry of its own, so an
                // existing folder is never replaced. If creation fails, for example for lack of
                // permission, the failure is only logged.
                try {
                    // Пытаемся создать симлинк
                    Files.createSymbolicLink(clientAssetsDir.toPath(), assetsDir.toPath());
                } catch (Exception e) {
                    // Если не получилось - просто используем путь напрямую
                    LogHelper.info("Cannot create symlink, assets will be used from shared folder");
                }
            }

            return true;

        } catch (Exception e) {
            LogHelper.error("Assets download error", e);
            return false;
        }
    }

    private boolean downloadJavaIfNeeded(ClientProfile profile, File workDir, Consumer<DownloadProgress> callback) {
        try {
            // Определяем нужную версию Java
            String javaVersion = getRequiredJavaVersion(profile.getVersion());
            // Example: game version 1.12.2 maps to 8, so the runtime is expected in clients/jre8.
            String javaFolder = "jre" + javaVersion;
            File javaDir = new File(workDir, "clients/" + javaFolder);

            // Проверяем уже установлена ли Java
            File javaBin = new File(javaDir, OSHelper.isWindows() ? "bin/java.exe" : "bin/java");
            // An existing binary short-circuits the step without checking the other runtime files
            // against the listing.
            if (javaBin.exists()) {
                LogHelper.info("Java " + javaVersion + " already exists");
                profile.setJavaPath(javaBin);
                return true;
            }

            // Пытаемся скачать Java с сервера
            List<FileEntry> serverFiles = fetchFileList(javaFolder);
            if (serverFiles == null || serverFiles.isEmpty()) {
                // Java может быть установлена в системе
                LogHelper.info("No bundled Java " + javaVersion + " on server, will use system Java");
                // Returns true without setting a Java path, so the profile keeps whatever path it
                // already had.
                return true;
            }

            reportProgress("Загрузка Java " + javaVersion + "...", 0, 0, 0);

            // Создаём папку
            if (!javaDir.exists()) {
                javaDir.mkdirs();
            }

            // Проверяем какие файлы нужно скачать
            List<FileEntry> filesToDownload = checkFiles(javaDir, serverFiles);
            // Already-valid runtime files are skipped, so an interrupted runtime download resumes
            // with only the missing files.
            if (!filesToDownload.isEmpty()) {
                long totalSize = filesToDownload.stream().mapToLong(f -> f.size).sum();
                if (!downloadFiles(javaDir, filesToDownload, totalSize, "Java " + javaVersion)) {
                    return false;
                }
            }

            // Делаем java исполняемым (Linux/Mac)
            if (!OSHelper.isWindows() && javaBin.exists()) {
                // Downloaded files carry no permission bits, so the binary is marked executable
                // here on non-Windows systems.
                javaBin.setExecutable(true);
            }

            profile.setJavaPath(javaBin);
            LogHelper.info("Java " + javaVersion + " ready");
            return true;

        } catch (Exception e) {
            LogHelper.error("Java download error", e);
            return false;
        }
    }

    /**
     * First matching prefix wins. Examples: 1.7.10 gives 8, 1.17.1 gives 16, 1.20.4 matches none
     * of 1.20.5, 1.20.6 or 1.21 and gives 17, and 1.21.1 gives 21. Every version not named here
     * also gives 17.
     */
    private String getRequiredJavaVersion(String mcVersion) {
        // Определяем нужную версию Java по версии Minecraft
        if (mcVersion.startsWith("1.7") || mcVersion.startsWith("1.8") ||
            mcVersion.startsWith("1.9") || mcVersion.startsWith("1.10") ||
            mcVersion.startsWith("1.11") || mcVersion.startsWith("1.12") ||
            mcVersion.startsWith("1.13") || mcVersion.startsWith("1.14") ||
            mcVersion.startsWith("1.15") || mcVersion.startsWith("1.16")) {
            return "8";
        } else if (mcVersion.startsWith("1.17")) {
            return "16";
        } else if (mcVersion.startsWith("1.20.5") || mcVersion.startsWith("1.20.6") || mcVersion.startsWith("1.21")) {
            return "21";
        } else {
            return "17"; // 1.18+
        }
    }

    private List<FileEntry> fetchFileList(String folderName) {
        try {
            // The configured files.url base, or the default, is joined directly to the folder
            // name, so the base must end with a slash.
            String url = LorlaRaLauncher.getInstance().getConfig().get("files.url", "https://files.example/launcher/files/clients/") + folderName + "/files.json";
            LogHelper.info("Fetching file list from: " + url);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "LorlaRaLauncher/1.0.0");

            // Any status other than 200 yields null, which callers treat the same as a failed
            // fetch.
            if (conn.getResponseCode() != 200) {
                LogHelper.warning("Server returned: " + conn.getResponseCode() + " for " + folderName);
                return null;
            }

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                // readLine drops line breaks, which JSON parsing tolerates since they are only
                // whitespace between tokens.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            // The folder name is passed along so that entries without an explicit URL can build
            // one from the same base.
            return parseFileList(response.toString(), folderName);

        } catch (Exception e) {
            LogHelper.warning("Failed to fetch file list for " + folderName + ": " + e.getMessage());
            return null;
        }
    }

    private List<FileEntry> parseFileList(String json, String folderName) {
        List<FileEntry> files = new ArrayList<>();

        try {
            // Any object without a files or entries key falls through to the third branch and is
            // read as a directory tree.
            JSONObject root = new JSONObject(json);

            // Формат 1: files массив
            if (root.has("files")) {
                JSONArray filesArray = root.getJSONArray("files");
                for (int i = 0; i < filesArray.length(); i++) {
                    JSONObject file = filesArray.getJSONObject(i);
                    // Entries in this format go through parseFileEntry, so each one needs a name
                    // and size.
                    files.add(parseFileEntry(file, folderName));
                }
            }
            // Формат 2: entries объект с директорией хэшей
            else if (root.has("entries")) {
                JSONObject entries = root.getJSONObject("entries");
                parseHashedDir(entries, "", files, folderName);
            }
            // Формат 3: директория с хэшами
            else {
                parseHashedDir(root, "", files, folderName);
            }

        } catch (Exception e) {
            // Оборванный на середине список не используем: иначе синхронизация удалит файлы после обрыва
            LogHelper.error("Failed to parse file list", e);
            // The null result also makes downloadClientFiles skip the sync step.
            return null;
        }

        return files;
    }

    private void parseHashedDir(JSONObject dir, String path, List<FileEntry> files, String folderName) {
        // Object keys are unordered, so the resulting list order is arbitrary. Non-object values
        // such as strings, numbers or arrays are ignored.
        for (String key : dir.keySet()) {
            Object value = dir.get(key);

            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;

                // An object with a size key is a file and any other object is a folder. Example:
                // {"mods":{"a.jar":{"size":10}}} yields the path mods/a.jar.
                if (obj.has("size")) {
                    // Это файл
                    FileEntry entry = new FileEntry();
                    entry.name = key;
                    entry.path = path.isEmpty() ? key : path + "/" + key;
                    entry.size = obj.getLong("size");
                    // Falls back from hash to md5 to an empty string; an empty hash makes
                    // checkFiles accept a file on size alone.
                    entry.hash = obj.optString("hash", obj.optString("md5", ""));
                    // Passed to calculateHash, which strips dashes before looking up the
                    // algorithm.
                    entry.hashType = obj.optString("hashType", "MD5");
                    entry.url = LorlaRaLauncher.getInstance().getConfig().get("files.url", "https://files.example/launcher/files/clients/") + folderName + "/" + entry.path;
                    // Types in this format come from the path, whereas parseFileEntry takes them
                    // from the JSON.
                    entry.type = detectFileType(entry.path, entry.name);
                    files.add(entry);
                } else {
                    // Это папка
                    String newPath = path.isEmpty() ? key : path + "/" + key;
                    parseHashedDir(obj, newPath, files, folderName);
                }
            }
        }
    }

    private FileEntry parseFileEntry(JSONObject obj, String folderName) {
        FileEntry entry = new FileEntry();
        // getString and getLong throw when name or size is missing, and the whole listing then
        // parses to null.
        entry.name = obj.getString("name");
        entry.path = obj.optString("path", entry.name);
        entry.size = obj.getLong("size");
        entry.hash = obj.optString("hash", obj.optString("md5", ""));
        entry.hashType = obj.optString("hashType", "MD5");
        // Defaults to OTHER rather than detectFileType, so a mod listed this way gets the
        // disabled-mod handling only with an explicit MOD type.
        entry.type = obj.optString("type", "OTHER");
        // An explicit url key wins; otherwise the URL is built like the tree format's, from the
        // base, folder and path.
        entry.url = obj.optString("url", LorlaRaLauncher.getInstance().getConfig().get("files.url", "https://files.example/launcher/files/clients/") + folderName + "/" + entry.path);
        return entry;
    }

    private String detectFileType(String path, String name) {
        path = path.toLowerCase();
        name = name.toLowerCase();

        // Rules are tried in order and the first match wins, so mods/config/x.cfg is a MOD, not a
        // CONFIG.
        if (path.startsWith("libraries") || path.contains("/libraries/")) return "LIBRARY";
        if (path.startsWith("natives") || path.contains("/natives/")) return "NATIVE";
        if (path.startsWith("mods") || path.contains("/mods/")) return "MOD";
        if (path.startsWith("config") || path.contains("/config/")) return "CONFIG";
        if (path.startsWith("assets") || path.contains("/assets/")) return "ASSET";
        if (name.equals("minecraft.jar") || name.equals("client.jar")) return "CLIENT";
        // Only jar files whose path contains the word checked here are typed this way; other jars
        // fall through to OTHER.
        if (name.endsWith(".jar") && path.contains("forge")) return "FORGE";

        return "OTHER";
    }

    private List<FileEntry> checkFiles(File baseDir, List<FileEntry> serverFiles) {
        List<FileEntry> toDownload = new ArrayList<>();
        int checked = 0;
        int total = serverFiles.size();
        int skippedDisabled = 0;

        for (FileEntry entry : serverFiles) {
            // On cancellation the partial list is returned, and the caller checks the flag before
            // using it.
            if (cancelled) break;
            checked++;

            if (checked % 100 == 0) {
                // Progress is reported every 100 entries, e.g. 200 checked of 450 gives 44
                // percent.
                int percent = (int) (checked * 100.0 / total);
                reportProgress("Проверка: " + checked + "/" + total, percent, checked, total);
            }

            File localFile = new File(baseDir, entry.path);
            // Canonical paths catch entries such as ../x that would resolve outside baseDir; these
            // are skipped, not downloaded.
            if (!isInsideDir(baseDir, localFile)) {
                LogHelper.warning("Skipping file outside of target folder: " + entry.path);
                continue;
            }

            // Проверяем, включён ли мод у пользователя (есть ли .disabled вариант)
            if (entry.type != null && entry.type.equals("MOD")) {
                // Если это мод - проверяем, отмечен ли он как отключённый
                if (isModDisabled(entry.name)) {
                    // Мод отключён - проверяем есть ли файл с .disabled
                    File disabledFile = new File(baseDir, entry.path + ".disabled");
                    if (disabledFile.exists()) {
                        // Файл уже здесь и отключён - не качаем
                        LogHelper.info("Skipping disabled mod: " + entry.name);
                        skippedDisabled++;
                        continue;
                    }
                }
            }

            // Проверяем есть ли файл с .disabled (пользователь отключил)
            File disabledVersion = new File(baseDir, entry.path + ".disabled");
            // The second skip applies to any MOD entry whose .disabled twin exists, whether or not
            // its name is in the set.
            if (disabledVersion.exists() && entry.type != null && entry.type.equals("MOD")) {
                LogHelper.info("Found disabled version, skipping: " + entry.name);
                skippedDisabled++;
                continue;
            }

            if (!localFile.exists()) {
                toDownload.add(entry);
                continue;
            }

            // A size mismatch queues the file without hashing, so the hash is computed only for
            // files of the right size.
            if (localFile.length() != entry.size) {
                toDownload.add(entry);
                continue;
            }

            if (entry.hash != null && !entry.hash.isEmpty()) {
                String localHash = calculateHash(localFile, entry.hashType);
                // calculateHash returns an empty string on failure, which never equals a non-empty
                // hash, so an unreadable file is fetched again.
                if (!entry.hash.equalsIgnoreCase(localHash)) {
                    toDownload.add(entry);
                }
            }
        }

        if (skippedDisabled > 0) {
            LogHelper.info("Skipped " + skippedDisabled + " disabled mods");
        }

        return toDownload;
    }

    /**
     * One task is submitted per file, and the futures are awaited in submission order. The result
     * is true only if every submitted task returned true; files not submitted after cancellation
     * do not count.
     */
    private boolean downloadFiles(File baseDir, List<FileEntry> files, long totalSize, String label) {
        AtomicLong downloadedBytes = new AtomicLong(0);
        AtomicInteger downloadedFiles = new AtomicInteger(0);
        int totalFiles = files.size();

        // Сбрасываем счетчики скорости
        bytesDownloadedLastSecond.set(0);
        // The speed counters are fields shared by all batches, so each batch (client, assets,
        // Java) starts a new window.
        lastSpeedUpdate.set(System.currentTimeMillis());
        currentSpeedMbps = 0;

        LogHelper.info("Downloading " + totalFiles + " files for " + label);

        List<Future<Boolean>> futures = new ArrayList<>();

        for (FileEntry entry : files) {
            if (cancelled) break;

            Future<Boolean> future = executor.submit(() -> {
                try {
                    if (cancelled) return false;

                    File targetFile = new File(baseDir, entry.path);
                    // Checked again before writing, since downloadFiles does not rely on
                    // checkFiles having filtered the list.
                    if (!isInsideDir(baseDir, targetFile)) {
                        LogHelper.warning("Refusing to write outside of target folder: " + entry.path);
                        return false;
                    }
                    // The target lies strictly inside baseDir, so its parent exists as a path and
                    // mkdirs can create it.
                    targetFile.getParentFile().mkdirs();

                    boolean success = downloadFile(entry.url, targetFile, entry.size, (bytes) -> {
                        // Called once per chunk of at most BUFFER_SIZE bytes from whichever pool
                        // thread is writing.
                        long total = downloadedBytes.addAndGet(bytes);
                        bytesDownloadedLastSecond.addAndGet(bytes);

                        // Обновляем скорость каждую секунду
                        long now = System.currentTimeMillis();
                        long last = lastSpeedUpdate.get();
                        // Счётчик за секунду забирает только поток, сдвинувший отметку
                        if (now - last >= 1000 && lastSpeedUpdate.compareAndSet(last, now)) {
                            long bytesInSecond = bytesDownloadedLastSecond.getAndSet(0);
                            currentSpeedMbps = (bytesInSecond * 8.0) / 1_000_000.0;
                        }

                        // Example: 30,000,000 of 120,000,000 bytes gives 25 percent. An empty
                        // total reports 0 instead of dividing by zero.
                        int percent = totalSize > 0 ? (int) (total * 100 / totalSize) : 0;
                        // The file count includes only completed files, so it lags behind the file
                        // named in the status.
                        reportProgress(label + ": " + entry.name, percent, downloadedFiles.get(), totalFiles, currentSpeedMbps);
                    });

                    if (success) {
                        downloadedFiles.incrementAndGet();
                    }
                    return success;

                } catch (Exception e) {
                    LogHelper.error("Failed to download: " + entry.name, e);
                    return false;
                }
            });

            futures.add(future);
        }

        boolean allSuccess = true;
        for (Future<Boolean> future : futures) {
            try {
                // get blocks until the task ends. Interruption, or a task cancelled by
                // shutdownNow, lands in the catch and also counts as failure.
                if (!future.get()) {
                    allSuccess = false;
                }
            } catch (Exception e) {
                allSuccess = false;
            }
        }

        return allSuccess;
    }

    private boolean downloadFile(String urlStr, File targetFile, long expectedSize, Consumer<Long> progressCallback) {
        // Data goes to a .tmp twin first, so a partly written file never sits at the target path.
        File tempFile = new File(targetFile.getAbsolutePath() + ".tmp");

        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "LorlaRaLauncher/1.0.0");

            int responseCode = conn.getResponseCode();
            // Only 200 is accepted.
            if (responseCode != 200) {
                LogHelper.error("HTTP " + responseCode + " for: " + urlStr);
                return false;
            }

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tempFile)) {

                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;

                while ((bytesRead = in.read(buffer)) != -1) {
                    // Checked after every chunk, so a cancelled large file stops within one buffer
                    // and its temp file is removed.
                    if (cancelled) {
                        tempFile.delete();
                        return false;
                    }
                    out.write(buffer, 0, bytesRead);
                    if (progressCallback != null) {
                        progressCallback.accept((long) bytesRead);
                    }
                }
            }

            // The size check runs only when a positive size is expected; with zero, any length is
            // accepted.
            if (expectedSize > 0 && tempFile.length() != expectedSize) {
                LogHelper.error("Size mismatch: expected " + expectedSize + ", got " + tempFile.length());
                tempFile.delete();
                return false;
            }

            if (targetFile.exists()) {
                targetFile.delete();
            }
            // The temp file replaces the target only after the copy finished and the size matched.
            Files.move(tempFile.toPath(), targetFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            return true;

        } catch (Exception e) {
            LogHelper.error("Download failed: " + urlStr, e);
            // Any failure, including timeouts, removes the partial temp file.
            tempFile.delete();
            return false;
        }
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the comparison.
            String base = baseDir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator stops sibling names from matching: base /a/clients does not contain
            // /a/clients2/x. The base directory itself is also not counted as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    public static String calculateHash(File file, String algorithm) {
        try {
            // Dashes are removed before lookup, e.g. SHA-1 becomes SHA1; an unknown name lands in
            // the catch and yields an empty string.
            MessageDigest digest = MessageDigest.getInstance(algorithm.replace("-", ""));
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            byte[] hash = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Two lowercase hex digits per byte, so a 16-byte MD5 digest becomes 32
                // characters; checkFiles compares them ignoring case.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void cancel() {
        // Only sets the flag; running tasks stop at their next check and downloadClient then
        // returns false.
        this.cancelled = true;
    }

    public void shutdown() {
        this.cancelled = true;
        // shutdownNow also interrupts pool threads and ends the pool for good, so later downloads
        // on this instance cannot submit work.
        executor.shutdownNow();
    }

    private void reportProgress(String status, int percent, int current, int total) {
        reportProgress(status, percent, current, total, 0);
    }

    private void reportProgress(String status, int percent, int current, int total, double speedMbps) {
        // Without a callback, progress is dropped silently.
        if (progressCallback != null) {
            progressCallback.accept(new DownloadProgress(status, percent, current, total, speedMbps));
        }
    }

    // === Вспомогательные классы ===

    public static class FileEntry {
        public String name;
        /**
         * Relative to the folder being synced, with / separators; it also forms the tail of the
         * default URL.
         */
        public String path;
        /**
         * Byte size declared by the server, checked against the local file and the finished
         * download.
         */
        public long size;
        /**
         * Hex digest compared ignoring case; an empty value disables the hash check.
         */
        public String hash;
        public String hashType = "MD5";
        /**
         * MOD enables the disabled-mod skips in checkFiles; other values only label the entry.
         */
        public String type;
        public String url;
    }

    /**
     * Immutable snapshot passed to the callback, so listeners on other threads can keep it safely
     * after receiving it.
     */
    public static class DownloadProgress {
        public final String status;
        public final int percent;
        /**
         * Completed files during a download, or checked entries during the check phase.
         */
        public final int currentFile;
        public final int totalFiles;
        public final double speedMbps; // Скорость в Мбит/с

        public DownloadProgress(String status, int percent, int currentFile, int totalFiles) {
            this(status, percent, currentFile, totalFiles, 0);
        }

        public DownloadProgress(String status, int percent, int currentFile, int totalFiles, double speedMbps) {
            this.status = status;
            this.percent = percent;
            this.currentFile = currentFile;
            this.totalFiles = totalFiles;
            this.speedMbps = speedMbps;
        }

        public String getFormattedSpeed() {
            // Zero, as reported in every non-download phase, yields an empty string. Otherwise
            // 0.35 gives 350 Кбит/с and 12.34 gives 12.3 Мбит/с, formatted in the default locale.
            if (speedMbps <= 0) return "";
            if (speedMbps < 1.0) {
                return String.format("%.0f Кбит/с", speedMbps * 1000);
            } else {
                return String.format("%.1f Мбит/с", speedMbps);
            }
        }
    }
}
