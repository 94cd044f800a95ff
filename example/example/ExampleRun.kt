package example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.AdServer
import java.time.Duration

/**
 * Starts the stand-in ad server and runs ExampleActivity under Robolectric until it has received a
 * banner and a native ad, or 20 seconds have passed. Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = AdServer()
        System.setProperty("adconnection.url", server.configUrl)
        val controller = Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val end = System.currentTimeMillis() + 20_000
        while (controller.get().received < 2 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        controller.pause()
        server.stop()
    }
}
