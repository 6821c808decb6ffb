package app.net

import android.app.AlertDialog
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import io.qualetec.android.LoginActivity
import io.qualetec.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Asks for the authenticator code; Verify resends the login with it, and an error stays on the code field. */
fun showTotpPrompt(button: Button, activity: LoginActivity, email: String, password: String) {
    val code = EditText(activity).apply {
        setHint(R.string.totp_hint)
        inputType = InputType.TYPE_CLASS_NUMBER
    }
    val remember = CheckBox(activity).apply { setText(R.string.totp_remember) }
    val box = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(code)
        addView(remember)
    }
    val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.totp_title)
        .setView(box)
        .setPositiveButton(R.string.totp_verify, null)
        .setOnCancelListener { button.isEnabled = true }
        .show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        activity.scope.launch(Dispatchers.IO) {
            login(activity, email, password, code.text.toString().trim(), remember, button, code)
        }
    }
}
