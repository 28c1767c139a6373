// Device stand-in (Robolectric host for the app): the touch screen: finds, taps and types into what an activity shows, saves PNGs.
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package stubs.device

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File

/**
 * The screen of [activity] (a function, because the activity in front can change): everything it shows is found through
 * the Compose semantics tree (merged, as accessibility services see it) or, for plain views, the view tree.
 *  - [texts]: the texts and content descriptions shown;
 *  - [tap]: a finger tap (MotionEvent down + up through Activity.dispatchTouchEvent) on the centre of the element that
 *    shows a text or content description;
 *  - [type]: sets the text of the field with a label, as an accessibility service or keyboard does (focus, then set text);
 *  - [key]: a key event through the window (DecorView -> Activity.dispatchKeyEvent), as the input system delivers it;
 *  - [png]: draws the window's root view into a bitmap (needs @GraphicsMode(NATIVE)) and saves it.
 * Call from the main thread; follow with [MainLoop.idle] / real time so that the app reacts.
 */
class Screen(private val activity: () -> Activity?) {

    /** One element on screen. */
    class Element(val label: String, val bounds: Rect, val clickable: Boolean, val enabled: Boolean, val node: SemanticsNode?, val view: View?) {
        override fun toString() = "'$label' at ${bounds.toShortString()}${if (!enabled) " (disabled)" else ""}"
    }

    private fun act(): Activity = activity() ?: throw IllegalStateException("no activity on screen")
    private fun root(): View = act().window.decorView.rootView

