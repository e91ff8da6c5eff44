package com.welbevia.player.sync

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object PlaylistUpdateNotifier {
    private val _updated = MutableLiveData<Long>()
    val updated: LiveData<Long> = _updated

    fun notifyUpdated() {
        // As in PairingResetNotifier: a timestamp per change, posted from any thread.
        _updated.postValue(System.currentTimeMillis())
    }
}
