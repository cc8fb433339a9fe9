/* Stand-in de libVLC para correr aquí (JVM/Robolectric), donde su motor nativo no carga: solo lo
 * que llama M3uVideoPlugin, con las firmas del libvlc-all 3.6.0 con el que se compila. No es libVLC. */
package org.videolan.libvlc.interfaces;

/**
 * No methods, unlike libVLC's.
 */
public interface ILibVLC {
}
