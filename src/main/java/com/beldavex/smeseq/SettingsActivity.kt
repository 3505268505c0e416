/*
 * Lets the user choose the app's display language and theme mode, and restarts the app so a
 * changed choice takes effect. onCreate applies the saved theme, binds the views, checks the radio
 * buttons that match the saved settings and only then attaches the change listeners. showSection
 * shows one of the two radio groups and sets the header texts for it. A listener saves a new value
 * through LanguageManager or ThemeManager only when it differs from the saved one, then calls
 * restartApp. onResume and regaining window focus reapply the theme and immersive mode.
 */
package com.beldavex.smeseq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private enum class Section { LANGUAGE, THEME }

    private lateinit var btnBack: Button
    private lateinit var btnNavLanguage: Button
    private lateinit var btnNavTheme: Button
    private lateinit var tvSectionTitle: TextView
    private lateinit var tvSectionHint: TextView
    private lateinit var rgLanguage: RadioGroup
    private lateinit var rbChinese: RadioButton
    private lateinit var rbEnglish: RadioButton
    private lateinit var rgTheme: RadioGroup
    private lateinit var rbThemeLight: RadioButton
    private lateinit var rbThemeDark: RadioButton
    private lateinit var rbThemeAuto: RadioButton

    private var initializing = false
    /**
     * Remembered so that onResume can show the same section again instead of falling back to the
     * language section.
     */
    private var currentSection = Section.LANGUAGE

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContentView, so whatever it sets is already in place
        // when the layout is inflated.
        ThemeManager.applySavedTheme(this)
        super.onCreate(savedInstanceState)
        ImmersiveMode.install(this)
        setContentView(R.layout.activity_settings)
        UiText.apply(findViewById(android.R.id.content))

        btnBack = findViewById(R.id.btnSettingsBack)
        btnNavLanguage = findViewById(R.id.btnNavLanguage)
        btnNavTheme = findViewById(R.id.btnNavTheme)
        tvSectionTitle = findViewById(R.id.tvSettingsSectionTitle)
        tvSectionHint = findViewById(R.id.tvSettingsSectionHint)
        rgLanguage = findViewById(R.id.rgLanguage)
        rbChinese = findViewById(R.id.rbLanguageChinese)
        rbEnglish = findViewById(R.id.rbLanguageEnglish)
        rgTheme = findViewById(R.id.rgTheme)
        rbThemeLight = findViewById(R.id.rbThemeLight)
        rbThemeDark = findViewById(R.id.rbThemeDark)
        rbThemeAuto = findViewById(R.id.rbThemeAuto)

        btnBack.setOnClickListener { finish() }
        btnNavLanguage.setOnClickListener { showSection(Section.LANGUAGE) }
        btnNavTheme.setOnClickListener { showSection(Section.THEME) }

        // Suppress the change listeners while restoring the saved selections
        initializing = true
        // Any saved value other than "zh", including an unknown one, checks English.
        if (LanguageManager.getSavedLanguage(this) == "zh") {
            rbChinese.isChecked = true
        } else {
            rbEnglish.isChecked = true
        }

        when (ThemeManager.getSavedThemeMode(this)) {
            ThemeManager.ThemeMode.LIGHT -> rbThemeLight.isChecked = true
            ThemeManager.ThemeMode.DARK -> rbThemeDark.isChecked = true
            ThemeManager.ThemeMode.AUTO -> rbThemeAuto.isChecked = true
        }
        initializing = false

        showSection(Section.LANGUAGE)

        // Reselecting the saved language does nothing, because the new value is compared with the
        // saved one before anything is stored or the app is restarted.
        rgLanguage.setOnCheckedChangeListener { _, checkedId ->
            if (initializing) return@setOnCheckedChangeListener
            // Any checked id other than the Chinese button maps to "en".
            val newLang = if (checkedId == R.id.rbLanguageChinese) {
                "zh"
            } else {
                "en"
            }
            if (newLang != LanguageManager.getSavedLanguage(this)) {
                LanguageManager.setLanguage(this, newLang)
                restartApp()
            }
        }

        rgTheme.setOnCheckedChangeListener { _, checkedId ->
            if (initializing) return@setOnCheckedChangeListener
            // An unrecognised id falls back to LIGHT.
            val newMode = when (checkedId) {
                R.id.rbThemeDark -> ThemeManager.ThemeMode.DARK
                R.id.rbThemeAuto -> ThemeManager.ThemeMode.AUTO
                else -> ThemeManager.ThemeMode.LIGHT
            }
            if (newMode != ThemeManager.getSavedThemeMode(this)) {
                ThemeManager.setThemeMode(this, newMode)
                // The saved theme is applied right away, before the restart recreates every
                // screen.
                ThemeManager.applySavedTheme(this)
                restartApp()
            }
        }
    }

    /**
     * Only the chosen section's radio group stays visible; GONE also removes the other group from
     * the layout. The isActivated flags mark which nav button is current.
     */
    private fun showSection(section: Section) {
        currentSection = section
        btnNavLanguage.isActivated = section == Section.LANGUAGE
        btnNavTheme.isActivated = section == Section.THEME

        rgLanguage.visibility = if (section == Section.LANGUAGE) View.VISIBLE else View.GONE
        rgTheme.visibility = if (section == Section.THEME) View.VISIBLE else View.GONE

        if (section == Section.LANGUAGE) {
            tvSectionTitle.text = UiText.get(this, "language", "Language")
            tvSectionHint.text = UiText.get(this, "settings_language_hint", "Choose the display language for the whole app.")
        } else {
            tvSectionTitle.text = UiText.get(this, "theme", "Theme")
            tvSectionHint.text = UiText.get(this, "settings_theme_hint", "Choose Light, Dark, or Auto.")
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK together with CLEAR_TASK starts MainActivity in a cleared task.
     * finishAffinity finishes this activity and the ones below it in the task that share its
     * affinity, so every screen is rebuilt under the new language or theme.
     */
    private fun restartApp() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.applySavedTheme(this)
        ImmersiveMode.apply(this)
        // Also refreshes the title and hint texts for the current section.
        showSection(currentSection)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive mode is applied again whenever the window regains focus.
            ImmersiveMode.apply(this)
        }
    }
}
