/*
 * Keeps the remote ad configuration for one media key. On construction it loads the JSON stored in
 * shared preferences into a ConfigSnapshot. When that copy is missing or older than its refresh
 * interval, it sends a GET request, and ConfigResponseHandler feeds the reply back through
 * applyConfig and putStoredLong. Stored values use keys of the form "name|mediaKey", so writers
 * and readers must agree on prefix and suffix. parseConfig builds a fresh snapshot and swaps it
 * into config only after every section has been read. The class also maps ad source ids to names,
 * keeps per-source class names in a second preferences file behind an in-memory cache, and
 * computes MD5 hex strings.
 */
package app.adconfig

import android.content.Context
import android.net.Uri
import app.advertising.HttpTask.HttpMethod
import app.advertising.HttpTask
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Hashtable
import org.json.JSONObject

class ConfigManager(
    val context: Context,
    private val environment: DeviceInfo
){
    /**
     * Holds the current snapshot; parseConfig replaces it as a whole instead of editing its
     * fields, so readers see either the old or the new sections, never a mix.
     */
    var config: ConfigSnapshot? = null
        private set
    /**
     * Class names under the same keys as the preference entries; only putAdClassName fills it, and
     * getAdClassName checks it before the preferences file.
     */
    private val cache = Hashtable<String, String>()

    init {
        // Set before refreshConfig so config is non-null after construction even when there is no
        // media key, no stored data or no successful parse.
        config = ConfigSnapshot()
        refreshConfig()
    }

    /**
     * Loads the stored config for the media key and requests a new one when none is stored or it has expired.
     */
    private fun refreshConfig() {
        // Without a media key nothing is loaded or requested, and config stays the empty snapshot.
        val mediaKey = environment.mediaKey ?: return

        val rawData: String? = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)
            .getString("config_data|$mediaKey", "")
        // The stored copy is parsed first, so a config is available while a newer one is fetched.
        if (!rawData.isNullOrEmpty()) {
            parseConfig(JSONObject(rawData))
        }
        val updateTime = getStoredLong(context, "config_data_utime", mediaKey)
        // Interval in seconds; values outside 1..3600 become 600, so a stored 0 or 7200 gives 600
        // while 300 stays 300.
        val configInterval = getStoredLong(context, "config_data_interval", mediaKey).let {
            if (it <= 0 || it > 3600) 600L else it
        }
        // Example: with interval 600 and a stored utime five minutes ago, now minus 600000 ms is
        // earlier than utime, so it returns without a request; after eleven minutes the request
        // goes out.
        if (rawData != "" && updateTime > 0 && updateTime > Date().getTime() - (configInterval * 1000)) {
            return
        }

        val apiKey = environment.mediaKey ?: return

        // Any exception here, such as a missing device field in buildRequestBuilder, drops the
        // request silently; the next construction tries again.
        try {
            val dataUrl = environment.url

            val params = buildRequestBuilder()
            params!!.appendQueryParameter("key", apiKey)

            if (dataUrl != null) {
                HttpTask(ConfigResponseHandler(this, apiKey)).execute(
                    dataUrl,
                    params,
                    HttpMethod.GET
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Reads the config sections into a new snapshot and marks the media key as initialized.
     */
    private fun parseConfig(json: JSONObject) {
        // fetchTime records when this parse ran, including parses of stored data, not when the
        // server produced the data.
        val newConfig = ConfigSnapshot()

        try {
            newConfig.fetchTime = Date().getTime()

            if (!json.isNull("xcommon")) {
                newConfig.common = json.getJSONObject("xcommon")
                newConfig.common?.let {
                    if (!it.isNull("config_url")) {
                        val configUrl = it.getString("config_url")
                    }
                    if (!it.isNull("click_url")) {
                        val clickUrl = it.getString("click_url")
                    }
                    if (!it.isNull("pkg_url")) {
                        val pkgUrl = it.getString("pkg_url")
                    }
                    if (!it.isNull("xad_date")) {
                        val xadDate = it.getString("xad_date")
                    }
                }
            }

            if (!json.isNull("xnative")) {
                newConfig.nativeConfig = json.getJSONObject("xnative")
                newConfig.nativeConfig?.let {
                    if (!it.isNull("request_url")) {
                        newConfig.nativeRequestUrl = it.getString("request_url")
                    }
                    if (!it.isNull("demo_url")) {
                        val demoUrl = it.getString("demo_url")
                    }
                    if (!it.isNull("inters_order")) {
                        val intersOrder = it.getInt("inters_order")
                    }
                    if (!it.isNull("banner_order")) {
                        val bannerOrder = it.getInt("banner_order")
                    }
                    if (!it.isNull("banner_time")) {
                        val bannerTime = it.getInt("banner_time")
                    }
                    if (!it.isNull("wifi_only")) {
                        val wifiOnly = it.getInt("wifi_only")
                    }
                }
            }

            if (!json.isNull("xsmart")) {
                newConfig.smart = json.getJSONObject("xsmart")
                newConfig.smart?.let {
                    if (!it.isNull("request_url")) {
                        newConfig.smartRequestUrl = it.getString("request_url")
                    }
                    if (!it.isNull("demo_url")) {
                        val demoUrl = it.getString("demo_url")
                    }
                    if (!it.isNull("inters_order")) {
                        val intersOrder = it.getInt("inters_order")
                    }
                    if (!it.isNull("banner_order")) {
                        val bannerOrder = it.getInt("banner_order")
                    }
                    if (!it.isNull("banner_time")) {
                        val bannerTime = it.getInt("banner_time")
                    }
                }
            }

            if (!json.isNull("xpreload")) {
                val preload = json.getJSONObject("xpreload")
                if (!preload.isNull("interval")) {
                    val interval = preload.getInt("interval")
                }
                if (!preload.isNull("check")) {
                    val check = preload.getInt("check")
                }
                if (!preload.isNull("display")) {
                    val display = preload.getInt("display")
                }
            }

            if (!json.isNull("xschedule")) {
                newConfig.schedule = json.getJSONObject("xschedule")
                newConfig.schedule?.let {
                    if(!it.isNull("inters_use")){
                        val intersUse = it.getInt("inters_use")
                    }
                    if(!it.isNull("banner_use")){
                        val bannerUse = it.getInt("banner_use")
                    }
                    if(!it.isNull("inters_daily_freq")){
                        val isDailyFreq = it.getString("inters_daily_freq") == "Y"
                    }
                }
            }

            // Reached only when every read above succeeded; a JSONException in any section keeps
            // the previous snapshot.
            config = newConfig

            // With no media key the snapshot is still swapped in, but the initialized flag is not
            // written.
            val mediaKey = environment.mediaKey ?: return
            val editor = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE).edit()
            editor.putBoolean("config_initialized|$mediaKey", true)
            editor.commit()
        } catch (e: Exception) {
        }
    }

    /**
     * Returns 0 when context is null or nothing is stored, which refreshConfig reads as never
     * fetched or as the default interval.
     */
    private fun getStoredLong(context: Context?, prefix: String, suffix: String): Long {
        return context?.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE)?.getLong(
            "$prefix|$suffix",
            0
        ) ?: 0
    }

    /**
     * True once parseConfig has succeeded for the key, in any instance, since the flag persists; a
     * null context gives false, a null key throws at the !! check.
     */
    fun isInitialized(context: Context?, key: String?): Boolean {
        key!!
        val value = context?.getSharedPreferences(
            "one.adconnection.sdk.info",
            Context.MODE_PRIVATE
        )?.getBoolean("config_initialized|$key", false) ?: false
        return value
    }

    fun md5(str: String): String? {
        return try {
            val md = MessageDigest.getInstance("MD5")
            md.update(str.toByteArray())
            val digest = md.digest()
            val hexString = StringBuffer()
            // Example: byte 0x0a gives 10+256=266, "10a", kept as "0a"; byte -1 gives 255+256=511,
            // "1ff", kept as "ff"; so each byte yields two digits and the result has 32
            // characters.
            for (i in digest.indices) {
                // The byte as 0..255 plus 0x100, in base 16 without its first digit
                hexString.append(Integer.toString((digest[i].toInt() and 0xff) + 0x100, 16).substring(1))
            }
            hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            null
        }
    }

    fun getAdSourceName(aid: String): String? {
        // Starting from "" makes the result "" for an unmatched aid, so it is never null; "700"
        // gives "CUSTOM0".
        var asname: String? = ""
        when (aid) {
            "700" -> asname += "CUSTOM0"
            "701" -> asname += "CUSTOM1"
            "702" -> asname += "CUSTOM2"
            "703" -> asname += "CUSTOM3"
            "704" -> asname += "CUSTOM4"
            "8" -> asname += "COUPANG"
            "711" -> asname += "HOUSE"
        }
        return asname
    }

    fun getAdClassName(context: Context?, mediaKey: String, aid: String): String? {
        return try {
            // These aids return "" at once without any lookup; the return leaves the whole
            // function from inside the try.
            when (aid) {
                "7", "-1", "711" -> return ""
            }
            // Example: mediaKey "m1" and aid "701" give "ad_class_m1_CUSTOM1"; an unmatched aid
            // gives a key ending in "_".
            val key = "ad_class_${mediaKey}_${getAdSourceName(aid)}"

            // A cache hit wins over the preferences; values read from the file are not added to
            // the cache, so each miss reads the file again.
            if (cache.containsKey(key)) cache[key]
            else {
                context?.getSharedPreferences("one.adconnection", Context.MODE_PRIVATE)?.getString(key, "") ?: ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * name must be the source name such as "CUSTOM1", not the aid, because getAdClassName builds
     * its key from getAdSourceName; the cache is updated even when context is null.
     */
    fun putAdClassName(context: Context?, mediaKey: String, name: String, classname: String) {
        try {
            cache["ad_class_${mediaKey}_${name}"] = classname
            if (context != null) {
                val editor = context.getSharedPreferences("one.adconnection", Context.MODE_PRIVATE).edit()
                editor.putString("ad_class_${mediaKey}_${name}", classname)
                editor.commit()
            }
        } catch (e: Exception) {
            return
        }
    }

    /**
     * Fields from environment.info are read with getString, which throws JSONException when a key
     * is missing; refreshConfig catches that and sends nothing.
     */
    fun buildRequestBuilder(): Uri.Builder? {
        val builder = Uri.Builder()
        builder.appendQueryParameter("udid", environment.getUdidValue())
        builder.appendQueryParameter("ty", "A")
        builder.appendQueryParameter("ver", "a_1.0.0")
        builder.appendQueryParameter("os", environment.info?.getString("os"))
        builder.appendQueryParameter("mo", environment.info?.getString("mo"))
        builder.appendQueryParameter("br", environment.info?.getString("br"))
        builder.appendQueryParameter("tm", environment.info?.getString("tm"))
        builder.appendQueryParameter("agent", environment.info?.getString("agent"))
        return builder
    }

    companion object {
        @JvmStatic
        fun applyConfig(manager: ConfigManager, json: JSONObject) {
            // Lets ConfigResponseHandler run the private parseConfig.
            manager.parseConfig(json)
        }

        @JvmStatic
        fun putStoredLong(
            manager: ConfigManager,
            context: Context?,
            prefix: String,
            suffix: String,
            value: Long
        ) {
            // Writes under "prefix|suffix", the same key getStoredLong reads; a null context skips
            // the write.
            if (context != null) {
                val editor = context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE).edit()
                editor.putLong("$prefix|$suffix", value)
                editor.commit()
            }
        }
    }
}
