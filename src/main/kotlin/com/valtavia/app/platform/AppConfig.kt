/*
 * Groups app settings; updates default to enabled with feed app/latest.json.
 */
package com.valtavia.app.platform

data class AppConfig(
    val accessApi: String,
    val siteUrl: String,
    val versionCode: Int,
    val versionName: String,
    val updatesEnabled: Boolean = true,
    val updateFeed: String = "app/latest.json",
)
