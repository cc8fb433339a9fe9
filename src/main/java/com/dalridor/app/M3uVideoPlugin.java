/*
 * Plays a stream URL in a native overlay laid over the Capacitor WebView. It uses ExoPlayer first
 * and switches once per channel to LibVLC when ExoPlayer stalls before READY, reports an
 * undecodable format or runs out of network retries. Bridge calls hop to the UI thread, where
 * startPlayback builds the engine, a focusable container and three control zones, and
 * closeInternal tears all of it down. The pb* helpers send play, pause, seek and time queries to
 * whichever engine usingVlc selects. One main-thread Handler runs auto-hide, progress, retries and
 * both watchdogs, and JavaScript hears back through favorite, prev, next, fullscreen and close
 * events.
 */
package com.dalridor.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.ArrayList;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Only one overlay exists at a time: both start calls go through startPlayback, which begins with
 * closeInternal. All view and engine fields below are created there and reset together in
 * closeInternal.
 */
@CapacitorPlugin(name = "M3uVideo")
public class M3uVideoPlugin extends Plugin {

    // Duración del auto-hide de los controles, en ms.
    private static final long AUTOHIDE_MS = 7000;

    /**
     * The ExoPlayer engine. It is null before startPlayback, after closeInternal, and once
     * startVlcFallback or failChannel releases it, so every use is null-checked.
     */
    private ExoPlayer player;
    /**
     * Root overlay added to the activity content, and its custom dispatchers route BACK, keys and
     * touches. A null container means no overlay is open, and many methods return early on that.
     */
    private FrameLayout container;
    /**
     * ExoPlayer's surface with its built-in controller turned off. It is removed from the
     * container when VLC takes over.
     */
    private StyledPlayerView playerView;
    /**
     * The top bar, centerControls and bottomPanel are the three control zones, shown and hidden
     * together by setZonesVisibility.
     */
    private LinearLayout topBar;
    /**
     * Built only for VOD, so it stays null for live streams and setZonesVisibility skips it.
     */
    private LinearLayout centerControls;
    /**
     * Its visibility is the test for whether the controls are awake, both in the key and touch
     * dispatchers and in showControlsTemporarily.
     */
    private LinearLayout bottomPanel;
    /**
     * The prev/tracks/next row. Its first child takes focus when there is no play/pause button, as
     * in live mode.
     */
    private LinearLayout bar;
    /**
     * Its text doubles as the user's play state: handleOnResume resumes only when it reads ❚❚, so
     * pause, resume and the button itself keep it in step.
     */
    private Button playPause;
    /**
     * Works on a 0..1000 scale of the duration rather than in milliseconds, so any length fits an
     * int progress.
     */
    private SeekBar seekBar;
    private TextView timeLabel;
    /**
     * The scrim of the open track menu, or null. While it is set, BACK closes it first, other keys
     * and touches pass through without waking the controls, and auto-hide is paused.
     */
    private View trackMenu;

    private boolean usingVlc = false;   // se ha caído al fallback VLC
    private boolean vlcTried = false;   // el fallback VLC ya se intentó (una sola vez)
    /**
     * URL of the current channel, kept so startVlcFallback can open the same source after
     * ExoPlayer has been released.
     */
    private String playUrl = "";
    /**
     * vlcLayout, libVLC and vlcPlayer are created only in startVlcFallback. failChannel and
     * closeInternal release the player first and then the library.
     */
    private VLCVideoLayout vlcLayout;
    private LibVLC libVLC;
    private MediaPlayer vlcPlayer;

    /**
     * favBtn's text is refreshed by setFavorite. prevBtn and nextBtn exist only when canPrev or
     * canNext was set at start.
     */
    private Button favBtn;
    private Button nextBtn;
    private Button prevBtn;

    private TextView unavailableView;   // mensaje en el reproductor cuando el canal no vale

    private boolean isFav = false;
    private boolean canNext = false;
    private boolean canPrev = false;
    /**
     * True while a touch drag on the seek bar is in progress. It stops the progress updater from
     * moving the thumb and defers the seek to onStopTrackingTouch.
     */
    private boolean scrubbing = false;
    private String title = "";
    private boolean fullscreen = false;
    /**
     * Live streams get no center controls, no seek bar and no progress polling, and seekRelative
     * ignores them.
     */
    private boolean live = false;

    /**
     * Embedded rectangle in pixels as sent by JavaScript. applyRect uses it only when not
     * fullscreen, and a width or height of 0 becomes WRAP_CONTENT.
     */
    private int rx = 0, ry = 0, rw = 0, rh = 0;

    // Recuperación: tiempo máximo de carga antes de pasar a VLC, reintentos para
    // errores de red y tiempo máximo para que VLC empiece a reproducir.
    private static final long STALL_TIMEOUT_MS = 15000;
    /**
     * With 5 retries spaced 2000 ms apart, a network-type failure gets about 10 s of extra
     * waiting, plus each prepare's own time, before VLC is tried.
     */
    private static final int  MAX_RETRIES      = 5;
    private static final long RETRY_DELAY_MS   = 2000;
    private static final long VLC_TIMEOUT_MS   = 12000;

    // Si VLC no anuncia Playing en este tiempo, dejamos de "cargar" y lo decimos.
    private final Runnable vlcWatchdog = new Runnable() {
        // Posted by startVlcFallback and removed on VLC's Playing event.
        @Override public void run() {
            // Checking usingVlc makes a late run harmless once the channel has already failed or
            // closed, and checking isPlaying leaves a playing VLC alone.
            if (usingVlc && (vlcPlayer == null || !vlcPlayer.isPlaying())) {
                failChannel("Este canal no está disponible ahora mismo.");
            }
        }
    };
    /**
     * Network-type retries used so far. It is reset to 0 on each READY, so a stream that recovered
     * gets the full budget again after a later drop.
     */
    private int retryCount = 0;
    private boolean everReady = false;   // se puso a true cuando llegó a STATE_READY

    // Watchdog de carga: si ExoPlayer no ha llegado nunca a STATE_READY, se pasa a VLC.
    private final Runnable stallWatchdog = new Runnable() {
        // Posted once per startPlayback, STALL_TIMEOUT_MS after prepare.
        @Override public void run() {
            // It only switches when ExoPlayer never reached READY and VLC was not tried yet. A
            // stream that played once and later fails is handled by the error listener instead.
            if (!everReady && !usingVlc && !vlcTried && container != null && player != null) {
                startVlcFallback();
            }
        }
    };

