package com.beldavex.smeseq

/**
 * A whole project as saved and loaded: the arranger, patterns, soundfonts and mixer. Projects
 * without per-track effect chains leave trackMixerEffects empty.
 */
data class ProjectData(
    var name: String,
    val bpm: Int,
    val patterns: MutableList<PatternData>,
    val arrangerClips: MutableList<SavedArrangerClipData>,
    val soundfonts: MutableList<ProjectSoundfontData>,
    val trackNames: MutableList<String>,
    val arrangerSnapMode: String,
    val stepsPerBar: Int,
    val timingResolutionVersion: Int,
    val masterMuted: Boolean,
    val masterSolo: Boolean,
    val masterVolume: Int,
    val masterPan: Int,
    val masterMixerEffects: MutableList<MixerEffectData>,
    val trackMixerEffects: MutableList<MutableList<MixerEffectData>> = mutableListOf(),
    val mixerInserts: MutableList<MixerInsertData>
)
