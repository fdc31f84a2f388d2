package ru.lorlara.launcher.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

/**
 * POST-запросы к API лаунчера. Ошибка ввода-вывода пробрасывается вызывающему.
 */
public class RequestManager {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    public static Response sendRequest(String url, Map<String, String> params) throws IOException {
        StringJoiner form = new StringJoiner("&");
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        conn.setRequestProperty("User-Agent", "LorlaRaLauncher/1.0.0");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }

        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            in.transferTo(response);
            return Response.parse(response.toString(StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }
}
