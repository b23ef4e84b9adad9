/*
 * Holds an access token, an environment URL and an optional merchant code together.
 */
package com.fenvevo.base.common.config.model

data class Configuration(
    val accessToken: String,
    val environmentUrl: String,
    val merchantCode: String?
)
