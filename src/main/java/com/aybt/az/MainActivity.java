/*
 * Starts the app. An update_url extra sends it into UpdateGame with that URL and the update_md5
 * extra, and the activity finishes once the update calls back; without it the web view loads the
 * intent's data URL, or the game_url string resource when the intent has none.
 */
package com.aybt.az;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.client.X5client.X5WebView;
import com.dornebex.forcedUpdate.ForceUpdateCallback;
import com.dornebex.forcedUpdate.UpdateCheckInfo;
import com.dornebex.forcedUpdate.UpdateGame;

// The start: the game's web view, or the forced update when the intent names one
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        X5WebView webView = new X5WebView(this);
        setContentView(webView);
        Intent intent = getIntent();
        String updateUrl = intent.getStringExtra("update_url");
        if (updateUrl != null) {
            UpdateCheckInfo checkInfo = new UpdateCheckInfo(updateUrl, intent.getStringExtra("update_md5"));
            new UpdateGame(this, checkInfo).updateGame(new ForceUpdateCallback() {
                @Override
                public void callback(boolean isUpdate) {
                    // Finishes whether isUpdate is true or false.
                    finish();
                }
            });
        } else {
            String url = intent.getDataString();
            webView.loadUrl(url != null ? url : getString(R.string.game_url));
        }
    }
}
