/*
 * Copies soundfont files into app-private storage under filesDir/soundfonts, keeping bundled
 * assets and user imports in separate subfolders. Each directory helper creates its folder on
 * access, so callers can write into the returned path at once. A bundled asset is installed once
 * under a name the caller chooses. Each import from a content Uri gets a new, unique name.
 */
package com.beldavex.smeseq

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object SoundfontStorage {
    private fun soundfontsRoot(context: Context): File =
        File(context.filesDir, "soundfonts").apply { mkdirs() }

    private fun bundledDir(context: Context): File =
        File(soundfontsRoot(context), "bundled").apply { mkdirs() }

    private fun importedDir(context: Context): File =
        File(soundfontsRoot(context), "imported").apply { mkdirs() }

    fun installBundledAsset(context: Context, assetPath: String, outputFileName: String): File {
        val target = File(bundledDir(context), outputFileName)
        // A non-empty file is reused and never recopied. The copy is written beside it and renamed
        // into place once complete, so an interrupted copy leaves no target behind.
        if (target.exists() && target.length() > 0L) return target
        val partial = File(target.path + ".part")
        context.assets.open(assetPath).use { input ->
            FileOutputStream(partial).use { output ->
                input.copyTo(output)
            }
        }
        partial.renameTo(target)
        return target
    }

    fun importFromUri(context: Context, uri: Uri, displayName: String): File {
        // The extension is picked case-insensitively from the display name, and anything else
        // falls back to ".sf2". For example, "pad.sf3" gives ".sf3" and "pad.dat" gives ".sf2".
        val extension = when {
            displayName.endsWith(".sf3", ignoreCase = true) -> ".sf3"
            displayName.endsWith(".sf2", ignoreCase = true) -> ".sf2"
            else -> ".sf2"
        }
        val cleanedName = sanitizeFileName(displayName.removeSuffix(extension))
        // The random UUID suffix makes every import a distinct file, so importing the same name
        // twice keeps both copies, e.g. "pad_<uuid>.sf3".
        val target = File(importedDir(context), "${cleanedName}_${UUID.randomUUID()}$extension")
        // openInputStream can return null for a Uri that cannot be opened, and that case throws
        // IllegalStateException instead of leaving an empty file.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        } ?: error("Unable to open soundfont input stream")
        return target
    }

    /**
     * Replaces characters reserved in file names on common file systems with underscores. A name
     * that is blank after trimming becomes "soundfont", e.g. "a/b" gives "a_b" and "  " gives
     * "soundfont".
     */
    private fun sanitizeFileName(name: String): String {
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return cleaned.ifEmpty { "soundfont" }
    }
}
