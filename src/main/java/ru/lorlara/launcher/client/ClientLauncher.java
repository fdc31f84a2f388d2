/*
 * Starts a Minecraft-style client as a separate JVM process for one ClientProfile and player
 * session, then lets callers watch, wait on or stop that process. launch() drives the work:
 * findJava picks an executable, buildClasspath gathers jar paths under the client directory, and
 * buildCommand assembles JVM options, an optional authlib-injector agent (after clearing skin
 * caches and prefetching server metadata) and game arguments. The started process is kept in
 * gameProcess, which isRunning, stop, waitFor and both getters read; they see null until launch
 * has started it, and a second launch call overwrites it.
 */
package ru.lorlara.launcher.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;
import ru.lorlara.launcher.utils.OSHelper;

public class ClientLauncher {
    private ClientProfile profile;
    private String username;
    private String accessToken;
    private String uuid;
    /**
     * Set only by launch(); null before that, which isRunning, stop and waitFor each check for.
     */
    private Process gameProcess;
    
    /**
     * Default for the auth.server config key; the chosen value serves both as the metadata URL and
     * as the agent argument.
     */
    private static final String AUTH_SERVER = "https://auth.example/launcher/sessionserver.php";
    
    public ClientLauncher(ClientProfile profile, String username, String accessToken, String uuid) {
        this.profile = profile;
        this.username = username;
        this.accessToken = accessToken;
        this.uuid = uuid;
    }
    
    /**
     * Returns true once the process has started, not once the game has loaded; returns false on
     * missing Java, an empty classpath or any exception while building or starting, each logged
     * rather than thrown. The exit code is only available later through waitFor.
     */
    public boolean launch() {
        try {
            LogHelper.info("Launching client: " + profile.getTitle());
            
            File clientDir = profile.getClientDir();
            
            // Find Java
            File javaPath = findJava();
            if (javaPath == null) {
                LogHelper.error("Java not found!");
                return false;
            }
            
            LogHelper.info("Using Java: " + javaPath.getAbsolutePath());
            
            // Build classpath
            List<String> classpath = buildClasspath(clientDir);
            
            // An empty list means no client jar and no jar in any library folder was found, so -cp
            // would have nothing to name.
            if (classpath.isEmpty()) {
                LogHelper.error("Classpath is empty!");
                return false;
            }
            
            // Build command
            List<String> command = buildCommand(javaPath, clientDir, classpath);
            
            // Log command for debugging (access token masked)
            String cmdLog = String.join(" ", command);
            // The token is also a game argument, so every occurrence in the joined string is
            // masked. The guard matters because String.replace with an empty target inserts the
            // mask between every character.
            if (accessToken != null && !accessToken.isEmpty()) {
                cmdLog = cmdLog.replace(accessToken, "***");
            }
            LogHelper.info("Launch command: " + cmdLog);
            
            // Build process
            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(clientDir);
            // Merging stderr into stdout lets the single reader thread below drain both streams,
            // so the child cannot stall on a full error pipe.
            pb.redirectErrorStream(true);
            
            // Set environment
            Map<String, String> env = pb.environment();
            // Code in the child that resolves paths from APPDATA will resolve them inside the
            // client directory.
            env.put("APPDATA", clientDir.getAbsolutePath());
            
            // Set library path for natives
            File nativesDir = new File(clientDir, "natives");
            if (!nativesDir.exists()) {
                nativesDir = new File(clientDir, "versions/" + profile.getVersion() + "/natives");
            }
            if (nativesDir.exists()) {
                String nativesPath = nativesDir.getAbsolutePath();
                env.put("java.library.path", nativesPath);
            }
            
            // Start process
            gameProcess = pb.start();
            
            // Read output in background
            new Thread(() -> {
                // Reads until end of stream, which arrives when the process closes its output,
                // normally at exit.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(gameProcess.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        LogHelper.info("[MC] " + line);
                    }
                } catch (Exception e) {
                    LogHelper.error("Error reading game output", e);
                }
            }).start();
            
