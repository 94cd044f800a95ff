/*
 * Performs one HTTP request on a worker thread and reports the outcome to a PageLogListener.
 * execute stores url, params and method and then hands the task to TaskExecutor, so run depends on
 * execute having been called first. The query string comes from the encoded query of params. GET
 * appends it to the URL; POST writes it as the body. A 200 response body goes to onLog; any other
 * code or an exception goes to onWarn. Afterwards complete frees the executor slot.
 */
package app.advertising

import android.net.Uri
import app.adlistener.PageLogListener
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * With a null callback the request still runs but its result and warnings are dropped.
 */
class HttpTask(private var callback: PageLogListener?) : Runnable {

    enum class HttpMethod {
        POST, GET
    }

    private var url: String? = null
    private var params: Uri.Builder? = null
    private var method: HttpMethod? = null

    override fun run() {
        var result = ""
        try {
            var qstring: String? = null
            if (params != null) {
                if (params!!.build() != null) {
                    qstring = params!!.build().encodedQuery
                }
            }

            var u = url
            // For url "a?x=1" and query "y=2" this gives "a?x=1&y=2"; for url "a" it gives
            // "a?y=2". A "?" at index 0 does not count.
            if (qstring != null && qstring != "") {
                u = if (url!!.indexOf("?") > 0)
                    "$u&$qstring"
                else
                    "$u?$qstring"
            }
            val conn: HttpURLConnection
            if (method == HttpMethod.GET) {
                // the query is sent as part of the URL
                conn = URL(u).openConnection() as HttpURLConnection
                // Both timeouts are 1000 ms, so a slow server ends in an exception reported
                // through onWarn.
                conn.readTimeout = 1000
                conn.connectTimeout = 1000
                conn.requestMethod = "GET"
            } else if (method == HttpMethod.POST) {
                // the query is sent as the request body
                conn = URL(url).openConnection() as HttpURLConnection
                conn.readTimeout = 1000
                conn.connectTimeout = 1000
                conn.requestMethod = "POST"
                conn.doInput = true
                conn.doOutput = true
                val ostream = conn.outputStream
                val writer = BufferedWriter(OutputStreamWriter(ostream, "UTF-8"))
                writer.write(qstring)
                writer.flush()
                writer.close()
                ostream.close()
            } else {
                return
            }
            // Reading the code sends the request if needed and waits for the response.
            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val `in` = BufferedReader(InputStreamReader(conn.inputStream))
                var line: String? = `in`.readLine()
                while (line != null) {
                    // Lines are joined with no separator, so a body "a\nb" reaches onLog as "ab".
                    result += line
                    line = `in`.readLine()
                }
                `in`.close()

                if (callback != null) {
                    callback!!.onLog(result)
                }
            } else {

                if (callback != null) {
                    callback!!.onWarn("responseCode : $responseCode")
                }
            }
        } catch (e: Exception) {
            if (callback != null) {
                callback!!.onWarn(e.toString())
            }
        }

        // Lets TaskExecutor drop this task from its running list and start the next pending one.
        TaskExecutor.instance.complete(this)
    }

    fun execute(url: String?, params: Uri.Builder?, method: HttpMethod?) {
        this.url = url
        this.params = params
        this.method = method

        // Returns at once; callbacks later arrive on the executor's thread, not the caller's.
        TaskExecutor.instance.enqueue(this)
    }

}
