/*
 * Checks how playback recovers when ExoPlayer fails. Unplayable content, a 404 and a server that
 * never answers all end with VLC in the same overlay, and when VLC also fails the unavailable
 * message appears. It also checks the notes the track menu shows under VLC.
 */
package com.dalridor.app;

import static com.dalridor.app.AppHarness.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Job 16 (recuperación hasta VLC) y job 15 bajo VLC, con el stand-in de stubs/. */
@RunWith(RobolectricTestRunner.class)
public class VlcFallbackTest {

    /**
     * The message expected when the channel is given up on.
     */
    private static final String UNAVAILABLE = "Este canal no está disponible ahora mismo.";

    @Rule
    public final AppHarness app = new AppHarness();

    private boolean onVlc() {
        // VLC is recognised by the overlay's first child being a VLCVideoLayout.
        return app.overlay() != null && app.overlay().getChildAt(0) instanceof VLCVideoLayout;
    }

    /** Bytes al azar servidos como .mp4: ExoPlayer da 3003 y el plugin pasa a VLC. */
    private void playUnsupported() {
        byte[] junk = new byte[64 * 1024];
        // A fixed seed, so every run serves the same 64 KiB.
        new Random(7).nextBytes(junk);
        app.ok("play", obj("url", app.serve("/roto.mp4", 200, "video/mp4", junk), "title", "Roto"));
        // Allows up to 2000 ms of clock for the switch.
        app.runUntil(this::onVlc, 2000, "VLC");
    }

    @Test
    public void unsupportedContainerHandsOverToVlcInSameOverlay() {
        playUnsupported();
        // No StyledPlayerView is left after the switch.
        assertNull(AppHarness.find(app.overlay(), StyledPlayerView.class, null));
        assertNotNull("los controles siguen encima", app.button("Audio y subtítulos"));
        // VLC abre la URL (200) y anuncia Playing: el watchdog de 12 s no lo da por caído
        app.run(13_000);
        assertNull(app.text(UNAVAILABLE));
        assertTrue("VLC reproduce: pantalla encendida", app.screenOn());
        app.click("❚❚");
        assertNotNull("estaba reproduciendo: ❚❚ pausa", app.button("▶"));
        app.run(100);
        assertFalse("en pausa se puede dormir", app.screenOn());
    }

    @Test
    public void notFoundRetriesThenVlcThenUnavailableAndBackCloses() {
        String listener = app.listen("close");
        app.ok("play", obj("url", app.serve("/no.m3u8", 404, "text/plain", new byte[0])));
        // ExoPlayer reintenta él mismo cada carga (4 peticiones, error a los ~3 s); el plugin
        // vuelve a preparar 2 s después de cada error, y a los 15 s sin READY pasa a VLC.
        app.run(14_500);
        // At least 8 requests means at least two prepare attempts by 14.5 s, with no switch yet.
        assertTrue("reintenta en ExoPlayer", app.requests.get("/no.m3u8") >= 8 && !onVlc());
        // The switch comes just after the 15 s mark.
        app.runUntil(this::onVlc, 1_000, "VLC tras los reintentos");
        // Within 13 s more, past the 12 s watchdog, VLC gives up on the 404 and the message shows.
        app.runUntil(() -> app.text(UNAVAILABLE) != null, 13_000, "mensaje de canal caído");
        assertNull(AppHarness.find(app.overlay(), StyledPlayerView.class, null));

        app.key(KeyEvent.KEYCODE_BACK);   // sale de pantalla completa
        assertNotNull(app.overlay());
        app.key(KeyEvent.KEYCODE_BACK);   // cierra y avisa
        assertNull(app.overlay());
        assertEquals(1, app.events(listener).size());
    }

    @Test
    public void noReadyWithin15sStartsVlc() {
        app.ok("play", obj("url", app.hang("/lento.m3u8")));
        app.run(14_500);
        // A hanging URL gets one request and never errors, so the 15 s limit alone starts VLC.
        assertTrue(!onVlc() && app.requests.get("/lento.m3u8") == 1);
        app.run(1_000);
        assertTrue(onVlc());
    }

    @Test
    public void trackMenuUnderVlcShowsVlcNotes() {
        playUnsupported();
        app.click("Audio y subtítulos");
        // Under VLC the menu shows notes instead of track lists, with the subtitle off entry still
        // marked.
        assertNotNull(app.text("Sin pistas alternativas"));
        assertNotNull(app.text("Sin subtítulos en este canal"));
        assertNotNull(app.button("●  Desactivados"));
    }
}