    /**
     * All delayed work is posted on this handler so it runs on the main thread alongside the
     * views. One removeCallbacksAndMessages(null) in closeInternal therefore cancels all of it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final Runnable hideRunnable = new Runnable() {
        @Override public void run() {
            // Only hides while fullscreen, because in the embedded view applyRect already keeps
            // the zones GONE.
            if (fullscreen) {
                setZonesVisibility(View.INVISIBLE);
                // el foco vuelve al contenedor para que la siguiente tecla despierte los controles
                if (container != null) container.requestFocus();
            }
        }
    };

    /**
     * Reposts itself every PROGRESS_MS. Once both engines are null, the stream is live or the seek
     * bar is gone, it stops rescheduling.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override public void run() {
            if ((player != null || vlcPlayer != null) && !live && seekBar != null) {
                long dur = pbDuration();
                long pos = pbPosition();
                // An unknown duration comes back as zero or negative. This guard skips the update
                // then and also avoids dividing by zero.
                if (dur > 0) {
                    if (!scrubbing) {
                        // The product is computed in long before the int cast. Example: pos 900
                        // 000 ms of dur 3 600 000 ms gives 900 000*1000/3 600 000 = 250, a quarter
                        // of the bar.
                        seekBar.setProgress((int) (pos * 1000 / dur));
                    }
                    if (timeLabel != null) {
                        // Shows the remaining time with a leading minus. Example: 3 510 000 ms
                        // left prints -58:30.
                        timeLabel.setText("-" + formatTime(dur - pos));
                    }
                }
                uiHandler.postDelayed(this, PROGRESS_MS);
            }
        }
    };
    /**
     * Refresh period for the seek bar and the remaining-time label. A static final constant can be
     * used above its declaration.
     */
    private static final long PROGRESS_MS = 500;

    // ── Métodos @PluginMethod ─────────────────────────────────────────────────