            LogHelper.info("Game process started");
            return true;
            
        } catch (Exception e) {
            LogHelper.error("Failed to launch client", e);
            return false;
        }
    }
    
    /**
     * Sends a plain GET to the auth server URL and returns the body Base64-encoded from UTF-8, or
     * null on a non-200 status or any exception. readLine strips line breaks before appending, so
     * a multi-line body is joined into one line before encoding. Connect and read timeouts are 10
     * seconds each, and this runs before the game starts, so a slow server delays launch.
     */
    private String prefetchAuthlibMetadata(String authServer) {
        try {
            LogHelper.info("Prefetching authlib-injector metadata from: " + authServer);
            URL url = new URL(authServer);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "LorlaRa-Launcher/1.0");
            
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                LogHelper.warning("Failed to fetch metadata, response code: " + responseCode);
                return null;
            }
            
            // Читаем ответ
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
            
            String metadata = response.toString();
            // Math.min keeps substring in range: a 50-character body is logged whole, a
            // 5000-character one is cut to 200.
            LogHelper.info("Fetched metadata: " + metadata.substring(0, Math.min(200, metadata.length())) + "...");
            
            // Кодируем в Base64
            String encodedMetadata = Base64.getEncoder().encodeToString(metadata.getBytes(StandardCharsets.UTF_8));
            LogHelper.info("Encoded metadata length: " + encodedMetadata.length());
            
            return encodedMetadata;
            
        } catch (Exception e) {
            LogHelper.warning("Failed to prefetch metadata: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Tries, in order, the profile's javaPath, the java.path config value, workDir/clients/jre<N>,
     * the client's own jre, JAVA_HOME, then on Windows the standard install folders; the first
     * existing file wins. When none matches it returns a relative File named java, which
     * buildCommand passes as the bare name for the OS to resolve from PATH.
     */
    private File findJava() {
        // Check if we have downloaded Java
        if (profile.getJavaPath() != null && profile.getJavaPath().exists()) {
            LogHelper.info("Using downloaded Java: " + profile.getJavaPath());
            return profile.getJavaPath();
        }
        
        // Check config for custom Java
        Config config = LorlaRaLauncher.getInstance().getConfig();
        String customJava = config.get("java.path", "");
        if (!customJava.isEmpty()) {
            File custom = new File(customJava);
            if (custom.exists()) return custom;
        }
        
        // Check clients/jre folder
        File workDir = LorlaRaLauncher.getInstance().getWorkDir();
        String requiredVersion = getRequiredJavaVersion();
        // Example: for version 1.12.2 on Windows, N is 8 and the file is clients/jre8/bin/java.exe
        // under the work directory.
        File bundledJava = new File(workDir, "clients/jre" + requiredVersion + "/bin/java" + (OSHelper.isWindows() ? ".exe" : ""));
        if (bundledJava.exists()) {
            LogHelper.info("Using bundled Java " + requiredVersion);
            return bundledJava;
        }
        
        // Check client's jre folder
        File clientJava = new File(profile.getClientDir(), "jre/bin/java" + (OSHelper.isWindows() ? ".exe" : ""));
        if (clientJava.exists()) return clientJava;
        
        // Check JAVA_HOME
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null) {
            File javaFromHome = new File(javaHome, "bin/java" + (OSHelper.isWindows() ? ".exe" : ""));
            if (javaFromHome.exists()) return javaFromHome;
        }
        
        // Try to find in common locations on Windows
        if (OSHelper.isWindows()) {
            // If LOCALAPPDATA is unset, the third entry becomes the text null followed by
            // /Programs/Java, which fails the exists check below.
            String[] paths = {
                "C:/Program Files/Java",
                "C:/Program Files (x86)/Java",
                System.getenv("LOCALAPPDATA") + "/Programs/Java"
            };
            
            String targetVersion = "jre" + requiredVersion;
            // JDK 8 folders use the 1.8 naming, so for 8 this matches names containing jdk1.8; for
            // 17 it matches jre17 or jdk17. contains also matches longer names, e.g. jdk17.0.2.
            String targetJdk = "jdk" + (requiredVersion.equals("8") ? "1.8" : requiredVersion);
            
            for (String path : paths) {
                File dir = new File(path);
                if (dir.exists()) {
                    File[] javaDirs = dir.listFiles(f -> 
                        f.isDirectory() && (f.getName().contains(targetVersion) || f.getName().contains(targetJdk)));
                    // listFiles gives no guaranteed order, so with several matching folders the
                    // one tried depends on the file system; only the first is checked.
                    if (javaDirs != null && javaDirs.length > 0) {
                        File javaExe = new File(javaDirs[0], "bin/java.exe");
                        if (javaExe.exists()) return javaExe;
                    }
                }
            }
        }
        
        // Fallback to system Java (whatever version is in PATH)
        LogHelper.warning("Using system Java from PATH");
        return new File("java");
    }
    
    /**
     * The prefixes are compared as text. For example, "1.16.5" maps to 8, "1.17.1" to 16, "1.21.1"
     * to 21, and "1.18.2" or any unlisted version string to 17.
     */
    private String getRequiredJavaVersion() {
        String mcVersion = profile.getVersion();
        
        // Minecraft 1.7.x - 1.16.x = Java 8
        if (mcVersion.startsWith("1.7") || mcVersion.startsWith("1.8") || 
            mcVersion.startsWith("1.9") || mcVersion.startsWith("1.10") ||
            mcVersion.startsWith("1.11") || mcVersion.startsWith("1.12") ||
            mcVersion.startsWith("1.13") || mcVersion.startsWith("1.14") ||
            mcVersion.startsWith("1.15") || mcVersion.startsWith("1.16")) {
            return "8";
        }
        
        // Minecraft 1.17 = Java 16
        if (mcVersion.startsWith("1.17")) {
            return "16";
        }
        
        // Minecraft 1.20.5+ and 1.21 = Java 21
        if (mcVersion.startsWith("1.20.5") || mcVersion.startsWith("1.20.6") || mcVersion.startsWith("1.21")) {
            return "21";
        }
        
        // Everything else = Java 17
        return "17";
    }
    
    /**
     * Order of entries: one client jar, every jar under libraries, lib and libs, top-level jars
     * with forge in the name, then versions/<v>/<v>.jar. All entries are absolute paths; later
     * steps skip paths already present, using linear contains scans.
     */
    private List<String> buildClasspath(File clientDir) {
        List<String> classpath = new ArrayList<>();
        
        LogHelper.info("Building classpath from: " + clientDir.getAbsolutePath());
        
        // Add main client jar(s)
        File[] clientJars = {
            new File(clientDir, "minecraft.jar"),
            new File(clientDir, "client.jar"),
            new File(clientDir, profile.getVersion() + ".jar")
        };
        
        for (File jar : clientJars) {
            if (jar.exists()) {
                classpath.add(jar.getAbsolutePath());
                LogHelper.info("Added client jar: " + jar.getName());
                // Only the first existing name is used: if both minecraft.jar and client.jar
                // exist, client.jar is left out.
                break;
            }
        }
        
        // Add libraries
        String[] libPaths = {"libraries", "lib", "libs"};
        
        for (String libPath : libPaths) {
            File librariesDir = new File(clientDir, libPath);
            if (librariesDir.exists()) {
                collectJars(librariesDir, classpath);
                LogHelper.info("Collected jars from: " + librariesDir.getAbsolutePath());
            }
        }
        
        // Add forge libraries if exists
        File[] forgeJars = clientDir.listFiles((dir, name) -> 
            name.toLowerCase().contains("forge") && name.endsWith(".jar"));
        
        // listFiles returns null when clientDir is missing or unreadable. The filter lowercases
        // only for forge; the .jar suffix test is case-sensitive.
        if (forgeJars != null) {
            for (File jar : forgeJars) {
                if (!classpath.contains(jar.getAbsolutePath())) {
                    classpath.add(jar.getAbsolutePath());
                    LogHelper.info("Added Forge jar: " + jar.getName());
                }
            }
        }
        
        // Check versions folder
        File versionsDir = new File(clientDir, "versions/" + profile.getVersion());
        if (versionsDir.exists()) {
            File versionJar = new File(versionsDir, profile.getVersion() + ".jar");
            if (versionJar.exists() && !classpath.contains(versionJar.getAbsolutePath())) {
                classpath.add(versionJar.getAbsolutePath());
                LogHelper.info("Added version jar: " + versionJar.getName());
            }
        }
        
        LogHelper.info("Total classpath entries: " + classpath.size());
        
        return classpath;
    }
    
    /**
     * Depth-first walk that appends every file below dir ending in .jar (case-sensitive), skipping
     * paths already in the list. Unreadable folders give null from listFiles and are skipped;
     * order within a folder follows listFiles.
     */
    private void collectJars(File dir, List<String> classpath) {
        File[] files = dir.listFiles();
        if (files == null) return;
        
        for (File file : files) {
            if (file.isDirectory()) {
                collectJars(file, classpath);
            } else if (file.getName().endsWith(".jar")) {
                String path = file.getAbsolutePath();
                if (!classpath.contains(path)) {
                    classpath.add(path);
                }
            }
        }
    }
    
    /**
     * Produces arguments in a fixed order: Java executable, heap sizes, natives path, profile JVM
     * args, directory properties, optional authlib-injector options, -cp, main class, then game
     * arguments. Every JVM option must precede the main class, since anything after it is passed
     * to the game instead.
     */
    private List<String> buildCommand(File javaPath, File clientDir, List<String> classpath) {
        List<String> command = new ArrayList<>();
        Config config = LorlaRaLauncher.getInstance().getConfig();
        
        // Java executable; the bare fallback name is left for the system to find on PATH
        command.add(javaPath.getParent() == null ? javaPath.getPath() : javaPath.getAbsolutePath());
        
        // RAM settings
        int minRam = config.getInt("ram.min", 1024);
        int maxRam = config.getInt("ram.max", 4096);
        command.add("-Xms" + minRam + "M");
        command.add("-Xmx" + maxRam + "M");
        
        // Native library path
        File nativesDir = findNativesDir(clientDir);
        if (nativesDir != null) {
            command.add("-Djava.library.path=" + nativesDir.getAbsolutePath());
        }
        
        // JVM arguments from profile
        if (profile.getJvmArgs() != null) {
            // Placed before -cp and the main class so the JVM, not the game, reads them.
            command.addAll(Arrays.asList(profile.getJvmArgs()));
        }
        
        // Game directory
        command.add("-Dminecraft.applet.TargetDirectory=" + clientDir.getAbsolutePath());
        // Java code in the child that reads user.home will resolve under the client directory.
        command.add("-Duser.home=" + clientDir.getAbsolutePath());
        
        // Authlib-injector for skin support
        File authlibInjector = new File(clientDir, "authlib-injector.jar");
        // Lookup order: clientDir/authlib-injector.jar, libraries/authlib-injector.jar, then any
        // jar directly in libraries whose lowercased name contains authlib-injector; subfolders of
        // libraries are not searched.
        if (!authlibInjector.exists()) {
            authlibInjector = new File(clientDir, "libraries/authlib-injector.jar");
        }
        if (!authlibInjector.exists()) {
            File libDir = new File(clientDir, "libraries");
            if (libDir.exists()) {
                File[] found = libDir.listFiles((d, n) -> n.toLowerCase().contains("authlib-injector") && n.endsWith(".jar"));
                if (found != null && found.length > 0) {
                    authlibInjector = found[0];
                }
            }
        }
        
        // When the agent is present, cache clearing and the metadata fetch both run synchronously
        // here, before the process exists.
        if (authlibInjector.exists()) {
            // Auth server URL
            String authServer = config.get("auth.server", AUTH_SERVER);
            
            // ВАЖНО: Удаляем кэш скинов перед запуском
            clearSkinCache(clientDir);
            
            // Предзагружаем metadata через Java HTTP
            String prefetchedMetadata = prefetchAuthlibMetadata(authServer);
            
            // If prefetching fails, the agent is still attached and only this property is left
            // out.
            if (prefetchedMetadata != null && !prefetchedMetadata.isEmpty()) {
                // Используем предзагруженный metadata (имя параметра - всё малыми!)
                command.add("-Dauthlibinjector.yggdrasil.prefetched=" + prefetchedMetadata);
                LogHelper.info("Using prefetched metadata (Base64 length: " + prefetchedMetadata.length() + ")");
            }
            
            // Основной агент authlib-injector
            command.add("-javaagent:" + authlibInjector.getAbsolutePath() + "=" + authServer);
            
            // Отключаем кэш скинов В authlib-injector
            command.add("-Dauthlibinjector.profileCache=false");
            command.add("-Dauthlibinjector.skinCache=false");
            
            // Показываем отладочную информацию
            command.add("-Dauthlibinjector.debug");
            command.add("-Dauthlibinjector.noShowServerName");
            
            LogHelper.info("Authlib-injector enabled: " + authlibInjector.getAbsolutePath());
            LogHelper.info("Auth server: " + authServer);
        } else {
            LogHelper.warning("authlib-injector.jar NOT FOUND! Skins will NOT work!");
            LogHelper.warning("Expected locations:");
            LogHelper.warning("  - " + new File(clientDir, "authlib-injector.jar").getAbsolutePath());
            LogHelper.warning("  - " + new File(clientDir, "libraries/authlib-injector.jar").getAbsolutePath());
        }
        
        // Classpath
        command.add("-cp");
        String separator = OSHelper.isWindows() ? ";" : ":";
        // Windows separates classpath entries with ; and other systems with :.
        command.add(String.join(separator, classpath));
        
        // Main class
        command.add(profile.getMainClass());
        
        // Game arguments
        command.add("--username");
        command.add(username);
        command.add("--version");
        command.add(profile.getVersion());
        command.add("--gameDir");
        command.add(clientDir.getAbsolutePath());
        command.add("--assetsDir");
        
        // Find assets - try multiple locations
        File assetsDir = findAssetsDir(clientDir);
        LogHelper.info("Using assetsDir: " + assetsDir.getAbsolutePath());
        command.add(assetsDir.getAbsolutePath());
        
        command.add("--assetIndex");
        command.add(profile.getAssetIndex());
        command.add("--uuid");
        // Dashes are removed, so a 36-character UUID becomes 32 hex characters; with no uuid a new
        // random one is made on each launch.
        command.add(uuid != null ? uuid.replace("-", "") : UUID.randomUUID().toString().replace("-", ""));
        command.add("--accessToken");
        // A null token becomes the literal 0 so the flag always has a value.
        command.add(accessToken != null ? accessToken : "0");
        command.add("--userType");
        command.add("mojang");
        command.add("--userProperties");
        command.add("{}");
        
        // Additional options
        if (config.getBoolean("fullscreen", false)) {
            command.add("--fullscreen");
        }
        
        // Profile game arguments
        if (profile.getGameArgs() != null) {
            // Added last, e.g. the tweakClass or launchTarget pair that ClientProfile sets by
            // version.
            command.addAll(Arrays.asList(profile.getGameArgs()));
        }
        
        return command;
    }
    
    /**
     * A candidate counts only if it has an indexes subfolder. Tries clientDir/assets, the sibling
     * assets<version>, the sibling assets, then APPDATA/.minecraft/assets; if none qualifies it
     * returns clientDir/assets, which may not exist.
     */
    private File findAssetsDir(File clientDir) {
        // Try multiple locations for assets
        
        // 1. In client dir
        File assetsDir = new File(clientDir, "assets");
        if (assetsDir.exists() && new File(assetsDir, "indexes").exists()) {
            return assetsDir;
        }
        
        // 2. In parent directory (clients/assetsXXX)
        File clientsDir = clientDir.getParentFile();
        if (clientsDir != null) {
            File versionAssets = new File(clientsDir, "assets" + profile.getVersion());
            if (versionAssets.exists() && new File(versionAssets, "indexes").exists()) {
                return versionAssets;
            }
            // Try common assets folder
            File commonAssets = new File(clientsDir, "assets");
            if (commonAssets.exists() && new File(commonAssets, "indexes").exists()) {
                return commonAssets;
            }
        }
        
        // 3. Fallback to original location
        if (!assetsDir.exists() || !new File(assetsDir, "indexes").exists()) {
            // Try vanilla minecraft location
            String appData = System.getenv("APPDATA");
            // This is the launcher's own APPDATA, not the value set for the child in launch.
            if (appData != null) {
                File minecraftAssets = new File(appData, ".minecraft/assets");
                if (minecraftAssets.exists() && new File(minecraftAssets, "indexes").exists()) {
                    return minecraftAssets;
                }
            }
        }
        
        return assetsDir;
    }
    
    /**
     * Returns the first existing directory among the four candidates, or null, in which case
     * buildCommand passes no -Djava.library.path.
     */
    private File findNativesDir(File clientDir) {
        File[] possibilities = {
            new File(clientDir, "natives"),
            new File(clientDir, "natives/" + getOSName()),
            new File(clientDir, "versions/" + profile.getVersion() + "/natives"),
            new File(clientDir, "libraries/natives")
        };
        
        for (File dir : possibilities) {
            if (dir.exists() && dir.isDirectory()) {
                return dir;
            }
        }
        
        return null;
    }
    
    private String getOSName() {
        // Maps by substring: Windows 10 gives windows, Mac OS X gives osx, and any other name
        // gives linux.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) return "windows";
        if (os.contains("mac")) return "osx";
        return "linux";
    }
    
    public boolean isRunning() {
        return gameProcess != null && gameProcess.isAlive();
    }
    
    public void stop() {
        if (gameProcess != null) {
            // destroy requests termination and returns at once; call waitFor to know when the
            // process has exited.
            gameProcess.destroy();
        }
    }
    
    public int waitFor() throws InterruptedException {
        if (gameProcess != null) {
            // Blocks until exit and returns the game's exit code; -1 means launch never started a
            // process.
            return gameProcess.waitFor();
        }
        return -1;
    }
    
    /**
     * Очищает кэш скинов для принудительного обновления
     */
    private void clearSkinCache(File clientDir) {
        // Removes up to eight folders: the sibling assets<version>/skins and assets/skins,
        // clientDir/assets/skins, three cache folders in clientDir, ~/.authlib-injector, and
        // APPDATA/.minecraft/assets/skins. The .cache folder is deleted whole, not only its skin
        // content. deleted sums files and folders actually removed.
        int deleted = 0;
        
        // 1. Кэш в parent директории (clients/assetsXXX)
        File clientsDir = clientDir.getParentFile();
        if (clientsDir != null) {
            // assetsXXX/skins
            File versionAssetsSkins = new File(clientsDir, "assets" + profile.getVersion() + "/skins");
            if (versionAssetsSkins.exists()) {
                deleted += deleteDirectory(versionAssetsSkins);
                LogHelper.info("Cleared skin cache: " + versionAssetsSkins.getAbsolutePath());
            }
            
            // assets/skins (общий кэш)
            File commonAssetsSkins = new File(clientsDir, "assets/skins");
            if (commonAssetsSkins.exists()) {
                deleted += deleteDirectory(commonAssetsSkins);
                LogHelper.info("Cleared common assets skin cache");
            }
        }
        
        // 2. Внутри clientDir
        File clientAssetsSkins = new File(clientDir, "assets/skins");
        if (clientAssetsSkins.exists()) {
            deleted += deleteDirectory(clientAssetsSkins);
            LogHelper.info("Cleared client assets skin cache");
        }
        
        // 3. authlib-injector cache
        String[] cachePaths = {
            ".authlib-injector",
            ".cache",
            "authlib-injector-cache"
        };
        
        for (String cachePath : cachePaths) {
            File cacheDir = new File(clientDir, cachePath);
            if (cacheDir.exists()) {
                deleted += deleteDirectory(cacheDir);
                LogHelper.info("Cleared cache: " + cacheDir.getAbsolutePath());
            }
        }
        
        // 4. Кэш authlib-injector в домашней папке
        String userHome = System.getProperty("user.home");
        if (userHome != null) {
            File homeCache = new File(userHome, ".authlib-injector");
            if (homeCache.exists()) {
                deleted += deleteDirectory(homeCache);
                LogHelper.info("Cleared home authlib cache");
            }
        }
        
        // 5. Vanilla Minecraft cache
        String appData = System.getenv("APPDATA");
        if (appData != null) {
            File vanillaCache = new File(appData, ".minecraft/assets/skins");
            if (vanillaCache.exists()) {
                deleted += deleteDirectory(vanillaCache);
            }
        }
        
        LogHelper.info("Skin cache cleared, files deleted: " + deleted);
    }
    
    /**
     * Рекурсивно удаляет директорию
     */
    private int deleteDirectory(File dir) {
        // Post-order: children go first so the folder is empty when delete runs. Each successful
        // delete adds one, so a folder holding two files returns 3; failed deletes are not counted
        // and the rest of the tree stays.
        int count = 0;
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    count += deleteDirectory(file);
                }
            }
        }
        if (dir.delete()) {
            count++;
        }
        return count;
    }
    
    public Process getProcess() {
        // Same value as getGameProcess; null before launch.
        return gameProcess;
    }
    
    public Process getGameProcess() {
        return gameProcess;
    }
}
