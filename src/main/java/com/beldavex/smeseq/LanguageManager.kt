/*
 * Chooses between English and Chinese for the app's interface. The choice is stored in the
 * app_settings preferences and pushed to AppCompat's per-app locale list. applySavedLanguage
 * re-applies the stored value, and when nothing is stored the device locale decides.
 */
package com.beldavex.smeseq

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

object LanguageManager {
    private const val PREFS_NAME = "app_settings"
    private const val KEY_LANGUAGE = "language"

    const val LANGUAGE_EN = "en"
    const val LANGUAGE_ZH = "zh"

    fun getSavedLanguage(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If nothing has been saved, the device language decides, and that result is not written
        // back.
        return prefs.getString(KEY_LANGUAGE, null) ?: defaultLanguageForDevice()
    }

    /**
     * Reads the locale AppCompat is actually using, not the saved preference. An empty locale list
     * gives an empty tag string, which falls through to the device language.
     */
    fun currentLanguageCode(): String {
        val appLocales = AppCompatDelegate.getApplicationLocales().toLanguageTags()
        return when {
            appLocales.startsWith("zh") -> LANGUAGE_ZH
            appLocales.startsWith("en") -> LANGUAGE_EN
            else -> defaultLanguageForDevice()
        }
    }

    fun defaultLanguageForDevice(): String {
        return if (Locale.getDefault().language.startsWith("zh")) LANGUAGE_ZH else LANGUAGE_EN
    }

    fun applySavedLanguage(context: Context) {
        AppCompatDelegate.setApplicationLocales(localesFor(getSavedLanguage(context)))
    }

    fun setLanguage(context: Context, languageCode: String) {
        // Any code other than exactly zh, such as fr or zh-TW, is stored and applied as en.
        val normalized = if (languageCode == LANGUAGE_ZH) LANGUAGE_ZH else LANGUAGE_EN
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, normalized)
            .apply()
        AppCompatDelegate.setApplicationLocales(localesFor(normalized))
    }

    private fun localesFor(languageCode: String): LocaleListCompat {
        return if (languageCode == LANGUAGE_ZH) {
            // Chinese is always applied as the zh-CN tag and English as a bare en tag.
            LocaleListCompat.forLanguageTags("zh-CN")
        } else {
            LocaleListCompat.forLanguageTags("en")
        }
    }
}
