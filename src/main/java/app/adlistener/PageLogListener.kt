/*
 * Callbacks receiving log and warning messages; either message may be null.
 */
package app.adlistener

interface PageLogListener {
    fun onLog(message: String?)
    fun onWarn(message: String?)
}
