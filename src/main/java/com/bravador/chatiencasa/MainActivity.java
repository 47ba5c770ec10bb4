/*
 * Hosts the packaged web app fullscreen in a WebView with the screen kept on, and plays a native
 * audio stream on behalf of the page through a JavaScript bridge. The page calls play, stop and
 * volume; each call is moved to the UI thread, and results return as optional window functions run
 * with evaluateJavascript. Remote-control keys, Back included, are turned into key names and
 * handed to the page, which decides what they do. A stream generation counter keeps callbacks from
 * a replaced or stopped player from acting. Pausing the activity stops the stream.
 */
package com.bravador.chatiencasa;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class MainActivity extends Activity {
    private WebView web;
    private MediaPlayer player;
    /**
     * Last volume set by the page, clamped to 0..1 and applied to each new player.
     */
    private float stationVolume = 0.45f;
    /**
     * Bumped on every release and start; player listeners compare it with the value captured for
     * their player.
     */
    private int streamGeneration = 0;

    @SuppressWarnings("deprecation")
    private void fullscreen() {
        // Hides the status and navigation bars, with sticky immersive so a swipe shows them only
        // briefly; it is reapplied in onResume.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @SuppressWarnings("deprecation")
    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display awake while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setStatusBarColor(Color.BLACK);
        fullscreen();

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setAllowFileAccess(true);
        cfg.setMediaPlaybackRequiresUserGesture(false);
        cfg.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        cfg.setAllowUniversalAccessFromFileURLs(true);
        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels the load, so any URL outside the assets folder, https pages
            // included, is not opened in this view.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                // Keep navigation inside the packaged assets.
                return !request.getUrl().toString().startsWith("file:///android_asset/");
            }
        });
        web.addJavascriptInterface(new RadioBridge(), "AndroidRadio");
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        web.requestFocus();
    }

    private void js(String script) {
        // Unlike the dream service there is no active flag; scripts are skipped only after
        // onDestroy clears the WebView.
        if (web != null) web.evaluateJavascript(script, null);
    }

    private void releaseRadio() {
        // Bumped even with no player, so any pending listener from an earlier start is
        // invalidated.
        streamGeneration++;
        if (player != null) {
            // Guarded separately because stop can throw in states such as before preparation, and
            // release must still run.
            try { player.stop(); } catch (Exception ignored) {}
            try { player.reset(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private boolean validStation(String id) {
        // Null or any id outside these four returns false, so other text never reaches the stream
        // address.
        return "noir".equals(id) || "house".equals(id) || "lofi".equals(id) || "ambient".equals(id);
    }

    private void startRadio(String station) {
        if (!validStation(station)) return;
        releaseRadio();
        // Example: release leaves the counter at 3 and this makes it 4, which the listeners keep;
        // a stop then makes it 5, so a later prepared event for this player is ignored.
        final int generation = ++streamGeneration;
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
            player.setVolume(stationVolume, stationVolume);
            player.setOnPreparedListener(mp -> {
                // The identity check also rejects events from a player that was already released
                // and replaced.
                if (mp == player && generation == streamGeneration) {
                    mp.start();
                    js("window.chatiNativeRadioReady&&window.chatiNativeRadioReady()");
                }
            });
            player.setOnErrorListener((mp, what, extra) -> {
                if (mp == player && generation == streamGeneration) {
                    releaseRadio();
                    js("window.chatiNativeRadioError&&window.chatiNativeRadioError()");
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                return true;
            });
            player.setDataSource("https://radio.stream-host.example/hls/" + station + "/live.m3u8");
            player.prepareAsync();
        } catch (IOException | IllegalStateException | SecurityException e) {
            // Setup failed synchronously; the partly built player is released and the page is
            // notified.
            releaseRadio();
            js("window.chatiNativeRadioError&&window.chatiNativeRadioError()");
        }
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so each hands its work to
     * the UI thread.
     */
    public final class RadioBridge {
        @JavascriptInterface public void play(String station) { runOnUiThread(() -> startRadio(station)); }
        @JavascriptInterface public void stop() { runOnUiThread(MainActivity.this::releaseRadio); }
        @JavascriptInterface public void volume(double value) { runOnUiThread(() -> {
            // Clamps to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0; the value is kept for the
            // next player even when none is playing.
            stationVolume = (float)Math.max(0, Math.min(1, value));
            if (player != null) player.setVolume(stationVolume, stationVolume);
        }); }
    }

    private boolean forward(String key) {
        if (web == null) return false;
        // Builds a call such as window.chatiKey('ArrowLeft'), which does nothing if the page
        // defines no chatiKey. It returns true to consume the key, or false after destroy so
        // default handling applies.
        js("window.chatiKey&&window.chatiKey('" + key + "')");
        return true;
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return forward("ArrowLeft");
            case KeyEvent.KEYCODE_DPAD_RIGHT: return forward("ArrowRight");
            case KeyEvent.KEYCODE_DPAD_UP: return forward("ArrowUp");
            case KeyEvent.KEYCODE_DPAD_DOWN: return forward("ArrowDown");
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return forward("Enter");
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return forward("MediaPlayPause");
            // Back is forwarded instead of finishing the activity, so the page decides what it
            // does.
            case KeyEvent.KEYCODE_BACK: return forward("Backspace");
            default: return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() { forward("Backspace"); }

    @Override protected void onResume() {
        super.onResume();
        fullscreen();
        if (web != null) web.onResume();
    }

    @Override protected void onPause() {
        // Stops the stream whenever the activity leaves the foreground and tells the page, so it
        // can update its state.
        releaseRadio();
        if (web != null) { js("window.chatiNativeRadioStopped&&window.chatiNativeRadioStopped()"); web.onPause(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        releaseRadio();
        if (web != null) {
            // The bridge is detached before destroy so page scripts can no longer reach the
            // player.
            web.removeJavascriptInterface("AndroidRadio");
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
