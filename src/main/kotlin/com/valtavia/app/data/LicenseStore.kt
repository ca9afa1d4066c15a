package com.valtavia.app.data

import com.valtavia.app.platform.LocalPrefs
import com.valtavia.core.partner.Access
import com.valtavia.core.partner.AccessInfo
import com.valtavia.core.partner.PartnerIssue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Guarda a última licença que o site concedeu ([AccessInfo]) e a transforma em [LicenseState] pelas
 * suas datas. Sem nada guardado o estado é `Open(null)` ("Conferindo…"); só o site concede acesso.
 */
class LicenseStore(private val prefs: LocalPrefs) {
    private var info: AccessInfo? = prefs.getString(KEY)?.let(::decode)

    private val _state = MutableStateFlow(evaluate(info))
    val state: StateFlow<LicenseState> = _state.asStateFlow()

    /** Keeps what the site granted and re-evaluates the state with it. */
    fun save(info: AccessInfo) {
        prefs.putString(KEY, encode(info))
        this.info = info
        refresh()
    }

    /** Re-evaluates the stored info against the clock, e.g. when the trial end has passed. */
    fun refresh() {
        _state.value = evaluate(info)
    }

    companion object {
        private const val KEY = "access"
        private const val DAY_MS = 86_400_000L

        /**
         * Days of trial left, counting today (so the last day is 1), while the device runs on its trial;
         * null otherwise.
         */
        fun trialDaysLeft(state: LicenseState): Int? {
            val info = (state as? LicenseState.Open)?.info?.takeIf { it.access == Access.Trial } ?: return null
            val left = info.trialEndsAt - System.currentTimeMillis()
            return ((left + DAY_MS - 1) / DAY_MS).coerceAtLeast(0).toInt()
        }

        /**
         * Open while a licence or the trial still runs, or while a partner's access has no issue; Locked
         * when none of these holds.
         */
        private fun evaluate(info: AccessInfo?): LicenseState {
            info ?: return LicenseState.Open(null)
            val now = System.currentTimeMillis()
            val open = info.licenseEndsAt?.let { now < it } == true ||
                now < info.trialEndsAt ||
                (info.access == Access.Partner && info.partnerIssue == null)
            return if (open) LicenseState.Open(info) else LicenseState.Locked(info)
        }

        private fun encode(info: AccessInfo): String = JSONObject()
            .put("access", info.access.name)
            .put("trialEndsAt", info.trialEndsAt)
            .put("licenseEndsAt", info.licenseEndsAt ?: JSONObject.NULL)
            .put("partnerIssue", info.partnerIssue?.name ?: JSONObject.NULL)
            .toString()

        /** Null for a value that does not read back, which counts as nothing stored. */
        private fun decode(text: String): AccessInfo? = runCatching {
            val json = JSONObject(text)
            AccessInfo(
                access = Access.valueOf(json.getString("access")),
                trialEndsAt = json.getLong("trialEndsAt"),
                licenseEndsAt = if (json.isNull("licenseEndsAt")) null else json.getLong("licenseEndsAt"),
                partnerIssue = if (json.isNull("partnerIssue")) null else PartnerIssue.valueOf(json.getString("partnerIssue")),
            )
        }.getOrNull()
    }
}
