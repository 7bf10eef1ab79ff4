package uk.co.drameren.towertrailmc.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where viewModelScope works, until [done] holds; fails after 20 s. */
internal fun awaitMain(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        Thread.sleep(10)
    }
}
