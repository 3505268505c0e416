/*
 * Picks which controller number, CC8 or CC10, carries pan.
 */
package com.beldavex.smeseq

enum class PanCcMode { CC8, CC10 }
