/*
 * Builds default and fallback display names in Chinese or English, chosen from LanguageManager's
 * language code at each call. Any code other than "zh" gets English. Names are produced when
 * called, so a name already stored keeps its language. Insert, pattern, instrument and layer names
 * use the same text in both branches, and the layer placeholder ignores language.
 */
package com.beldavex.smeseq

object UiNaming {
    fun defaultProjectName(): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "未命名工程" else "Untitled Project"
    }

    fun defaultTrackName(index: Int): String {
        // Track numbers are one-based from a zero-based index, so index 0 gives "Track 1". The
        // insert, pattern and channel helpers use the index as given.
        return if (LanguageManager.currentLanguageCode() == "zh") "轨道 ${index + 1}" else "Track ${index + 1}"
    }

    fun defaultInsertName(index: Int): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "Insert $index" else "Insert $index"
    }

    fun copiedName(baseName: String): String {
        // Appends a copy marker without looking for existing copies, so copying "Bass Copy" gives
        // "Bass Copy Copy".
        return if (LanguageManager.currentLanguageCode() == "zh") "$baseName 副本" else "$baseName Copy"
    }

    fun defaultPatternName(index: Int): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "Pattern $index" else "Pattern $index"
    }

    fun defaultInstrumentChannelName(index: Int): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "Instrument $index" else "Instrument $index"
    }

    fun defaultLayerChannelName(index: Int): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "Layer $index" else "Layer $index"
    }

    fun defaultChannelName(): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "通道" else "Channel"
    }

    fun defaultLayerPlaceholder(): String {
        return "Layer"
    }

    fun noChannelsSelectedLabel(): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "未选择通道" else "No channels selected"
    }

    fun unknownLabel(): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "未知" else "Unknown"
    }

    fun defaultBundledSoundfontName(): String {
        return if (LanguageManager.currentLanguageCode() == "zh") "默认 SoundFont" else "Default SoundFont"
    }
}
