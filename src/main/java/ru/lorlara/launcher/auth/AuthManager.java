/*
 * Sends login and ping requests to the launcher API and keeps the last successful session in
 * static fields shared by all callers. authenticate hashes the password to SHA-256 hex and adds
 * the HWID from LauncherGuard. It posts the parameters through RequestManager to the URL in config
 * key "api.url", falling back to API_URL, and maps the Response onto an AuthResponse. Both request
 * methods read the Config through LorlaRaLauncher.getInstance(), so they depend on start having
 * run first.
 */
package ru.lorlara.launcher.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import ru.lorlara.launcher.LorlaRaLauncher;
import ru.lorlara.launcher.request.RequestManager;
import ru.lorlara.launcher.request.Response;
import ru.lorlara.launcher.security.LauncherGuard;
import ru.lorlara.launcher.utils.LogHelper;

public class AuthManager {
    private static String currentSessionId;
    private static String currentUsername;
    
    /**
     * This method does not throw. Any exception raised while building or sending the request
     * becomes a failed AuthResponse with a fixed connection-error message instead of the server's
     * error text.
     */
    public static AuthResponse authenticate(String login, String password) {
        LogHelper.info("Attempting to authenticate user: " + login);
        
        try {
            // Hash password before sending
            String hashedPassword = hashSHA256(password);
            
            // Get HWID for binding
            String hwid = LauncherGuard.getHWID();
            
            // Prepare request
            Map<String, String> params = new HashMap<>();
            params.put("action", "auth");
            params.put("login", login);
            params.put("password", hashedPassword);
            params.put("hwid", hwid);
            
            // Send request
            Response response = RequestManager.sendRequest(LorlaRaLauncher.getInstance().getConfig().get("api.url", LorlaRaLauncher.API_URL), params);
            
            if (response.isSuccess()) {
                // Store session
                currentSessionId = response.getString("session");
                currentUsername = response.getString("username");
                
                LogHelper.info("Authentication successful for: " + currentUsername);
                
                return new AuthResponse(
                    true,
                    currentUsername,
                    currentSessionId,
                    response.getString("accessToken"),
                    response.getString("uuid"),
                    response.getString("skinUrl"),
                    response.getString("capeUrl"),
                    null
                );
            } else {
                // On failure currentSessionId and currentUsername keep whatever an earlier
                // successful login stored.
                String error = response.getString("error");
                LogHelper.warning("Authentication failed: " + error);
                
                return new AuthResponse(
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    error
                );
            }
        } catch (Exception e) {
            LogHelper.error("Authentication error", e);
            return new AuthResponse(
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                "Ошибка соединения с сервером"
            );
        }
    }
    
    /**
     * Returns true only when the ping response reports success; any exception, including a missing
     * launcher instance, yields false.
     */
    public static boolean checkServerStatus() {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("action", "ping");
            
            Response response = RequestManager.sendRequest(LorlaRaLauncher.getInstance().getConfig().get("api.url", LorlaRaLauncher.API_URL), params);
            return response.isSuccess();
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns lowercase hex, 64 characters when the digest succeeds, because each byte is masked
     * and padded. Masking with 0xff maps a signed byte to 0..255, so byte -1 becomes 255 and "ff".
     * A single digit is padded with a leading zero, so byte 10 gives "a" and then "0a". If the
     * digest throws, the input is returned unchanged.
     */
    public static String hashSHA256(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return input;
        }
    }
    
    public static String getCurrentSessionId() {
        return currentSessionId;
    }
    
    public static String getCurrentUsername() {
        return currentUsername;
    }
}
