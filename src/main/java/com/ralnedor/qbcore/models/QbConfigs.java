/*
 * Holds the QuickBlox application settings that CoreConfigUtils reads from a JSON asset. The
 * constructor sets all six values once, and there are only getters. The first four come from
 * required JSON keys. apiDomain and chatDomain are empty strings when the asset omits them.
 */
package com.ralnedor.qbcore.models;

/**
 * The QuickBlox settings read from the config asset.
 */
public class QbConfigs {
    private String appId;
    private String authKey;
    private String authSecret;
    private String accountKey;
    private String apiDomain;
    private String chatDomain;

    public QbConfigs(String appId, String authKey, String authSecret, String accountKey,
                     String apiDomain, String chatDomain) {
        this.appId = appId;
        this.authKey = authKey;
        this.authSecret = authSecret;
        this.accountKey = accountKey;
        this.apiDomain = apiDomain;
        this.chatDomain = chatDomain;
    }

    public String getAppId() {
        return appId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public String getApiDomain() {
        return apiDomain;
    }

    public String getChatDomain() {
        return chatDomain;
    }
}
