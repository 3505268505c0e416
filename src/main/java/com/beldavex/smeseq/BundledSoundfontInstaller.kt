/*
 * Copies the bundled default SF2 asset into soundfont storage and returns the installed file with
 * its display name and asset path.
 */
package com.beldavex.smeseq

import android.content.Context
import java.io.IOException

object BundledSoundfontInstaller {
    private const val DEFAULT_ASSET_PATH = "midi/default.sf2"
    private const val DEFAULT_FILE_NAME = "default.sf2"

    /**
     * Storage failures reach the caller as IOException; nothing is caught here.
     */
    @Throws(IOException::class)
    fun ensureInstalled(context: Context): InstalledBundledSoundfont {
        val installedFile = SoundfontStorage.installBundledAsset(context, DEFAULT_ASSET_PATH, DEFAULT_FILE_NAME)
        return InstalledBundledSoundfont(
            UiNaming.defaultBundledSoundfontName(),
            installedFile,
            DEFAULT_ASSET_PATH
        )
    }
}
