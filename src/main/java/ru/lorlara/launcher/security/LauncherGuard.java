package ru.lorlara.launcher.security;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * HWID - постоянный идентификатор этой машины для привязки входа; шифрование сохранённого пароля.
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

    /**
     * AES-GCM ключом из Preferences пользователя, который не лежит рядом с конфигом, так что по
     * файлу настроек строку не прочесть. Результат - Base64 от IV (12 байт) и шифротекста.
     */
    public static String encrypt(String text) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Обратное к encrypt; исключение, если строка зашифрована другим ключом или изменена.
     */
    public static String decrypt(String value) throws Exception {
        byte[] in = Base64.getDecoder().decode(value);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, in, 0, 12));
        return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
    }

    /**
     * Случайный 256-битный ключ, создаётся при первом обращении.
     */
    private static synchronized SecretKeySpec secretKey() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(LauncherGuard.class);
        String key = prefs.get("key", null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.getEncoder().encodeToString(bytes);
            prefs.put("key", key);
            prefs.flush();
        }
        return new SecretKeySpec(Base64.getDecoder().decode(key), "AES");
    }
}
