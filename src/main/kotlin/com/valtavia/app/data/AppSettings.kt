package com.valtavia.app.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings persisted with DataStore. What lives here:
 * - `layout_mode`: the saved layout mode.
 * - `accepted_terms_version`: the accepted terms version.
 * - `lists_v2`: JSON of **one or more** lists. The playlist password is
 *   stored encrypted in each entry ([SecretBox]).
 * - `active_list`: the id of the list whose content is shown.
 *
 * Migration: while `lists_v2` is absent, the old
 * `list_name/server/username/password_enc` keys are read as a single list.
 * They are only cleared when the lists are *written*.
 *
 * A **generated client identity** lives here too: a pseudo-MAC and an entry
 * key. Generated once per install — and, when the platform can supply a
 * stable hardware id, *deterministic* from it ([deviceIdentity]).
 *
 * PIN: only the **PIN hash** is stored — salted with the device id and
 * hashed with SHA-256. Never in clear text.
 */
class AppSettings(
    private val store: DataStore<Preferences>,
    private val secrets: SecretBox,
    /** Stable hardware id, if the platform supplies it. */
    private val hardwareId: () -> String?,
) {
    /**
     * Every saved list + the active one + the prefs, in a single snapshot
     * (one pass).
     */
    val snapshot: Flow<AppSettingsSnapshot> = SnapshotFlow(store.data, this)

    suspend fun setLayoutMode(mode: LayoutMode) {
        store.edit { it[KEY_LAYOUT] = mode.name }
    }

    /** Marks [version] as accepted. */
    suspend fun acceptTerms(version: Int) {
        store.edit { it[KEY_TERMS_VERSION] = version }
    }

    /** Adds a new list or replaces the saved one with the same id. The
     *  password is encrypted with [SecretBox]. If [activate], it becomes the
     *  active one. */
    suspend fun saveList(list: SavedList, activate: Boolean) {
        store.edit { p ->
            val lists = readLists(p)
            // A replaced list keeps its position; a new one is appended at the end.
            val updated = if (lists.any { it.id == list.id }) {
                lists.map { if (it.id == list.id) list else it }
            } else {
                lists + list
            }
            writeLists(p, updated)
            if (activate) p[KEY_ACTIVE_LIST] = list.id
        }
    }

    suspend fun setActiveList(id: String) {
        store.edit { p -> p[KEY_ACTIVE_LIST] = id }
    }

    suspend fun renameList(id: String, name: String) {
        store.edit { p ->
            writeLists(p, readLists(p).map { if (it.id == id) it.copy(name = name) else it })
        }
    }

    /** Removes a list. If it was active (or the active one is gone), activates the first one that remains. */
    suspend fun removeList(id: String) {
        store.edit { p ->
            val remaining = readLists(p).filterNot { it.id == id }
            writeLists(p, remaining)
            // This also repairs an active id that no longer matches any list.
            if (p[KEY_ACTIVE_LIST] == id || remaining.none { it.id == p[KEY_ACTIVE_LIST] }) {
                // With no lists left, the active key is removed instead of pointing at nothing.
                remaining.firstOrNull()?.let { p[KEY_ACTIVE_LIST] = it.id } ?: p.remove(KEY_ACTIVE_LIST)
            }
        }
    }

    /** Updates preferences atomically. */
    suspend fun updatePrefs(change: (AppPrefs) -> AppPrefs) {
        store.edit { p ->
            val current = readPrefs(p)
            // Every field is rewritten inside the same edit, so the read and the write cannot
            // interleave with another edit.
            val next = change(current)
            p[KEY_AUTO_NEXT] = next.autoPlayNextEpisode
            p[KEY_PIP] = next.pictureInPicture
            p[KEY_REMEMBER_POSITION] = next.rememberPosition
            p[KEY_LIVE_FORMAT] = next.liveFormat.name
            p[KEY_AUDIO_LANG] = next.preferredAudioLanguage
            p[KEY_SUBS_ENABLED] = next.subtitlesEnabled
            p[KEY_SUBS_LANG] = next.preferredSubtitleLanguage
            p[KEY_CONFIRM_EXIT] = next.confirmExit
            p[KEY_AUTO_REFRESH] = next.autoRefreshCatalog
            val hash = next.parentalPinHash
            // Removing the key makes readPrefs return a null hash, which means the lock is off.
            if (hash == null) p.remove(KEY_PARENTAL_PIN) else p[KEY_PARENTAL_PIN] = hash
        }
    }

    /**
     * Client identity: generated on first use and persisted. The
     * [DeviceIdentity.deviceKey] **is not a password**: it is a 6-digit
     * number, derived from the hardware id when available, random otherwise.
     */
    suspend fun deviceIdentity(): DeviceIdentity {
        val p = store.data.first()
        val existId = p[KEY_DEVICE_ID]
        val existKey = p[KEY_DEVICE_KEY]
        if (existId != null && existKey != null) return DeviceIdentity(existId, existKey)
        // A hardwareId() that throws or returns a blank string counts as no hardware id, so the
        // identity falls back to random values.
        val hw = runCatching { hardwareId() }.getOrNull()?.takeIf { it.isNotBlank() }
        // An existing id is kept even when only the key was missing, so the pair is completed
        // rather than replaced.
        val id = existId
            ?: hw?.let(::macFrom)
            ?: List(6) { "%02X".format(Random.nextInt(256)) }.joinToString(":")
        val key = existKey ?: run {
            val n = if (hw != null) keyNumberFrom(hw) else Random.nextInt(100000, 1000000)
            // This split relies on the number always having six digits: 123456 becomes "123 456".
            n.toString().take(3) + " " + n.toString().drop(3)
        }
        // The identity is written only when it was missing, so later calls return the stored pair.
        store.edit { it[KEY_DEVICE_ID] = id; it[KEY_DEVICE_KEY] = key }
        return DeviceIdentity(id, key)
    }

    /**
     * deviceId the device was registered with in the portal.
     * `null` = never registered.
     */
    suspend fun registeredDeviceId(): String? = store.data.first()[KEY_DEVICE_REGISTERED]

    /** Marks [registration] as registered in the portal. */
    suspend fun markDeviceRegistered(registration: String) {
        store.edit { it[KEY_DEVICE_REGISTERED] = registration }
    }

    /**
     * Regenerates the identity (deviceId + deviceKey) with random values and
     * persists it.
     */
    suspend fun regenerateDeviceIdentity(): DeviceIdentity {
        // Always random, even when a hardware id exists; the registration key is left untouched.
        val id = List(6) { "%02X".format(Random.nextInt(256)) }.joinToString(":")
        val key = Random.nextInt(100000, 1000000).toString().let { it.take(3) + " " + it.drop(3) }
        store.edit { it[KEY_DEVICE_ID] = id; it[KEY_DEVICE_KEY] = key }
        return DeviceIdentity(id, key)
    }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    /** Deterministic: the same hardware id always gives the same MAC. */
    private fun macFrom(hw: String): String =
        sha256("valtavia-mac:$hw").take(6).joinToString(":") { "%02X".format(it) }

    private fun keyNumberFrom(hw: String): Int {
        val d = sha256("valtavia-key:$hw")
        // Each byte is masked with 0xFF before shifting so negative bytes do not sign-extend; n is
        // the first four digest bytes read big-endian, in 0..4294967295, held in a Long so it
        // never goes negative.
        val n = ((d[0].toLong() and 0xFF) shl 24) or
                ((d[1].toLong() and 0xFF) shl 16) or
                ((d[2].toLong() and 0xFF) shl 8) or
                (d[3].toLong() and 0xFF)
        // n % 900000 is 0..899999, so the result is always 100000..999999, six digits. For
        // example, bytes 00 00 00 01 give n = 1 and the key number 100001.
        return 100000 + (n % 900000).toInt()
    }

    /**
     * Hash of the parental lock PIN salted with the deviceId: regenerating
     * the device identity changes the salt and with it the hash.
     */
    suspend fun hashPin(pin: String): String {
        // This may generate and persist the identity on first use. Regenerating the identity
        // changes this salt, so a stored PIN hash no longer matches the same PIN.
        val salt = deviceIdentity().deviceId
        val digest = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray())
        // Lowercase hex, always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    internal fun readLists(p: Preferences): List<SavedList> {
        // While lists_v2 is absent, the legacy keys yield at most one list.
        val raw = p[KEY_LISTS] ?: return listOfNotNull(readLegacyList(p))
        // A malformed array, or an entry missing id, server or username, makes the whole result
        // empty, not just that entry. Writers rebuild lists_v2 from this result, so anything
        // dropped here is not written back.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { i ->
                val o = array.optJSONObject(i) ?: return@mapNotNull null
                // An entry whose password cannot be decrypted is skipped.
                val password = secrets.decrypt(o.getString("password")) ?: return@mapNotNull null
                SavedList(
                    id = o.getString("id"),
                    name = o.optString("name").ifBlank { "Lista principal" },
                    serverUrl = o.getString("server"),
                    username = o.getString("username"),
                    password = password,
                    partnerCode = o.optString("partnerCode").ifBlank { null },
                    partnerName = o.optString("partnerName").ifBlank { null },
                    remoteId = o.optString("remoteId").ifBlank { null },
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun writeLists(p: MutablePreferences, lists: List<SavedList>) {
        val array = JSONArray()
        lists.forEach { l ->
            array.put(
                JSONObject()
                    .put("id", l.id)
                    .put("name", l.name)
                    .put("server", l.serverUrl)
                    .put("username", l.username)
                    .put("password", secrets.encrypt(l.password))
                    .put("partnerCode", l.partnerCode)
                    .put("partnerName", l.partnerName)
                    .put("remoteId", l.remoteId),
            )
        }
        // With org.json, a null value passed to put removes the field; readLists turns the missing
        // field back into null.
        p[KEY_LISTS] = array.toString()
        // Las claves legacy ya viven dentro de lists_v2: se limpian.
        listOf(KEY_LEGACY_NAME, KEY_LEGACY_SERVER, KEY_LEGACY_USERNAME, KEY_LEGACY_PASSWORD)
            .forEach { p.remove(it) }
    }

    /** Lista única guardada con las claves antiguas (`list_*`). */
    private fun readLegacyList(p: Preferences): SavedList? {
        val server = p[KEY_LEGACY_SERVER] ?: return null
        val username = p[KEY_LEGACY_USERNAME] ?: return null
        // All three legacy values are required; without any of them there is no legacy list.
        val password = secrets.decrypt(p[KEY_LEGACY_PASSWORD] ?: return null) ?: return null
        return SavedList(
            id = "principal",
            name = p[KEY_LEGACY_NAME] ?: "Lista principal",
            serverUrl = server,
            username = username,
            password = password,
        )
    }

    internal fun readPrefs(p: Preferences): AppPrefs {
        val defaults = AppPrefs()
        return AppPrefs(
            autoPlayNextEpisode = p[KEY_AUTO_NEXT] ?: defaults.autoPlayNextEpisode,
            pictureInPicture = p[KEY_PIP] ?: defaults.pictureInPicture,
            rememberPosition = p[KEY_REMEMBER_POSITION] ?: defaults.rememberPosition,
            liveFormat = p[KEY_LIVE_FORMAT]?.let { raw ->
                runCatching { LiveFormat.valueOf(raw) }.getOrNull()
            } ?: defaults.liveFormat,
            preferredAudioLanguage = p[KEY_AUDIO_LANG] ?: defaults.preferredAudioLanguage,
            subtitlesEnabled = p[KEY_SUBS_ENABLED] ?: defaults.subtitlesEnabled,
            preferredSubtitleLanguage = p[KEY_SUBS_LANG] ?: defaults.preferredSubtitleLanguage,
            confirmExit = p[KEY_CONFIRM_EXIT] ?: defaults.confirmExit,
            autoRefreshCatalog = p[KEY_AUTO_REFRESH] ?: defaults.autoRefreshCatalog,
            parentalPinHash = p[KEY_PARENTAL_PIN],
        )
    }

    companion object {
        /** Id para una lista nueva: los primeros 8 caracteres de un UUID aleatorio. */
        fun newListId(): String = UUID.randomUUID().toString().take(8)

        internal val KEY_LAYOUT = stringPreferencesKey("layout_mode")
        internal val KEY_TERMS_VERSION = intPreferencesKey("accepted_terms_version")
        internal val KEY_LISTS = stringPreferencesKey("lists_v2")
        internal val KEY_ACTIVE_LIST = stringPreferencesKey("active_list")

        // Claves antiguas; se leen como migración y se purgan al escribir.
        internal val KEY_LEGACY_NAME = stringPreferencesKey("list_name")
        internal val KEY_LEGACY_SERVER = stringPreferencesKey("list_server")
        internal val KEY_LEGACY_USERNAME = stringPreferencesKey("list_username")
        internal val KEY_LEGACY_PASSWORD = stringPreferencesKey("list_password_enc")

        // Identidad de cliente.
        internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        internal val KEY_DEVICE_KEY = stringPreferencesKey("device_key")
        internal val KEY_DEVICE_REGISTERED = stringPreferencesKey("device_registered")

        internal val KEY_AUTO_NEXT = booleanPreferencesKey("pref_auto_next")
        internal val KEY_PIP = booleanPreferencesKey("pref_picture_in_picture")
        internal val KEY_REMEMBER_POSITION = booleanPreferencesKey("pref_remember_position")
        internal val KEY_LIVE_FORMAT = stringPreferencesKey("pref_live_format")
        internal val KEY_AUDIO_LANG = stringPreferencesKey("pref_audio_lang")
        internal val KEY_SUBS_ENABLED = booleanPreferencesKey("pref_subs_enabled")
        internal val KEY_SUBS_LANG = stringPreferencesKey("pref_subs_lang")
        internal val KEY_CONFIRM_EXIT = booleanPreferencesKey("pref_confirm_exit")
        internal val KEY_AUTO_REFRESH = booleanPreferencesKey("pref_auto_refresh")
        internal val KEY_PARENTAL_PIN = stringPreferencesKey("pref_parental_pin")
    }
}
