/*
 * Enumerates the two level modes, CC7 and CC11.
 */
package com.beldavex.smeseq

enum class LevelCcMode {
    CC7,
    CC11,
}
