/*
 * Runs a non-interactive fullscreen screensaver that shows a packaged web page in a WebView and
 * lets that page start, stop and set the volume of a native streaming audio player through a
 * JavaScript bridge. Bridge calls arrive off the main thread and are posted to the main looper, so
 * player and flag changes happen on one thread. The active flag is set when dreaming starts and
 * cleared on stop, detach or destroy, and it gates both starting playback and every callback into
 * the page. A generation counter lets listeners of a replaced or released player ignore late
 * events.
 */
package com.bravador.chatiencasa;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class ChatiDreamService extends DreamService {
    /**
     * Main-thread handler; JavaScript interface methods run on a WebView background thread, so
     * they hand their work to this.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private WebView browser;

    private MediaPlayer radio;
    /**
     * Last volume requested by the page, kept so a new player starts at that level.
     */
    private float volume = 0.45f;
    /**
     * Incremented by every release and every start; a player listener acts only while this still
     * equals the value captured when its player was created.
     */
    private int generation = 0;
    private boolean active = false;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        setScreenBright(true);

        browser = new WebView(this);
        browser.setBackgroundColor(Color.BLACK);
        browser.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebSettings cfg = browser.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setAllowFileAccess(true);
        // The dream is set non-interactive, so no user gesture can ever unlock the page's own
        // media.
        cfg.setMediaPlaybackRequiresUserGesture(false);
        cfg.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        cfg.setAllowUniversalAccessFromFileURLs(true);

        browser.setWebChromeClient(new WebChromeClient());
        browser.setWebViewClient(new WebViewClient());
        // Exposes play, stop and volume to page scripts as window.AndroidRadio.
        browser.addJavascriptInterface(new RadioBridge(), "AndroidRadio");
        setContentView(browser);
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        active = true;
        if (browser != null) {
            browser.onResume();
            // Loaded on each dream start because onDreamingStopped replaces the page with a blank
            // one.
            browser.loadUrl("file:///android_asset/index.html?screensaver=1");
        }
    }

    private boolean allowed(String station) {
        // Only these four ids pass; any other value, including null, is rejected before it is
        // built into the stream address.
        return "noir".equals(station) || "house".equals(station) || "lofi".equals(station) || "ambient".equals(station);
    }

    private void callback(String javascript) {
        // Callbacks are dropped once dreaming has stopped or the WebView is destroyed.
        if (active && browser != null) browser.evaluateJavascript(javascript, null);
    }

    private void releaseRadio() {
        generation++;
        if (radio == null) return;
        // Each teardown step is guarded on its own, since stop throws in states such as before
        // preparation finishes, and release must still run.
        try { radio.stop(); } catch (Exception ignored) {}
        try { radio.reset(); } catch (Exception ignored) {}
        try { radio.release(); } catch (Exception ignored) {}
        radio = null;
    }

    private void startRadio(String station) {
        if (!active || !allowed(station)) return;
        releaseRadio();
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If other audio is already playing, the stream is not started and the page is told
        // playback stopped.
        if (audio != null && audio.isMusicActive()) {
            callback("window.chatiNativeRadioStopped&&window.chatiNativeRadioStopped()");
            return;
        }
        // Example: release leaves the counter at 5 and this makes it 6; a stop before preparation
        // makes it 7, so the prepared listener sees 6 against 7 and does not start.
        final int thisGeneration = ++generation;
        MediaPlayer player = new MediaPlayer();
        radio = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setVolume(volume, volume);
            player.setOnPreparedListener(p -> {
                if (active && radio == p && generation == thisGeneration) {
                    p.start();
                    callback("window.chatiNativeRadioReady&&window.chatiNativeRadioReady()");
                }
            });
            player.setOnErrorListener((p, what, extra) -> {
                if (radio == p && generation == thisGeneration) {
                    releaseRadio();
                    callback("window.chatiNativeRadioError&&window.chatiNativeRadioError()");
                }
                // Returning true marks the error handled, so MediaPlayer does not go on to call a
                // completion listener.
                return true;
            });
            player.setDataSource("https://radio.stream-host.example/hls/" + station + "/live.m3u8");
            player.prepareAsync();
        } catch (IOException | IllegalStateException | SecurityException e) {
            // Setup failed synchronously; the half-built player is released and the page is told
            // of the error.
            releaseRadio();
            callback("window.chatiNativeRadioError&&window.chatiNativeRadioError()");
        }
    }

    public final class RadioBridge {
        @JavascriptInterface public void play(String station) { ui.post(() -> startRadio(station)); }
        @JavascriptInterface public void stop() { ui.post(ChatiDreamService.this::releaseRadio); }
        @JavascriptInterface public void volume(double level) { ui.post(() -> {
            // Clamps to 0..1, so 1.7 becomes 1.0 and -0.2 becomes 0.0; the value is stored even
            // with no player, for the next start.
            volume = (float)Math.max(0, Math.min(1, level));
            if (radio != null) radio.setVolume(volume, volume);
        }); }
    }

    @Override
    public void onDreamingStopped() {
        // Cleared first so queued bridge posts and late player callbacks find the session
        // inactive.
        active = false;
        releaseRadio();
        if (browser != null) { browser.loadUrl("about:blank"); browser.onPause(); }
        super.onDreamingStopped();
    }

    @Override
    public void onDetachedFromWindow() {
        active = false;
        releaseRadio();
        if (browser != null) {
            browser.removeJavascriptInterface("AndroidRadio");
            browser.destroy();
            browser = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroy() {
        active = false;
        // Release repeats in each teardown path; on a second call it only bumps the generation.
        releaseRadio();
        super.onDestroy();
    }
}
