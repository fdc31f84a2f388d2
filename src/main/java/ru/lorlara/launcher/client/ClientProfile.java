/*
 * Holds one client's descriptive data (title, version, mod count, server address, online count)
 * plus the launch settings ClientLauncher reads. The constructor derives main class, asset index,
 * JVM and game arguments from the version prefix and sets default update lists; setters can
 * replace any of these before createLauncher hands the profile to a new ClientLauncher. The client
 * folder is resolved on each call as clients/<clientDirName> under the launcher work directory.
 */
package ru.lorlara.launcher.client;

import java.io.File;

import ru.lorlara.launcher.LorlaRaLauncher;

public class ClientProfile {
    private String title;
    private String version;
    private String description;
    private int modsCount;
    private String clientDirName;
    private String serverIp;
    private int serverPort;
    /**
     * Starts at 0 and changes only through setOnline.
     */
    private int online;
    
    // Version-specific settings
    private String mainClass;
    private String assetIndex;
    private String[] jvmArgs;
    private String[] gameArgs;
    private String sortIndex;
    
    // Update settings
    private String[] updateExclusions;
    private String[] updateVerify;
    private boolean updateFastCheck;
    
    // Java path (downloaded or system)
    private File javaPath;
    
    /**
     * version must be non-null, since startsWith is called on it. Prefixes are tested in order:
     * 1.7.10 takes the first branch, 1.12.2 the second, anything from 1.16 to 1.20 the modlauncher
     * setup, and others such as 1.8.9 or 1.21 the last branch.
     */
    public ClientProfile(String title, String version, String description, int modsCount, 
                        String clientDirName, String serverIp, int serverPort) {
        this.title = title;
        this.version = version;
        this.description = description;
        this.modsCount = modsCount;
        this.clientDirName = clientDirName;
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.online = 0;
        
        // Default version-specific settings
        if (version.startsWith("1.7")) {
            this.mainClass = "net.minecraft.launchwrapper.Launch";
            this.assetIndex = "1.7.10";
            this.jvmArgs = new String[] {
                "-XX:+UseConcMarkSweepGC",
                "-XX:+CMSIncrementalMode",
                "-XX:-UseAdaptiveSizePolicy",
                "-Dfml.ignorePatchDiscrepancies=true",
                "-Dfml.ignoreInvalidMinecraftCertificates=true"
            };
            this.gameArgs = new String[] {
                "--tweakClass", "cpw.mods.fml.common.launcher.FMLTweaker"
            };
        } else if (version.startsWith("1.12")) {
            this.mainClass = "net.minecraft.launchwrapper.Launch";
            this.assetIndex = "1.12";
            this.jvmArgs = new String[] {
                "-XX:+UseG1GC",
                "-XX:+UnlockExperimentalVMOptions",
                "-XX:G1NewSizePercent=20",
                "-XX:G1ReservePercent=20",
                "-XX:MaxGCPauseMillis=50",
                "-XX:G1HeapRegionSize=32M",
                "-Dfml.ignorePatchDiscrepancies=true",
                "-Dfml.ignoreInvalidMinecraftCertificates=true"
            };
            this.gameArgs = new String[] {
                "--tweakClass", "net.minecraftforge.fml.common.launcher.FMLTweaker"
            };
        } else if (version.startsWith("1.16") || version.startsWith("1.17") || 
                   version.startsWith("1.18") || version.startsWith("1.19") || 
                   version.startsWith("1.20")) {
            this.mainClass = "cpw.mods.modlauncher.Launcher";
            // The matched prefix guarantees at least four characters; 1.16.5 becomes 1.16 and
            // 1.20.1 becomes 1.20.
            this.assetIndex = version.substring(0, 4);
            this.jvmArgs = new String[] {
                "-XX:+UseG1GC",
                "-XX:+UnlockExperimentalVMOptions",
                "-XX:G1NewSizePercent=20",
                "-XX:G1ReservePercent=20",
                "-XX:MaxGCPauseMillis=50",
                "-XX:G1HeapRegionSize=32M",
                "--add-exports=java.base/sun.security.util=ALL-UNNAMED",
                "--add-opens=java.base/java.util.jar=ALL-UNNAMED"
            };
            this.gameArgs = new String[] {
                "--launchTarget", "forgeclient"
            };
        } else {
            this.mainClass = "net.minecraft.launchwrapper.Launch";
            // The full version string serves as the asset index, e.g. 1.8.9.
            this.assetIndex = version;
            this.jvmArgs = new String[] { "-XX:+UseG1GC" };
            this.gameArgs = new String[] {};
        }
        
        // Default update settings
        this.updateExclusions = new String[] { "mods", "resourcepacks" };
        this.updateVerify = new String[] { "libraries", "natives", "minecraft.jar" };
        this.updateFastCheck = true;
    }
    
    public ClientProfile(String title, String version, String description, int modsCount, 
                        String clientDirName) {
        // Delegates with an empty server IP and port 25565.
        this(title, version, description, modsCount, clientDirName, "", 25565);
    }
    
    public File getClientDir() {
        File workDir = LorlaRaLauncher.getInstance().getWorkDir();
        // Builds a new File on each call from the current work directory; it does not check that
        // the folder exists.
        return new File(workDir, "clients/" + clientDirName);
    }
    
    public ClientLauncher createLauncher(String username, String accessToken, String uuid) {
        // Each call returns a fresh launcher, so separate launches keep separate process handles.
        return new ClientLauncher(this, username, accessToken, uuid);
    }
    
    // Getters
    public String getTitle() { return title; }
    public String getVersion() { return version; }
    public String getDescription() { return description; }
    public int getModsCount() { return modsCount; }
    public String getClientDirName() { return clientDirName; }
    public String getServerIp() { return serverIp; }
    public int getServerPort() { return serverPort; }
    public int getOnline() { return online; }
    public String getMainClass() { return mainClass; }
    public String getAssetIndex() { return assetIndex; }
    /**
     * Returns the stored array itself, so a caller's changes to it reach later launches.
     */
    public String[] getJvmArgs() { return jvmArgs; }
    public String[] getGameArgs() { return gameArgs; }
    public String[] getUpdateExclusions() { return updateExclusions; }
    public String[] getUpdateVerify() { return updateVerify; }
    public boolean isUpdateFastCheck() { return updateFastCheck; }
    public File getJavaPath() { return javaPath; }
    
    // Setters
    public void setOnline(int online) { this.online = online; }
    public void setMainClass(String mainClass) { this.mainClass = mainClass; }
    public void setAssetIndex(String assetIndex) { this.assetIndex = assetIndex; }
    public void setJvmArgs(String[] jvmArgs) { this.jvmArgs = jvmArgs; }
    public void setGameArgs(String[] gameArgs) { this.gameArgs = gameArgs; }
    public void setUpdateExclusions(String[] updateExclusions) { this.updateExclusions = updateExclusions; }
    public void setUpdateVerify(String[] updateVerify) { this.updateVerify = updateVerify; }
    public void setUpdateFastCheck(boolean updateFastCheck) { this.updateFastCheck = updateFastCheck; }
    public void setServerIp(String serverIp) { this.serverIp = serverIp; }
    public void setServerPort(int serverPort) { this.serverPort = serverPort; }
    public void setJavaPath(File javaPath) { this.javaPath = javaPath; }
    
    @Override
    public String toString() {
        // Example: title Survival and version 1.12.2 give Survival [1.12.2].
        return title + " [" + version + "]";
    }
}
