/*
 * Checks how the SDK starts. Without a store package, the device id is a random 32-digit uppercase
 * hex string that a new connector reads back. With the store and an advertising id service bound,
 * the id takes the "GAID:" form and is kept in the one.adconnection.sdk.info preferences. The
 * config is fetched only for keys the server knows. md5 keeps two hex digits for every byte.
 */
package one.adconnection.sdk

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import app.adconfig.DeviceInfo
import app.advertising.AdvertisingIdFetcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.AdvertisingIdService

@RunWith(RobolectricTestRunner::class)
class SdkStartTest {
    @Test
    fun withoutPlayStoreMakesStoresAndReadsBackARandomDeviceId() {
        val context = RuntimeEnvironment.getApplication()
        // Clears the advertising id held in the process, so the connector has to work out the
        // device id again.
        AdvertisingIdFetcher.advertisingId = null
        val first = AdConnector(context, "some key")
        val udid = waitFor("udid") { first.environmentInfo?.udid }
        assertTrue(udid, udid.matches(Regex("[0-9A-F]{32}")))

        AdvertisingIdFetcher.advertisingId = null // as in a new process
        val second = AdConnector(context, "some key")
        // The second connector gets the same id, so it was stored and read back, not made again.
        assertEquals(udid, waitFor("second udid") { second.environmentInfo?.udid })
        val info = second.environmentInfo!!.info!!
        // The environment info carries these device fields.
        for (key in listOf("os", "mo", "br", "tm", "agent")) assertTrue(key, info.has(key))
        context.assets.open("adconnector/adlib_ad_icon.png").use { assertTrue(it.read() >= 0) }
    }

    @Test
    fun withPlayStoreTakesTheAdvertisingIdAndKeepsIt() {
        val context = RuntimeEnvironment.getApplication()
        val service = AdvertisingIdService(limitAdTracking = false)
        // Installing this package makes the store appear to be present.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        // Binding the advertising id intent reaches the given service object, which answers with
        // its id and the limit setting.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName("com.google.android.gms", "AdvertisingIdService"), service)

        val udid = waitFor("udid") { AdConnector(context, "some key").environmentInfo?.udid }
        // With ad tracking not limited, the expected form is the service's id between "GAID:" and
        // "@n".
        assertEquals("GAID:${service.advertisingId}@n", udid)
        assertEquals(udid, context.getSharedPreferences("one.adconnection.sdk.info", 0).getString("gaid", null))
        // A fresh DeviceInfo reads the same stored id.
        assertEquals(udid, DeviceInfo(context).udid)
    }

    @Test
    fun fetchesTheConfigOfAKeyInTheInventoryOnly() {
        val server = startAdServer()
        try {
            val app = TestApp("demo")
            // The banner request address comes from the config's xsmart request_url.
            assertEquals("http://127.0.0.1:${server.port}/banner", app.connector.configInfo!!.config!!.smartRequestUrl)

            val context = RuntimeEnvironment.getApplication()
            // The server knows no "nobody" key, so its config answer carries result 1.
            val stranger = AdConnector(context, "nobody")
            waitFor("config request of nobody") { server.received("key=nobody").takeIf { it > 0 } }
            // Waits long enough for a late answer to be processed before checking that the config
            // is still not initialised.
            Thread.sleep(300)
            assertFalse(stranger.configInfo!!.isInitialized(context, "nobody"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun md5GivesTwoHexDigitsForEveryByte() {
        val connector = AdConnector(RuntimeEnvironment.getApplication(), "some key")
        // The expected value is 32 hex digits and starts with "0c", so a byte below 16 must keep
        // its leading zero.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", connector.configInfo!!.md5("a"))
    }
}
