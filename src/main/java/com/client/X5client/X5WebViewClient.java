package com.client.X5client;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class X5WebViewClient extends WebViewClient {
    private Handler messageHandler;

    // X5WebView builds it with its activity, which the client needs no further
    public X5WebViewClient(Activity activity) {
    }

    public void setMessageHandler(Handler handler) {
        this.messageHandler = handler;
    }

    // Tells the handler which page has finished loading
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (messageHandler != null) {
            messageHandler.obtainMessage(0, url).sendToTarget();
        }
    }
}
