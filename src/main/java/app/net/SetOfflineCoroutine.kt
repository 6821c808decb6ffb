/*
 * Reports this device offline; missing prefs or any errors are ignored.
 */
package app.net

import io.qualetec.android.MainActivity

suspend fun setOffline(activity: MainActivity) { try { activity.api.updateStatus(activity.prefs.token!!, activity.prefs.deviceId!!, "offline") } catch (e: Exception) {} }
