/*
 * Turns the config server's reply for one media key into stored state. A reply with result "0" and
 * a data object is applied to the manager's snapshot. Then the raw data text, the snapshot's fetch
 * time and the refresh interval are written to preferences, so the next ConfigManager can skip its
 * request. Any other reply, or a warning, leaves stored data untouched.
 */
package app.adconfig

import android.content.Context
import app.adlistener.PageLogListener
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the config fetch response for one media key.
 */
class ConfigResponseHandler internal constructor(
    private val manager: ConfigManager,
    private val mediaKey: String
) : PageLogListener {

    override fun onLog(s: String?) {
        try {
            val jsonObject = JSONObject(s)
            // Both conditions are needed; an error result or a null data field skips applying and
            // storing.
            if ("0" == jsonObject.getString("result") && !jsonObject.isNull("data")) {
                val data = jsonObject.getJSONObject("data")
                ConfigManager.applyConfig(manager, data)
                var interval: Int

                try {
                    // Falls back to 600 seconds when interval is missing or not an integer;
                    // refreshConfig later treats values outside 1..3600 as 600.
                    interval = data.getInt("interval")
                } catch (e: Exception) {
                    interval = 600
                }

                 try {
                     val dataText = jsonObject.getString("data")
                     val editor = manager.context.getSharedPreferences("one.adconnection.sdk.info", Context.MODE_PRIVATE).edit()
                     editor.putString("config_data|$mediaKey", dataText)
                     editor.commit()
                     // When applyConfig succeeded, this fetchTime is the moment it ran, and
                     // refreshConfig compares it against the interval.
                     ConfigManager.putStoredLong(
                         manager,
                         manager.context,
                         "config_data_utime",
                         mediaKey,
                         manager.config!!.fetchTime
                     )
                     ConfigManager.putStoredLong(
                         manager,
                         manager.context,
                         "config_data_interval",
                         mediaKey,
                         interval.toLong()
                     )
                 } catch (e: JSONException) {
                 }
            }
        } catch (e: JSONException) {
        }
    }

    override fun onWarn(errorMsg: String?) {
    }
}
