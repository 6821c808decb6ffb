/*
 * Fetches the user's plan, credit balance and byte usage on the IO dispatcher. It then stores the
 * plan, fills the VPN panel's badge, credits, usage and cap, sets the selector state for the plan,
 * and finally refreshes performance mode visibility and the node list.
 */
package app.net

import android.view.View
import io.qualetec.android.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads plan, credits and used bytes, then updates the cached plan and the VPN panel
internal suspend fun refreshVpnPlan(activity: MainActivity) {
    // Any Exception from the fetch or the view updates is discarded, so the panel keeps the values
    // it already shows.
    try {
        // Without a stored token, nothing is fetched or changed.
        val token = activity.prefs.getToken() ?: return
        // Only the network call runs on the IO dispatcher; the view updates below run after it on
        // the caller's context.
        val (plan, creditsGb, usageBytes) = withContext(Dispatchers.IO) {
            activity.fetchVpnPlanData(activity.prefs.getBackendUrl(), token)
        }

        activity.prefs.setVpnPlan(plan)

        val planLabel = plan.replaceFirstChar { it.uppercase() }
        activity.vpnPlanBadge.text = planLabel
        activity.vpnCredits.text = "$creditsGb GB"

        // Dividing by 1048576 (1024 squared) turns bytes into MB. For example, 2147483648 bytes
        // gives 2048 MB, which is above 1000 and so shows as 2.0 GB.
        val usageMb = usageBytes / 1048576.0
        activity.cachedMbUsed = usageMb.toFloat()
        activity.vpnUsage.text = if (usageMb > 1000) {
            String.format("%.1f GB", usageMb / 1024)
        } else {
            String.format("%.0f MB", usageMb)
        }

        activity.vpnCap.text = when (plan) {
            "premium" -> "∞"
            "basic" -> "30 GB"
            else -> "1 GB"
        }

        // Plan-based country/region lock
        if (plan == "free") {
            activity.vpnCountrySpinner.isEnabled = false
            activity.vpnCountrySpinner.alpha = 0.4f
            activity.vpnRegionSpinner.visibility = View.GONE
            activity.vpnRegionLabel.visibility = View.GONE
        } else if (plan == "basic") {
            activity.vpnCountrySpinner.isEnabled = true
            activity.vpnCountrySpinner.alpha = 1.0f
            activity.vpnRegionSpinner.visibility = View.GONE
            activity.vpnRegionLabel.visibility = View.GONE
        } else {
            // Any other plan: enable the country selector
            activity.vpnCountrySpinner.isEnabled = true
            // For other plans, the region spinner and label keep whatever visibility they already
            // had.
            activity.vpnCountrySpinner.alpha = 1.0f
        }

        activity.updatePerformanceModeVisibility()

        activity.refreshVpnNodes()
    } catch (e: Exception) {}
}
