/*
 * Stores the theme choice in private SharedPreferences and turns it into an AppCompat night mode.
 * AUTO is resolved from the device clock at each call: it is dark from 18:00 until 6:00. Nothing
 * here re-checks the time later, so applySavedTheme has to be called again to follow it. A missing
 * or unrecognised stored value reads as LIGHT.
 */
package com.beldavex.smeseq

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import java.util.Calendar

object ThemeManager {
    private const val PREFS_NAME = "theme_prefs"
    private const val KEY_THEME_MODE = "theme_mode"
    enum class ThemeMode { LIGHT, DARK, AUTO }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getSavedThemeMode(context: Context): ThemeMode {
        val raw = prefs(context).getString(KEY_THEME_MODE, ThemeMode.LIGHT.name) ?: ThemeMode.LIGHT.name
        // Matching by name means a stored string that names no constant falls back to LIGHT
        // instead of throwing, as valueOf would.
        return ThemeMode.entries.firstOrNull { it.name == raw } ?: ThemeMode.LIGHT
    }

    fun setThemeMode(context: Context, mode: ThemeMode) {
        prefs(context).edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun applySavedTheme(context: Context) {
        // AUTO is resolved here to a fixed YES or NO, not to AppCompat's follow-system mode.
        AppCompatDelegate.setDefaultNightMode(resolveNightMode(getSavedThemeMode(context)))
    }

    fun resolveEffectiveThemeMode(context: Context): ThemeMode {
        return when (getSavedThemeMode(context)) {
            ThemeMode.AUTO -> if (isAutoDarkNow()) ThemeMode.DARK else ThemeMode.LIGHT
            else -> getSavedThemeMode(context)
        }
    }

    private fun resolveNightMode(mode: ThemeMode): Int {
        return when (mode) {
            ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
            ThemeMode.AUTO -> if (isAutoDarkNow()) {
                AppCompatDelegate.MODE_NIGHT_YES
            } else {
                AppCompatDelegate.MODE_NIGHT_NO
            }
        }
    }

    private fun isAutoDarkNow(): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // For example, hour 18 and hour 5 are dark, and hour 6 is light.
        return hour >= 18 || hour < 6
    }
}
