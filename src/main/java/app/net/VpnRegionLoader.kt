package app.net

import android.view.View
import android.widget.ArrayAdapter
import io.qualetec.android.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the sub-country regions (states/provinces) for [countryCode] into
 * [MainActivity.regionNodes] and rebuilds the region spinner. Keeps the previously
 * selected region selected when it is still listed after the reload.
 */
class VpnRegionLoader(private val activity: MainActivity, private val countryCode: String) {
    suspend operator fun invoke() {
        try {
            val token = activity.prefs.getToken() ?: return
            val nodes = activity.regionNodes
            // Read before nodes is cleared, since the spinner position indexes the old list.
            val previousSelectedCode = nodes.getOrNull(activity.vpnRegionSpinner.selectedItemPosition)?.code
            val arr = withContext(Dispatchers.IO) { activity.fetchRegions(countryCode, token) }
            nodes.clear()
            val labels = mutableListOf<String>()
            val anyLabel = "\uD83C\uDFD9\uFE0F Any State/Province"
            // Index 0 is always "Any" with a null code, so selecting it is never restored and the
            // spinner stays there.
            nodes.add(CountryNode(null, anyLabel))
            labels.add(anyLabel)
            // A null response leaves only "Any", which hides the selector.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val r = arr.optJSONObject(i) ?: continue
                    val code = r.optString("code")
                    val count = r.optInt("count")
                    // optInt would turn JSON null into 0, so a missing latency stays null.
                    val bestLatencyMs = if (r.isNull("best_latency_ms")) null else r.optInt("best_latency_ms")
                    val label = "${activity.stateDisplayName(code)} ($count)${activity.latencyBadge(bestLatencyMs)}"
                    nodes.add(CountryNode(code, label))
                    // Nodes and labels grow in step, so a spinner position also indexes nodes.
                    labels.add(label)
                }
            }
            val spinner = activity.vpnRegionSpinner
            spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
            // Show the region selector only when there is at least one region besides "Any".
            val visible = labels.size > 1
            spinner.visibility = if (visible) View.VISIBLE else View.GONE
            activity.vpnRegionLabel.visibility = if (visible) View.VISIBLE else View.GONE
            if (previousSelectedCode != null) {
                val idx = nodes.indexOfFirst { it.code == previousSelectedCode }
                if (idx >= 0) spinner.setSelection(idx)
            }
        } catch (e: Exception) {
            // Failures are ignored.
        }
    }
}
