/*
 * Counts resumed activities atomically; the app counts as foreground while at least one is
 * resumed.
 */
package br.com.melvilio.telaelevador.core

import java.util.concurrent.atomic.AtomicInteger

/** Rastreia se o Activity principal está visível/em foreground. */
object AppState {
    private val resumed = AtomicInteger(0)

    fun onActivityResumed() {
        resumed.incrementAndGet()
    }

    fun onActivityPaused() {
        // Unpaired pause calls would drive the count negative, so it is clamped back to zero.
        if (resumed.decrementAndGet() < 0) {
            resumed.set(0)
        }
    }

    fun isAppInForeground(): Boolean = resumed.get() > 0
}
