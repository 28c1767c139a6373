/*
 * Converts blocks of 16-bit samples from rate van to rate naar by linear interpolation. The
 * fractional position and the last input sample carry over between calls, so consecutive blocks
 * join without gaps. When downsampling, the input first passes through a biquad lowpass whose
 * state also persists. For these reasons blocks must be passed in stream order.
 */
package nl.ralbelia.protrxptt.audio

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Lineaire hersamplings-converteur, ononderbroken over buffergrenzen. Bij
 * verlaging van de frequentie wordt voorafgaand aan de hersampling een
 * 2e-orde lowpass toegepast op `naar * 0,45` om aliasing te onderdrukken.
 */
class Hersampler(private val van: Int, private val naar: Int) {
    private var positie = 0.0          // fractionele invoerpositie op de volgende uitvoer
    private var vorige: Short = 0      // laatste invoersample van het vorige blok
    /**
     * Input samples advanced per output sample; for example, 48000 to 16000 gives 3.0.
     */
    private val stap = van.toDouble() / naar
    private val filteren = naar < van

    // Biquad lowpass (Audio EQ Cookbook, Q = 0,707 ≈ Butterworth).
    private var b0 = 0.0; private var b1 = 0.0; private var b2 = 0.0
    private var a1 = 0.0; private var a2 = 0.0
    private var z1 = 0.0; private var z2 = 0.0

    init {
        if (filteren) {
            val freq = naar * 0.45
            val w0 = 2.0 * PI * freq / van
            val cosW0 = cos(w0)
            val sinW0 = sin(w0)
            val q = 0.707
            val alpha = sinW0 / (2.0 * q)
            val a0 = 1.0 + alpha
            b0 = ((1.0 - cosW0) / 2.0) / a0
            b1 = (1.0 - cosW0) / a0
            b2 = ((1.0 - cosW0) / 2.0) / a0
            a1 = (-2.0 * cosW0) / a0
            a2 = (1.0 - alpha) / a0
        }
    }

    private fun filter(x: Double): Double {
        val y = b0 * x + z1
        // Transposed direct form II: z1 and z2 carry the filter history into the next sample and
        // the next block.
        z1 = b1 * x - a1 * y + z2
        z2 = b2 * x - a2 * y
        return y
    }

    fun verwerk(inp: ShortArray, n: Int): ShortArray {
        if (van == naar) return inp.copyOf(n)
        val gefilterd = if (filteren) IntArray(n) { filter(inp[it].toDouble()).toInt().coerceIn(-32768, 32767) } else null
        fun spl(i: Int): Int = gefilterd?.get(i) ?: inp[i].toInt()
        val lengte = n.toDouble()
        // Upper bound on the output size; for example, n = 960, positie 0 and stap 3 give 321,
        // while the loop produces 320.
        val maxUit = ((lengte - positie) / stap + 1.0).toInt().coerceAtLeast(0)
        val uit = ShortArray(maxUit)
        var oi = 0
        var pos = positie
        while (pos < lengte && oi < uit.size) {
            val i = pos.toInt()
            val frac = pos - i
            // At i = 0 the left neighbour is the previous block's last sample, so interpolation
            // spans the block boundary.
            val s0 = if (i == 0) vorige.toInt() else spl(i - 1)
            val s1 = spl(i)
            uit[oi++] = (s0 + (s1 - s0) * frac).toInt().coerceIn(-32768, 32767).toShort()
            pos += stap
        }
        // Overshoot beyond this block becomes the start position in the next block.
        positie = pos - lengte
        if (n > 0) vorige = spl(n - 1).toShort()
        return if (oi == uit.size) uit else uit.copyOf(oi)
    }
}
