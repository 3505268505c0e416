/*
 * Links a channel ID to a mix level, 80 unless set.
 */
package com.beldavex.smeseq

data class LayerMemberData(var channelId: String, var mixLevel: Int = 80)
