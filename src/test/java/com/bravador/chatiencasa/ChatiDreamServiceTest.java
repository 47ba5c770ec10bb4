package com.bravador.chatiencasa;

import static com.bravador.chatiencasa.MainActivityTest.stream;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatiDreamServiceTest {
    private final List<MediaPlayer> players = new ArrayList<>();
    private ChatiDreamService dream;
    private IDreamService system;
    private ActivityController<DreamActivity> window;
    private WebView browser;
    private ChatiDreamService.RadioBridge radio;

    /** The system's part: bind, attach, and start the DreamActivity that the dream asks for. */
    @Before public void startDream() throws Exception {
        MainActivityTest.serveStations();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent bind = new Intent(DreamService.SERVICE_INTERFACE);
        dream = Robolectric.buildService(ChatiDreamService.class, bind).create().get();
        List<Intent> started = new ArrayList<>();
        ReflectionHelpers.setField(DreamService.class, dream, "mDreamManager", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IDreamManager.class}, (proxy, method, args) -> {
                if (method.getName().equals("startDreamActivity")) started.add((Intent) args[0]);
                return null;
            }));
        system = IDreamService.Stub.asInterface(dream.onBind(bind));
        system.attach(new Binder(), false, false, new IRemoteCallback.Stub() {
            @Override public void sendResult(Bundle data) {}
        });
        idle();
        window = Robolectric.buildActivity(DreamActivity.class, started.get(0)).setup();
        browser = (WebView) ((ViewGroup) dream.findViewById(android.R.id.content)).getChildAt(0);
        radio = (ChatiDreamService.RadioBridge) shadowOf(browser).getJavascriptInterface("AndroidRadio");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return shadowOf(browser).getLastEvaluatedJavascript();
    }

    @Test public void dreamShowsTheScreensaverPage() {
        assertFalse(dream.isInteractive());
        assertTrue(dream.isFullscreen());
        assertTrue(dream.isScreenBright());
        assertEquals("file:///android_asset/index.html?screensaver=1", shadowOf(browser).getLastLoadedUrl());
        assertNotNull(radio);
    }

    @Test public void radioPlaysInTheDream() {
        radio.play("lofi");
        idle();
        assertEquals(DataSource.toDataSource(stream("lofi")), shadowOf(players.get(0)).getDataSource());
        assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals("window.chatiNativeRadioReady&&window.chatiNativeRadioReady()", lastScript());

        radio.play("jazz");
        idle();
        assertEquals(1, players.size());

        radio.volume(1.5);
        idle();
        assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0f);
        radio.volume(-0.3);
        idle();
        assertEquals(0f, shadowOf(players.get(0)).getRightVolume(), 0f);

        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals("window.chatiNativeRadioError&&window.chatiNativeRadioError()", lastScript());

        ShadowMediaPlayer.addException(DataSource.toDataSource(stream("noir")), new IOException("unreachable"));
        radio.play("noir");
        idle();
        assertEquals(State.END, shadowOf(players.get(1)).getState());
    }

    @Test public void anotherAppsMusicKeepsTheRadioOff() {
        shadowOf((AudioManager) dream.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        radio.play("house");
        idle();
        assertTrue(players.isEmpty());
        assertEquals("window.chatiNativeRadioStopped&&window.chatiNativeRadioStopped()", lastScript());
    }

    @Test public void dreamEndStopsTheRadioAndDropsThePage() throws Exception {
        radio.play("lofi");
        idle();
        MediaPlayer player = players.get(0);
        system.detach();
        idle();
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals("about:blank", shadowOf(browser).getLastLoadedUrl());
        String before = lastScript();
        shadowOf(player).getOnPreparedListener().onPrepared(player);
        assertEquals(before, lastScript());

        window.destroy();
        assertNull(shadowOf(browser).getJavascriptInterface("AndroidRadio"));
        assertTrue(shadowOf(browser).wasDestroyCalled());
    }
}
