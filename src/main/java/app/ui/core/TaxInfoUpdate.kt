package app.ui.core

import android.widget.EditText
import io.qualetec.android.MainActivity
import io.qualetec.android.R
import org.json.JSONObject

/** Fills the tax form with the stored tax info. */
fun taxInfoUpdate(activity: MainActivity, json: JSONObject) {
    mapOf(R.id.taxFullName to "full_name", R.id.taxCountry to "country", R.id.taxIdType to "id_type", R.id.taxIdNumber to "id_number")
        .forEach { (id, key) -> activity.findViewById<EditText>(id).setText(json.optString(key)) }
}
