package com.welbevia.player

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.welbevia.player.databinding.ActivityPlayerBinding
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.pairing.PairingManager
import com.welbevia.player.storage.HardwareId
import com.welbevia.player.storage.Prefs
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.sync.PairingResetNotifier
import com.welbevia.player.sync.SyncManager
import java.io.File
import java.security.SecureRandom
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The player's one screen: the pairing code until the device is paired, then the videos. */
class PlayerActivity : ComponentActivity() {

    private lateinit var binding: ActivityPlayerBinding
    private var pairingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (Prefs.getDeviceToken(this) == null || Prefs.getLocationCode(this) == null) restartPairing(true)
        else SyncManager.startPeriodicSync(this)
        // LiveData hands a new observer the last reset too; that one is older than this screen.
        val lastReset = PairingResetNotifier.reset.value
        PairingResetNotifier.reset.observe(this) {
            if (it != lastReset) lifecycleScope.launch { restartPairing() }
        }
    }

    /** Shows a new code, full screen or in the corner over playback, and pairs it with the backend. */
    internal fun restartPairing(fullScreen: Boolean) {
        pairingJob?.cancel()
        pairingJob = lifecycleScope.launch { pair(fullScreen) }
    }

    internal fun hasLocalContent(): Boolean =
        VideoManifestStore.load(this).values.any { File(it.localPath).exists() }

    /** Registers the code, then polls its status until an operator pairs it; a rejected code is replaced. */
    private suspend fun pair(fullScreen: Boolean) {
        val deviceId = Prefs.getDeviceId(this)
        val hardwareId = HardwareId.get(this)
        var code = newPairingCode()
        var offline = false
        while (true) {
            showPairing(code, fullScreen, offline)
            val registered = PairingManager.registerCall(code, deviceId, hardwareId)
            offline = registered.http == -1
            if (registered.http != 200) {
                if (registered.http in 400..499) code = newPairingCode()
                delay(PAIRING_RETRY_MS)
                continue
            }
            showPairing(code, fullScreen, false)
            while (true) {
                delay(PAIRING_POLL_MS)
                val status = PairingManager.statusCall(code, deviceId)
                val body = status.body
                if (body?.status == "paired" && body.deviceToken != null && body.locationCode != null) {
                    onPaired(body.deviceToken, body.locationCode)
                    return
                }
                if (status.http in 400..499) { code = newPairingCode(); break }
                offline = status.http == -1
                showPairing(code, fullScreen, offline)
            }
        }
    }

    private fun onPaired(token: String, locationCode: String) {
        ApiConfig.applyDeviceToken(this, token)
        Prefs.setLocationCode(this, locationCode)
        binding.pairingText.visibility = View.GONE
        binding.pairingCorner.visibility = View.GONE
        SyncManager.startPeriodicSync(this)
    }

    private fun showPairing(code: String, fullScreen: Boolean, offline: Boolean) {
        val view = if (fullScreen) binding.pairingText else binding.pairingCorner
        val label = getString(if (fullScreen) R.string.pairing_code_label else R.string.corner_code_label, code)
        view.text = if (offline) label + "\n" + getString(R.string.no_server) else label
        view.visibility = View.VISIBLE
    }

    private fun newPairingCode(): String = "%06d".format(random.nextInt(1_000_000))

    companion object {
        private const val PAIRING_RETRY_MS = 5_000L
        private const val PAIRING_POLL_MS = 3_000L
        private val random = SecureRandom()
    }
}
