/*
 * Checks the connector's image helpers against the served creatives. downloadAsyncImage tells the
 * handler 1 when an image is saved and -1 for a null or missing address, with or without a
 * context. isDiskCache turns true only after a successful download, and the file under the cache's
 * image folder holds the same bytes that were served. displayImage puts a drawable into an
 * ImageView.
 */
package one.adconnection.sdk

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import com.nostra13.universalimageloader.core.ImageLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageHelpersTest {
    private val server = startAdServer()
    private val icon = "http://127.0.0.1:${server.port}/creative/icon.png"
    private val missing = "http://127.0.0.1:${server.port}/creative/missing.png"

    @After
    fun stop() = server.stop()

    @Test
    fun downloadAsyncImageCachesWhatLoadsAndReportsWhatFails() {
        ImageLoader.getInstance().run { if (isInited) destroy() } // process-wide: this app's connector sets it up anew
        // The test does not wait for the config here; the image helpers are called right away.
        val app = TestApp("demo", configIn = false)
        val codes = ArrayList<Int>()
        // Records the what of each message that the SDK sends to the handler.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(message: Message) {
                codes.add(message.what)
            }
        }
        // Starts one download, then polls until a code arrives and takes it off the list, so each
        // call returns the answer to its own download.
        val download = { url: String?, withContext: Boolean ->
            app.connector.downloadAsyncImage(url, handler, if (withContext) app.activity else null)
            waitFor("answer for $url") { System.gc(); codes.removeFirstOrNull() }
        }

        assertFalse(app.connector.isDiskCache(icon))
        // 1 means the image loaded.
        assertEquals(1, download(icon, true))
        assertTrue(app.connector.isDiskCache(icon))
        val served = File("stubs/host/creative/icon.png").readBytes()
        // Downloaded images are kept in the image folder under the connector's cache directory.
        val cached = File(app.connector.getCacheDir(app.activity) + "/image").listFiles()!!
        assertTrue(cached.any { it.readBytes().contentEquals(served) })
        for (withContext in listOf(true, false)) {
            // A null address and an address that answers 404 both report -1, with or without a
            // context.
            assertEquals(-1, download(null, withContext))
            assertEquals(-1, download(missing, withContext))
        }

        val view = ImageView(app.activity)
        // The null third argument is passed as it stands, and the test waits until the view has a
        // drawable.
        app.connector.displayImage(icon, view, null)
        waitFor("bitmap in the view") { view.drawable }
    }
}
