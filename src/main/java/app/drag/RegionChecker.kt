package app.drag

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Tells whether the device's country asks for consent: the EEA, the United Kingdom and
 * Switzerland. The country comes from the SIM, else the network, else the locale.
 */
object RegionChecker {
    private val CONSENT_COUNTRIES = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
        "GB", "CH"
    )

    fun isConsentRequired(context: Context): Boolean {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val country = listOf(
            telephony?.simCountryIso,
            telephony?.networkCountryIso,
            Locale.getDefault().country
        ).firstOrNull { !it.isNullOrEmpty() } ?: return false
        return country.uppercase(Locale.ROOT) in CONSENT_COUNTRIES
    }
}
