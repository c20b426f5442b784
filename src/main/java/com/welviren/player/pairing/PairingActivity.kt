/*
 * Shows this device's pairing code and keeps contacting the server until it reports the device as
 * registered, then opens the player with the returned token. onCreate loads or creates the code,
 * draws the layout and starts a coroutine that first tries to restore a saved session and
 * otherwise runs waitForRegistration. That loop announces the device through registerDevice at
 * most once per announce interval and polls getPairingStatus every poll interval. A "registered"
 * reply carrying both token and device from either call goes through onRegistered and then
 * goToPlayer. Configuration changes rebuild the layout in place and keep the last status text.
 */
package com.welviren.player.pairing

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.welviren.player.BuildConfig
import com.welviren.player.MainActivity
import com.welviren.player.R
import com.welviren.player.databinding.ActivityPairingBinding
import com.welviren.player.hardware.HardwareInfoCollector
import com.welviren.player.network.DeviceResponse
import com.welviren.player.network.NetworkModule
import com.welviren.player.network.RegisterDeviceRequest
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import retrofit2.HttpException

class PairingActivity : AppCompatActivity() {

    companion object {
        /** Delay between pairing status polls. */
        private const val POLL_INTERVAL_MS = 5_000L
        /** Minimum time between two register announces. */
        private const val ANNOUNCE_INTERVAL_MS = 45_000L
    }

    private var binding: ActivityPairingBinding? = null
    /**
     * Set by showPairingUi; guards the status-text updates inside waitForRegistration.
     */
    private var showingPairingUi = false
    private var pairingCode: String = ""
    /** Last status shown before a rotation rebind. */
    private var lastStatusText: CharSequence = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pairingCode = DeviceRegistration.loadOrCreatePairingCode(this)
        bindPairingLayout()
        // Runs in lifecycleScope, so the restore attempt and the polling loop stop when the
        // activity is destroyed.
        lifecycleScope.launch {
            val restored = DeviceRegistration.tryRestoreSession(this@PairingActivity)
            if (restored != null) {
                goToPlayer(restored.deviceJwt)
                return@launch
            }
            waitForRegistration()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Captured before rebinding because showPairingUi resets the status to the waiting text.
        // If there is no binding yet, the previously saved value is kept.
        lastStatusText = binding?.statusText?.text ?: lastStatusText
        bindPairingLayout()
    }

    private fun bindPairingLayout() {
        val b = ActivityPairingBinding.inflate(layoutInflater)
        binding = b
        setContentView(b.root)
        b.versionText.text = "v${BuildConfig.VERSION_NAME}"
        showPairingUi()
        // Re-applies the captured status after showPairingUi's reset. A blank value means nothing
        // was captured, so the waiting text stays.
        if (lastStatusText.isNotBlank()) {
            b.statusText.text = lastStatusText
        }
    }

    private fun showPairingUi() {
        showingPairingUi = true
        pairingCode = DeviceRegistration.loadOrCreatePairingCode(this)
        binding!!.codeDisplay.text = formatCode(pairingCode)
        binding!!.contentGroup.visibility = View.VISIBLE
        binding!!.statusText.text = getString(R.string.pairing_waiting)
    }

    /**
     * For example, "123456" becomes "123 456". Codes of any other length are shown unchanged.
     */
    private fun formatCode(code: String): String =
        if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3)}" else code

    private suspend fun waitForRegistration() {
        var lastAnnounceAt = 0L
        var announced = false
        // Exits when lifecycleScope is cancelled, or earlier through the returns after a
        // successful registration.
        while (lifecycleScope.coroutineContext.isActive) {
            try {
                val now = System.currentTimeMillis()
                // The first pass always announces. After an announce at t=0, the polls at 5, 10, …
                // s do not announce again until a pass finds at least 45 000 ms elapsed.
                val shouldAnnounce =
                    !announced || (now - lastAnnounceAt >= ANNOUNCE_INTERVAL_MS)

                if (shouldAnnounce) {
                    // Register this device with its pairing code and hardware details.
                    val hw = HardwareInfoCollector.collect(this)
                    val reg = NetworkModule.api.registerDevice(
                        RegisterDeviceRequest(
                            pairingCode = pairingCode,
                            hostname = hw.hostname,
                            os = "Android",
                            osVersion = hw.osVersion,
                            cpu = hw.cpuModel,
                            ramGb = hw.ramGb.toInt(),
                            storageGb = hw.storageGb,
                            storageFreeGb = hw.storageFreeGb,
                            screenResolution = hw.screenResolution,
                            playerVersion = BuildConfig.VERSION_NAME,
                            serialNumber = hw.serialNumber,
                            macAddress = hw.macAddress,
                            ipAddress = hw.ipAddress,
                            orientation = "landscape",
                        ),
                    )
                    // Reached only if registerDevice returned. A failed first announce leaves
                    // announced false, so the next pass tries again.
                    announced = true
                    lastAnnounceAt = now

                    val token = reg.token
                    val device = reg.device
                    if (reg.status == "registered" && token != null && device != null) {
                        // Uses expiresInSeconds when present and falls back to expiresIn.
                        onRegistered(token, device, reg.expiresInSeconds ?: reg.expiresIn)
                        return
                    }
                }

                // Poll the pairing status between announces.
                val status = NetworkModule.api.getPairingStatus(pairingCode)
                val token = status.token
                val device = status.device
                if (status.status == "registered" && token != null && device != null) {
                    onRegistered(token, device, status.expiresInSeconds ?: status.expiresIn)
                    return
                } else if (showingPairingUi) {
                    binding!!.statusText.text = getString(R.string.pairing_waiting)
                }
            } catch (e: HttpException) {
                // A 429 clears announced, so the next pass announces again whatever the interval.
                if (e.code() == 429) {
                    announced = false
                }
                if (showingPairingUi) {
                    binding!!.statusText.text =
                        when (e.code()) {
                            // A 404 or 429 still shows the waiting text. Any other HTTP code shows
                            // that code and the API base URL.
                            404 -> getString(R.string.pairing_waiting)
                            429 -> getString(R.string.pairing_waiting)
                            else ->
                                getString(
                                    R.string.pairing_server_error,
                                    e.code(),
                                    BuildConfig.API_BASE_URL,
                                )
                        }
                }
            } catch (e: Exception) {
                // Any non-HTTP failure, such as an unreachable host, shows the offline message
                // with the base URL.
                if (showingPairingUi) {
                    binding!!.statusText.text =
                        getString(R.string.pairing_offline, BuildConfig.API_BASE_URL)
                }
            }
            // Runs after every pass that did not return, including failed ones, so attempts are
            // spaced by the poll interval.
            delay(POLL_INTERVAL_MS)
        }
    }

    private suspend fun onRegistered(
        token: String,
        device: DeviceResponse,
        expiresInSeconds: Int? = null,
    ) {
        // The registration is stored before the UI changes and before navigation.
        DeviceRegistration.persistRegistration(this, token, device, expiresInSeconds)
        binding!!.progressBar.visibility = View.GONE
        binding!!.statusText.setTextColor(getColor(android.R.color.holo_green_light))
        binding!!.statusText.text = getString(R.string.pairing_success)
        // Keeps the success message visible briefly before leaving.
        delay(800)
        goToPlayer(token)
    }

    private fun goToPlayer(token: String) {
        // The token is set on NetworkModule before MainActivity starts. finish() removes this
        // screen so Back does not return to it. Both the restore path and onRegistered use this
        // method.
        NetworkModule.authToken = token
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
