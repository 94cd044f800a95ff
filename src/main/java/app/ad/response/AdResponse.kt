/*
 * Parses an ad payload into markup, click URL, impression URL and background color, which are
 * read-only from outside. The constructor stores the JSON in the base field and parses it at once.
 * A null json or a missing "ad" object leaves every property null. The remaining keys are read but
 * not kept, yet a value of the wrong type still throws a JSONException out of the constructor.
 */
package app.ad.response

import org.json.JSONObject

class AdResponse(json: JSONObject?) : JsonResponseBase() {

    private var adObject: JSONObject? = null
    var adMarkup: String? = null
        private set
    var clickUrl: String? = null
        private set
    var impressionUrl: String? = null
        private set
    var backgroundColor: String? = null
        private set

    init {
        responseJson = json
        parseAd()
    }

    protected fun parseAd() {
        val json = responseJson ?: return
        if (!json.isNull("interval")) {
            json.getInt("interval")
        }
        if (!json.isNull("count")) {
            json.getInt("count")
        }
        // getJSONObject throws if "ad" holds something other than an object, so construction fails
        // instead of giving empty fields.
        if (!json.isNull("ad")) {
            adObject = json.getJSONObject("ad")
        }
        val ad = adObject
        if (ad != null) {
            if (!ad.isNull("adm")) {
                adMarkup = ad.getString("adm")
            }
            if (!ad.isNull("width")) {
                ad.getInt("width")
            }
            if (!ad.isNull("height")) {
                ad.getInt("height")
            }
            ad.isNull("drawtype")
            if (!ad.isNull("clk")) {
                clickUrl = ad.getString("clk")
            }
            if (!ad.isNull("imp")) {
                impressionUrl = ad.getString("imp")
            }
            if (!ad.isNull("img")) {
                ad.getString("img")
            }
            if (!ad.isNull("bgcolor")) {
                backgroundColor = ad.getString("bgcolor")
            }
            if (!ad.isNull("title")) {
                ad.getString("title")
            }
        }
    }

}
