/*
 * Reports this device online; missing prefs or any errors are ignored.
 */
package app.net

import io.qualetec.android.MainActivity

suspend fun setOnline(activity: MainActivity) { try { activity.api.updateStatus(activity.prefs.token!!, activity.prefs.deviceId!!, "online") } catch (e: Exception) {} }
