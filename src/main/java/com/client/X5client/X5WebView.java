/*
 * Wraps an AgentWebView for a game page, turning on scripts, storage and caching and exposing the
 * GameClientSDK singleton to page scripts under a name decoded from Base64. While networkError is
 * true, loadUrl does not load network URLs directly but hands them to getStatusMsg, which starts a
 * checkUrlThread to fetch the HTTP status code and post it, 1.5 s later, to an HttpMsgHandler on
 * the main looper. The handler then loads the page through superLoadUrl and clears networkError,
 * so later loads skip the check, or retries the check until reloadErrorTime runs out and then
 * shows a dialog that restarts the host Activity. urlStr, networkError and reloadErrorTime are
 * shared by all three steps.
 */
package com.client.X5client;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebSettings;

import com.aybt.az.R;
import com.client.sdk.GameClientSDK;
import com.client.util.GameClientUtil;
import com.just.agentweb.AgentWebView;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class X5WebView extends AgentWebView {
    private HttpMsgHandler mHandler;
    /**
     * Message built by the handler for the last check; it stays empty when the status code counts
     * as success.
     */
    private String httpMsg = "";
    /**
     * Retries left before the error dialog; the dialog's button sets it back to 3.
     */
    private int reloadErrorTime = 3;
    /**
     * Delay in milliseconds before the handler sees a check result.
     */
    private long reloadDelayMillis = 1500;
    /**
     * Used for both the connect and the read timeout of the status check, in milliseconds.
     */
    private int timeoutDelayMillis = 4000;
    /**
     * Starts true so the first network load is checked; set false once a check passes.
     */
    private boolean networkError = true;
    /**
     * URL under check, read by the thread and the handler; a new getStatusMsg call before a
     * running check ends replaces it for both.
     */
    private String urlStr;
    private Context mContext;
    private Activity activity;
    private GameClientSDK gameClientSDK;
    /**
     * Base64 text that setDecrypt turns into the JavaScript interface name.
     */
    private String gameClient = "ZHluYW1pY1NESw==";

    public X5WebView(Context context) {
        super(context);
        webConfigurationInit(context);
    }

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webConfigurationInit(context);
    }

    private X5WebChromeClient webChromeClient = null;
    private X5WebViewClient client = null;

    /**
     * Casts the context to Activity, so building this view from a non-Activity Context throws
     * ClassCastException.
     */
    private void webConfigurationInit(Context context){
        this.mContext      = context;
        // Registers this view with the SDK singleton so the SDK can reach the page.
        gameClientSDK = GameClientSDK.getIntance();
        gameClientSDK.setWebView(this);

        webChromeClient = new X5WebChromeClient();
        client = new X5WebViewClient((Activity)mContext);
        setWebViewClient(client);
        setWebChromeClient(webChromeClient);
        WebSettings webSetting = getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportMultipleWindows(true);

        webSetting.setAppCacheEnabled(true);
        webSetting.setGeolocationEnabled(true);
        // Long.MAX_VALUE places no cap on the app cache size.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setDomStorageEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setDomStorageEnabled(true);

        webSetting.setBlockNetworkImage(false);
        webSetting.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        String ua = webSetting.getUserAgentString();
        // Appends a fixed suffix so served pages can tell they run in this client.
        webSetting.setUserAgentString(ua + "/921android");
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Mode 0 is Context.MODE_PRIVATE, so the cache, database and geolocation directories
        // belong to this app.
        webSetting.setAppCachePath(getContext().getDir("appcache", 0).getPath());
        webSetting.setDatabasePath(getContext().getDir("databases", 0).getPath());
        webSetting.setGeolocationDatabasePath(getContext().getDir("geolocation", 0).getPath());

        // Runs last, after the SDK has been given this view.
        addJavascriptInterface(gameClientSDK, setDecrypt(gameClient));
    }

    /**
     * Forwards to the WebViewClient made during init, which both constructors always run first.
     */
    public void setMessageHandler(Handler handler){
        client.setMessageHandler(handler);
    }

    @Override
    public void loadUrl(String url) {
        if (url.startsWith("javascript")) {
            super.loadUrl(url);
        } else if (url.startsWith("file:///")) {
            super.loadUrl(url);
        } else {
            if (networkError) {
                getStatusMsg(url);
            } else {
                super.loadUrl(url);
            }
        }
    }

    /**
     * Lets the handler call the base loadUrl directly; calling loadUrl would route back through
     * the check while networkError is true.
     */
    void superLoadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * Starts a new thread for each call; the result arrives later on the main thread through
     * HttpMsgHandler.
     */
    public void getStatusMsg(String url) {
        urlStr = url;
        checkUrlThread checkThread = new checkUrlThread();
        checkThread.start();
    }

    private class HttpMsgHandler extends Handler {
        public HttpMsgHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Assumes the view lives in an Activity, the same as the constructor's cast.
            Activity ac = (Activity) getContext();
            String confirm = ac.getString(R.string.confirm);
            String hint = ac.getString(R.string.hint);

            httpMsg = "";

            // A status of 0 means the thread got no response, e.g. on a timeout or a bad URL.
            if (msg.arg1 == 0) {
                httpMsg = httpMsg + ac.getText(R.string.setting_error);
            }
            // Only 0 and 404 count as failures; any other code, such as 500, falls through with an
            // empty message and the page is loaded.
            if (msg.arg1 == 404) {
                httpMsg = ac.getText(R.string.notfound_error) + "-code:" + msg.arg1;
            }

            if (httpMsg.equals("")) {
                networkError = false;
                superLoadUrl(urlStr);
            } else {
                // With the initial 3, failures see 3, 2 and 1 and retry, and the fourth failure in
                // a row shows the dialog.
                if (reloadErrorTime > 0) {
                    networkError = true;
                    getStatusMsg(urlStr);
                    Log.e("SHLog", "getStatusMsg:-code:" + msg.arg1 + "-reloadErrorTime-" + reloadErrorTime);
                    reloadErrorTime--;
                } else {
                    GameClientUtil.ShowAlertDialog(ac, hint, httpMsg, confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    reloadErrorTime = 3;
                                    if (mContext != null) {
                                        Activity activity = (Activity) mContext;
                                        activity.finish();
                                        // Finishing and then starting the Activity's own intent
                                        // reopens it, which rebuilds this view and runs the check
                                        // again.
                                        activity.startActivity(activity.getIntent());
                                    }
                                }
                            });
                }
            }
        }
    }

    private class checkUrlThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            int statusCode = 0;
            try {
                // Any exception leaves statusCode at 0, which the handler treats as a setting
                // error.
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(timeoutDelayMillis);
                conn.setReadTimeout(timeoutDelayMillis);
                statusCode = conn.getResponseCode();
                conn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Looper looper = Looper.getMainLooper();
            // A new handler is made on the main looper for each check, so handleMessage always
            // runs on the UI thread.
            mHandler = new HttpMsgHandler(looper);
            mHandler.removeMessages(0);
            Message msg = new Message();
            msg.arg1 = statusCode;
            mHandler.sendMessageDelayed(msg, reloadDelayMillis);
        }
    }

    /**
     * Decodes NO_WRAP Base64 as UTF-8 and returns an empty string if UTF-8 is unsupported.
     */
    public String setDecrypt(String encodeWord) {
        String decodeWord = "";
        try {
            decodeWord = new String(Base64.decode(encodeWord, Base64.NO_WRAP), "utf-8");
            Log.i("Tag","decode wrods = " + decodeWord);
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeWord;
    }

}
