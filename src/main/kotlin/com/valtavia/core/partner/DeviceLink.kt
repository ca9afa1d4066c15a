package com.valtavia.core.partner

import okhttp3.HttpUrl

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

/** Client of the site's device API: pairing, licence and the lists the site sends. */
class DeviceLinkClient(private val baseUrl: HttpUrl) {
    suspend fun register(deviceId: String, deviceKey: String, hardwareId: String?): RegisterResult = TODO("issue 4")

    suspend fun access(deviceId: String, deviceKey: String, partnerCodes: List<String>, device: DeviceInfo): AccessResult =
        TODO("issue 4")

    /** Null when the request failed. */
    suspend fun changes(deviceId: String, deviceKey: String): List<SiteChange>? = TODO("issue 4")

    suspend fun acknowledge(deviceId: String, deviceKey: String, handled: List<SiteChange>): Unit = TODO("issue 4")
}
