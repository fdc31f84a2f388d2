/*
 * Carries the outcome of one login attempt: a success flag, the identity and session values from
 * the server, and an error message. Fields are set only by the constructors and are exposed
 * through getters alone. AuthManager fills the identity fields on success and fills only
 * errorMessage on failure.
 */
package ru.lorlara.launcher.auth;

public class AuthResponse {
    private boolean success;
    private String username;
    private String sessionId;
    private String accessToken;
    private String uuid;
    private String skinUrl;
    private String capeUrl;
    private String errorMessage;
    
    public AuthResponse(boolean success, String username, String sessionId, 
                       String accessToken, String uuid, String skinUrl, 
                       String capeUrl, String errorMessage) {
        this.success = success;
        this.username = username;
        this.sessionId = sessionId;
        this.accessToken = accessToken;
        this.uuid = uuid;
        this.skinUrl = skinUrl;
        this.capeUrl = capeUrl;
        this.errorMessage = errorMessage;
    }
    
    /**
     * The shorter constructor takes skinUrl as its fifth argument and delegates to the full one
     * with uuid and capeUrl set to null.
     */
    public AuthResponse(boolean success, String username, String sessionId,
                       String accessToken, String skinUrl, String errorMessage) {
        this(success, username, sessionId, accessToken, null, skinUrl, null, errorMessage);
    }
    
    public boolean isSuccess() {
        return success;
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public String getAccessToken() {
        return accessToken;
    }
    
    public String getUuid() {
        return uuid;
    }
    
    public String getSkinUrl() {
        return skinUrl;
    }
    
    public String getCapeUrl() {
        return capeUrl;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }
}
