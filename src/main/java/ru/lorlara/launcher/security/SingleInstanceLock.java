package ru.lorlara.launcher.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import ru.lorlara.launcher.utils.LogHelper;

/**
 * Один экземпляр лаунчера: сокет на фиксированном loopback-порту. Второй запуск передаёт
 * первому команду "show".
 */
public class SingleInstanceLock {
    private static final int PORT = 47215;
    private static ServerSocket serverSocket;

    public static synchronized boolean tryLock() {
        try {
            ServerSocket socket = new ServerSocket();
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            serverSocket = socket;
            return true;
        } catch (Exception e) {
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), PORT);
                 Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8)) {
                out.write("show\n");
            } catch (Exception ex) {
                LogHelper.warning("Failed to reach running instance: " + ex.getMessage());
            }
            return false;
        }
    }

    public static void startCommandListener(Runnable onCommand) {
        ServerSocket socket = serverSocket;
        if (socket == null) return;
        Thread listener = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept();
                     BufferedReader in = new BufferedReader(
                             new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                    String command = in.readLine();
                    LogHelper.info("Command from another instance: " + command);
                    SwingUtilities.invokeLater(onCommand);
                } catch (Exception e) {
                    if (!socket.isClosed()) LogHelper.warning("Instance listener error: " + e.getMessage());
                }
            }
        }, "SingleInstanceListener");
        listener.setDaemon(true);
        listener.start();
    }

    public static synchronized void release() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {
        }
        serverSocket = null;
    }
}
