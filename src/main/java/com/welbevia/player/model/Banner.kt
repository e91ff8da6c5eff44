package com.welbevia.player.model

import com.google.gson.annotations.SerializedName

/** The banner bar of a playlist: the QR's url, the texts beside it and the layout it is drawn for. */
data class Banner(
    val url: String = "",
    val title: String = "",
    @SerializedName("title_accent") val titleAccent: String = "",
    val subtitle: String = "",
    val layout: String = "landscape",
    val geometry: BannerGeometryConfig? = null,
) {
    /** Gson leaves a field null when the JSON says null, whatever its type: every text is needed, and a url for the QR. */
    @Suppress("SENSELESS_COMPARISON")
    fun isValid(): Boolean =
        title != null && titleAccent != null && subtitle != null && layout != null &&
            url != null && url.isNotBlank()
}
