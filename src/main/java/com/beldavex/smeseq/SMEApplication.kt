/*
 * Restores the saved language and then the saved theme when the application starts.
 */
package com.beldavex.smeseq

import android.app.Application

class SMEApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LanguageManager.applySavedLanguage(this)
        ThemeManager.applySavedTheme(this)
    }
}
