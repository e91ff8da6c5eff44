/*
 * Publishes each pairing reset as a timestamp through LiveData, and postValue lets notifyReset run
 * on any thread.
 */
package com.welbevia.player.sync

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object PairingResetNotifier {
    private val _reset = MutableLiveData<Long>()
    val reset: LiveData<Long> = _reset

    fun notifyReset() {
        _reset.postValue(System.currentTimeMillis())
    }
}
