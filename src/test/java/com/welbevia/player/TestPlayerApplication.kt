package com.welbevia.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device around the app: Robolectric starts no ContentProvider before onCreate, so WorkManager
 * is set up here as its initializer would; the active network reaches the internet over ethernet.
 * The start's own sync runs on a background dispatcher: a test begins only once it has ended, so no
 * test takes the start's requests for its own.
 */
open class TestPlayerApplication : PlayerApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        super.onCreate()
        val end = System.currentTimeMillis() + 30_000
        while (!WorkManager.getInstance(this).getWorkInfosForUniqueWork("sync_now").get().all { it.state.isFinished }) {
            check(System.currentTimeMillis() < end) { "the start's sync did not end" }
            Thread.sleep(5)
        }
    }
}
