/* Stand-in de libVLC para correr aquí (JVM/Robolectric), donde su motor nativo no carga: solo lo
 * que llama M3uVideoPlugin, con las firmas del libvlc-all 3.6.0 con el que se compila. No es libVLC. */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /**
     * Dropped here, unlike libVLC, which applies the option.
     */
    public void addOption(String option) {
    }

    public void release() {
    }
}
