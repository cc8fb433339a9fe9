/*
 * Checks that the app starts with the M3uVideo plugin registered and that echo and play work
 * through the bridge. AppHarness supplies the running activity, the replies and the local media
 * server.
 */
package com.dalridor.app;

import static com.dalridor.app.AppHarness.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.getcapacitor.JSObject;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 a 3: la app arranca con el plugin, echo y play por el bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Rule
    public final AppHarness app = new AppHarness();

    @Test
    public void startsWithPluginLoaded() {
        assertNotNull(app.bridge.getPlugin("M3uVideo"));
        assertTrue(app.bridge.getPlugin("M3uVideo").getInstance() instanceof M3uVideoPlugin);
        System.out.println("App arrancada: bridge con plugin " + app.bridge.getPlugin("M3uVideo").getId());
    }

    @Test
    public void echoReturnsValueAndAvailable() {
        JSObject r = app.ok("echo", obj("value", "hola"));
        assertEquals("hola", r.getString("value"));
        // Besides the value it got, echo reports available as true.
        assertEquals(Boolean.TRUE, r.getBool("available"));
    }

    @Test
    public void playOpensFullscreenOverlayAndPreparesUrl() {
        // 60 s of generated WAV, so the file outlasts the wait below.
        String url = app.serve("/canal.wav", 200, "audio/wav", AppHarness.wav(60));
        app.ok("play", obj("url", url, "title", "Canal 1"));

        assertNotNull(app.overlay());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, app.overlay().getLayoutParams().width);
        assertNotNull(app.text("Canal 1"));
        assertNotNull(app.button("Audio y subtítulos"));
        ExoPlayer player = app.player();
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // READY within 3000 ms of simulated clock shows the URL was loaded; the request count
        // confirms the server was hit.
        app.runUntil(() -> player.getPlaybackState() == Player.STATE_READY, 3000, "READY");
        assertTrue(app.requests.get("/canal.wav") > 0);
    }

    @Test
    public void playWithoutUrlIsRejected() {
        // An empty url and an absent one give the same reject message, and neither opens an
        // overlay.
        assertEquals("missing url", app.call("play", obj("url", "")).error);
        assertEquals("missing url", app.call("play", new JSObject()).error);
        assertNull(app.overlay());
    }
}
