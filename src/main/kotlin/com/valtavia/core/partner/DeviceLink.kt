package com.valtavia.core.partner

import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

enum class RegisterResult { Ok, MacTaken, Failed }

/** What this device tells the site about itself. */
data class DeviceInfo(val kind: String, val model: String?, val appVersion: String)

enum class Access { Trial, License, Partner }

/** A problem on the partner's side that blocks the device. */
enum class PartnerIssue { Full, Expired }

/** The licence the site granted; times in epoch milliseconds. */
data class AccessInfo(
    val access: Access,
    val trialEndsAt: Long,
    val licenseEndsAt: Long?,
    val partnerIssue: PartnerIssue?,
)

sealed interface AccessResult {
    data class Ok(val info: AccessInfo) : AccessResult
    data object UnknownDevice : AccessResult
    data object Refused : AccessResult
}

/** A list change queued on the site for this device. */
sealed interface SiteChange {
    /** The site's id of the list. */
    val id: String

    /** [kind] "code" is an access-code list ([code]); any other kind is a plain [server]. */
    data class Upsert(
        override val id: String,
        val name: String,
        val kind: String,
        val code: String?,
        val server: String?,
        val username: String,
        val password: String?,
    ) : SiteChange

    data class Delete(override val id: String) : SiteChange
}

/**
 * Client of the site's device API: pairing, licence and the lists the site sends. The device is named by
 * its MAC-like id in the path and proves itself with its key:
 * - `POST devices/register` `{"mac", "key", "hardwareId"}`: 200 bound, 409 the MAC belongs to another key;
 * - `POST devices/access` `{"mac", "key", "partnerCodes": [...], "device": {"kind", "model", "appVersion"}}`:
 *   200 `{"access": "trial"|"license"|"partner", "trialEndsAt", "licenseEndsAt"?, "partnerIssue"?: "full"|"expired"}`
 *   (epoch ms), 404 device unknown, anything else a refusal;
 * - `GET devices/<mac>/changes?key=`: 200 `{"changes": [{"type": "upsert", "id", "name", "kind", "code"?, "server"?,
 *   "username", "password"?} | {"type": "delete", "id"}]}`;
 * - `POST devices/<mac>/ack` `{"key", "changes": [{"type", "id"}]}`: takes the handled changes off the queue.
 */
class DeviceLinkClient(private val baseUrl: HttpUrl) {
    suspend fun register(deviceId: String, deviceKey: String, hardwareId: String?): RegisterResult {
        val body = JSONObject().put("mac", deviceId).put("key", deviceKey).put("hardwareId", hardwareId ?: JSONObject.NULL)
        val reply = partnerCall(baseUrl.below("devices", "register").build(), body)
        return when {
            reply == null -> RegisterResult.Failed
            reply.ok -> RegisterResult.Ok
            reply.code == 409 -> RegisterResult.MacTaken
            else -> RegisterResult.Failed
        }
    }

    /** A request without an answer, or an answer the app cannot read, is a refusal too. */
    suspend fun access(deviceId: String, deviceKey: String, partnerCodes: List<String>, device: DeviceInfo): AccessResult {
        val body = JSONObject().put("mac", deviceId).put("key", deviceKey)
            .put("partnerCodes", JSONArray(partnerCodes))
            .put(
                "device",
                JSONObject().put("kind", device.kind).put("model", device.model ?: JSONObject.NULL)
                    .put("appVersion", device.appVersion),
            )
        val reply = partnerCall(baseUrl.below("devices", "access").build(), body) ?: return AccessResult.Refused
        if (reply.code == 404) return AccessResult.UnknownDevice
        if (!reply.ok) return AccessResult.Refused
        return runCatching {
            val json = reply.json()
            AccessInfo(
                access = Access.entries.first { it.name.equals(json.getString("access"), ignoreCase = true) },
                trialEndsAt = json.getLong("trialEndsAt"),
                licenseEndsAt = json.optLongOrNull("licenseEndsAt"),
                partnerIssue = json.optString("partnerIssue").takeIf(String::isNotEmpty)
                    ?.let { issue -> PartnerIssue.entries.first { it.name.equals(issue, ignoreCase = true) } },
            )
        }.fold({ AccessResult.Ok(it) }, { AccessResult.Refused })
    }

    /** Null when the request failed. */
    suspend fun changes(deviceId: String, deviceKey: String): List<SiteChange>? {
        val url = baseUrl.below("devices", deviceId, "changes").addQueryParameter("key", deviceKey).build()
        val reply = partnerCall(url)?.takeIf { it.ok } ?: return null
        return runCatching {
            val array = reply.json().getJSONArray("changes")
            // A change of a type this app does not know is left on the site's queue.
            (0 until array.length()).mapNotNull { array.getJSONObject(it).toSiteChange() }
        }.getOrNull()
    }

    suspend fun acknowledge(deviceId: String, deviceKey: String, handled: List<SiteChange>) {
        val changes = JSONArray(handled.map { JSONObject().put("type", it.type).put("id", it.id) })
        // The answer does not matter: a change left on the queue comes back and is applied again.
        partnerCall(baseUrl.below("devices", deviceId, "ack").build(), JSONObject().put("key", deviceKey).put("changes", changes))
    }

    private val SiteChange.type: String get() = if (this is SiteChange.Delete) "delete" else "upsert"

    private fun JSONObject.toSiteChange(): SiteChange? = when (getString("type")) {
        "delete" -> SiteChange.Delete(getString("id"))
        "upsert" -> SiteChange.Upsert(
            id = getString("id"),
            name = getString("name"),
            kind = optString("kind", "server"),
            code = optStringOrNull("code"),
            server = optStringOrNull("server"),
            username = getString("username"),
            password = optStringOrNull("password"),
        )
        else -> null
    }

    private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

    private fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)
}
