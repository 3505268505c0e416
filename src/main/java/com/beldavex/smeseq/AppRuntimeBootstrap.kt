package com.beldavex.smeseq

import android.content.Context

/**
 * Readies what every screen needs before it plays or lists sounds: the bundled soundfont in app
 * storage, registered with its presets, the sample cache and the audio engine.
 */
object AppRuntimeBootstrap {
    private var bundledSoundfontReady = false

    @Synchronized
    fun ensureReady(context: Context) {
        if (!bundledSoundfontReady) {
            AudioSampleCache.initialize(context)
            val installed = BundledSoundfontInstaller.ensureInstalled(context)
            AppRepository.registerBundledDefaultSoundfont(installed.localFile.absolutePath, installed.displayName)
            AppRepository.setBundledDefaultPresets(SoundfontMetadataReader.readPresets(installed.localFile))
            bundledSoundfontReady = true
        }
        AppAudioEngine.ensureStarted()
    }
}
