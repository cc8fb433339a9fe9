/*
 * Runs the app under Robolectric for each test and plays the JavaScript side of the Capacitor
 * bridge. before() starts MainActivity, installs a MessageHandler that files every plugin reply
 * under its callback id, and opens a local HTTP server on a free port; after() releases hanging
 * requests and stops the server. Tests serve media with serve() or hang(), call plugin methods
 * with call() or ok(), and register for events with listen(). They advance the simulated clock
 * with run() or runUntil(), and inspect or drive the overlay with find(), click(), key() and
 * touch(). The bridge thread writes replies and the test thread reads them, hence the concurrent
 * collections.
 */
package com.dalridor.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Lo que comparten los tests: la app arrancada (MainActivity bajo Robolectric), las llamadas al
 * plugin por el bridge como las hace JS, lo que JS recibe (respuestas y eventos) y un servidor
 * HTTP en 127.0.0.1 con los medios que crea cada test. Cada test lo usa como @Rule.
 */
public class AppHarness extends ExternalResource {

    /** Hueco del anfitrión Robolectric: ServiceWorkerController.getInstance() lanza allí. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Returns a new controller on every call. Its settings getter yields null and its client
         * setter does nothing, so WebView setup can ask for service-worker support without
         * failing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Una respuesta del plugin tal como le llega a JS: datos, o el mensaje del reject. */
    public static final class Reply {
        public final JSObject data;
        public final String error;

