/*
 * Holds one soundfont entry with a generated id, its URI and an optional local path.
 */
package com.beldavex.smeseq

import java.util.UUID

data class ProjectSoundfontData(
    val id: String = UUID.randomUUID().toString(),
    var displayName: String,
    var uriString: String,
    var localPath: String? = null
)
