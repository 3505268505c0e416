/*
 * Pairs a display name with a local file and asset path.
 */
package com.beldavex.smeseq

import java.io.File

data class InstalledBundledSoundfont(
    val displayName: String,
    val localFile: File,
    val assetPath: String
)
