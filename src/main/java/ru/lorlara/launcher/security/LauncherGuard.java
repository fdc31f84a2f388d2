package ru.lorlara.launcher.security;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * HWID - постоянный идентификатор этой машины для привязки входа.
 */
public class LauncherGuard {
    private static String hwid;

    /**
     * Вычисляет HWID; false только если его не удалось получить.
     */
    public static boolean initialize() {
        try {
            getHWID();
            return true;
        } catch (Exception e) {
            LogHelper.error("Failed to compute HWID", e);
            return false;
        }
    }

    /**
     * SHA-256 (hex) от ОС и архитектуры, имени пользователя, числа процессоров и первого
     * аппаратного адреса не-loopback интерфейса. Считается один раз.
     */
    public static synchronized String getHWID() {
        if (hwid != null) return hwid;
        try {
            StringBuilder source = new StringBuilder()
                    .append(System.getProperty("os.name")).append('|')
                    .append(System.getProperty("os.arch")).append('|')
                    .append(System.getProperty("user.name")).append('|')
                    .append(Runtime.getRuntime().availableProcessors()).append('|');
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (!ni.isLoopback() && mac != null && mac.length > 0) {
                    for (byte b : mac) source.append(String.format("%02x", b));
                    break;
                }
            }
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            hwid = hex.toString();
            return hwid;
        } catch (Exception e) {
            throw new IllegalStateException("HWID unavailable", e);
        }
    }
}
