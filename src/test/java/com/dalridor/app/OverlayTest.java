/*
 * Drives the player overlay through the bridge, keys, touches and clicks, then checks its layout,
 * controls, events and player state. Each test starts from a fresh app with a 60 s WAV served at
 * /peli.wav; playVod() plays it fullscreen and waits for READY. Layout is read from the overlay's
 * FrameLayout params and control visibility from the box holding the track button. Events come
 * from listeners registered before playing.
 */
package com.dalridor.app;

import static com.dalridor.app.AppHarness.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.getcapacitor.JSObject;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 a 14 y 17: el overlay con ExoPlayer, por el bridge, teclas y toques. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    @Rule
    public final AppHarness app = new AppHarness();
    /**
     * URL of the 60 s WAV, set before each test.
     */
    private String url;

    @Before
    public void start() throws Exception {
        url = app.serve("/peli.wav", 200, "audio/wav", AppHarness.wav(60));
    }

    /** play (VOD, pantalla completa) y espera a READY. */
    private ExoPlayer playVod(Object... extra) {
        JSObject args = obj(extra);
        // url goes in after the extra pairs, so it overrides any url among them.
        args.put("url", url);
        app.ok("play", args);
        ExoPlayer p = app.player();
        // Up to 3000 ms of simulated clock. The player is looked up only after play returns.
        app.runUntil(() -> p.getPlaybackState() == Player.STATE_READY, 3000, "READY");
        return p;
    }

    private FrameLayout.LayoutParams rect() {
        // The overlay is a child of the activity's content frame, so its params are FrameLayout
        // ones, with x and y held in the margins.
        return (FrameLayout.LayoutParams) app.overlay().getLayoutParams();
    }

    private void assertRect(int x, int y, int w, int h) {
        assertEquals(x, rect().leftMargin);
        assertEquals(y, rect().topMargin);
        assertEquals(w, rect().width);
        assertEquals(h, rect().height);
    }

    /** La caja inferior de controles (progreso y botonera). */
    private View controls() {
        // Two levels up from the track button: its button row, then the box holding the progress
        // bar and the buttons.
        return (View) app.button("Audio y subtítulos").getParent().getParent();
    }

    private boolean controlsShown() {
        return controls().getVisibility() == View.VISIBLE;
    }

    private int resizeMode() {
        return AppHarness.find(app.overlay(), StyledPlayerView.class, null).getResizeMode();
    }

    @Test
    public void playEmbeddedAtRectWithoutControlsOrFullscreen() {
        app.ok("playEmbedded", obj("url", url, "x", 10, "y", 20, "width", 320, "height", 180));
        // Embedded mode takes the given rectangle, hides the controls and scales with ZOOM.
        assertRect(10, 20, 320, 180);
        assertFalse(controlsShown());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, resizeMode());

        app.ok("playEmbedded", obj("url", url, "x", 5, "y", 6));
        // Without width and height the overlay wraps its content.
        assertRect(5, 6, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        app.ok("playEmbedded", obj("url", url, "x", 5, "y", 6, "width", 320, "height", 180, "fullscreen", true));
        // fullscreen true ignores the rectangle and shows the controls.
        assertRect(0, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        assertTrue(controlsShown());
    }

    @Test
    public void setRectMovesEmbeddedAndWaitsOutFullscreen() {
        app.ok("playEmbedded", obj("url", url, "x", 10, "y", 20, "width", 320, "height", 180));
        app.ok("setRect", obj("x", 30, "y", 40, "width", 640, "height", 360));
        assertRect(30, 40, 640, 360);

        app.ok("setFullscreen", obj("value", true));
        app.ok("setRect", obj("x", 1, "y", 2, "width", 100, "height", 50));
        // While fullscreen, the new rectangle is held back.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rect().width);
        app.ok("setFullscreen", obj("value", false));
        // It is applied on leaving fullscreen.
        assertRect(1, 2, 100, 50);
    }

    @Test
    public void setFullscreenAndCloseButtonSwitchLayoutAndNotify() {
        String events = app.listen("fullscreen");
        app.ok("playEmbedded", obj("url", url, "width", 320, "height", 180));

        app.ok("setFullscreen", obj("value", true));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rect().width);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, resizeMode());
        assertTrue(controlsShown());
        app.ok("setFullscreen", obj("value", true));   // el evento sale aunque no cambie

        // ✕ in fullscreen returns to the embedded 320-wide layout, with ZOOM and hidden controls.
        app.click("✕");
        assertEquals(320, rect().width);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, resizeMode());
        assertFalse(controlsShown());
        app.run(8000);                                   // sin auto-hide fuera de pantalla completa
        assertEquals(View.GONE, controls().getVisibility());

        List<JSObject> got = app.events(events);
        // Three events: true, true again for the repeated call, then false from ✕.
        assertEquals(3, got.size());
        assertEquals(Boolean.TRUE, got.get(1).getBool("fullscreen"));
        assertEquals(Boolean.FALSE, got.get(2).getBool("fullscreen"));
    }

    @Test
    public void pauseResumeAndPlayPauseButton() {
        ExoPlayer p = playVod();
        app.ok("pause", new JSObject());
        // Pausing clears playWhenReady and turns the play/pause button into ▶.
        assertFalse(p.getPlayWhenReady());
        assertNotNull(app.button("▶"));
        app.ok("resume", new JSObject());
        assertTrue(p.getPlayWhenReady());
        // Gives the button time to switch back to ❚❚ after resume, before it is clicked.
        app.run(100);
        app.click("❚❚");
        assertFalse(p.getPlayWhenReady());
        assertNotNull(app.button("▶"));
    }

    @Test
    public void seekByAndButtonsOnVodNothingOnLive() {
        ExoPlayer p = playVod();
        // Paused, so the position changes only through the seeks.
        app.ok("pause", new JSObject());
        long at = p.getCurrentPosition();
        app.ok("seekBy", obj("seconds", 20));
        // Relative seeks from at: +20 s, then ⏪ −10 s, then ⏩ +10 s, back to +20 s.
        assertEquals(at + 20_000, p.getCurrentPosition());
        app.click("⏪");
        assertEquals(at + 10_000, p.getCurrentPosition());
        app.click("⏩");
        assertEquals(at + 20_000, p.getCurrentPosition());
        app.ok("seekBy", obj("seconds", -100));
        // −100 s from about 20 s stops at 0, not at a negative position.
        assertEquals(0, p.getCurrentPosition());

        // A live stream has no ⏪ button and seekBy does not jump; the 1000 ms margin allows for
        // normal playback.
        ExoPlayer live = playVod("live", true);
        assertNull(app.button("⏪"));
        long liveAt = live.getCurrentPosition();
        app.ok("seekBy", obj("seconds", 20));
        assertTrue(live.getCurrentPosition() < liveAt + 1000);
    }

    @Test
    public void favoriteStarFollowsSetFavoriteAndButtonNotifies() {
        String events = app.listen("favorite");
        playVod("favorite", true);
        // favorite true shows a filled star.
        assertNotNull(app.button("★"));
        app.ok("setFavorite", obj("value", false));
        app.click("☆");
        // Clicking the star sends exactly one favorite event.
        assertEquals(1, app.events(events).size());
        assertNotNull("la estrella la cambia JS, no el botón", app.button("☆"));
    }

    @Test
    public void prevNextShownWhenEnabledWithLabelsAndEvents() {
        String prev = app.listen("prev");
        String next = app.listen("next");
        playVod();
        assertNull(app.button("⏮"));
        assertNull(app.button("⏭"));

        playVod("prev", true, "next", true);
        assertNotNull(app.button("⏮  Episodio anterior"));
        app.click("⏭  Episodio siguiente");
        // Matching is by containment, so the bare symbol finds the labelled button.
        app.click("⏮");
        assertEquals(1, app.events(next).size());
        assertEquals(1, app.events(prev).size());

        playVod("live", true, "prev", true, "next", true);
        // For live streams the labels say Canal instead of Episodio.
        assertNotNull(app.button("⏮  Canal anterior"));
        assertNotNull(app.button("⏭  Canal siguiente"));
    }

    @Test
    public void setVisibleHidesOverlayWhilePlaybackGoesOn() {
        ExoPlayer p = playVod();
        app.ok("setVisible", obj("value", false));
        // The overlay is hidden, yet over 1000 ms the position keeps advancing.
        assertEquals(View.GONE, app.overlay().getVisibility());
        long at = p.getCurrentPosition();
        app.run(1000);
        assertTrue(p.getCurrentPosition() > at);
        app.ok("setVisible", obj("value", true));
        assertEquals(View.VISIBLE, app.overlay().getVisibility());
    }

    @Test
    public void stopRemovesOverlayAndReleasesTwiceHarmlessly() {
        ExoPlayer p = playVod();
        app.ok("stop", new JSObject());
        assertNull(app.overlay());
        // stop leaves the player IDLE; a second stop still resolves.
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        app.ok("stop", new JSObject());
        assertNull(app.overlay());
    }

    @Test
    public void keysTouchAutoHideAndBackOrder() {
        String fs = app.listen("fullscreen");
        String close = app.listen("close");
        ExoPlayer p = playVod();
        // 7100 ms is enough for the controls to hide themselves in fullscreen.
        app.run(7100);
        assertFalse(controlsShown());
        // The key is consumed and brings the controls back.
        assertTrue(app.key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(controlsShown());
        assertTrue("la primera tecla solo despierta", p.getPlayWhenReady());
        app.run(7100);
        assertFalse(controlsShown());
        // A touch is consumed too and also brings back the hidden controls.
        assertTrue(app.touch());
        assertTrue(controlsShown());

        app.click("Audio y subtítulos");
        app.key(KeyEvent.KEYCODE_BACK);                  // 1: cierra el menú
        // The first BACK only closed the track menu; the overlay is still fullscreen.
        assertNull(app.text("Subtítulos"));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, rect().width);
        app.key(KeyEvent.KEYCODE_BACK);                  // 2: sale de pantalla completa
        // The first fullscreen event is the false sent by the second BACK.
        assertEquals(Boolean.FALSE, app.events(fs).get(0).getBool("fullscreen"));
        assertNotNull(app.overlay());
        app.key(KeyEvent.KEYCODE_BACK);                  // 3: cierra y avisa a JS
        assertNull(app.overlay());
        assertEquals(1, app.events(close).size());
    }

    @Test
    public void seekBarAndRemainingTimeFollowPositionDragAndKeys() {
        ExoPlayer p = playVod();
        app.ok("pause", new JSObject());
        // −100 s clamps to 0, then +30 s leaves the paused position at 30 s of 60.
        app.ok("seekBy", obj("seconds", -100));
        app.ok("seekBy", obj("seconds", 30));
        // 600 ms of clock lets the bar and the remaining-time label catch up with the position.
        app.run(600);
        SeekBar bar = AppHarness.find(app.overlay(), SeekBar.class, null);
        // Progress runs from 0 to 1000: 30 s of 60 s is 500, with 0:30 left.
        assertEquals(500, bar.getProgress());
        assertNotNull(app.text("-0:30"));

        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Simulates a user drag: start tracking, move to 750, report the change as coming from the
        // user.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(750);
        drag.onProgressChanged(bar, 750, true);
        // 750 of 1000 is 45 s, so 0:15 remain; the label follows the drag.
        assertNotNull(app.text("-0:15"));
        app.run(600);
        assertEquals("durante el arrastre no se busca", 30_000, p.getCurrentPosition());
        assertEquals(750, bar.getProgress());
        drag.onStopTrackingTouch(bar);
        // Releasing the bar seeks to the dragged position, 45000 ms.
        assertEquals(45_000, p.getCurrentPosition());

        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // DPAD_RIGHT on the bar steps 3 s forward, from 45 s to 48 s.
        assertEquals(48_000, p.getCurrentPosition());
    }

    @Test
    public void activityLifecyclePausesResumesAndClosesAndScreenOnFollowsPlaying() {
        ExoPlayer p = playVod();
        // Keep-screen-on is expected once the player is actually playing.
        app.runUntil(p::isPlaying, 1000, "isPlaying");
        assertTrue(app.screenOn());

        // Pausing the activity pauses playback and clears the flag; resuming restores both.
        app.controller.pause();
        app.run(100);
        assertFalse(p.getPlayWhenReady());
        assertFalse(app.screenOn());
        app.controller.resume();
        app.run(100);
        assertTrue(p.isPlaying());
        assertTrue(app.screenOn());

        // Destroying the activity removes the overlay and leaves the player IDLE.
        app.controller.pause().stop().destroy();
        assertNull(app.overlay());
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
    }
}
