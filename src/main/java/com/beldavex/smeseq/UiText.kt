package com.beldavex.smeseq

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches one parsed term map per language code for the life of the process; an asset edit needs a
 * restart to show.
 */
object UiText {
	private val cache = ConcurrentHashMap<String, Map<String, String>>()
	private const val PREFS_NAME = "ui_text"
	private const val KEY_LANG_OVERRIDE = "lang_override" // values: "zh" | "en" | null (follow system)

	// Decide current UI language based on app's selected language first.
	fun getCurrentLanguage(context: Context): String {
		// Prefer user-selected language used by the app
		val appLang = LanguageManager.getSavedLanguage(context).lowercase(Locale.US)
		// The app's saved language wins; any value other than "zh" or "en" falls through to the
		// override.
		if (appLang == "zh" || appLang == "en") return appLang
		// Fallback to local override, then system
		val ov = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
			.getString(KEY_LANG_OVERRIDE, null)
			?.lowercase(Locale.US)
		if (ov == "zh" || ov == "en") return ov
		val sys = Locale.getDefault().language.lowercase(Locale.US)
		// Any language starting with "zh", such as a Traditional Chinese locale, maps to "zh";
		// every other language maps to "en".
		return if (sys.startsWith("zh")) "zh" else "en"
	}

	// Stores the local language override, or clears it when the code is null or blank
	fun setLanguageOverride(context: Context, languageCode: String?) {
		val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
		val ed = sp.edit()
		if (languageCode.isNullOrBlank()) ed.remove(KEY_LANG_OVERRIDE) else ed.putString(KEY_LANG_OVERRIDE, languageCode)
		ed.apply()
	}

	fun get(context: Context, key: String, fallback: String? = null): String {
		val lang = getCurrentLanguage(context)
		val map = loadMap(context, lang)
		// Unknown keys return the fallback, or the key itself when no fallback is given.
		return map[key] ?: (fallback ?: key)
	}

	fun format(context: Context, key: String, vararg args: Any?): String {
		val template = get(context, key, key)
		return try {
			val lang = getCurrentLanguage(context)
			val loc = localeFor(lang)
			String.format(loc, template, *args)
		} catch (e: Throwable) {
			// Returns the unformatted template when the args don't fit its placeholders.
			template
		}
	}

	// Apply translations to all views with tag starting "ui:KEY"
	fun apply(root: View) {
		val ctx = root.context
		applyRecursive(root, ctx)
	}

	private fun applyRecursive(v: View, ctx: Context) {
		val tag = v.tag?.toString()
		if (tag != null && tag.startsWith("ui:")) {
			val key = tag.removePrefix("ui:")
			when (v) {
				is TextView -> {
					// Replace text for the key, keeping the current text when the key is unknown
					val current = v.text?.toString()
					// Passing the current text as fallback leaves unknown keys unchanged.
					val translated = get(ctx, key, current)
					v.text = translated
				}
			}
		}
		if (v is ViewGroup) {
			for (i in 0 until v.childCount) {
				applyRecursive(v.getChildAt(i), ctx)
			}
		}
	}

	fun applyMenu(context: Context, menu: Menu) {
		for (i in 0 until menu.size()) {
			val item: MenuItem = menu.getItem(i)
			applyMenuItem(context, item)
		}
	}

	private fun applyMenuItem(context: Context, item: MenuItem) {
		// Use titleCondensed as a stable key holder for menu items
		val key = item.titleCondensed?.toString()
		if (!key.isNullOrBlank() && key.startsWith("ui:")) {
			val resKey = key.removePrefix("ui:")
			item.title = get(context, resKey, item.title?.toString())
		}
		// Submenus are walked recursively, so nested items are translated too.
		item.subMenu?.let { applyMenu(context, it) }
	}

	private fun loadMap(context: Context, languageCode: String): Map<String, String> {
		val cached = cache[languageCode]
		if (cached != null) return cached
		val assetName = if (languageCode == "zh") "ui_terms_zh.txt" else "ui_terms_en.txt"
		val map = mutableMapOf<String, String>()
		runCatching {
			context.assets.open(assetName).bufferedReader(Charsets.UTF_8).use { reader ->
				reader.lineSequence().forEach { raw ->
					val line = raw.trim()
					if (line.isEmpty()) return@forEach
					if (line.startsWith("#")) return@forEach
					// Section headers like "[menu]" are ignored, so all keys share one namespace.
					if (line.startsWith("[")) return@forEach
					val idx = line.indexOf('=')
					// Skips lines with no '=' or starting with '='; "a=b=c" maps "a" to "b=c".
					if (idx <= 0) return@forEach
					val k = line.substring(0, idx).trim()
					val v = line.substring(idx + 1).trim()
					// A key repeated later in the file overwrites the earlier value.
					if (k.isNotEmpty()) map[k] = v
				}
			}
		}
		// If another thread cached this language first, its map is kept and returned. A missing or
		// unreadable asset caches whatever was read, possibly an empty map.
		cache.putIfAbsent(languageCode, map)
		return cache[languageCode] ?: map
	}

	private fun localeFor(languageCode: String): Locale {
		return if (languageCode == "zh") Locale.SIMPLIFIED_CHINESE else Locale.ENGLISH
	}
}
