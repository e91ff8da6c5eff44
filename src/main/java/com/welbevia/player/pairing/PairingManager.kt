package com.welbevia.player.pairing

import android.util.Log
import com.welbevia.player.model.PairingResponse
import com.welbevia.player.network.ApiConfig
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Communicates with the pairing API to register the device for pairing
 * and to check the pairing status.
 */
object PairingManager {

    private const val TAG = "PairingManager"

    /**
     * One client is shared by all calls so connections and threads are pooled; reads and writes
     * get twice the connect timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * Register the device with the API under the given pairing code.
     * Returns null on network or server errors.
     */
    suspend fun register(
        pairingCode: String,
        deviceId: String,
        hardwareId: String? = null
    ): PairingResponse? = withContext(Dispatchers.IO) {
        // execute() blocks, which is why each public call switches to Dispatchers.IO first.
        val formBuilder = FormBody.Builder()
            .add("pairing_code", pairingCode)
            .add("device_id", deviceId)

        // Without a hardware id, the field is left out of the form rather than sent empty.
        if (hardwareId != null) {
            formBuilder.add("hardware_id", hardwareId)
        }

        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/pairing/register")
            .post(formBuilder.build())
            .build()

        execute(request)
    }

    /**
     * Check the status of the pairing.
     * Returns the PairingResponse, or null on error.
     */
    suspend fun checkStatus(
        pairingCode: String,
        deviceId: String
    ): PairingResponse? = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/pairing/status/$pairingCode")
            .header("X-Device-Id", deviceId)
            .get()
            .build()

        execute(request)
    }

    /** Result of a pairing HTTP call: the HTTP status code of an unsuccessful
     * response, 200 with the parsed body, or -1 for a network or parse failure. */
    data class Outcome(val http: Int, val body: PairingResponse?)

    /** @see checkStatus — same call, but distinguishes a server rejection from a
     * network failure instead of collapsing both into null. */
    suspend fun statusCall(pairingCode: String, deviceId: String): Outcome =
        withContext(Dispatchers.IO) {
            call(
                Request.Builder()
                    .url("${ApiConfig.BASE_URL}/api/pairing/status/$pairingCode")
                    .header("X-Device-Id", deviceId)
                    .get()
                    .build()
            )
        }

    /** @see register — same call, but distinguishes a server rejection from a
     * network failure instead of collapsing both into null. */
    suspend fun registerCall(
        pairingCode: String,
        deviceId: String,
        hardwareId: String? = null
    ): Outcome = withContext(Dispatchers.IO) {
        val formBuilder = FormBody.Builder()
            .add("pairing_code", pairingCode)
            .add("device_id", deviceId)
        if (hardwareId != null) {
            formBuilder.add("hardware_id", hardwareId)
        }
        call(
            Request.Builder()
                .url("${ApiConfig.BASE_URL}/api/pairing/register")
                .post(formBuilder.build())
                .build()
        )
    }

    /** Executes [request]. An unsuccessful response is Outcome(code, null); a
     * successful one with a parseable body is Outcome(200, body); a missing or
     * unparseable body, or an IO failure, is Outcome(-1, null). */
    private fun call(request: Request): Outcome {
        return try {
            // use closes the response on every path, which releases the connection back to the
            // shared client.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Pairing request failed: ${response.code}")
                    Outcome(response.code, null)
                } else {
                    val body = response.body?.string()
                    val parsed = body?.let {
                        try {
                            // The parse failure is caught here and mapped to -1, so only
                            // IOException reaches the outer catch.
                            gson.fromJson(it, PairingResponse::class.java)
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // Any 2xx response is reported as 200, not its actual code, so callers can
                    // test http == 200 for success. A body that parses to null, such as the JSON
                    // literal null, also lands on -1.
                    if (parsed == null) Outcome(-1, null) else Outcome(200, parsed)
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error during pairing request", e)
            Outcome(-1, null)
        }
    }

    private fun execute(request: Request): PairingResponse? {
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Pairing request failed: ${response.code}")
                    // This returns from execute, not just from the lambda; use still closes the
                    // response first.
                    return null
                }
                // A missing body gives null without parsing, and Gson returns null for an empty
                // string; a body that is not JSON gives null too.
                val body = response.body?.string() ?: return null
                try {
                    gson.fromJson(body, PairingResponse::class.java)
                } catch (e: JsonParseException) {
                    null
                }
            }
        } catch (e: IOException) {
            Log.w(TAG, "Network error during pairing request", e)
            null
        }
    }
}
