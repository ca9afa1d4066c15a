/*
 * Builds the desktop Platform: it picks a data folder and a cache folder, creates both, and places
 * the preferences DataStore, the per-name properties files, the files folder and the secret key
 * under the data folder. Hardware id is passed as the machineGuid function, so the registry is
 * queried only when hardwareId is invoked. Device model is os.name, or null when that is blank.
 */
package com.valtavia.app.platform

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.valtavia.app.data.DesktopSecretBox
import com.valtavia.app.device.DeviceKind
import com.valtavia.app.update.WindowsUpdateInstaller
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

fun desktopPlatform(config: AppConfig): Platform {
    // Setting VALTAVIA_DATA_DIR also moves the cache under it, so a test run never touches
    // APPDATA or LOCALAPPDATA.
    val testDataDir = System.getenv("VALTAVIA_DATA_DIR")?.let(::File)
    val dataDir = (
        testDataDir ?: File(
            System.getenv("APPDATA") ?: System.getProperty("user.home"),
            "ValtaVia"
        )
        ).apply { mkdirs() }
    val cacheDir = if (testDataDir != null) {
        File(testDataDir, "Cache")
    } else {
        // Without LOCALAPPDATA the cache nests inside dataDir, e.g. ValtaVia/ValtaVia/Cache.
        File(
            System.getenv("LOCALAPPDATA") ?: dataDir.path,
            "ValtaVia" + File.separator + "Cache"
        )
    }.apply { mkdirs() }
    val datastore =
        PreferenceDataStoreFactory.create(
            produceFile = { File(dataDir, "datastore/valtavia.preferences_pb") }
        )
    val filesDir = File(dataDir, "data").apply { mkdirs() }
    // Each call builds a new FilePrefs that reads its file once, so two instances for one name
    // don't see each other's writes.
    val prefs = { name: String -> FilePrefs(File(dataDir, "prefs/$name.properties")) }
    val secrets = DesktopSecretBox(File(dataDir, "keys/secret.key"))

    return Platform(datastore, filesDir, cacheDir, prefs, secrets, DeviceKind.Desktop, config, WindowsUpdateInstaller(), ::machineGuid) {
        System.getProperty("os.name")?.takeIf(String::isNotBlank)
    }
}

/**
 * Returns null when reg fails to start, prints no 36-character MachineGuid value, or anything
 * throws.
 */
private fun machineGuid(): String? = runCatching {
    val process =
        ProcessBuilder(
            "reg",
            "query",
            "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
            "/v",
            "MachineGuid",
            "/reg:64"
        ).redirectErrorStream(true).start()
    // Reading to the end of the stream comes first, so the 5-second wait starts only after reg has
    // closed its output.
    val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
    if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroy()
    Regex("""MachineGuid\s+REG_SZ\s+([0-9A-Fa-f-]{36})""")
        .find(output)
        ?.groupValues
        ?.get(1)
        ?.lowercase(Locale.ROOT)
}.getOrNull()
