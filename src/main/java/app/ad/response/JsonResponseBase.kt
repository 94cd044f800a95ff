/*
 * Holds the raw JSON that subclasses parse into typed fields.
 */
package app.ad.response

import org.json.JSONObject

abstract class JsonResponseBase {
    protected var responseJson: JSONObject? = null
}
