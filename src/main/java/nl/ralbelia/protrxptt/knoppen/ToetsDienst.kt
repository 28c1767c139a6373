package nl.ralbelia.protrxptt.knoppen

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Toegankelijkheidsdienst die toetsen in élke app doorgeeft aan [Knoppen]. Werkt alleen als de
 * dienst is aangezet; zie [Toegankelijkheid].
 */
class ToetsDienst : AccessibilityService() {
    override fun onKeyEvent(event: KeyEvent): Boolean = Knoppen.toets(event, "accessibility")
    override fun onAccessibilityEvent(event: AccessibilityEvent) {}
    override fun onInterrupt() {}
}
