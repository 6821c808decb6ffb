package io.qualetec.android

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.net.runLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The sign-in screen. */
class LoginActivity : Activity() {
    lateinit var prefs: Prefs
    val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(R.layout.activity_login)
        val button = findViewById<Button>(R.id.loginButton)
        button.setOnClickListener {
            button.isEnabled = false
            val email = findViewById<EditText>(R.id.email).text.toString().trim()
            val password = findViewById<EditText>(R.id.password).text.toString()
            scope.launch(Dispatchers.IO) { runLogin(button, this@LoginActivity, email, password) }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** POSTs [body] as JSON; a non-2xx reply throws with the reply body as message. */
    fun sendJson(url: String, body: JSONObject): JSONObject = httpJson(url, null, body)

    /** POSTs [body] with the Bearer [token] and returns the registered device's id. */
    fun sendRequest(url: String, body: JSONObject, token: String): String = httpJson(url, token, body).getString("id")
}
