package com.valtavia.app.data

/** A per-install device identity. */
data class DeviceIdentity(val deviceId: String, val deviceKey: String)
