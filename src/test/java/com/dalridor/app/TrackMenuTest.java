/*
 * Plays an HLS master playlist with two audio renditions and one subtitle rendition, then checks
 * the Audio y subtítulos menu. The menu lists each track with a ● on the selected one, and
 * clicking an entry moves the mark and changes the player's selection. Segments never arrive, so
 * the tracks come from the playlists alone.
 */
package com.dalridor.app;

import static com.dalridor.app.AppHarness.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.media.MediaFormat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Tracks;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Job 15 con ExoPlayer: HLS con dos audios y un subtítulo WebVTT. */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {

    @Rule
    public final AppHarness app = new AppHarness();

    /**
     * Registers an AAC decoder in the shadow codec list before play. AppHarness clears ExoPlayer's
     * decoder cache first, so this codec is what makes the mp4a.40.2 audio renditions count as
     * supported.
     */
    @Before
    public void start() throws Exception {
        // Decodificador AAC del "dispositivo", para que las pistas de audio sean soportadas.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2)).build())
                .build());
    }

    /**
     * Encodes with the platform default charset.
     */
    private static byte[] text(String s) {
        return s.getBytes();
    }

    /**
     * Counts selected tracks of one type across every group of the player's current tracks.
     */
    private int selectedTracks(int type) {
        int n = 0;
        for (Tracks.Group g : app.player().getCurrentTracks().getGroups()) {
            if (g.getType() == type) for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) n++;
        }
        return n;
    }

    @Test
    public void menuListsSupportedTracksAndMovesTheMark() {
        String seg = app.hang("/seg.ts");   // los segmentos no llegan: sin errores, las pistas salen del master
        // One VOD media playlist is reused for every rendition; its single 10 s segment points at
        // the hanging URL.
        byte[] media = text("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:10,\n" + seg + "\n#EXT-X-ENDLIST\n");
        app.serve("/video.m3u8", 200, "application/vnd.apple.mpegurl", media);
        app.serve("/es.m3u8", 200, "application/vnd.apple.mpegurl", media);
        app.serve("/en.m3u8", 200, "application/vnd.apple.mpegurl", media);
        app.serve("/subs.m3u8", 200, "application/vnd.apple.mpegurl", media);
        // Group aud holds Español, marked default, and English. Group sub holds one subtitle with
        // no DEFAULT, so subtitles start off.
        String url = app.serve("/master.m3u8", 200, "application/vnd.apple.mpegurl", text("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Español\",LANGUAGE=\"es\",DEFAULT=YES,AUTOSELECT=YES,URI=\"es.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Castellano CC\",LANGUAGE=\"es\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.42e01e,mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "video.m3u8\n"));
        app.ok("play", obj("url", url, "title", "Peli"));
        // Waits up to 3000 ms of clock for the track list.
        app.runUntil(() -> !app.player().getCurrentTracks().isEmpty(), 3000, "pistas");

        app.click("Audio y subtítulos");
        // Selected entries start with ●, others with four spaces; the subtitle list has its own
        // Desactivados entry.
        assertNotNull(app.button("●  Español"));
        assertNotNull(app.button("    English"));
        assertNotNull(app.button("●  Desactivados"));
        assertNotNull(app.button("    Castellano CC"));

        // click matches by containment, so the bare name finds the indented entry.
        app.click("English");
        app.run(100);
        assertNotNull(app.button("●  English"));
        assertNotNull(app.button("    Español"));

        app.click("Castellano CC");
        app.run(100);
        assertNotNull(app.button("●  Castellano CC"));
        // Choosing the subtitle selects exactly one text track; Desactivados below brings that
        // back to none.
        assertEquals(1, selectedTracks(C.TRACK_TYPE_TEXT));

        app.click("Desactivados");
        app.run(100);
        assertNotNull(app.button("●  Desactivados"));
        assertEquals(0, selectedTracks(C.TRACK_TYPE_TEXT));
    }
}
