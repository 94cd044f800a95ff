package one.adconnection.sdk

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until value gives non-null: the SDK answers from its own threads.
 */
fun <T> waitFor(what: String, seconds: Int = 10, value: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
    throw IllegalStateException()
}
