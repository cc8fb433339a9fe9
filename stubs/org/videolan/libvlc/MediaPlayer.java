/* Stand-in de libVLC para correr aquí (JVM/Robolectric), donde su motor nativo no carga: solo lo
 * que llama M3uVideoPlugin, con las firmas del libvlc-all 3.6.0 con el que se compila. No es libVLC. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * play() abre la URL del Media en otro hilo: con una respuesta HTTP 2xx el reproductor pasa a
 * reproducir y el listener recibe Event.Playing en el hilo principal; si no abre, no reproduce y
 * Playing no llega nunca; pause() y stop() de un reproductor que reproduce envían Paused y Stopped.
 * La duración es desconocida y no hay pistas.
 */
public class MediaPlayer {

    public static class Event extends AbstractVLCEvent {
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;

        public Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private volatile boolean playing = false;
    private volatile int generation = 0;   // un stop/pause/release deja sin efecto la apertura en curso
    private long time = 0;
    private int spuTrack = -1;

    public MediaPlayer(ILibVLC libVLC) {
    }

    /**
     * Empty here, unlike libVLC, which renders video into the layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public void setMedia(IMedia media) {
        this.media = (Media) media;
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike libVLC, which decodes the stream natively, this only probes the URL over HTTP.
     */
    public void play() {
        if (media == null || playing) return;
        final int started = ++generation;
        final String url = media.uri.toString();
        new Thread(() -> {
            boolean opened = false;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                opened = c.getResponseCode() / 100 == 2;
                c.disconnect();
            } catch (Exception e) {
                // no abre: ni reproduce ni llega Playing
            }
            if (!opened || started != generation) return;
            playing = true;
            post(Event.Playing);
        }, "vlc-stub").start();
    }

    private void post(int type) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null) l.onEvent(new Event(type));
        });
    }

    public void pause() {
        halt(Event.Paused);
    }

    public void stop() {
        halt(Event.Stopped);
    }

    /** Deja de reproducir y, si reproducía, envía el evento dado (Paused o Stopped). */
    private void halt(int event) {
        generation++;
        if (playing) post(event);
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Never advances during playback and only returns the last setTime value.
     */
    public long getTime() {
        return time;
    }

    public long setTime(long time) {
        this.time = time;
        return time;
    }

    public long getLength() {
        return -1;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public boolean setAudioTrack(int index) {
        return false;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * Always true for any index, unlike libVLC, which reports whether the native call succeeded.
     */
    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    /**
     * Frees no native resources, unlike libVLC's release.
     */
    public void release() {
        stop();
        listener = null;
    }
}
