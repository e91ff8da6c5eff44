package com.welbevia.player.model

/** Optional geometry of the banner: video mode and bar fractions; null means the default. */
data class BannerGeometryConfig(
    val video: String? = null,
    val landscape: Float? = null,
    val portrait: Float? = null,
    val stand: Float? = null,
    val safe: Float? = null,
)
