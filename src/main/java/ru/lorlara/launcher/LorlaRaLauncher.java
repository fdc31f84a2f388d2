/*
 * Entry point that allows only one running launcher, runs the guard checks, and then builds the
 * application on the Swing event thread. main runs its checks in a fixed order and only then
 * schedules start, which sets the static instance. start creates the work directory, loads
 * config.properties, shows the main window, listens for signals from later launches, and registers
 * a shutdown hook. Other classes reach the config and window through getInstance, which returns
 * null until that scheduled task has run.
 */
package ru.lorlara.launcher;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ru.lorlara.launcher.gui.MainFrame;
import ru.lorlara.launcher.security.AntiDump;
import ru.lorlara.launcher.security.LauncherGuard;
import ru.lorlara.launcher.security.SingleInstanceLock;
import ru.lorlara.launcher.utils.Config;
import ru.lorlara.launcher.utils.LogHelper;
import ru.lorlara.launcher.utils.OSHelper;

public class LorlaRaLauncher {
    public static final String LAUNCHER_VERSION = "1.0.0";
    public static final String PROJECT_NAME = "LorlaRa";
    public static final String API_URL = "https://game-portal.example/launcher/launcher.php";
    
    private static LorlaRaLauncher instance;
    private Config config;
    private File workDir;
    private MainFrame mainFrame;
    
    /**
     * The lock is checked before anything else, so a second launch shows a warning and exits with
     * status 0 without running the guard; a failed guard exits with status 1.
     */
    public static void main(String[] args) {
        // Check single instance
        if (!SingleInstanceLock.tryLock()) {
            JOptionPane.showMessageDialog(null,
                "Лаунчер уже запущен!",
                "LorlaRa Launcher",
                JOptionPane.WARNING_MESSAGE);
            System.exit(0);
            return;
        }
        
        // Initialize security
        if (!LauncherGuard.initialize()) {
            System.exit(1);
            return;
        }
        
        // Enable anti-dump
        AntiDump.enable();
        
        // Set look and feel
        try {
            // The look and feel is set before any component is created so that the frame built in
            // start uses it; a failure is only logged and the default stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            LogHelper.error("Failed to set look and feel", e);
        }
        
        // Start launcher
        SwingUtilities.invokeLater(() -> {
            instance = new LorlaRaLauncher();
            instance.start();
        });
    }
    
    public void start() {
        LogHelper.info("Starting LorlaRa Launcher v" + LAUNCHER_VERSION);
        LogHelper.info("HWID: " + LauncherGuard.getHWID());
        
        // Initialize directories
        workDir = OSHelper.getWorkDir();
        if (!workDir.exists()) {
            workDir.mkdirs();
        }
        
        // Load configuration
        config = new Config(new File(workDir, "config.properties"));
        config.load();
        
        // Create and show main window
        mainFrame = new MainFrame();
        mainFrame.setVisible(true);
        
        // Start listening for commands from other instances
        SingleInstanceLock.startCommandListener(() -> {
            mainFrame.setVisible(true);
            mainFrame.toFront();
            mainFrame.requestFocus();
        });
        
        // Shutdown hook
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            AntiDump.clearSensitiveData();
            SingleInstanceLock.release();
        }));
        
        LogHelper.info("Launcher started successfully");
    }
    
    public static LorlaRaLauncher getInstance() {
        return instance;
    }
    
    public Config getConfig() {
        return config;
    }
    
    public File getWorkDir() {
        return workDir;
    }
    
    public MainFrame getMainFrame() {
        return mainFrame;
    }
}