        /**
         * With ok set, data is parsed from its JSON. With neither set, data is an empty object.
         * With err set, data is null and error holds the reject's message. A parse failure becomes
         * an AssertionError so the test fails at once.
         */
        Reply(PluginResult ok, PluginResult err) {
            try {
                data = ok == null ? (err == null ? new JSObject() : null) : new JSObject(ok.toString());
                error = err == null ? null : new JSObject(err.toString()).getString("message");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Simulated-clock step for run() and runUntil(). Each step also sleeps 2 ms of real time, so
     * run(1000) is 100 steps and at least 200 ms of wall time.
     */
    private static final long STEP_MS = 10;

    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public Bridge bridge;
    /**
     * Hit count per served path, bumped by server threads on every request, including requests to
     * hang() paths.
     */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Every reply per callback id, in arrival order: a method call gets one entry, a listener one
     * entry per event.
     */
    private final Map<String, List<Reply>> replies = new ConcurrentHashMap<>();
    private MessageHandler js;
    private HttpServer server;
    /**
     * Released in after() so hang() handlers stop waiting.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Only touched from the test thread through send(), so ids start at cb1 in every test.
     */
    private int nextId = 0;

    @Override
    protected void before() throws IOException {
        // Drops decoder lists cached by a previous test. Codecs added to the shadow codec list
        // afterwards, as TrackMenuTest does in its @Before (which runs after this rule), are then
        // seen when ExoPlayer next queries them.
        MediaCodecUtil.clearDecoderInfoCache();
        // Gives the shadow WebView a current package with a name and version, for startup code
        // that reads it.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and the
        // plugin exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        // Replaces the JS side: each reply is stored under the call's callback id instead of going
        // into the WebView. compute keeps list creation and append atomic when replies for one id
        // arrive together.
        js = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult err) {
                Reply r = new Reply(ok, err);
                replies.compute(call.getCallbackId(), (k, l) -> {
                    List<Reply> list = l == null ? new CopyOnWriteArrayList<>() : l;
                    list.add(r);
                    return list;
                });
            }
        };
        // Port 0 lets the system pick a free port; serve() and hang() read it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool, so a hang() handler blocking for the whole test does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @Override
    protected void after() {
        // Counts down before stopping, so handlers blocked in hang() return and close their
        // exchanges; stop(0) then does not wait.
        closed.countDown();
        server.stop(0);
    }

    // ── Servidor de medios ────────────────────────────────────────────────────

    /** Sirve body en path con ese código; devuelve la URL. */
    public String serve(String path, int status, String type, byte[] body) {
        // A path can be registered only once per server. The handler counts the request, then
        // writes the whole body. An empty body is sent with length -1, meaning no response body,
        // as for the 404 in VlcFallbackTest.
        server.createContext(path, ex -> {
            requests.merge(path, 1, Integer::sum);
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            } catch (IOException ignored) {
                // ExoPlayer cierra la conexión cuando ya tiene lo que quería
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Una URL que acepta la petición y no responde nunca (hasta el final del test). */
    public String hang(String path) {
        // Counts the request, then keeps the exchange open until after() releases the latch or 60
        // s of real time pass. The client gets neither headers nor body.
        server.createContext(path, ex -> {
            requests.merge(path, 1, Integer::sum);
            try {
                closed.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            ex.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** WAV A-law, mono, 8 kHz: ExoPlayer lo abre y, sin decodificador aquí, el reloj lo marca el de Robolectric. */
    public static byte[] wav(int seconds) {
        // n is both the sample count and the data size in bytes: one channel, one byte per sample,
        // 8000 samples a second. So wav(60) gives 480000 data bytes and a 480044-byte file.
        int n = 8000 * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after this field: 4 bytes of WAVE, 24 of fmt chunk with
        // its header, 8 of data header and n data bytes, 36 + n in all.
        le(out, 36 + n);
        out.writeBytes("WAVEfmt ".getBytes());
        // Length of the fmt chunk body: six fields, 16 bytes.
        le(out, 16);
        out.write(6); out.write(0);          // A-law
        out.write(1); out.write(0);          // mono
        // Sample rate, then byte rate; both are 8000 because each second holds 8000 one-byte
        // samples.
        le(out, 8000);
        le(out, 8000);
        out.write(1); out.write(0);          // block align
        out.write(8); out.write(0);          // bits
        out.writeBytes("data".getBytes());
        le(out, n);
        // Sample bytes repeat the ramp 128, 129 … 159 every 32 samples.
        for (int i = 0; i < n; i++) out.write(128 + (i % 32));
        return out.toByteArray();
    }

    /**
     * Writes v as four little-endian bytes. write(int) keeps only the low 8 bits of each shift, so
     * 8000 (0x1F40) becomes 40 1F 00 00.
     */
    private static void le(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write(v >> (8 * i));
    }

    // ── El bridge, como lo usa JS ─────────────────────────────────────────────

    /** Llama al método del plugin por el bridge y espera su respuesta. */
    public Reply call(String method, JSObject data) {
        // Waits at most 10 s of wall time, not simulated time. Each round runs due main-looper
        // tasks and sleeps briefly so the bridge thread can answer.
        String id = send(method, data);
        long end = System.currentTimeMillis() + 10_000;
        while (!replies.containsKey(id)) {
            assertTrue("sin respuesta de " + method, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            pause();
        }
        // Only the first reply stored for this id is returned.
        return replies.get(id).get(0);
    }

    /** call(), que debe resolverse: devuelve los datos. */
    public JSObject ok(String method, JSObject data) {
        Reply r = call(method, data);
        // Fails with the reject message when there is one; a resolve without data comes back as an
        // empty object.
        assertNull(method + ": " + r.error, r.error);
        return r.data;
    }

    /** Registra un listener de JS para el evento; devuelve su callbackId (ver events). */
    public String listen(String event) {
        // Events for this listener arrive under the addListener call's own id.
        String id = send("addListener", obj("eventName", event));
        ok("echo", new JSObject()); // mismo hilo del bridge: cuando vuelve, el listener ya está
        return id;
    }

    /** Los datos de cada evento que ha recibido el listener. */
    public List<JSObject> events(String listenerId) {
        List<JSObject> out = new ArrayList<>();
        // An id that never received anything yields an empty list.
        for (Reply r : replies.getOrDefault(listenerId, List.of())) out.add(r.data);
        return out;
    }

    private String send(String method, JSObject data) {
        // Ids are unique within a test: cb1, cb2 and so on.
        String id = "cb" + (++nextId);
        // Dispatched as the bridge would dispatch a message from JS, with the harness handler
        // receiving the result.
        bridge.callPluginMethod("M3uVideo", method, new PluginCall(js, "M3uVideo", id, method, data));
        return id;
    }

    public static JSObject obj(Object... kv) {
        JSObject o = new JSObject();
        // Arguments alternate key and value. Keys must be Strings, an odd count throws
        // ArrayIndexOutOfBoundsException at the last key, and obj() with no arguments is an empty
        // object.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    // ── Reloj ─────────────────────────────────────────────────────────────────

    /** Deja correr ms de reloj: timers del main looper y los hilos de ExoPlayer. */
    public void run(long ms) {
        // Advances in 10 ms steps, rounding up: run(7100) is 710 steps, run(5) one 10 ms step,
        // run(0) none. Each step fires looper tasks due in that window, then sleeps so player and
        // server threads catch up.
        for (long t = 0; t < ms; t += STEP_MS) {
            shadowOf(getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            pause();
        }
    }

    /** Como run(), hasta que se cumpla cond, con un máximo de maxMs de reloj. */
    public void runUntil(BooleanSupplier cond, long maxMs, String what) {
        // The limit is on the Robolectric clock, which only moves through run(). The condition is
        // checked before every step, so one that is already true costs no time.
        long end = SystemClock.uptimeMillis() + maxMs;
        while (!cond.getAsBoolean()) {
            assertTrue("no llegó: " + what, SystemClock.uptimeMillis() < end);
            run(STEP_MS);
        }
    }

    private static void pause() {
        try {
            // Real sleep, not clock time; it gives background threads a chance to run between
            // looper steps.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ── El overlay ────────────────────────────────────────────────────────────

    /** El contenedor del reproductor sobre la Activity, o null. */
    public FrameLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Only direct children of the content view are checked. The overlay is recognised by a
            // class name starting with the plugin's, which matches nested and anonymous classes of
            // M3uVideoPlugin; the first such child wins.
            if (v.getClass().getName().startsWith(M3uVideoPlugin.class.getName())) return (FrameLayout) v;
        }
        return null;
    }

    /** FLAG_KEEP_SCREEN_ON puesto en la ventana de la Activity. */
    public boolean screenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    public ExoPlayer player() {
        // Null when there is no overlay or it holds no StyledPlayerView, as after playback moves
        // to VLC.
        StyledPlayerView view = find(overlay(), StyledPlayerView.class, null);
        return view == null ? null : (ExoPlayer) view.getPlayer();
    }

    /** El botón cuyo texto contiene text, o null. */
    public Button button(String text) {
        return find(overlay(), Button.class, text);
    }

    /** La vista de texto (no botón) cuyo texto contiene text, o null. */
    public TextView text(String text) {
        return find(overlay(), TextView.class, text);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (root == null) return null;
        if (type.isInstance(root) && (text == null
                || (type == Button.class || !(root instanceof Button)) && ((TextView) root).getText().toString().contains(text))) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void click(String text) {
        Button b = button(text);
        assertNotNull("no hay botón " + text, b);
        // performClick runs the listener synchronously; idling the main looper then runs whatever
        // it posted.
        b.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Pulsación completa de una tecla sobre el overlay; devuelve si se consumió al bajar. */
    public boolean key(int code) {
        // Both events go to the overlay itself. Only the down result is returned, and the looper
        // is idled after the up.
        boolean down = overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        overlay().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(getMainLooper()).idle();
        return down;
    }

    /** Toque (bajar) en el overlay, arriba a la izquierda; devuelve si el overlay lo consumió. */
    public boolean touch() {
        long now = SystemClock.uptimeMillis();
        // Only a down event is sent, at (5, 5), timed now on the simulated clock; the looper is
        // not idled afterwards.
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0);
        return overlay().dispatchTouchEvent(e);
    }
}
