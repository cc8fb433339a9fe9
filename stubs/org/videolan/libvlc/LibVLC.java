/* Stand-in de libVLC para correr aquí (JVM/Robolectric), donde su motor nativo no carga: solo lo
 * que llama M3uVideoPlugin, con las firmas del libvlc-all 3.6.0 con el que se compila. No es libVLC. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    /**
     * Options are ignored, unlike libVLC, which applies them.
     */
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
