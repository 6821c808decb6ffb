package io.qualetec.android

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.net.CountryNode
import app.net.TaxInfoLoader
import app.net.VpnRegionLoader
import app.net.checkTosAgreement
import app.net.refreshVpnPlan
import app.net.setOffline
import app.net.setOnline
import app.net.submitTaxInfo
import io.qualetec.android.service.ProxyService
import io.qualetec.android.service.VpnTunnelService
import io.qualetec.android.ui.QualetecGlobeView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** The main screen: VPN panel, bandwidth sharing, tax form and the globe. Opens sign-in when there is no token. */
class MainActivity : Activity() {
    lateinit var prefs: Prefs
    lateinit var api: DeviceApi
    val scope = MainScope()
    lateinit var vpnPlanBadge: TextView
    lateinit var vpnCredits: TextView
    lateinit var vpnUsage: TextView
    lateinit var vpnCap: TextView
    lateinit var vpnCountrySpinner: Spinner
    lateinit var vpnRegionSpinner: Spinner
    lateinit var vpnRegionLabel: TextView
    lateinit var globe: QualetecGlobeView
    var cachedMbUsed = 0f
    val regionNodes = mutableListOf<CountryNode>()
    private var regionLoad: Job? = null
    private var vpnOn = false
    private var sharing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        api = DeviceApi(prefs)
        setContentView(R.layout.activity_main)
        vpnPlanBadge = findViewById(R.id.vpnPlanBadge)
        vpnCredits = findViewById(R.id.vpnCredits)
        vpnUsage = findViewById(R.id.vpnUsage)
        vpnCap = findViewById(R.id.vpnCap)
        vpnCountrySpinner = findViewById(R.id.vpnCountrySpinner)
        vpnRegionSpinner = findViewById(R.id.vpnRegionSpinner)
        vpnRegionLabel = findViewById(R.id.vpnRegionLabel)
        globe = findViewById(R.id.globe)
        vpnCountrySpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            resources.getStringArray(R.array.vpn_countries))
        vpnCountrySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = refreshVpnNodes()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        findViewById<Button>(R.id.vpnConnect).setOnClickListener { toggleVpn(it as Button) }
        findViewById<Button>(R.id.proxyShare).setOnClickListener { toggleSharing(it as Button) }
        findViewById<Button>(R.id.taxSubmit).setOnClickListener {
            it.isEnabled = false
            val fields = listOf(R.id.taxFullName, R.id.taxCountry, R.id.taxIdType, R.id.taxIdNumber)
                .map { id -> findViewById<EditText>(id).text.toString().trim() }
            scope.launch(Dispatchers.IO) { submitTaxInfo(this@MainActivity, fields[0], fields[1], fields[2], fields[3]) }
        }
    }

    override fun onResume() {
        super.onResume()
        if (prefs.token == null) {
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        scope.launch(Dispatchers.IO) { checkTosAgreement(this@MainActivity) }
        scope.launch(Dispatchers.IO) { TaxInfoLoader(this@MainActivity).load() }
        scope.launch { refreshVpnPlan(this@MainActivity) }
        scope.launch(Dispatchers.IO) { setOnline(this@MainActivity) }
        globe.setBackendBaseUrl(prefs.backendUrl)
        globe.setRenderingEnabled(true)
    }

    override fun onStop() {
        super.onStop()
        globe.setRenderingEnabled(false)
        if (prefs.token != null) scope.launch(Dispatchers.IO) { setOffline(this@MainActivity) }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** GETs the subscription: plan, credits in GB and used bytes. */
    fun fetchVpnPlanData(url: String, token: String): Triple<String, String, Long> {
        val json = httpJson("$url/api/subscriptions/my", token)
        return Triple(json.optString("plan", "free"), json.optString("credits_gb", "0"), json.optLong("usage_bytes"))
    }

    suspend fun fetchRegions(country: String, token: String): JSONArray? = app.net.fetchRegions(this, country, token)

    fun stateDisplayName(code: String): String = STATE_NAMES[code] ?: code

    fun latencyBadge(ms: Int?): String = when {
        ms == null -> ""
        ms < 80 -> " \uD83D\uDFE2 $ms ms"
        ms < 200 -> " \uD83D\uDFE1 $ms ms"
        else -> " \uD83D\uDD34 $ms ms"
    }

    /** Performance mode is offered on the premium plan only. */
    fun updatePerformanceModeVisibility() {
        findViewById<View>(R.id.performanceMode).visibility = if (prefs.vpnPlan == "premium") View.VISIBLE else View.GONE
    }

    /** Reloads the regions of the selected country, replacing a load still under way; the free and basic plans have no region choice. */
    fun refreshVpnNodes() {
        val plan = prefs.vpnPlan
        val country = vpnCountrySpinner.selectedItem as? String ?: return
        if (plan == "free" || plan == "basic") return
        regionLoad?.cancel()
        regionLoad = scope.launch { VpnRegionLoader(this@MainActivity, country)() }
    }

    private fun toggleVpn(button: Button) {
        if (vpnOn) {
            stopService(Intent(this, VpnTunnelService::class.java))
            vpnOn = false
            button.setText(R.string.vpn_connect)
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) startActivityForResult(consent, REQUEST_VPN) else onActivityResult(REQUEST_VPN, RESULT_OK, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_VPN || resultCode != RESULT_OK) return
        val region = regionNodes.getOrNull(vpnRegionSpinner.selectedItemPosition)?.code
        startService(Intent(this, VpnTunnelService::class.java)
            .putExtra(VpnTunnelService.EXTRA_COUNTRY, vpnCountrySpinner.selectedItem as String)
            .putExtra(VpnTunnelService.EXTRA_REGION, region))
        vpnOn = true
        findViewById<Button>(R.id.vpnConnect).setText(R.string.vpn_disconnect)
    }

    private fun toggleSharing(button: Button) {
        val intent = Intent(this, ProxyService::class.java)
        if (sharing) startService(intent.setAction(ProxyService.ACTION_STOP)) else startForegroundService(intent)
        sharing = !sharing
        button.setText(if (sharing) R.string.proxy_stop else R.string.proxy_share)
    }

    companion object {
        const val REQUEST_VPN = 1
        private val STATE_NAMES = mapOf("CA" to "California", "NY" to "New York", "TX" to "Texas",
            "BE" to "Berlin", "BY" to "Bavaria", "NH" to "North Holland", "TK" to "Tokyo")
    }
}

/** The device's presence at the backend. */
class DeviceApi(private val prefs: Prefs) {
    fun updateStatus(token: String, deviceId: String, status: String) {
        httpJson("${prefs.backendUrl}/api/devices/${URLEncoder.encode(deviceId, "UTF-8")}/status", token,
            JSONObject().put("status", status))
    }
}
