/*
 * Robolectric tests that drive MainActivity through an Intent, on both the game path and the
 * forced-update path. A local socket server from serve answers the app's HTTP requests on a daemon
 * thread. It records each request head in requests, which tests then count or search. The app
 * works off the main thread, so tests wait with until, which polls while advancing the main
 * looper's clock. Dialogs are read through Robolectric's shadows, and click and nextAlert step
 * through them in the order they appear.
 */
package com.aybt.az;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.client.X5client.X5WebView;
import com.client.sdk.GameClientSDK;
import com.dornebex.forcedUpdate.CompareSignNameUtil;
import com.dornebex.forcedUpdate.UpdateGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // md5 of release.apk's signing certificate, as keytool -exportcert | md5sum prints it
    private static final String MD5 = "f42b9fff8ee67a3ba79e61d1b9604061";
    /**
     * A thread-safe list, because the server thread, the test thread and handler callbacks all
     * write or read it; each entry is one request head or one finished URL.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * When false, serve sends no Content-Length header.
     */
    private boolean sized = true;

    @Test
    public void gameUrlIsCheckedThenLoaded() throws Exception {
        String url = serve(200, new byte[0], false);
        X5WebView view = webView(start(url, null));
        // An http URL isn't loaded straight away; it is loaded only after the app has requested it
        // from the server.
        assertNull(shadowOf(view).getLastLoadedUrl());
        until(() -> url.equals(shadowOf(view).getLastLoadedUrl()));
        assertTrue(view.getSettings().getJavaScriptEnabled() && view.getSettings().getDomStorageEnabled());
        assertTrue(view.getSettings().getUserAgentString().endsWith("/921android"));
        // The interface name comes from passing the view's gameClient field through setDecrypt.
        // The SDK singleton must be registered under that name and hold this view.
        String name = view.setDecrypt((String) ReflectionHelpers.getField(view, "gameClient"));
        assertSame(GameClientSDK.getIntance(), shadowOf(view).getJavascriptInterface(name));
        assertSame(view, ReflectionHelpers.getField(GameClientSDK.getIntance(), "webView"));
    }

    @Test
    public void notFoundIsCheckedFourTimesThenAlertRestarts() throws Exception {
        MainActivity activity = start(serve(404, new byte[0], false), null);
        AlertDialog alert = nextAlert(null);
        // The alert appears only after four requests for the 404 page.
        assertEquals(4, requests.size());
        assertEquals(activity.getString(R.string.hint), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.notfound_error) + "-code:404", message(alert));
        click(alert, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        // The button restarts the activity with an intent equal to the one it was started with.
        assertTrue(activity.getIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void refusedPortGivesSettingError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Binding and then closing the socket leaves a port where nothing listens, so the
        // connection is refused.
        closed.close();
        MainActivity activity = start("http://127.0.0.1:" + closed.getLocalPort() + "/", null);
        assertEquals(activity.getString(R.string.setting_error), message(nextAlert(null)));
    }

    @Test
    public void fileAndJavascriptUrlsLoadAtOnce() {
        X5WebView view = webView(start("file:///android_asset/index.html", null));
        // file: and javascript: URLs skip the request and load at once.
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
        view.loadUrl("javascript:start()");
        assertEquals("javascript:start()", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void finishedPageIsSentToTheHandler() {
        X5WebView view = webView(start("file:///index.html", null));
        view.setMessageHandler(new Handler(Looper.getMainLooper(), msg -> requests.add((String) msg.obj)));
        // Calls the installed client as a finished page would. The message is queued on the main
        // looper, so idle must run before the check.
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///index.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[file:///index.html]", requests.toString());
    }

    @Test
    public void cancelCallsBackAndFinishes() {
        // Only the warn dialog is needed here, so no server is started.
        MainActivity activity = start("http://127.0.0.1/release.apk", MD5);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.sh_issure_update), message(warn));
        click(warn, BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDownloadsWithProgressThenInstalls() throws Exception {
        File old = new File(Environment.getExternalStorageDirectory(), "shgame/release.apk");
        old.getParentFile().mkdirs();
        // A stale file twice the APK's length. assertInstalled's byte comparison then shows the
        // download replaces it rather than keeping its tail.
        Files.write(old.toPath(), new byte[apk().length * 2]);
        // The upper-case MD5 checks that the signature comparison ignores case.
        MainActivity activity = start(serve(200, apk(), false), MD5.toUpperCase());
        click(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertInstalled(activity);
        assertTrue(progressBar().getProgress() > 0);
    }

    @Test
    public void wrongMd5ShowsSignErrorThatHoldsTheUpdate() throws Exception {
        MainActivity activity = start(serve(200, apk(), false), "00000000000000000000000000000000");
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        click(warn, BUTTON_POSITIVE);
        AlertDialog error = nextAlert(warn);
        assertEquals(activity.getString(R.string.sh_update_sign_error), message(error));
        click(error, BUTTON_POSITIVE);
        // After the error's button, the bar reads 99 and another alert follows, whose negative
        // button finishes the activity. The single request shows that nothing was downloaded
        // again.
        assertEquals(99, progressBar().getProgress());
        click(nextAlert(error), BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(1, requests.size());
    }

    @Test
    public void cutDownloadResumesWithRangeThenInstalls() throws Exception {
        byte[] apk = apk();
        MainActivity activity = start(serve(200, apk, true), MD5);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        click(warn, BUTTON_POSITIVE);
        // The alert that follows the reset is answered with its positive button, which leads to
        // the second request.
        click(nextAlert(warn), BUTTON_POSITIVE);
        assertInstalled(activity);
        assertEquals(2, requests.size());
        // With from 0, half is length / 2, so the resumed request starts there. For example, a
        // 10001-byte APK gives bytes=5000-10001, and the end is the length itself.
        assertTrue(requests.get(1).contains("Range: bytes=" + apk.length / 2 + "-" + apk.length));
    }

    @Test
    public void unsizedDownloadGivesTheErrorDialog() throws Exception {
        // Without Content-Length, the download ends in the same sign-error message as a wrong MD5.
        sized = false;
        MainActivity activity = start(serve(200, apk(), false), MD5);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        click(warn, BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.sh_update_sign_error), message(nextAlert(warn)));
    }

    @Test
    public void otherPackageIsAppIdDifferent() throws Exception {
        MainActivity activity = start("file:///index.html", null);
        File apk = new File(activity.getCacheDir(), "other.apk");
        Files.copy(Paths.get("src/test/resources/other.apk"), apk.toPath());
        // other.apk's package differs from the app's, so compare stops at the package check.
        assertEquals(UpdateGame.APPID_DIFFERENT, new CompareSignNameUtil().compare(activity, apk.getPath(), MD5));
    }

    // The game at url, or with md5 the forced update from url
    private static MainActivity start(String url, String md5) {
        // Without md5, the URL is the data of an ACTION_VIEW intent, which takes the game path;
        // with it, both values go in as update extras.
        Intent intent = md5 == null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent().putExtra("update_url", url).putExtra("update_md5", md5);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static X5WebView webView(MainActivity activity) {
        // The web view is the first child of the content frame because onCreate sets it as the
        // content view.
        return (X5WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ProgressBar progressBar() {
        // Index 1 takes the second dialog shown in the test: the progress dialog, shown after the
        // warn dialog. Its ProgressBar is that dialog's content view.
        return (ProgressBar) ((ViewGroup) ShadowDialog.getShownDialogs().get(1).findViewById(android.R.id.content)).getChildAt(0);
    }

    private static byte[] apk() throws Exception {
        return Files.readAllBytes(Paths.get("src/test/resources/release.apk"));
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    // A dialog's button answers through the main looper
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog nextAlert(AlertDialog shown) throws Exception {
        // With shown null any alert will do; otherwise the wait lasts until an alert other than
        // shown is the latest.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void assertInstalled(MainActivity activity) throws Exception {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File file = new File(Environment.getExternalStorageDirectory(), "shgame/release.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + file.getAbsolutePath(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk(), Files.readAllBytes(file.toPath()));
    }

    // Runs the main looper, 1.5 s of its clock at a time, until the background threads get there
    private static void until(BooleanSupplier done) throws Exception {
        // At most 100 rounds, which is about 10 s of real time and 150 s of looper clock, followed
        // by one final assert.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertTrue(done.getAsBoolean());
    }

    // An HTTP server on 127.0.0.1 that keeps each request's head and answers it with status and body, a Range
    // request with 206 and the rest, sized or not; it pauses halfway, and with cut resets the first answer there
    private String serve(int status, byte[] body, boolean cut) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    String head = "";
                    for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
                        head += line + "\n";
                    }
                    requests.add(head);
                    // Takes the first number after bytes=. Without a Range header that value is
                    // unused and from stays 0.
                    String range = head.replaceAll("(?s).*bytes=(\\d+)-.*", "$1");
                    int from = head.contains("Range") ? Integer.parseInt(range) : 0;
                    // half is the midpoint of what's left. For a 1000-byte body, from 0 gives 500
                    // and from 500 gives 750.
                    int half = (from + body.length) / 2;
                    // A ranged request gets 206 and a Content-Length of only the remaining bytes.
                    client.getOutputStream().write(("HTTP/1.1 " + (from > 0 ? 206 : status) + " X\r\n"
                            + (sized ? "Content-Length: " + (body.length - from) + "\r\n" : "")
                            + "Connection: close\r\n\r\n").getBytes());
                    client.getOutputStream().write(body, from, half - from);
                    Thread.sleep(300);
                    if (cut && requests.size() == 1) {
                        // Linger 0 makes close send a reset, so the client gets half the body and
                        // then a connection error.
                        client.setSoLinger(true, 0);
                    } else {
                        client.getOutputStream().write(body, half, body.length - half);
                    }
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/release.apk";
    }
}