    private fun composeRoots(v: View, out: MutableList<RootForTest> = ArrayList()): List<RootForTest> {
        if (v is RootForTest) out.add(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoots(v.getChildAt(i), out)
        return out
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun labels(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The Compose roots under [r], laid out: Robolectric draws no frames of its own, and Compose lays out a changed screen while drawing. */
    private fun laidOut(r: View) = composeRoots(r).onEach { it.measureAndLayoutForTest() }

    /** Every element with a text or content description, in tree order. */
    fun elements(): List<Element> {
        val out = ArrayList<Element>()
        val r = root()
        for (cr in laidOut(r)) for (n in all(cr.semanticsOwner.rootSemanticsNode)) {
            val ls = labels(n)
            if (ls.isEmpty()) continue
            val b = n.boundsInWindow
            out.add(Element(ls.joinToString(" "), Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt()),
                n.config.getOrNull(SemanticsActions.OnClick) != null, n.config.getOrNull(SemanticsProperties.Disabled) == null, n, null))
        }
        fun views(v: View) {
            if (v is RootForTest) return
            if (v.visibility == View.VISIBLE) {
                val t = (v as? TextView)?.text?.toString().orEmpty().ifEmpty { v.contentDescription?.toString().orEmpty() }
                if (t.isNotEmpty()) {
                    val loc = IntArray(2).also { v.getLocationInWindow(it) }
                    out.add(Element(t, Rect(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height), v.isClickable, v.isEnabled, null, v))
                }
                if (v is ViewGroup) for (i in 0 until v.childCount) views(v.getChildAt(i))
            }
        }
        views(r)
        return out
    }

    /** The texts on screen (each element once). */
    fun texts(): List<String> = elements().map { it.label }

    /**
     * The element showing [text]: exact match first, then ignoring case, then containing it; clickable ones preferred.
     * With [after], only elements that come after the one showing [after] (in tree order) count.
     */
    fun find(text: String, after: String? = null): Element? {
        var all = elements()
        if (after != null) all = all.drop(all.indexOf(match(all, after) ?: return null) + 1)
        return match(all.filter { !it.bounds.isEmpty }, text)
    }

    private fun match(els: List<Element>, text: String): Element? {
        val tiers = listOf<(Element) -> Boolean>(
            { e -> e.node?.let { labels(it).any { l -> l == text } } ?: (e.label == text) },
            { e -> e.label.equals(text, true) || (e.node?.let { labels(it).any { l -> l.equals(text, true) } } ?: false) },
            { e -> e.label.contains(text, true) })
        for (t in tiers) {
            val m = els.filter(t)
            if (m.isNotEmpty()) return m.firstOrNull { it.clickable } ?: m.first()
        }
        return null
    }

    /** Taps the centre of the element showing [text] (after the one showing [after]); null if nothing shows it. */
    fun tap(text: String, after: String? = null): Element? {
        val e = find(text, after) ?: return null
        tapAt(e.bounds.exactCenterX(), e.bounds.exactCenterY())
        return e
    }

    /** A finger tap at window coordinates ([x], [y]): down, 60 ms of looper time, up. */
    fun tapAt(x: Float, y: Float) {
        val a = act()
        val down = SystemClock.uptimeMillis()
        touch(a, down, MotionEvent.ACTION_DOWN, x, y)
        MainLoop.idle(60)
        touch(a, down, MotionEvent.ACTION_UP, x, y)
        MainLoop.idle(20)
    }

    /** One touch-screen event of the finger that went down at [down], now, through Activity.dispatchTouchEvent. */
    private fun touch(a: Activity, down: Long, action: Int, x: Float, y: Float) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            .apply { source = InputDevice.SOURCE_TOUCHSCREEN }.let { a.dispatchTouchEvent(it); it.recycle() }

    /**
     * A finger drag up ([up]: the content moves up, showing what lies below) or down over a third of the screen's height,
     * on the element showing [on] or else on the vertically scrollable element that takes the most room (or the middle
     * of the screen): down, moves over 250 ms, a short hold (so that nothing flings), up. Returns where it dragged.
     */
    fun swipe(up: Boolean, on: String? = null): String {
        val a = act()
        val r = root()
        val target = if (on != null) find(on)?.bounds ?: throw IllegalArgumentException("nothing on screen shows '$on'")
            else laidOut(r).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
                .filter { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
                .map { it.boundsInWindow }.filter { it.width > 0 && it.height > 0 }.maxByOrNull { it.width * it.height }
                ?.let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
            ?: Rect(0, 0, r.width, r.height)
        val x = target.exactCenterX()
        val dist = r.height / 3f * (if (up) -1 else 1)
        val y0 = (target.exactCenterY() - dist / 2).coerceIn(1f, r.height - 1f)
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) = touch(a, down, action, x, y)
        send(MotionEvent.ACTION_DOWN, y0)
        val steps = 10
        for (i in 1..steps) { MainLoop.idle(25); send(MotionEvent.ACTION_MOVE, y0 + dist * i / steps) }
        MainLoop.idle(100); send(MotionEvent.ACTION_MOVE, y0 + dist)
        send(MotionEvent.ACTION_UP, y0 + dist)
        MainLoop.idle(50)
        return "${x.toInt()},${y0.toInt()} to ${x.toInt()},${(y0 + dist).toInt()}"
    }

    /** The text field whose label (or content description) is [label]. */
    fun field(label: String): SemanticsNode? {
        val fields = composeRoots(root()).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
            .filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        return fields.firstOrNull { labels(it).any { l -> l == label } }
            ?: fields.firstOrNull { labels(it).any { l -> l.equals(label, true) } }
            ?: fields.firstOrNull { labels(it).any { l -> l.contains(label, true) } }
    }

    /** Puts [text] into the field labelled [label] (replacing what it held); false if there is no such field. */
    fun type(label: String, text: String): Boolean {
        val f = field(label)
        if (f != null) {
            f.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
            MainLoop.idle(20)
            val ok = f.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) ?: false
            MainLoop.idle(20)
            return ok
        }
        val tv = elements().firstOrNull { it.view is android.widget.EditText && (it.label.contains(label, true) ||
            (it.view as android.widget.EditText).hint?.toString()?.contains(label, true) == true) }?.view as? android.widget.EditText ?: return false
        tv.requestFocus(); tv.setText(text); return true
    }

    /** A key event (down or up) with [keyCode] and [scanCode] through the window, as the input system sends it. */
    fun key(down: Boolean, keyCode: Int, scanCode: Int = 0, downTime: Long = SystemClock.uptimeMillis()): Boolean {
        val ev = KeyEvent(downTime, SystemClock.uptimeMillis(), if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP,
            keyCode, 0, 0, -1 /* KeyCharacterMap.VIRTUAL_KEYBOARD would mark it soft; -1 = built-in keys */, scanCode,
            KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD)
        return act().window.decorView.dispatchKeyEvent(ev)
    }

    /** Draws the window into a bitmap and saves it as PNG at [file]; returns the bitmap's size as "WxH". */
    fun png(file: File): String {
        val v = root()
        val bmp = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG encoding failed" } }
        return "${bmp.width}x${bmp.height}"
    }
}
