// Device stand-in (Robolectric host for the app): Bluetooth RFCOMM (a paired watch) and media-button routing to MediaSessions.
package stubs.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.view.KeyEvent
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowMediaSession
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.concurrent.thread

/**
 * BluetoothAdapter that tells [Watch] about every RFCOMM server socket the app opens (Robolectric keeps them to itself).
 * Register with @Config(shadows = [DeviceBluetoothAdapter::class]).
 */
@Implements(BluetoothAdapter::class)
class DeviceBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { Watch.listening(name, uuid, it) }

    @Implementation
    override fun listenUsingInsecureRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingInsecureRfcommWithServiceRecord(name, uuid).also { Watch.listening(name, uuid, it) }
}

/**
 * A paired watch: [connect] connects to the RFCOMM service the app listens on (the latest server socket), [send] sends a
 * line to the app, every line the app sends is given to [report] ("watch < ..."); [disconnect] closes the link.
 */
object Watch {
    class Server(val name: String, val uuid: UUID, val socket: BluetoothServerSocket)
    private val servers = ArrayList<Server>()
    @Volatile var report: (String) -> Unit = {}
    private var toApp: OutputStream? = null
    private var socket: BluetoothSocket? = null
    /** Lines received from the app. */
    val received = java.util.concurrent.CopyOnWriteArrayList<String>()

    internal fun listening(name: String, uuid: UUID, s: BluetoothServerSocket) = synchronized(servers) { servers.add(Server(name, uuid, s)) }

    /** The services the app listens on now (latest last). */
    fun services(): List<Server> = synchronized(servers) { servers.toList() }

    /** Connects a watch with Bluetooth address [address] to the app's latest RFCOMM server; false if none listens. */
    @JvmStatic @JvmOverloads
    fun connect(address: String = "F0:0D:00:00:00:01"): Boolean {
        val srv = synchronized(servers) { servers.lastOrNull() } ?: return false
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        val s = shadowOf(srv.socket).deviceConnected(device)
        val sh = shadowOf(s)
        socket = s
        toApp = sh.inputStreamFeeder
        val fromApp = sh.outputStreamSink
        thread(name = "watch-rx", isDaemon = true) {
            try {
                fromApp.bufferedReader().forEachLine { received.add(it); report("watch < $it") }
            } catch (e: java.io.IOException) { if (socket === s) report("watch: link closed (${e.message})") }
        }
        report("watch: $address connected to '${srv.name}' (${srv.uuid})")
        return true
    }

    /** Sends [line] (newline added) from the watch to the app. */
    @JvmStatic fun send(line: String): Boolean {
        val o = toApp ?: return false
        o.write((line + "\n").toByteArray()); o.flush()
        return true
    }

    /** The watch goes away (the app reads end of stream). */
    @JvmStatic fun disconnect() { runCatching { toApp?.close() }; toApp = null; socket = null }

    @JvmStatic fun reset() { disconnect(); synchronized(servers) { servers.clear() }; received.clear() }
}

/**
 * MediaSession that tells [MediaButtons] about every session the app creates.
 * Register with @Config(shadows = [DeviceMediaSession::class]).
 */
@Implements(MediaSession::class)
class DeviceMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var real: MediaSession

    @Implementation
    override fun __constructor__(context: Context, tag: String) {
        super.__constructor__(context, tag)
        MediaButtons.sessions.add(WeakReference(real))
    }
}

/**
 * The system's media-button routing: [press] sends a media key (down, then up) to the active MediaSession, through the
 * session's own dispatch (as MediaSessionService does), so its Callback.onMediaButtonEvent runs on its handler.
 */
object MediaButtons {
    internal val sessions = java.util.concurrent.CopyOnWriteArrayList<WeakReference<MediaSession>>()

    /** The latest active session, or null. */
    fun active(): MediaSession? = sessions.mapNotNull { it.get() }.lastOrNull { runCatching { it.isActive }.getOrDefault(false) }

    /** Sends key [keyCode] down and up to the active session; false if there is none. */
    @JvmStatic fun press(keyCode: Int): Boolean = send(keyCode, KeyEvent.ACTION_DOWN).also { if (it) send(keyCode, KeyEvent.ACTION_UP) }

    /** Sends one media key event ([action] = KeyEvent.ACTION_DOWN / ACTION_UP) to the active session. */
    @JvmStatic fun send(keyCode: Int, action: Int): Boolean {
        val s = active() ?: return false
        val now = android.os.SystemClock.uptimeMillis()
        val intent = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(now, now, action, keyCode, 0))
        val who = MediaSessionManager.RemoteUserInfo("com.android.systemui", android.os.Process.myPid(), android.os.Process.SYSTEM_UID)
        MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(s, who, intent)
        return true
    }

    @JvmStatic fun reset() = sessions.clear()
}
