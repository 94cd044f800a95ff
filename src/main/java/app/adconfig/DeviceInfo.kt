/*
 * Works out a device identifier and a JSON description of the device, both kept in
 * SharedPreferences "one.adconnection.sdk.info". The constructor runs loadUdid, then loadInfo,
 * then logLocale. The identifier is read first from the stored "gaid" key; if that is missing it
 * comes from AdvertisingIdFetcher through a PageLogListener. That listener saves any non-null id
 * back under "gaid". For a null id it falls back to a persisted random hex id. loadInfo gathers OS
 * release, model, brand, carrier and WebView user agent, stores them under "ext" and keeps them in
 * info.
 */
package app.adconfig

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebView
import androidx.core.content.edit
import app.adlistener.PageLogListener
import app.advertising.AdvertisingIdFetcher
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID

class DeviceInfo(context : Context) {

    // The system property adconnection.url points the SDK at another config address.
    val url = System.getProperty("adconnection.url", "https://adserver.example/api/gw/request/v1")

    /**
     * Stays null until setMediaKey is called; outside code can read it but not assign it directly.
     */
    var mediaKey : String? = null
        private set


    /**
     * Set only by loadUdid or its listener, so it is null until the cached value is found or the
     * listener's onLog runs.
     */
    var udid : String? =null
        private set
    /**
     * Replaced as a whole by loadInfo; holds the last device description built.
     */
    var info : JSONObject? = null
        private set


    init {

        loadUdid(context)

        loadInfo(context)

        logLocale(context)

    }

    private fun loadUdid(ctx: Context?) {


        // Every path that sets udid goes through onLog, including the cached path below, so the
        // value is always rewritten under "gaid".
        val listener: PageLogListener = object : PageLogListener {
            override fun onLog(s: String?) {
                udid = s
                if (udid != null) {

                    // commit = true writes synchronously, so the id is on disk before onLog
                    // returns and a later DeviceInfo takes the cached path.
                    ctx?.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)?.edit(commit = true) {
                        putString(
                            "gaid",
                            udid!!
                        )
                    }
                } else {
                    var context = ctx
                    // The fallback is read or generated only once per process; after that the
                    // static advertisingId is reused.
                    if (AdvertisingIdFetcher.advertisingId == null) {
                        try {
                            // Reads the prefs of the package named here so the id can be shared
                            // with it; if that package is absent, context stays as ctx and this
                            // app's own "openudid_prefs" is used.
                            context = context!!.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY)
                        } catch (e: PackageManager.NameNotFoundException) {
                            // silently fail
                        }
                        val prefs = context!!.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE)
                        var id: String? = prefs.getString("openudid", null)
                        if (null == id) {
                            // Generate a pseudo-random number and convert it to an hex string.
                            val openUDID = UUID.randomUUID().toString()
                            var m: MessageDigest? = null
                            try {
                                m = MessageDigest.getInstance("MD5")
                            } catch (e: NoSuchAlgorithmException) {
                                e.printStackTrace()
                            }
                            // MD5 of the random UUID string gives 16 bytes, each written as two
                            // hex digits, so the id is 32 uppercase hex characters.
                            m!!.update(openUDID.toByteArray(), 0, openUDID.length)
                            val dig: ByteArray = m.digest()
                            var hexString = ""
                            for (b: Byte in dig) {
                                // Masking turns the signed byte into 0..255, e.g. byte -1 becomes
                                // 255 and prints "ff" rather than a negative value.
                                val x: Int = b.toInt() and 0xFF
                                // Pads single-digit values: 0x0A gives "a", padded to "0a", and
                                // uppercased later to "0A".
                                if (x <= 0x0F) {
                                    hexString += "0"
                                }
                                hexString += Integer.toHexString(x)
                            }
                            AdvertisingIdFetcher.advertisingId = hexString.uppercase(Locale.getDefault())
                            // Store the OpenUDID, now it's persistent
                            val editor = prefs.edit()
                            editor.putString("openudid", AdvertisingIdFetcher.advertisingId)
                            editor.commit()
                        } else {
                            AdvertisingIdFetcher.advertisingId = id
                        }
                    }
                    udid = AdvertisingIdFetcher.advertisingId
                }
            }
            // Warnings are ignored, so a failed fetch leaves udid unchanged.
            override fun onWarn(s: String?) {}
        }

        // The "" default makes a missing key and an empty stored value both take the fetcher path.
        val v = ctx?.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)?.getString("gaid","")
        if (v != null && v != "") {
            udid = v
            listener.onLog(udid)
        }else{
            // With a null context neither path runs and udid stays null.
            if (ctx != null) {
                AdvertisingIdFetcher.load(ctx,listener)
            }
        }


    }

    fun setMediaKey(mediaKey: String) {
        this.mediaKey = mediaKey

    }


    /**
     * The JVM name differs because the mediaKey property already generates a getter with the Java
     * name getMediaKey.
     */
    @JvmName("getMediaKey1")
    fun getMediaKey(): String? {
        return mediaKey
    }


    @JvmName("getUdid1")
    fun getUdidValue(): String?{
        return udid
    }


    fun loadInfo(context: Context) {

        val mShared = context?.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
        // A missing key gives "", which JSONObject rejects; the exception is swallowed and info
        // keeps its old value.
        val json = mShared?.getString("ext", "")
        try {
            info =JSONObject(json)
        } catch (e: Exception) {
            // missing or malformed stored info is ignored
        }

        val obj = JSONObject()
        try {
            obj.put("os", Build.VERSION.RELEASE)
            obj.put("mo", Build.MODEL)
            obj.put("br",Build.BRAND)

            // The inner try lets a carrier lookup failure drop only "tm" while keeping os, mo and
            // br.
            try {
                val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                val carrierNM = tm.networkOperatorName
                obj.put("tm", carrierNM)
            } catch (e: java.lang.Exception) {
            }
        } catch (e: Exception) {
        }


        try {
            // A throwaway WebView is created only to read its default user agent; any failure
            // leaves "agent" out of obj.
            val view = WebView(context)
            val userAgent = view.settings.userAgentString
            view.destroy()
            obj.put("agent", userAgent)

        } catch (e: java.lang.Exception) {
        }

        try {
            context?.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)?.edit(commit = true) {
                putString("ext", obj.toString())
            }

        } catch (e: java.lang.Exception) {
        }


        // info ends up as the freshly built object whatever was parsed from "ext" above.
        info = obj
    }

    /**
     * Renamed on the JVM for the same clash with the info property's generated getter.
     */
    @JvmName("getInfo1")
    fun getInfo(): JSONObject? {
        return info
    }


    fun logLocale(context: Context) {
        val locale: Locale = context.resources.configuration.locale
        val language: String = locale.language
    }




}
