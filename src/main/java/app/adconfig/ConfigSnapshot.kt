package app.adconfig

import org.json.JSONObject

class ConfigSnapshot {
    /**
     * Stays -1 until parseConfig fills a snapshot; then holds parse time in epoch milliseconds.
     */
    var fetchTime: Long = -1

    // Sections of the xcommon, xschedule, xnative and xsmart config data.
    var common: JSONObject? = null
    var schedule: JSONObject? = null
    var nativeConfig: JSONObject? = null
    var nativeRequestUrl: String? = null
    var smart: JSONObject? = null
    var smartRequestUrl: String? = null
}
