package com.welbevia.player.model

import com.google.gson.annotations.SerializedName

/** Answer of the pairing API: "pending" until an operator pairs the code, then "paired" with the token and location. */
data class PairingResponse(
    val status: String? = null,
    @SerializedName("device_token") val deviceToken: String? = null,
    @SerializedName("location_code") val locationCode: String? = null,
)
