/*
 * Picks the per-user launcher folder: under APPDATA on Windows, otherwise under the user.home
 * system property.
 */
package ru.lorlara.launcher.utils;

import java.io.File;

public class OSHelper {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Папка лаунчера пользователя: %APPDATA%\.lorlara на Windows, иначе ~/.lorlara.
     */
    public static File getWorkDir() {
        String appData = System.getenv("APPDATA");
        // On Windows without an APPDATA variable this falls through to the user.home folder, as on
        // other systems.
        if (isWindows() && appData != null) {
            return new File(appData, ".lorlara");
        }
        return new File(System.getProperty("user.home"), ".lorlara");
    }
}