    @PluginMethod
    public void echo(PluginCall call) {
        // Returns the given value with available=true, so JavaScript can check that the native
        // side answers.
        JSObject ret = new JSObject();
        ret.put("value", call.getString("value", ""));
        ret.put("available", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void play(PluginCall call) {
        // Fullscreen entry point. Options are read on the calling thread, and all view and engine
        // work happens on the UI thread.
        final String url = call.getString("url", "");
        // The null test is extra care: the default already turns a missing key into an empty
        // string.
        if (url == null || url.isEmpty()) { call.reject("missing url"); return; }
        if (getActivity() == null) { call.reject("no activity"); return; }
        final boolean isLive    = call.getBoolean("live", false);
        final String  titleText = call.getString("title", "");
        final boolean fav       = call.getBoolean("favorite", false);
        final boolean nextEnabled = call.getBoolean("next", false);
        final boolean prevEnabled = call.getBoolean("prev", false);
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // Starts fullscreen with an empty rectangle. The rectangle matters only after
                    // setFullscreen(false) or setRect, where zero sizes become WRAP_CONTENT.
                    startPlayback(url, true, 0, 0, 0, 0, isLive, titleText, fav, nextEnabled, prevEnabled);
                    call.resolve();
                } catch (Exception e) {
                    // Tears down whatever was half-built before rejecting, so a failed call leaves
                    // no views or players behind.
                    closeInternal();
                    call.reject(e.getMessage() != null ? e.getMessage() : "play error");
                }
            }
        });
    }

    @PluginMethod
    public void playEmbedded(PluginCall call) {
        // Same as play, but with a position and size in pixels and an optional start in
        // fullscreen.
        final String url = call.getString("url", "");
        if (url == null || url.isEmpty()) { call.reject("missing url"); return; }
        if (getActivity() == null) { call.reject("no activity"); return; }
        final int  x = call.getInt("x", 0);
        final int  y = call.getInt("y", 0);
        final int  w = call.getInt("width", 0);
        final int  h = call.getInt("height", 0);
        final boolean isLive    = call.getBoolean("live", false);
        final String  titleText = call.getString("title", "");
        final boolean fav       = call.getBoolean("favorite", false);
        final boolean nextEnabled = call.getBoolean("next", false);
        final boolean prevEnabled = call.getBoolean("prev", false);
        final boolean startFs = call.getBoolean("fullscreen", false);
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    // With startFs false the overlay opens at the given rectangle with all control
                    // zones GONE.
                    startPlayback(url, startFs, x, y, w, h, isLive, titleText, fav, nextEnabled, prevEnabled);
                    call.resolve();
                } catch (Exception e) {
                    closeInternal();
                    call.reject(e.getMessage() != null ? e.getMessage() : "play error");
                }
            }
        });
    }

    @PluginMethod
    public void setRect(PluginCall call) {
        // Sizes are in pixels, not dp: applyRect assigns them straight to layout params.
        final int x = call.getInt("x", 0);
        final int y = call.getInt("y", 0);
        final int w = call.getInt("width", 0);
        final int h = call.getInt("height", 0);
        // Without an activity the call still resolves, so JavaScript never waits on a rectangle
        // update.
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                rx = x; ry = y; rw = w; rh = h;
                // The rectangle is stored even while fullscreen, so leaving fullscreen later lands
                // on the latest embedded position.
                if (!fullscreen) applyRect();
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // Defaults to true, so a call without a value enters fullscreen.
        final boolean value = call.getBoolean("value", true);
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Also emits the fullscreen event, so JavaScript hears about changes it requested
                // itself as well as ones made by BACK or ✕.
                setFullscreenInternal(value);
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Setting the label to ▶ marks this as a user pause, so handleOnResume will not
                // undo it. playPause exists only for VOD.
                pbPause();
                if (playPause != null) playPause.setText("▶");
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void resume(PluginCall call) {
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                pbPlay();
                // The ❚❚ label lets a later handleOnResume resume playback after the app returns
                // to the foreground.
                if (playPause != null) playPause.setText("❚❚");
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void seekBy(PluginCall call) {
        // Negative seconds rewind. The 1000L keeps the multiplication in long.
        final int seconds = call.getInt("seconds", 0);
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                seekRelative(seconds * 1000L);
                call.resolve();
            }
        });
    }

    private void seekRelative(long ms) {
        // No-op for live streams or with no engine.
        if (live || (player == null && vlcPlayer == null)) return;
        // The end is not clamped, but the start is, in pbSeekTo. Example: position 4 000 ms minus
        // 10 000 becomes 0.
        pbSeekTo(pbPosition() + ms);
    }

    @PluginMethod
    public void setFavorite(PluginCall call) {
        // Only updates the star. The star button itself just notifies JavaScript, which then
        // reports the new state here.
        final boolean value = call.getBoolean("value", false);
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                isFav = value;
                if (favBtn != null) favBtn.setText(favGlyph());
                call.resolve();
            }
        });
    }

    /**
     * ★ for a favorite, ☆ otherwise. It is read when the bar is built and on each setFavorite.
     */
    private String favGlyph() { return isFav ? "★" : "☆"; }

    // ── Capa de reproducción (ExoPlayer + VLC) ─────────────────────────────────
    // Todo pasa por aquí para que el resto de la UI no sepa qué motor hay debajo.

    private boolean pbIsPlaying() {
        // The usingVlc flag, not which engine is non-null, picks the engine.
        if (usingVlc) {
            return vlcPlayer != null && vlcPlayer.isPlaying();
        }
        return player != null && player.isPlaying();
    }

    private void pbPlay() {
        if (usingVlc) {
            if (vlcPlayer != null) {
                // Engine calls in these helpers are wrapped, so an exception from a released or
                // half-built player is dropped instead of reaching a click handler.
                try { vlcPlayer.play(); } catch (Exception e) {}
            }
        } else if (player != null) {
            // Uses setPlayWhenReady rather than a one-off play, so the request also holds while
            // the player is still buffering or preparing.
            try { player.setPlayWhenReady(true); } catch (Exception e) {}
        }
    }

    private void pbPause() {
        if (usingVlc) {
            if (vlcPlayer != null) {
                try { vlcPlayer.pause(); } catch (Exception e) {}
            }
        } else if (player != null) {
            try { player.setPlayWhenReady(false); } catch (Exception e) {}
        }
    }

    /**
     * Milliseconds from either engine, or 0 with no engine.
     */
    private long pbPosition() {
        if (usingVlc) {
            return vlcPlayer != null ? vlcPlayer.getTime() : 0;
        }
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * Milliseconds. Callers treat 0 or negative as an unknown length.
     */
    private long pbDuration() {
        if (usingVlc) {
            return vlcPlayer != null ? vlcPlayer.getLength() : 0;
        }
        return player != null ? player.getDuration() : 0;
    }

    private void pbSeekTo(long ms) {
        // Clamps negative targets to 0, so rewinding near the start lands at the beginning.
        if (ms < 0) ms = 0;
        if (usingVlc) {
            if (vlcPlayer != null) {
                try { vlcPlayer.setTime(ms); } catch (Exception e) {}
            }
        } else if (player != null) {
            try { player.seekTo(ms); } catch (Exception e) {}
        }
    }

    // ── Mostrar / ocultar el overlay ──────────────────────────────────────────
    @PluginMethod
    public void setVisible(PluginCall call) {
        // GONE hides the overlay without stopping anything: the engines keep playing and runnables
        // keep running.
        final boolean value = call.getBoolean("value", true);
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Nothing happens if no overlay is open.
                if (container != null) container.setVisibility(value ? View.VISIBLE : View.GONE);
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Same teardown as a failed play, but no close event is sent, unlike BACK.
        if (getActivity() == null) { call.resolve(); return; }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                closeInternal();
                call.resolve();
            }
        });
    }

    // ── Lifecycle del Activity ────────────────────────────────────────────────

    @Override
    protected void handleOnPause() {
        // Pauses without touching the button label, so handleOnResume can tell this pause apart
        // from one the user made.
        pbPause();
    }

    @Override
    protected void handleOnResume() {
        // Lo que el usuario pausó sigue pausado: solo se reanuda si el botón muestra ❚❚.
        if (playPause != null && "❚❚".contentEquals(playPause.getText())) pbPlay();
    }

    @Override
    protected void handleOnDestroy() {
        // Releases both engines and removes the overlay when the activity is destroyed.
        closeInternal();
    }

    // ── Lógica de reproducción ────────────────────────────────────────────────

    private void startPlayback(String url, boolean fs, int x, int y, int w, int h,
                               boolean isLive, String titleText, boolean fav, boolean nextEnabled, boolean prevEnabled) {
        // Any previous overlay, engine and pending runnable is removed first, so a second play
        // replaces the old channel.
        closeInternal();

        fullscreen = fs;
        live = isLive;
        playUrl = url;
        // Fallback state is per channel: a new URL gets ExoPlayer first and one VLC attempt again.
        usingVlc = false;
        vlcTried = false;
        everReady = false;
        title = titleText != null ? titleText : "";
        isFav = fav;
        canNext = nextEnabled;
        canPrev = prevEnabled;
        // The rectangle is stored before the container exists. applyRect reads it after
        // addContentView.
        rx = x; ry = y; rw = w; rh = h;

        // Petición HTTP con User-Agent de VLC, timeouts amplios y redirecciones entre protocolos.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("VLC/3.0.16 LibVLC/3.0.16")
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(60000)
                .setAllowCrossProtocolRedirects(true);

        // Wraps the HTTP factory so that non-HTTP URIs, such as local files or content URIs, are
        // still opened by DefaultDataSource.
        DefaultDataSource.Factory dataSource = new DefaultDataSource.Factory(getContext(), http);

        player = new ExoPlayer.Builder(getContext())
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource))
                .build();

        // Mantiene CPU y Wi-Fi despiertos mientras se reproduce.
        // La pantalla se mantiene encendida aparte (ver keepScreenOn).
        try {
            player.setWakeMode(C.WAKE_MODE_NETWORK);
        } catch (Exception e) {}

        // Reset here as well as on READY, so each channel starts with the full retry budget.
        retryCount = 0;

        playerView = new StyledPlayerView(getContext());
        // The built-in controller is off because the overlay draws its own three zones.
        playerView.setUseController(false);
        playerView.setPlayer(player);
        // FIT en fullscreen · ZOOM en el embebido.
        applyResizeMode();

        // Anonymous subclass so keys and touches are seen before any child. The order is BACK
        // first, then pass-through when the menu is open or the view is embedded, then wake on the
        // first press.
        container = new FrameLayout(getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                int key = event.getKeyCode();
                // Each branch depends on the current state, so one BACK press does exactly one of
                // the three actions.
                if (key == KeyEvent.KEYCODE_BACK) {
                    // BACK se consume aquí: cierra el menú de pistas, sale de pantalla
                    // completa o cierra el reproductor, por ese orden.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (trackMenu != null) closeTrackMenu();
                        else if (fullscreen) setFullscreenInternal(false);
                        else closeAndNotify();
                    }
                    // Both DOWN and UP of BACK are consumed, so the activity never sees it, and
                    // the action runs once, on UP.
                    return true;
                }
                // Con el menú de pistas abierto o fuera de pantalla completa las teclas
                // pasan con normalidad y no despiertan los controles.
                if (trackMenu != null || !fullscreen) return super.dispatchKeyEvent(event);
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Sampled before showControlsTemporarily, which makes the panel visible, so it
                    // reflects whether the controls were asleep.
                    boolean hidden = bottomPanel == null || bottomPanel.getVisibility() != VISIBLE;
                    // Every key press, even one that is passed on, restarts the auto-hide
                    // countdown.
                    showControlsTemporarily();
                    // con los controles ocultos, la primera pulsación solo los despierta
                    if (hidden) return true;
                }
                // Reached when the controls were already visible: the key goes on to the focused
                // button.
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Mismo criterio que las teclas: un toque siempre despierta, y con los
                // controles ocultos el primero no pasa a los controles.
                if (trackMenu == null && fullscreen && event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same test as for keys, but only on ACTION_DOWN. Later events of the same
                    // gesture fall through to the children.
                    boolean hidden = bottomPanel == null || bottomPanel.getVisibility() != VISIBLE;
                    showControlsTemporarily();
                    // Returning true for the first touch means the children do not receive that
                    // press.
                    if (hidden) return true;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        container.setBackgroundColor(Color.BLACK);
        // Contenedor enfocable: sobre él caen las teclas
        container.setFocusable(true);
        // Focusable in both modes, so D-pad keys land on the container's dispatcher even when no
        // button holds focus, which hideRunnable relies on.
        container.setFocusableInTouchMode(true);
        // The player view goes in first, so every zone added later draws above the video.
        container.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Color de acento para la barra de progreso
        int accent = Color.parseColor("#00a8e8");

        // ── Barra superior: [★ favorito] título centrado [✕] ─────────────────
        topBar = new LinearLayout(getContext());
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(10), dp(8), dp(10), dp(8));

        // The star only reports the press. The shown state changes when JavaScript calls
        // setFavorite.
        favBtn = flatButton(favGlyph(), 22);
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                notifyListeners("favorite", new JSObject());
            }
        });

        // Width 0 with weight 1 lets the title fill the space between the two buttons and end with
        // an ellipsis when too long.
        titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleView.setShadowLayer(8f, 0f, 2f, Color.BLACK);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button closeBtn = flatButton("✕", 20);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // ✕ only leaves fullscreen. In the embedded view the top bar is hidden, so closing
                // from there goes through BACK or stop.
                setFullscreenInternal(false);
            }
        });

        topBar.addView(favBtn);
        topBar.addView(titleView);
        topBar.addView(closeBtn);
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        topLp.gravity = Gravity.TOP;
        container.addView(topBar, topLp);

        // ── Zona central: ⏪ ❚❚ ⏩ en grande, sin fondo ─────────────────────
        // Solo en VOD: en directo no hay seek ni pausa.
        if (!live) {
            // Built only for VOD, because live streams get no seek or pause controls here.
            centerControls = new LinearLayout(getContext());
            centerControls.setOrientation(LinearLayout.HORIZONTAL);
            centerControls.setGravity(Gravity.CENTER);

            Button rew = flatButton("⏪", 30);
            rew.setOnClickListener(new View.OnClickListener() {
                // Rewind of 10 s through seekRelative. The start is clamped at 0.
                @Override public void onClick(View v) { seekRelative(-10_000); }
            });

            // Starts as ❚❚ because startPlayback begins with playWhenReady true. This label is the
            // state handleOnResume reads.
            playPause = flatButton("❚❚", 44);
            playPause.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (player == null && vlcPlayer == null) return;
                    // Decides from the engine's real state, not from the label, so a stale label
                    // is corrected on the next press.
                    if (pbIsPlaying()) {
                        pbPause();
                        playPause.setText("▶");
                    } else {
                        pbPlay();
                        playPause.setText("❚❚");
                    }
                }
            });
            LinearLayout.LayoutParams ppLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Wide side margins keep the big play button apart from the seek buttons for touch and
            // for D-pad focus.
            ppLp.setMargins(dp(36), 0, dp(36), 0);
            playPause.setLayoutParams(ppLp);

            Button ff = flatButton("⏩", 30);
            ff.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { seekRelative(10_000); }
            });

            centerControls.addView(rew);
            centerControls.addView(playPause);
            centerControls.addView(ff);
            FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cLp.gravity = Gravity.CENTER;
            // Centered over the video. It is hidden and shown together with the bars.
            container.addView(centerControls, cLp);
        }

        // ── Caja inferior: progreso + botonera ───────────────────────────────
        bottomPanel = new LinearLayout(getContext());
        bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setBackground(bottomBoxBg());
        bottomPanel.setPadding(dp(20), dp(14), dp(20), dp(16));

        // VOD: barra de progreso con el tiempo restante
        if (!live) {
            LinearLayout scrubberRow = new LinearLayout(getContext());
            scrubberRow.setOrientation(LinearLayout.HORIZONTAL);
            scrubberRow.setGravity(Gravity.CENTER_VERTICAL);
            scrubberRow.setPadding(dp(16), dp(2), dp(16), dp(6));

            seekBar = new SeekBar(getContext());
            // 0..1000 scale. Positions convert back with progress*dur/1000.
            seekBar.setMax(1000);
            seekBar.setProgressTintList(ColorStateList.valueOf(accent));
            seekBar.setThumbTintList(ColorStateList.valueOf(accent));
            seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(110, 255, 255, 255)));
            seekBar.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                    // Updates from progressUpdater arrive with fromUser false and are ignored, so
                    // they never trigger a seek.
                    if (!fromUser) return;
                    long dur = pbDuration();
                    if (dur <= 0) return;
                    // Computed in long because dur is long. Example: progress 250 of a 7 200 000
                    // ms video gives 1 800 000 ms, and the label then shows -1:30:00.
                    long pos = progress * dur / 1000;
                    if (timeLabel != null) timeLabel.setText("-" + formatTime(dur - pos));
                    // sin arrastre táctil (teclas) se salta al momento
                    if (!scrubbing) pbSeekTo(pos);
                }
                @Override public void onStartTrackingTouch(SeekBar sb) {
                    // While true, progressUpdater leaves the thumb alone and key-free drags do not
                    // seek on every step.
                    scrubbing = true;
                    // A drag keeps the controls awake by restarting the auto-hide countdown when
                    // it starts.
                    showControlsTemporarily();
                }
                @Override public void onStopTrackingTouch(SeekBar sb) {
                    scrubbing = false;
                    long dur = pbDuration();
                    // A touch drag seeks once, on release, to the final thumb position, and only
                    // when the duration is known.
                    if (dur > 0) pbSeekTo(sb.getProgress() * dur / 1000);
                }
            });

            timeLabel = new TextView(getContext());
            // Placeholder until the first progress tick sets the real remaining time.
            timeLabel.setText("-0:00");
            timeLabel.setTextColor(Color.WHITE);
            timeLabel.setTextSize(14);
            timeLabel.setShadowLayer(6f, 0f, 1f, Color.BLACK);
            timeLabel.setPadding(dp(12), 0, 0, 0);

            scrubberRow.addView(seekBar);
            scrubberRow.addView(timeLabel);
            bottomPanel.addView(scrubberRow, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // la botonera: ⏮ anterior · pistas · siguiente ⏭
        bar = new LinearLayout(getContext());
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setGravity(Gravity.CENTER);

        // Prev and next exist only when JavaScript says there is a neighbour. The wording depends
        // on live or VOD.
        if (canPrev) {
            prevBtn = flatButton("⏮  " + (live ? "Canal anterior" : "Episodio anterior"), 14);
            prevBtn.setOnClickListener(new View.OnClickListener() {
                // Only notifies JavaScript, which is expected to start the other item with a new
                // play call.
                @Override public void onClick(View v) { notifyListeners("prev", new JSObject()); }
            });
            bar.addView(prevBtn);
        }

        Button tracksBtn = flatButton("💬  Audio y subtítulos", 14);
        tracksBtn.setOnClickListener(new View.OnClickListener() {
            // Opens the overlay menu for whichever engine is active.
            @Override public void onClick(View v) { showTrackMenu(); }
        });
        bar.addView(tracksBtn);

        if (canNext) {
            nextBtn = flatButton("⏭  " + (live ? "Canal siguiente" : "Episodio siguiente"), 14);
            nextBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { notifyListeners("next", new JSObject()); }
            });
            bar.addView(nextBtn);
        }

        bottomPanel.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The panel is anchored at the bottom over the video and is the view whose visibility
        // means the controls are awake.
        panelLp.gravity = Gravity.BOTTOM;
        container.addView(bottomPanel, panelLp);

        // Listener de errores: reintento en directo + timeout de carga
        player.addListener(new Player.Listener() {
            // Checked in order: behind the live window, then unsupported format, then delayed
            // retries, then VLC, then give up with a message.
            @Override
            public void onPlayerError(PlaybackException error) {
                // Ignores an error delivered after the player was released and nulled.
                if (player == null) return;
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    // Falling out of the live window is recovered by jumping to the default
                    // position and preparing again, which does not use a retry.
                    player.seekToDefaultPosition();
                    player.prepare();
                    return;
                }
                // Formato no soportado o malformado: reintentar es inútil, a VLC de entrada.
                if (!vlcTried && isUnsupportedError(error.errorCode)) {
                    startVlcFallback();
                    return;
                }
                // Cualquier otro fallo (red, sin datos…): reintentar y luego VLC
                if (retryCount < MAX_RETRIES) {
                    retryCount++;
                    // The delayed prepare re-checks player, since a fallback or close may null it
                    // during the wait. closeInternal also removes this runnable.
                    uiHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (player != null) player.prepare();
                        }
                    }, RETRY_DELAY_MS);
                    return;
                }
                // Agotados los reintentos: último recurso VLC.
                if (!vlcTried) { startVlcFallback(); return; }
                // VLC también ha caído: canal fuera de servicio. Nada de spinner.
                failChannel("Este canal no está disponible ahora mismo.");
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    // The first READY marks the channel as working: the retry budget is refilled
                    // and the stall watchdog is cancelled.
                    retryCount = 0;
                    everReady = true;
                    uiHandler.removeCallbacks(stallWatchdog);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Una pista elegida se aplica después del clic: con el menú abierto, se rehace aquí
                // para que la ● siga a la selección.
                if (trackMenu != null) {
                    // The cast chain follows the structure built in showTrackMenu (scrim
                    // FrameLayout, then ScrollView, then panel). Changing that layout breaks this
                    // lookup.
                    populateTrackMenu((LinearLayout) ((ScrollView) ((FrameLayout) trackMenu).getChildAt(0)).getChildAt(0));
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen stays on only while ExoPlayer is actually playing, so a pause or
                // buffering lets the device sleep.
                keepScreenOn(isPlaying);
            }
        });

        // Added at 0×0. applyRect right after sets the real size from the fullscreen flag or the
        // stored rectangle.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
        lp.gravity = Gravity.TOP | Gravity.START;
        getActivity().addContentView(container, lp);

        applyRect();                 // tamaño inicial (hijos ya creados -> controles inmediatos)
        if (fullscreen) {
            enterFullscreenFocus();  // foco a los controles (TV/D-pad) + auto-hide
            showControlsTemporarily();
        }

        // The media item is set and prepared last, after the listener, views and container are in
        // place.
        player.setMediaItem(MediaItem.fromUri(url));
        player.setPlayWhenReady(true);
        player.prepare();

        // Only READY, failChannel or closeInternal cancels this watchdog.
        uiHandler.postDelayed(stallWatchdog, STALL_TIMEOUT_MS);
        // Progress polling starts only for VOD, matching the seek bar built above.
        if (!live) uiHandler.postDelayed(progressUpdater, PROGRESS_MS);
    }

    /** Aplica position/size al contenedor (fullscreen o embebido) y muestra u oculta los controles. */
    private void applyRect() {
        if (container == null) return;
        // Before the container is attached this is null and the method does nothing. After
        // addContentView it holds the FrameLayout params passed there.
        ViewGroup.LayoutParams raw = container.getLayoutParams();
        if (!(raw instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) raw;
        if (fullscreen) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
        } else {
            // A stored size of 0 or less becomes WRAP_CONTENT, for example in playEmbedded without
            // width or height.
            lp.width = rw > 0 ? rw : ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = rh > 0 ? rh : ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.leftMargin = rx;
            lp.topMargin = ry;
        }
        lp.gravity = Gravity.TOP | Gravity.START;
        container.setLayoutParams(lp);
        // The embedded view never shows controls. Fullscreen shows them here, and
        // showControlsTemporarily then arms auto-hide.
        setZonesVisibility(fullscreen ? View.VISIBLE : View.GONE); // embebido = sin barra
        container.requestLayout();
    }

    /** Ajustar (fit) en fullscreen · relleno (zoom) en el embebido. */
    private void applyResizeMode() {
        // Safe to call before or after the engine switch, because it is skipped once playerView
        // has been removed for VLC.
        if (playerView == null) return;
        playerView.setResizeMode(fullscreen
                ? AspectRatioFrameLayout.RESIZE_MODE_FIT
                : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
    }

    /**
     * Shared by the setFullscreen call, the ✕ button and BACK. The menu is closed while the flag
     * is still true, and the auto-hide it re-arms is cancelled below when leaving.
     */
    private void setFullscreenInternal(boolean value) {
        if (!value && trackMenu != null) closeTrackMenu(); // ✕ o BACK con menú abierto -> cerrar menú
        fullscreen = value;
        applyRect();
        // Resize mode follows the flag: fit in fullscreen, zoom when embedded.
        applyResizeMode();
        if (value) {
            enterFullscreenFocus();
            showControlsTemporarily();
        } else {
            uiHandler.removeCallbacks(hideRunnable); // fuera de pantalla completa no hay auto-hide
            exitFullscreenFocus();
        }
        // Every change, whatever its source, is reported to JavaScript.
        notifyFullscreen();
    }

    /** Menú de pistas propio (móvil y TV): overlay navegable con D-pad sobre el reproductor. */
    private void showTrackMenu() {
        // Ignored when a menu is already open, so repeated presses never stack scrims.
        if ((player == null && vlcPlayer == null) || getActivity() == null || container == null || trackMenu != null) return;
        // congela el auto-hide mientras se elige pista. Se reanuda en closeTrackMenu().
        uiHandler.removeCallbacks(hideRunnable);

        FrameLayout scrim = new FrameLayout(getContext());
        scrim.setBackgroundColor(Color.argb(210, 0, 0, 0));
        // The clickable scrim takes touches meant for the controls underneath, and a tap on it
        // closes the menu.
        scrim.setClickable(true);
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { closeTrackMenu(); } // toque fuera -> cerrar
        });

        ScrollView scroll = new ScrollView(getContext());
        final LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(16), dp(24), dp(16));
        // The panel is clickable, so taps inside it stop there and do not close the menu.
        panel.setClickable(true);

        populateTrackMenu(panel);

        FrameLayout.LayoutParams scrollLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollLp.gravity = Gravity.CENTER;
        scroll.addView(panel);
        scrim.addView(scroll, scrollLp);
        container.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Setting trackMenu switches the container's dispatchers into menu mode.
        trackMenu = scrim;
        // Focus goes into the panel so the D-pad moves through menu items.
        panel.requestFocus();
    }

    private void closeTrackMenu() {
        if (trackMenu == null) return;
        // After removal, focus returns to the controls and a fresh auto-hide countdown starts.
        try { if (container != null) container.removeView(trackMenu); } catch (Exception e) {}
        trackMenu = null;
        enterFullscreenFocus();
        showControlsTemporarily(); // reanuda el auto-hide al cerrar el menú
    }

    /** (Re)construye el contenido del menú de pistas. Lo llama showTrackMenu, se autoinvoca
     *  tras elegir una pista y, con ExoPlayer, onTracksChanged rehace la marca ● cuando la
     *  selección se ha aplicado. */
    private void populateTrackMenu(final LinearLayout panel) {
        // Rebuilt from scratch every time, so the ● marks always come from the engine's current
        // selection.
        panel.removeAllViews();

        if (usingVlc) {
            // ── VLC: pistas según las describe el propio VLC ──
            panel.addView(menuHeader("Audio"));
            // VLC returns null arrays when it has no track list yet. This then shows the "no
            // tracks" notes.
            MediaPlayer.TrackDescription[] aTracks = vlcPlayer != null ? vlcPlayer.getAudioTracks() : null;
            int curA = vlcPlayer != null ? vlcPlayer.getAudioTrack() : -1;
            boolean anyA = false;
            if (aTracks != null) for (final MediaPlayer.TrackDescription td : aTracks) {
                if (td.id < 0) continue; // -1 = "Desactivar"
                anyA = true;
                Button b = menuItem(td.name, td.id == curA);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // VLC applies the track by id. The menu is redrawn at once to move the ●.
                        if (vlcPlayer != null) vlcPlayer.setAudioTrack(td.id);
                        populateTrackMenu(panel);
                    }
                });
                panel.addView(b);
            }
            if (!anyA) panel.addView(menuNote("Sin pistas alternativas"));

            panel.addView(menuHeader("Subtítulos"));
            int curS = vlcPlayer != null ? vlcPlayer.getSpuTrack() : -1;
            // VLC's -1 means no subtitle track, so Off is marked exactly when none is active.
            Button offBtn = menuItem("Desactivados", curS == -1);
            offBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (vlcPlayer != null) vlcPlayer.setSpuTrack(-1);
                    populateTrackMenu(panel);
                }
            });
            panel.addView(offBtn);
            MediaPlayer.TrackDescription[] sTracks = vlcPlayer != null ? vlcPlayer.getSpuTracks() : null;
            boolean anyS = false;
            if (sTracks != null) for (final MediaPlayer.TrackDescription td : sTracks) {
                if (td.id < 0) continue;
                anyS = true;
                Button b = menuItem(td.name, td.id == curS);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (vlcPlayer != null) vlcPlayer.setSpuTrack(td.id);
                        populateTrackMenu(panel);
                    }
                });
                panel.addView(b);
            }
            if (!anyS) panel.addView(menuNote("Sin subtítulos en este canal"));
            return;
        }

        // Without an engine, only the cleared panel remains.
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();

        // ── Audio: una opción por cada pista soportada ──
        panel.addView(menuHeader("Audio"));
        boolean anyAudio = false;
        // One button per supported track across all audio groups. Unsupported tracks get no button
        // at all.
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            final TrackGroup mg = g.getMediaTrackGroup();
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                anyAudio = true;
                final int idx = i;
                // The ● comes from ExoPlayer's current selection, not from the last click.
                Button b = menuItem(trackLabel(g.getTrackFormat(i), "Audio", i), g.isTrackSelected(i));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        selectTrack(C.TRACK_TYPE_AUDIO, mg, idx);
                        // Redrawn right away, though the ● may still show the old track until
                        // onTracksChanged rebuilds the menu after the selection is applied.
                        populateTrackMenu(panel);
                    }
                });
                panel.addView(b);
            }
        }
        if (!anyAudio) panel.addView(menuNote("Sin pistas alternativas"));

        // ── Subtítulos ──
        panel.addView(menuHeader("Subtítulos"));
        // "Desactivados" marcado si ninguna pista de texto está seleccionada
        boolean anyTextSelected = false, anyText = false;
        // Looks at every text track, supported or not, to decide whether Off is marked.
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            for (int i = 0; i < g.length; i++) if (g.isTrackSelected(i)) anyTextSelected = true;
        }
        // Off is marked when no text track is selected.
        Button off = menuItem("Desactivados", !anyTextSelected);
        off.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                disableText();
                populateTrackMenu(panel);
            }
        });
        panel.addView(off);
        for (Tracks.Group g : tracks.getGroups()) {
            if (g.getType() != C.TRACK_TYPE_TEXT) continue;
            final TrackGroup mg = g.getMediaTrackGroup();
            for (int i = 0; i < g.length; i++) {
                if (!g.isTrackSupported(i)) continue;
                anyText = true;
                final int idx = i;
                Button b = menuItem(trackLabel(g.getTrackFormat(i), "Subtítulo", i), g.isTrackSelected(i));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        selectTrack(C.TRACK_TYPE_TEXT, mg, idx);
                        populateTrackMenu(panel);
                    }
                });
                panel.addView(b);
            }
        }
        // The note appears only when no supported text track exists. Off is shown in any case.
        if (!anyText) panel.addView(menuNote("Sin subtítulos en este canal"));
    }

    /**
     * Turns the track type back on, in case disableText switched it off. setOverrideForType
     * replaces any existing override of the same type, so only this group and track remain forced.
     */
    private void selectTrack(int trackType, TrackGroup group, int index) {
        if (player == null) return;
        try {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .setTrackTypeDisabled(trackType, false)
                    .setOverrideForType(new TrackSelectionOverride(group, index))
                    .build());
        } catch (Exception e) {}
    }

    /**
     * Clears text overrides and disables the whole type, so no subtitle is chosen automatically.
     * selectTrack re-enables it.
     */
    private void disableText() {
        if (player == null) return;
        try {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                    .buildUpon()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build());
        } catch (Exception e) {}
    }

    /** Etiqueta de una pista: su label, si no su idioma en mayúsculas, si no "nombre N". */
    private String trackLabel(Format f, String fallbackName, int index) {
        // Example: a blank label with language "es" gives "ES". No label and an undetermined
        // language on the third track gives "Subtítulo 3".
        String label;
        if (f.label != null && !f.label.trim().isEmpty()) {
            label = f.label.trim();
        } else if (f.language != null && !f.language.trim().isEmpty() && !f.language.equals(C.LANGUAGE_UNDETERMINED)) {
            label = f.language.toUpperCase();
        } else {
            // The index is shown 1-based.
            label = fallbackName + " " + (index + 1);
        }
        return label;
    }

    /**
     * Section title inside the track menu.
     */
    private TextView menuHeader(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setAllCaps(true);
        t.setTextColor(Color.parseColor("#7ab0d4"));
        t.setTextSize(12);
        t.setPadding(dp(6), dp(14), dp(6), dp(6));
        return t;
    }

    /**
     * Dimmed line used when a section has nothing to choose from.
     */
    private TextView menuNote(String text) {
        TextView t = new TextView(getContext());
        t.setText(text);
        t.setTextColor(Color.argb(140, 255, 255, 255));
        t.setTextSize(13);
        t.setPadding(dp(8), dp(4), dp(8), dp(6));
        return t;
    }

    /** Opción del menú: ● delante si está elegida. */
    private Button menuItem(String text, boolean selected) {
        // Unselected items get four spaces so their text lines up roughly with the bulleted one.
        return makeButton((selected ? "●  " : "    ") + text);
    }

    /** Muestra u oculta a la vez las tres zonas de controles. */
    private void setZonesVisibility(int vis) {
        // Each zone is null-checked because centerControls is absent for live streams and all
        // three are null after close.
        if (topBar != null) topBar.setVisibility(vis);
        if (centerControls != null) centerControls.setVisibility(vis);
        if (bottomPanel != null) bottomPanel.setVisibility(vis);
    }

    /** Foco al play/pause o, si no lo hay, al primer botón de la botonera. */
    private void enterFullscreenFocus() {
        // Play/pause is preferred, so the D-pad starts in the middle of the controls.
        if (playPause != null) { playPause.requestFocus(); return; }
        // Falls back to the first button of the bottom row: prev when present, otherwise the
        // tracks button.
        if (bar != null && bar.getChildCount() > 0) bar.getChildAt(0).requestFocus();
    }

    /** Despierta los controles y reinicia el contador del auto-hide. */
    private void showControlsTemporarily() {
        // Does nothing outside fullscreen, where the zones stay GONE and there is no auto-hide.
        if (!fullscreen || bottomPanel == null) return;
        uiHandler.removeCallbacks(hideRunnable);
        // Focus moves only when the zones were hidden, so a key press while awake does not pull
        // focus away from the current button.
        if (bottomPanel.getVisibility() != View.VISIBLE) {
            setZonesVisibility(View.VISIBLE);
            enterFullscreenFocus();
        }
        // Every call restarts the 7 s countdown from zero.
        uiHandler.postDelayed(hideRunnable, AUTOHIDE_MS);
    }

    /** Devuelve el foco al WebView al salir de pantalla completa. */
    private void exitFullscreenFocus() {
        // Exceptions are swallowed so leaving fullscreen still completes without a bridge or
        // WebView.
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().requestFocus();
            }
        } catch (Exception e) {}
    }

    /**
     * Sent after every fullscreen change with the new value.
     */
    private void notifyFullscreen() {
        JSObject data = new JSObject();
        data.put("fullscreen", fullscreen);
        notifyListeners("fullscreen", data);
    }

    /**
     * Filled button for track menu items. When focused it turns white with black text so the D-pad
     * position is visible.
     */
    private Button makeButton(String text) {
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.argb(150, 0, 0, 0));
        b.setPadding(dp(16), dp(8), dp(16), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(6), dp(6), dp(6), dp(6));
        b.setLayoutParams(lp);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // Focus colours are swapped back on blur to the translucent black background.
                b.setBackgroundColor(hasFocus ? Color.WHITE : Color.argb(150, 0, 0, 0));
                b.setTextColor(hasFocus ? Color.BLACK : Color.WHITE);
            }
        });
        return b;
    }

    /** Fondo de la caja inferior: degradado de azul translúcido arriba a casi negro abajo. */
    private GradientDrawable bottomBoxBg() {
        // A vertical gradient behind the bottom panel.
        int top = Color.argb(165, 26, 72, 132);    // azul translúcido
        int bot = Color.argb(232, 3, 9, 20);       // más negro abajo para que la barra se lea bien
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ top, bot });
    }

    /** Halo del foco: borde blanco + fondo translúcido. */
    private GradientDrawable focusBg() {
        // Built on every focus gain, with a stroke width and corner radius converted from dp.
        GradientDrawable d = new GradientDrawable();
        d.setColor(Color.argb(46, 255, 255, 255));
        d.setCornerRadius(dp(10));
        d.setStroke(dp(2), Color.WHITE);
        return d;
    }

    /** Botón sin marco: solo texto blanco; con el foco aparece el halo (focusBg). */
    private Button flatButton(String text, float sizeSp) {
        // Text-only button for the controls over the video. Focus shows focusBg instead of a
        // permanent frame.
        Button b = new Button(getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setTextSize(sizeSp);
        b.setBackground(null);
        b.setShadowLayer(8f, 0f, 2f, Color.BLACK); // legibilidad sobre el vídeo
        // Both the TextView minimums and the View minimums are zeroed so a single glyph is not
        // padded out by the default button size.
        b.setMinWidth(0);
        b.setMinHeight(0);
        b.setMinimumWidth(0);
        b.setMinimumHeight(0);
        b.setPadding(dp(14), dp(8), dp(14), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(6), dp(4), dp(6), dp(4));
        b.setLayoutParams(lp);
        b.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                // The halo is added on focus and removed on blur, so only one control shows it at
                // a time.
                b.setBackground(hasFocus ? focusBg() : null);
            }
        });
        return b;
    }

    private void keepScreenOn(boolean on) {
        // Skipped when the activity or its window is gone, for example during teardown.
        if (getActivity() == null) return;
        Window w = getActivity().getWindow();
        if (w == null) return;
        // Follows onIsPlayingChanged under ExoPlayer and VLC's Playing/Paused events, and
        // closeInternal clears it.
        if (on) w.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    // ── Reproductor de respaldo: VLC ──────────────────────────────────────────

    private TextView titleView;

    /**
     * El canal no puede abrirse ni con el reproductor interno (ExoPlayer) ni con el
     * de respaldo (VLC). Se liberan los reproductores y se queda un mensaje claro en su
     * sitio, para que el usuario sepa que no está cargando.
     */
    private void failChannel(String msg) {
        // No overlay means the channel was already closed, so nothing is shown.
        if (container == null) return;
        uiHandler.removeCallbacks(vlcWatchdog);
        // Both watchdogs are cancelled first so neither can fire again on a channel already marked
        // as failed.
        uiHandler.removeCallbacks(stallWatchdog);

        // Each engine is released in its own try, so a failure in one still lets the others be
        // released.
        try { if (player != null) { player.release(); player = null; } } catch (Exception e) {}
        try {
            if (vlcPlayer != null) { vlcPlayer.stop(); vlcPlayer.detachViews(); vlcPlayer.release(); vlcPlayer = null; }
        } catch (Exception e) {}
        try { if (libVLC != null) { libVLC.release(); libVLC = null; } } catch (Exception e) {}
        // usingVlc is cleared so the pb* helpers and the VLC watchdog see no active engine.
        // vlcTried is already true on every path here, so nothing falls back again.
        usingVlc = false;

        // The overlay stays open with the message, and BACK or stop still closes it as usual.
        showUnavailable(msg);
    }

    /** Pinta el mensaje grande centrado en el reproductor (la vista se crea una sola vez). */
    private void showUnavailable(String msg) {
        if (container == null) return;
        // Created on first use and reused afterwards. closeInternal drops it together with the
        // container it lives in.
        if (unavailableView == null) {
            unavailableView = new TextView(getContext());
            unavailableView.setTextColor(Color.WHITE);
            unavailableView.setTextSize(15);
            unavailableView.setGravity(Gravity.CENTER);
            unavailableView.setShadowLayer(8f, 0f, 2f, Color.BLACK);
            int pad = dp(16);
            unavailableView.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            container.addView(unavailableView, lp);
        }
        unavailableView.setText(msg);
        unavailableView.setVisibility(View.VISIBLE);
        // Brought to the front so it draws above the VLC layout and the control zones.
        unavailableView.bringToFront();
    }

    /** Códigos de "este medio no lo abro por el camino directo" (no soportado, no decodificable). */
    private boolean isUnsupportedError(int errorCode) {
        // These codes mean ExoPlayer cannot decode or parse the source, so retrying the same URL
        // would fail the same way.
        return errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            || errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
            || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
            || errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
    }

    /** Último recurso: reproducir con VLC dentro del mismo overlay. */
    private void startVlcFallback() {
        if (container == null) return;
        // Set before anything that can throw, so even a failed VLC start counts as the one
        // attempt.
        vlcTried = true;          // este canal ya no vuelve a ExoPlayer
        usingVlc = true;
        try {
            // ExoPlayer is released first. After this, pb* helpers and the stall watchdog find no
            // player.
            if (player != null) { player.release(); player = null; }
        } catch (Exception e) {}
        try {
            // ExoPlayer's surface is removed so it no longer covers the VLC layout.
            if (playerView != null) { container.removeView(playerView); playerView = null; }
        } catch (Exception e) {}

        try {
            ArrayList<String> opts = new ArrayList<>();
            // Asks libVLC to reconnect dropped HTTP connections. The media below gets the same
            // option too.
            opts.add("--http-reconnect");
            libVLC = new LibVLC(getContext(), opts);
            vlcPlayer = new MediaPlayer(libVLC);

            vlcLayout = new VLCVideoLayout(getContext());
            // Inserted at index 0, behind the bars, panel and message, so the overlay controls
            // still draw on top of the video.
            container.addView(vlcLayout, 0,
                    new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // Attaches VLC's video output to the layout inside the overlay.
            vlcPlayer.attachViews(vlcLayout, null, false, false);

            Media media = new Media(libVLC, Uri.parse(playUrl));
            // The same user agent as the ExoPlayer HTTP factory, so the server sees the same
            // client from both engines.
            media.addOption(":http-user-agent=VLC/3.0.16 LibVLC/3.0.16");
            media.addOption(":http-reconnect");
            media.addOption(":no-mediacodec-dr");
            vlcPlayer.setMedia(media);
            // The player keeps the media it was given, so the local reference is released right
            // after setMedia.
            media.release();

            // Al llegar a Playing se cancela el watchdog; si no llega, el canal se da por caído.
            vlcPlayer.setEventListener(new MediaPlayer.EventListener() {
                @Override public void onEvent(MediaPlayer.Event event) {
                    // Como onIsPlayingChanged con ExoPlayer: la pantalla sigue encendida mientras VLC reproduce.
                    if (event.type == MediaPlayer.Event.Playing) { uiHandler.removeCallbacks(vlcWatchdog); keepScreenOn(true); }
                    else if (event.type == MediaPlayer.Event.Paused || event.type == MediaPlayer.Event.Stopped
                            || event.type == MediaPlayer.Event.EndReached || event.type == MediaPlayer.Event.EncounteredError) keepScreenOn(false);
                }
            });

            vlcPlayer.play();
            // If Playing has not arrived after VLC_TIMEOUT_MS, vlcWatchdog marks the channel as
            // unavailable.
            uiHandler.postDelayed(vlcWatchdog, VLC_TIMEOUT_MS);

            // Progress polling now reads VLC's time and length through the pb* helpers.
            if (!live) uiHandler.postDelayed(progressUpdater, PROGRESS_MS);
        } catch (Throwable e) {
            // VLC no arranca en este equipo: se muestra el mensaje. Se captura Throwable
            // a propósito: un fallo de enlace de la librería nativa es un Error.
            failChannel("Este canal no está disponible ahora mismo.");
        }
    }

    // ── Limpieza ──────────────────────────────────────────────────────────────

    /** BACK en el reproductor embebido: se cierra como con stop() y se avisa a JS. */
    private void closeAndNotify() {
        // Used only for BACK in the embedded view. JavaScript learns that the overlay was closed
        // from the native side.
        closeInternal();
        notifyListeners("close", new JSObject());
    }

    private void closeInternal() {
        // Cancels every pending runnable on uiHandler, including delayed retries and both
        // watchdogs, before any engine is released.
        uiHandler.removeCallbacksAndMessages(null);
        // Clears the keep-screen-on flag whatever the engine last reported.
        keepScreenOn(false); // se acabó el vídeo: que el teléfono se pueda dormir

        try {
            // Detaches the whole overlay from its parent, taking every child view with it.
            if (container != null && container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
        } catch (Exception e) {}

        // Nulling each view turns any later handler or listener call into a no-op through the null
        // checks.
        container = null;
        playerView = null;
        topBar = null;
        centerControls = null;
        bottomPanel = null;
        bar = null;
        seekBar = null;
        timeLabel = null;
        trackMenu = null;
        favBtn = null;
        nextBtn = null;
        prevBtn = null;
        scrubbing = false;
        titleView = null;
        unavailableView = null;
        playPause = null;
        // Leaves the flag false, so the next start takes its mode only from its own argument.
        fullscreen = false;

        if (player != null) {
            try { player.release(); } catch (Exception e) {}
            player = null;
        }
        // The VLC player is stopped, detached and released before the library, each guarded, so
        // teardown continues on any failure.
        try { if (vlcPlayer != null) { vlcPlayer.stop(); vlcPlayer.detachViews(); vlcPlayer.release(); } } catch (Exception e) {}
        try { if (libVLC != null) { libVLC.release(); } } catch (Exception e) {}
        vlcPlayer = null;
        libVLC = null;
        vlcLayout = null;
        usingVlc = false;
        // Leaves the fallback flags idle. startPlayback sets them again for the next channel.
        vlcTried = false;
    }

    // ── Utilidades ────────────────────────────────────────────────────────────

    private int dp(int v) {
        // Truncates toward zero. Example: dp(10) at density 2.625 gives 26 px.
        return (int)(v * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Example: 3 725 000 ms gives 1:02:05 and 65 000 ms gives 1:05. A negative value, such as a
     * position past the duration, prints 0:00.
     */
    private String formatTime(long ms) {
        if (ms < 0) ms = 0;
        long s = (ms / 1000) % 60;
        long m = (ms / 60000) % 60;
        long h = ms / 3600000;
        // Locale.US keeps ASCII digits whatever the device locale is.
        if (h > 0) return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(Locale.US, "%d:%02d", m, s);
    }
}
