// Stand-in for androidx.core's SharedPreferences.edit extension, which is not served here;
// compiled with the SDK's main code.
package androidx.core.content

import android.content.SharedPreferences

/**
 * Runs action on a new editor, then writes it at once with commit = true, or in the background.
 */
inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
