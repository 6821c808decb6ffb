package app.net

import android.app.AlertDialog
import io.qualetec.android.MainActivity
import io.qualetec.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Asks the user to agree to the terms; Accept records the agreement at the backend. */
fun showTosAgreementDialog(activity: MainActivity) {
    AlertDialog.Builder(activity)
        .setTitle(R.string.tos_title)
        .setMessage(R.string.tos_message)
        .setCancelable(false)
        .setPositiveButton(R.string.tos_accept) { _, _ -> activity.scope.launch(Dispatchers.IO) { runTosAccept(activity) } }
        .show()
}
