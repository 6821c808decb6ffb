package io.qualetec.android

import android.app.Activity
import android.os.Looper
import io.qualetec.stubs.Stubs
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app's activities as Android would: a started activity goes on top (the singleTask MainActivity is
 * brought back instead, over the ones above it), a finished one comes off and the one beneath resumes.
 */
class AppHost {
    private val stack = mutableListOf<ActivityController<out Activity>>()
    val top: Activity get() = stack.last().get()

    fun launch(): AppHost = apply {
        stack += Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Idles the main looper until [done] holds (activity changes followed), or fails after 10 s. */
    fun until(done: () -> Boolean): AppHost = apply {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            settle()
        }
    }

    fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val current = stack.lastOrNull() ?: return
            if (next != null) {
                val existing = stack.find { it.get().javaClass.name == next.component!!.className && it.get() is MainActivity }
                if (existing == null) {
                    if (!current.get().isFinishing) current.pause().stop()
                    val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                    stack += Robolectric.buildActivity(type, next).setup()
                } else {
                    while (stack.last() !== existing) stack.removeAt(stack.lastIndex).pause().stop().destroy()
                    existing.newIntent(next).restart().resume()
                }
            } else if (current.get().isFinishing && stack.size > 1) {
                stack.removeAt(stack.lastIndex).pause().stop().destroy()
                stack.last().restart().resume()
            } else return
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** Signs [email] in at the backend stand-in as the app does, stores the session in Prefs and returns the device id. */
fun Stubs.signIn(email: String): String {
    val body = JSONObject().put("email", email).put("password", backend.account(email).getString("password"))
    val token = httpJson("${backend.url}/api/auth/login", null, body).getString("token")
    val prefs = Prefs(RuntimeEnvironment.getApplication())
    prefs.token = token
    prefs.deviceId = httpJson("${backend.url}/api/devices/register", token, JSONObject()).getString("id")
    return prefs.deviceId
}
