package com.google.maps.android.compose.meta

/**
 * Holds a single compile-time string constant, usable wherever a constant expression is required.
 */
internal object AttributionId {
    const val VALUE = "gmp_git_androidmapscompose_v6.12.2"
}
