package com.client.sdk;

import com.client.X5client.X5WebView;

// The game's JavaScript interface: one instance, holding the web view it serves.
public class GameClientSDK {
    private static GameClientSDK instance;
    private X5WebView webView;

    public static synchronized GameClientSDK getIntance() {
        if (instance == null) {
            instance = new GameClientSDK();
        }
        return instance;
    }

    public void setWebView(X5WebView webView) {
        this.webView = webView;
    }
}
