/*
 * Formats each message as "[time] [LEVEL] text" and prints it to standard output. The same line is
 * appended to logs/launcher.log under the launcher's work folder once a LorlaRaLauncher instance
 * with a work dir exists; before that, output goes only to the console. All writes pass through
 * one synchronized method, so lines from different threads are not interleaved.
 */
package ru.lorlara.launcher.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.lorlara.launcher.LorlaRaLauncher;

/**
 * Пишет строки с меткой времени в консоль и, когда папка лаунчера известна, в logs/launcher.log.
 */
public class LogHelper {

    public static void info(String message) {
        log("INFO", message);
    }

    public static void warning(String message) {
        log("WARN", message);
    }

    public static void error(String message) {
        log("ERROR", message);
    }

    /**
     * The stack trace is printed into a string and joined to the message with a line break, so it
     * is logged as one entry.
     */
    public static void error(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        log("ERROR", message + System.lineSeparator() + trace);
    }

    /**
     * Static synchronized: concurrent calls write to the console and the file one line at a time.
     */
    private static synchronized void log(String level, String message) {
        String line = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] ["
                + level + "] " + message;
        System.out.println(line);

        LorlaRaLauncher launcher = LorlaRaLauncher.getInstance();
        // Messages logged before the launcher instance or its work folder exists are printed but
        // never reach the file.
        if (launcher == null || launcher.getWorkDir() == null) return;
        File logsDir = new File(launcher.getWorkDir(), "logs");
        logsDir.mkdirs();
        // Opened in append mode on each call, so earlier lines survive and the file is closed
        // again after every line.
        try (Writer writer = new OutputStreamWriter(
                new FileOutputStream(new File(logsDir, "launcher.log"), true), StandardCharsets.UTF_8)) {
            writer.write(line + System.lineSeparator());
        } catch (Exception ignored) {
            // Лог в файл не обязателен, консоль уже получила строку
        }
    }
}
