package com.valtavia.app

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.valtavia.app.data.DesktopSecretBox
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.platform.AppConfig
import com.valtavia.app.platform.FilePrefs
import com.valtavia.app.platform.Platform
import com.valtavia.app.update.WindowsUpdateInstaller
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The desktop platform, as `desktopPlatform` lays it out, on a fresh temporary folder. */
fun testPlatform(accessApi: String = "", siteUrl: String = ""): Platform {
    val dir = createTempDirectory("valtavia").toFile().apply { deleteOnExit() }
    return Platform(
        PreferenceDataStoreFactory.create(produceFile = { File(dir, "datastore/valtavia.preferences_pb") }),
        File(dir, "data").apply { mkdirs() },
        File(dir, "Cache").apply { mkdirs() },
        { name -> FilePrefs(File(dir, "prefs/$name.properties")) },
        DesktopSecretBox(File(dir, "keys/secret.key")),
        DeviceKind.Desktop,
        AppConfig(accessApi, siteUrl, versionCode = 100, versionName = "1.0.0"),
        WindowsUpdateInstaller(),
        { null },
        { "test" },
    )
}

/** The first value that passes [check], waiting up to 10 s for it; on time-out, says the last value seen. */
fun <T> Flow<T>.await(check: (T) -> Boolean): T = runBlocking {
    var last: T? = null
    withTimeoutOrNull(10_000) { first { last = it; check(it) } } ?: error("timed out; last value: $last")
}
