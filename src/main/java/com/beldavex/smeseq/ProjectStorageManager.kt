/*
 * Stores music projects as pretty-printed JSON files in a "projects" folder under the app's
 * private files directory, and converts between the ProjectData object graph and that JSON. Every
 * public operation (save, list, load, delete, rename, copy, URI import and export) goes through
 * projectToJson or jsonToProject, which hand each nested part to a matching pair of to/from
 * helpers, so a key written by one side must be read under the same name by the other. Reading is
 * lenient: missing keys fall back to literal or spec defaults, many numbers are clamped, and load
 * or import failures come back as null. On load, pattern timing from older grids is rescaled, and
 * the result is always stamped with the current Timing constants.
 */
package com.beldavex.smeseq

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton: no field caches anything, so every call resolves the directory again and
 * reads or writes the disk directly.
 */
object ProjectStorageManager {
    /**
     * One row of the project list. fileName is the on-disk name to pass back to load, delete,
     * rename or copy. projectName comes from the JSON "name" key, and updatedAt is the file's
     * last-modified time in milliseconds.
     */
    data class ProjectListItem(
        val fileName: String,
        val projectName: String,
        val updatedAt: Long
    )

    /**
     * Current save extension; file names are built as the sanitized base plus "." plus this value.
     */
    private const val PROJECT_EXTENSION = "smeseq"
    /**
     * Older saves used this extension. listProjects still reads such files, and saveProject
     * deletes the one sharing the saved project's base name.
     */
    private const val LEGACY_EXTENSION = "json"

    /**
     * Called at the start of every file operation, so the folder exists even on first run or after
     * the app's data was cleared.
     */
    private fun projectsDir(context: Context): File {
        val dir = File(context.filesDir, "projects")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore, then trims. For example "Beat:
     * v2/final " becomes "Beat_ v2_final". Different names can collide: "a/b" and "a:b" both
     * become "a_b". A name that is empty or only spaces becomes "Untitled_Project".
     */
    private fun sanitizeFileName(name: String): String {
        val cleaned = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return cleaned.ifEmpty { "Untitled_Project" }
    }

    /**
     * Probes "base.smeseq", then "base_2.smeseq", "base_3.smeseq" and so on, returning the first
     * name not on disk. Nothing is created here, so the name is only taken once the caller writes
     * the file.
     */
    private fun uniqueFileForName(context: Context, displayName: String): File {
        val dir = projectsDir(context)
        val base = sanitizeFileName(displayName)
        var file = File(dir, "$base.$PROJECT_EXTENSION")
        var suffix = 2
        while (file.exists()) {
            file = File(dir, "${base}_${suffix}.$PROJECT_EXTENSION")
            suffix += 1
        }
        return file
    }

    /**
     * With overwriteByName true (the default), writes to base.smeseq and replaces any project
     * whose name sanitizes to the same base. With false, picks a fresh suffixed name instead.
     * Returns only the file name, not a path, because the other methods resolve names inside
     * projectsDir. Write exceptions are not caught here and reach the caller.
     */
    fun saveProject(context: Context, project: ProjectData, overwriteByName: Boolean = true): String {
        val dir = projectsDir(context)
        val base = sanitizeFileName(project.name)
        val file = if (overwriteByName) {
            File(dir, "$base.$PROJECT_EXTENSION")
        } else {
            uniqueFileForName(context, project.name)
        }
        // Indented by two spaces; writeText truncates and replaces any existing content.
        file.writeText(projectToJson(project).toString(2), Charsets.UTF_8)

        // Remove legacy companion file if it exists from older saves.
        val legacy = File(dir, "$base.$LEGACY_EXTENSION")
        // Deletes base.json when present, so a project first loaded from an older .json file is
        // listed afterwards only through its .smeseq copy.
        if (legacy.exists() && legacy.name != file.name) {
            legacy.delete()
        }
        return file.name
    }

    /**
     * Keeps regular files with either extension and parses each one completely; unreadable or
     * non-JSON files are dropped silently. Results are grouped by lowercased project name, so
     * names differing only in case show as one row. Within a group the comparator prefers .smeseq
     * over .json (false sorts before true) and then the newer file. For example, "Song.json"
     * edited later and "Song.smeseq", both named "Song", yield only the .smeseq row. The final
     * list is newest first. A null from listFiles, such as an unreadable folder, gives an empty
     * list.
     */
    fun listProjects(context: Context): List<ProjectListItem> {
        return projectsDir(context)
            .listFiles()
            ?.filter {
                // The extension is lowercased, so "Beat.SMESEQ" is also listed.
                it.isFile && (it.extension.lowercase() in setOf(PROJECT_EXTENSION, LEGACY_EXTENSION))
            }
            ?.mapNotNull { file ->
                try {
                    // The whole file is read and parsed just to get the name, so listing time
                    // grows with project size.
                    val root = JSONObject(file.readText(Charsets.UTF_8))
                    // Falls back to the file name without its extension when the JSON has no
                    // "name" key.
                    ProjectListItem(
                        fileName = file.name,
                        projectName = root.optString("name", file.nameWithoutExtension),
                        updatedAt = file.lastModified()
                    )
                } catch (_: Exception) {
                    // Returning null makes mapNotNull drop this file from the list.
                    null
                }
            }
            ?.groupBy { it.projectName.lowercase() }
            ?.mapNotNull { (_, group) ->
                group.maxWithOrNull(
                    compareBy<ProjectListItem> { it.fileName.endsWith(".$PROJECT_EXTENSION", ignoreCase = true) }
                        .thenBy { it.updatedAt }
                )
            }
            ?.sortedByDescending { it.updatedAt }
            ?: emptyList()
    }

    /**
     * fileName is joined directly onto the projects folder. A missing file and a read or parse
     * failure both return null, so callers can tell them apart only by checking existence
     * themselves.
     */
    fun loadProject(context: Context, fileName: String): ProjectData? {
        val file = File(projectsDir(context), fileName)
        if (!file.exists()) return null
        return try {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            jsonToProject(root)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True only when the file existed and File.delete succeeded. A same-named file with the other
     * extension is left in place.
     */
    fun deleteProject(context: Context, fileName: String): Boolean {
        val file = File(projectsDir(context), fileName)
        return file.exists() && file.delete()
    }

    /**
     * Writes the loaded project, with its new name, to the sanitized new name's .smeseq file, and
     * only then deletes the old file. Returns null if the old file cannot be loaded or the target
     * is another existing file. For example, renaming "Song.json" to "Song" while "Song.smeseq"
     * exists returns null.
     */
    fun renameProject(context: Context, oldFileName: String, newProjectName: String): String? {
        val loaded = loadProject(context, oldFileName) ?: return null
        loaded.name = newProjectName
        val oldFile = File(projectsDir(context), oldFileName)
        val newFile = File(projectsDir(context), "${sanitizeFileName(newProjectName)}.$PROJECT_EXTENSION")
        // Equal names mean an in-place rename. For example, "A/B" renamed to "A:B" sanitizes to
        // the same "A_B.smeseq", so the file is rewritten with the new JSON name and is not
        // deleted.
        if (newFile.exists() && newFile.name != oldFile.name) {
            return null
        }
        newFile.writeText(projectToJson(loaded).toString(2), Charsets.UTF_8)
        // Runs only after the new file is written, so a failed write never loses the old copy.
        if (oldFile.exists() && oldFile.name != newFile.name) {
            oldFile.delete()
        }
        return newFile.name
    }

    /**
     * Loads, renames in memory and saves without overwriting. For example, copying as "Beat" when
     * Beat.smeseq exists yields "Beat_2.smeseq". Returns null only when the source cannot be
     * loaded; save exceptions propagate.
     */
    fun copyProject(context: Context, fileName: String, newProjectName: String): String? {
        val loaded = loadProject(context, fileName) ?: return null
        loaded.name = newProjectName
        return saveProject(context, loaded, overwriteByName = false)
    }

    /**
     * Only parses the document and does not store it in the projects folder; the caller must call
     * saveProject to keep it. The stream is read as UTF-8 text, and a null stream or any exception
     * during reading or parsing gives null.
     */
    fun importProjectFromUri(context: Context, uri: Uri): ProjectData? {
        return try {
            // The return inside the try exits the whole function; the later use block closes the
            // stream on both success and exception.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return null
            val text = inputStream.bufferedReader().use { it.readText() }
            jsonToProject(JSONObject(text))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Produces the same JSON text that saveProject writes to disk. Any exception from opening or
     * writing returns false. use closes the writer, which flushes it.
     */
    fun exportProjectToUri(context: Context, project: ProjectData, uri: Uri): Boolean {
        return try {
            context.contentResolver.openOutputStream(uri)?.bufferedWriter()?.use {
                it.write(projectToJson(project).toString(2))
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each PatchSettingsData field goes under a key of the same name; jsonToPatch must read
     * exactly these keys.
     */
    private fun patchToJson(d: PatchSettingsData): JSONObject = JSONObject().apply {
        put("channelVolume", d.channelVolume)
        put("levelCcMode", d.levelCcMode)
        put("level", d.level)
        put("panCcMode", d.panCcMode)
        put("pan", d.pan)
        put("ampAttack", d.ampAttack)
        put("ampDecay", d.ampDecay)
        put("ampSustain", d.ampSustain)
        put("ampRelease", d.ampRelease)
        put("lfoRate", d.lfoRate)
        put("lfoDepth", d.lfoDepth)
        put("filterCutoff", d.filterCutoff)
        put("filterResonance", d.filterResonance)
        put("filterAttack", d.filterAttack)
        put("filterDecay", d.filterDecay)
        put("filterSustain", d.filterSustain)
        put("filterRelease", d.filterRelease)
        put("filterEnvAmount", d.filterEnvAmount)
        put("filterLfoRate", d.filterLfoRate)
        put("filterLfoDepth", d.filterLfoDepth)
        put("vibratoDepth", d.vibratoDepth)
        put("vibratoRate", d.vibratoRate)
        put("modulation", d.modulation)
    }

    /**
     * A null object, such as a pattern with no "patchSettings", gives the constructor defaults.
     * Otherwise each missing key takes the literal default written here, and values are taken as
     * stored without clamping.
     */
    private fun jsonToPatch(json: JSONObject?): PatchSettingsData {
        if (json == null) return PatchSettingsData()
        return PatchSettingsData(
            channelVolume = json.optInt("channelVolume", 60),
            levelCcMode = json.optString("levelCcMode", "CC11"),
            level = json.optInt("level", 80),
            panCcMode = json.optString("panCcMode", "CC10"),
            pan = json.optInt("pan", 64),
            ampAttack = json.optInt("ampAttack", 64),
            ampDecay = json.optInt("ampDecay", 64),
            ampSustain = json.optInt("ampSustain", 64),
            ampRelease = json.optInt("ampRelease", 64),
            lfoRate = json.optInt("lfoRate", 64),
            lfoDepth = json.optInt("lfoDepth", 64),
            filterCutoff = json.optInt("filterCutoff", 64),
            filterResonance = json.optInt("filterResonance", 64),
            filterAttack = json.optInt("filterAttack", 64),
            filterDecay = json.optInt("filterDecay", 64),
            filterSustain = json.optInt("filterSustain", 64),
            filterRelease = json.optInt("filterRelease", 64),
            filterEnvAmount = json.optInt("filterEnvAmount", 64),
            filterLfoRate = json.optInt("filterLfoRate", 64),
            filterLfoDepth = json.optInt("filterLfoDepth", 64),
            vibratoDepth = json.optInt("vibratoDepth", 64),
            vibratoRate = json.optInt("vibratoRate", 64),
            modulation = json.optInt("modulation", 0)
        )
    }

    /**
     * One object per note; the key names must match jsonToNotes.
     */
    private fun notesToJson(notes: List<MidiNoteData>): JSONArray = JSONArray().apply {
        notes.forEach { n ->
            put(JSONObject().apply {
                put("id", n.id)
                put("pitch", n.pitch)
                put("startStep", n.startStep)
                put("lengthSteps", n.lengthSteps)
                put("velocity", n.velocity)
            })
        }
    }

    /**
     * Entries that are not objects are skipped. A missing pitch or startStep reads as 0,
     * lengthSteps defaults to 1 and velocity to 100, with no clamping. The list is new and owned
     * by the caller.
     */
    private fun jsonToNotes(json: JSONArray?): MutableList<MidiNoteData> {
        val out = mutableListOf<MidiNoteData>()
        val arr = json ?: JSONArray()
        for (i in 0 until arr.length()) {
            val n = arr.optJSONObject(i) ?: continue
            out += MidiNoteData(
                id = n.optString("id"),
                pitch = n.optInt("pitch"),
                startStep = n.optInt("startStep"),
                lengthSteps = n.optInt("lengthSteps", 1),
                velocity = n.optInt("velocity", 100)
            )
        }
        return out
    }

    /**
     * Nullable clip strings are written as JSONObject.NULL so the reader's isNull checks restore
     * null. sourceBpm is put as is, and org.json's put drops the key when the value is null, which
     * the reader's has check covers.
     */
    private fun audioTracksToJson(audioTracks: List<AudioTrackData>): JSONArray = JSONArray().apply {
        audioTracks.forEach { track ->
            put(JSONObject().apply {
                put("id", track.id)
                put("name", track.name)
                put("muted", track.muted)
                put("solo", track.solo)
                put("volume", track.volume)
                put("pan", track.pan)
                put("outputMixerSlotIndex", track.outputMixerSlotIndex)
                put("clips", JSONArray().apply {
                    track.clips.forEach { clip ->
                        put(JSONObject().apply {
                            put("id", clip.id)
                            put("name", clip.name)
                            put("uriString", clip.uriString)
                            put("startStep", clip.startStep)
                            put("lengthSteps", clip.lengthSteps)
                            put("sourceDurationMs", clip.sourceDurationMs)
                            put("sourceStartMs", clip.sourceStartMs)
                            put("sourceEndMs", clip.sourceEndMs)
                            put("pitchSemitones", clip.pitchSemitones)
                            put("speedPercent", clip.speedPercent)
                            put("stretchEnabled", clip.stretchEnabled)
                            put("sourceBpm", clip.sourceBpm)
                            put("sourceDisplayName", clip.sourceDisplayName ?: JSONObject.NULL)
                            put("renderedVariantName", clip.renderedVariantName ?: JSONObject.NULL)
                            put("sourceSampleRate", clip.sourceSampleRate)
                            put("sourceChannelCount", clip.sourceChannelCount)
                            put("waveformCacheKey", clip.waveformCacheKey ?: JSONObject.NULL)
                        })
                    }
                })
            })
        }
    }

    /**
     * Non-object tracks and clips are skipped, and a missing "clips" array gives a track with no
     * clips. For the nullable string fields, isNull is also true for a missing key, so absent
     * values come back as null.
     */
    private fun jsonToAudioTracks(json: JSONArray?): MutableList<AudioTrackData> {
        val out = mutableListOf<AudioTrackData>()
        val arr = json ?: JSONArray()
        for (i in 0 until arr.length()) {
            val trackJson = arr.optJSONObject(i) ?: continue
            val clips = mutableListOf<AudioClipData>()
            val clipArr = trackJson.optJSONArray("clips") ?: JSONArray()
            for (j in 0 until clipArr.length()) {
                val clipJson = clipArr.optJSONObject(j) ?: continue
                // A missing lengthSteps defaults to one bar on the current grid
                // (Timing.STEPS_PER_BAR). sourceBpm is read as a double and narrowed to Float.
                clips += AudioClipData(
                    id = clipJson.optString("id"),
                    name = clipJson.optString("name"),
                    uriString = clipJson.optString("uriString"),
                    startStep = clipJson.optInt("startStep"),
                    lengthSteps = clipJson.optInt("lengthSteps", Timing.STEPS_PER_BAR),
                    sourceDurationMs = clipJson.optLong("sourceDurationMs", 0L),
                    sourceStartMs = clipJson.optLong("sourceStartMs", 0L),
                    sourceEndMs = clipJson.optLong("sourceEndMs", 0L),
                    pitchSemitones = clipJson.optInt("pitchSemitones", 0),
                    speedPercent = clipJson.optInt("speedPercent", 100),
                    stretchEnabled = clipJson.optBoolean("stretchEnabled", false),
                    sourceBpm = if (clipJson.has("sourceBpm") && !clipJson.isNull("sourceBpm")) clipJson.optDouble("sourceBpm").toFloat() else null,
                    sourceDisplayName = if (clipJson.isNull("sourceDisplayName")) null else clipJson.optString("sourceDisplayName"),
                    renderedVariantName = if (clipJson.isNull("renderedVariantName")) null else clipJson.optString("renderedVariantName"),
                    sourceSampleRate = clipJson.optInt("sourceSampleRate", 0),
                    sourceChannelCount = clipJson.optInt("sourceChannelCount", 0),
                    waveformCacheKey = if (!clipJson.isNull("waveformCacheKey")) clipJson.optString("waveformCacheKey") else null
                )
            }
            // Volume defaults to 120 and pan to 64, both clamped to 0..127. outputMixerSlotIndex
            // defaults to -1 and is not clamped.
            out += AudioTrackData(
                id = trackJson.optString("id"),
                name = trackJson.optString("name"),
                muted = trackJson.optBoolean("muted", false),
                solo = trackJson.optBoolean("solo", false),
                volume = trackJson.optInt("volume", 120).coerceIn(0, 127),
                pan = trackJson.optInt("pan", 64).coerceIn(0, 127),
                outputMixerSlotIndex = trackJson.optInt("outputMixerSlotIndex", -1),
                clips = clips
            )
        }
        return out
    }

    /**
     * Each lane id becomes a JSON key holding that lane's point array. value and curveAmountToNext
     * are clamped to 0..127 on write as well; curveModeToNext is written unchanged.
     */
    private fun controllerLanesToJson(controllerLanes: Map<String, List<ControllerPointData>>): JSONObject = JSONObject().apply {
        controllerLanes.forEach { (laneId, points) ->
            put(laneId, JSONArray().apply {
                points.forEach { point ->
                    put(JSONObject().apply {
                        put("step", point.step)
                        put("value", point.value.coerceIn(0, 127))
                        put("curveModeToNext", point.curveModeToNext)
                        put("curveAmountToNext", point.curveAmountToNext.coerceIn(0, 127))
                    })
                }
            })
        }
    }

    /**
     * A lane whose value is not an array keeps its key with an empty point list. Points are
     * clamped on read: step to at least 0, value to 0..127, curve mode to 0..2 and curve amount to
     * 0..127. For example, {"step":-5,"value":200,"curveModeToNext":7} becomes step 0, value 127,
     * mode 2 and amount 64.
     */
    private fun jsonToControllerLanes(controllerLanesJson: JSONObject?): MutableMap<String, MutableList<ControllerPointData>> {
        val out = mutableMapOf<String, MutableList<ControllerPointData>>()
        if (controllerLanesJson == null) return out
        val keys = controllerLanesJson.keys()
        while (keys.hasNext()) {
            val laneId = keys.next()
            val arr = controllerLanesJson.optJSONArray(laneId) ?: JSONArray()
            val pts = mutableListOf<ControllerPointData>()
            for (i in 0 until arr.length()) {
                val p = arr.optJSONObject(i) ?: continue
                pts += ControllerPointData(
                    step = p.optInt("step", 0).coerceAtLeast(0),
                    value = p.optInt("value", 0).coerceIn(0, 127),
                    curveModeToNext = p.optInt("curveModeToNext", 0).coerceIn(0, 2),
                    curveAmountToNext = p.optInt("curveAmountToNext", 64).coerceIn(0, 127)
                )
            }
            out[laneId] = pts
        }
        return out
    }

    /**
     * Serializes one channel with its own instrument selection, patch, lanes and notes. Layer
     * members are written inline as {channelId, mixLevel} pairs.
     */
    private fun channelToJson(channel: PatternChannelData): JSONObject = JSONObject().apply {
        put("id", channel.id)
        put("name", channel.name)
        put("type", channel.type)
        put("selectedSoundfontId", channel.selectedSoundfontId ?: JSONObject.NULL)
        put("selectedSoundfontName", channel.selectedSoundfontName)
        put("selectedBank", channel.selectedBank)
        put("selectedPresetName", channel.selectedPresetName)
        put("selectedProgram", channel.selectedProgram)
        put("patchSettings", patchToJson(channel.patchSettings))
        put("lastNoteLengthSteps", channel.lastNoteLengthSteps)
        put("lastNoteVelocity", channel.lastNoteVelocity)
        put("outputMixerSlotIndex", channel.outputMixerSlotIndex)
        put("controllerLanes", controllerLanesToJson(channel.controllerLanes))
        put("notes", notesToJson(channel.notes))
        put("layerMembers", JSONArray().apply {
            channel.layerMembers.forEach { m -> put(JSONObject().apply { put("channelId", m.channelId); put("mixLevel", m.mixLevel) }) }
        })
    }

    /**
     * Layer mixLevel defaults to 80 and is clamped to 0..100, unlike the 0..127 range used
     * elsewhere. Channel defaults differ from pattern defaults: the type is "INSTRUMENT" and the
     * preset "Grand Piano".
     */
    private fun jsonToChannel(json: JSONObject): PatternChannelData {
        val layerMembers = mutableListOf<LayerMemberData>()
        val layerMembersJson = json.optJSONArray("layerMembers") ?: JSONArray()
        for (i in 0 until layerMembersJson.length()) {
            val m = layerMembersJson.optJSONObject(i) ?: continue
            layerMembers += LayerMemberData(
                channelId = m.optString("channelId"),
                mixLevel = m.optInt("mixLevel", 80).coerceIn(0, 100)
            )
        }
        return PatternChannelData(
            id = json.optString("id"),
            name = json.optString("name", UiNaming.defaultChannelName()),
            type = json.optString("type", "INSTRUMENT"),
            selectedSoundfontId = if (json.isNull("selectedSoundfontId")) null else json.optString("selectedSoundfontId"),
            selectedSoundfontName = json.optString("selectedSoundfontName", UiNaming.defaultBundledSoundfontName()),
            selectedBank = json.optInt("selectedBank", 0),
            selectedPresetName = json.optString("selectedPresetName", "Grand Piano"),
            selectedProgram = json.optInt("selectedProgram", 0),
            patchSettings = jsonToPatch(json.optJSONObject("patchSettings")),
            lastNoteLengthSteps = json.optInt("lastNoteLengthSteps", 1).coerceAtLeast(1),
            lastNoteVelocity = json.optInt("lastNoteVelocity", 100).coerceIn(0, 127),
            outputMixerSlotIndex = json.optInt("outputMixerSlotIndex", -1),
            controllerLanes = jsonToControllerLanes(json.optJSONObject("controllerLanes")),
            notes = jsonToNotes(json.optJSONArray("notes")),
            layerMembers = layerMembers
        )
    }

    /**
     * category and name are written alongside the parameters because the reader uses them to pick
     * the spec defaults.
     */
    private fun mixerEffectToJson(effect: MixerEffectData): JSONObject = JSONObject().apply {
        put("category", effect.category)
        put("name", effect.name)
        put("wetLevel", effect.wetLevel)
        put("dryLevel", effect.dryLevel)
        put("size", effect.size)
        put("width", effect.width)
        put("lowCut", effect.lowCut)
        put("highCut", effect.highCut)
        put("decay", effect.decay)
        put("damp", effect.damp)
        put("preDelay", effect.preDelay)
        put("stereoWidth", effect.stereoWidth)
        put("feedback", effect.feedback)
        put("delayTime", effect.delayTime)
        put("sync", effect.sync)
        put("stereo", effect.stereo)
        put("volume", effect.volume)
        put("pan", effect.pan)
    }

    /**
     * Builds the spec default for the category and name (falling back to "Room/Space" and
     * "Reverb"), then overrides each field present in the JSON. Missing keys keep the spec value,
     * and every integer is clamped to 0..127. Fields of the default that are never stored in JSON
     * stay as the spec made them.
     */
    private fun jsonToMixerEffect(json: JSONObject): MixerEffectData {
        val category = json.optString("category", "Room/Space")
        val name = json.optString("name", "Reverb")
        val defaults = MixerEffectSpecs.createDefaultEffect(category, name)
        return defaults.copy(
            wetLevel = json.optInt("wetLevel", defaults.wetLevel).coerceIn(0, 127),
            dryLevel = json.optInt("dryLevel", defaults.dryLevel).coerceIn(0, 127),
            size = json.optInt("size", defaults.size).coerceIn(0, 127),
            width = json.optInt("width", defaults.width).coerceIn(0, 127),
            lowCut = json.optInt("lowCut", defaults.lowCut).coerceIn(0, 127),
            highCut = json.optInt("highCut", defaults.highCut).coerceIn(0, 127),
            decay = json.optInt("decay", defaults.decay).coerceIn(0, 127),
            damp = json.optInt("damp", defaults.damp).coerceIn(0, 127),
            preDelay = json.optInt("preDelay", defaults.preDelay).coerceIn(0, 127),
            stereoWidth = json.optInt("stereoWidth", defaults.stereoWidth).coerceIn(0, 127),
            feedback = json.optInt("feedback", defaults.feedback).coerceIn(0, 127),
            delayTime = json.optInt("delayTime", defaults.delayTime).coerceIn(0, 127),
            sync = json.optBoolean("sync", defaults.sync),
            stereo = json.optBoolean("stereo", defaults.stereo),
            volume = json.optInt("volume", defaults.volume).coerceIn(0, 127),
            pan = json.optInt("pan", defaults.pan).coerceIn(0, 127)
        )
    }

    private fun mixerInsertToJson(insert: MixerInsertData): JSONObject = JSONObject().apply {
        put("name", insert.name)
        put("muted", insert.muted)
        put("solo", insert.solo)
        put("volume", insert.volume)
        put("pan", insert.pan)
        put("effects", JSONArray().apply {
            insert.effects.forEach { put(mixerEffectToJson(it)) }
        })
    }

    /**
     * fallbackIndex is the zero-based array position. An unnamed third insert (index 2) gets
     * defaultInsertName(3). Non-object effect entries are skipped. Volume defaults to 100 and pan
     * to 64.
     */
    private fun jsonToMixerInsert(json: JSONObject, fallbackIndex: Int): MixerInsertData {
        val effects = mutableListOf<MixerEffectData>()
        val effectsArr = json.optJSONArray("effects") ?: JSONArray()
        for (i in 0 until effectsArr.length()) {
            val eff = effectsArr.optJSONObject(i) ?: continue
            effects += jsonToMixerEffect(eff)
        }
        return MixerInsertData(
            name = json.optString("name", UiNaming.defaultInsertName(fallbackIndex + 1)),
            muted = json.optBoolean("muted", false),
            solo = json.optBoolean("solo", false),
            volume = json.optInt("volume", 100).coerceIn(0, 127),
            pan = json.optInt("pan", 64).coerceIn(0, 127),
            effects = effects
        )
    }

    /**
     * stepsPerBar and timingResolutionVersion are taken from the project itself, so a project that
     * was migrated on load is saved with the current grid values.
     */
    private fun projectToJson(project: ProjectData): JSONObject {
        val root = JSONObject()
        root.put("name", project.name)
        root.put("bpm", project.bpm)
        root.put("stepsPerBar", project.stepsPerBar)
        root.put("timingResolutionVersion", project.timingResolutionVersion)

        // Each pattern carries its own instrument fields, patch, lanes and notes, plus a channels
        // array in which each channel has the same kinds of data.
        root.put("patterns", JSONArray().apply {
            project.patterns.forEach { p ->
                put(JSONObject().apply {
                    put("id", p.id)
                    put("name", p.name)
                    put("visibleBars", p.visibleBars)
                    put("selectedSoundfontId", p.selectedSoundfontId ?: JSONObject.NULL)
                    put("selectedSoundfontName", p.selectedSoundfontName)
                    put("selectedBank", p.selectedBank)
                    put("selectedPresetName", p.selectedPresetName)
                    put("selectedProgram", p.selectedProgram)
                    put("patchSettings", patchToJson(p.patchSettings))
                    put("lastNoteLengthSteps", p.lastNoteLengthSteps)
                    put("lastNoteVelocity", p.lastNoteVelocity)
                    // Unset scroll positions are stored as JSON null so they load back as null
                    // rather than 0.
                    put("pianoRollScrollX", p.pianoRollScrollX ?: JSONObject.NULL)
                    put("pianoRollScrollY", p.pianoRollScrollY ?: JSONObject.NULL)
                    put("patternSnapMode", p.patternSnapMode)
                    put("stepsPerBar", p.stepsPerBar)
                    put("timingResolutionVersion", p.timingResolutionVersion)
                    put("controllerLanes", controllerLanesToJson(p.controllerLanes))
                    put("notes", notesToJson(p.notes))
                    put("selectedChannelId", p.selectedChannelId ?: JSONObject.NULL)
                    put("type", p.type)
                    put("audioTracks", audioTracksToJson(p.audioTracks))
                    put("selectedAudioTrackId", p.selectedAudioTrackId ?: JSONObject.NULL)
                    put("channels", JSONArray().apply {
                        p.channels.forEach { ch -> put(channelToJson(ch)) }
                    })
                })
            }
        })

        // Writes both startBar and an explicit startStep from resolvedStartStep(), so files saved
        // here always carry a step position; a null clipLengthSteps becomes JSON null.
        root.put("arrangerClips", JSONArray().apply {
            project.arrangerClips.forEach { c ->
                put(JSONObject().apply {
                    put("patternId", c.patternId)
                    put("track", c.track)
                    put("startBar", c.startBar)
                    put("lengthBars", c.lengthBars)
                    put("startStep", c.resolvedStartStep())
                    put("clipOffsetSteps", c.clipOffsetSteps)
                    put("clipLengthSteps", c.clipLengthSteps ?: JSONObject.NULL)
                })
            }
        })

        // Track names are stored as a plain string array in track order.
        root.put("trackNames", JSONArray().apply {
            project.trackNames.forEach { put(it) }
        })

        root.put("arrangerSnapMode", project.arrangerSnapMode)
        root.put("masterMuted", project.masterMuted)
        root.put("masterSolo", project.masterSolo)
        root.put("masterVolume", project.masterVolume)
        root.put("masterPan", project.masterPan)
        root.put("masterMixerEffects", JSONArray().apply {
            project.masterMixerEffects.forEach { effect -> put(mixerEffectToJson(effect)) }
        })
        root.put("mixerInserts", JSONArray().apply {
            project.mixerInserts.forEach { insert -> put(mixerInsertToJson(insert)) }
        })

        // Only the reference fields (id, displayName, uriString and an optional localPath) are
        // saved; no soundfont content goes into the project file.
        root.put("soundfonts", JSONArray().apply {
            project.soundfonts.forEach { sf ->
                put(JSONObject().apply {
                    put("id", sf.id)
                    put("displayName", sf.displayName)
                    put("uriString", sf.uriString)
                    put("localPath", sf.localPath ?: JSONObject.NULL)
                })
            }
        })

        return root
    }

    /**
     * Missing "stepsPerBar" is read as Timing.LEGACY_STEPS_PER_BAR and a missing version as 1, so
     * files without these keys are treated as legacy and migrated.
     */
    private fun jsonToProject(root: JSONObject): ProjectData {
        // Project timing is stored on the 1024-step grid at resolution version 5.
        // Pattern data from files saved otherwise is migrated on load.
        val storedSpb = root.optInt("stepsPerBar", Timing.LEGACY_STEPS_PER_BAR).coerceAtLeast(1)
        val storedRes = root.optInt("timingResolutionVersion", 1).coerceAtLeast(1)
        // Migration runs when the grid size differs or the version is older. A file already at the
        // current steps-per-bar but with an older version is still rescaled, while an equal grid
        // with an equal or newer version is left as stored.
        val needsMigration = storedSpb != Timing.STEPS_PER_BAR || storedRes < Timing.TIMING_RESOLUTION_VERSION

        val patterns = mutableListOf<PatternData>()
        val patternsArr = root.optJSONArray("patterns") ?: JSONArray()
        for (i in 0 until patternsArr.length()) {
            // Non-object pattern entries are skipped, and a pattern without "channels" gets an
            // empty channel list.
            val p = patternsArr.optJSONObject(i) ?: continue
            val channelsArr = p.optJSONArray("channels")
            val channels = mutableListOf<PatternChannelData>()
            if (channelsArr != null) {
                for (ci in 0 until channelsArr.length()) {
                    val c = channelsArr.optJSONObject(ci) ?: continue
                    channels += jsonToChannel(c)
                }
            }
            // The pattern's own stored stepsPerBar and version are ignored and replaced with the
            // current constants, since the migration below uses the project-level storedSpb.
            // Defaults include name "Pattern", type "MIDI", 8 visible bars, preset "Stereo Grand"
            // and sixteenth snap.
            val data = PatternData(
                id = p.optString("id"),
                name = p.optString("name", "Pattern"),
                type = p.optString("type", "MIDI"),
                visibleBars = p.optInt("visibleBars", 8),
                selectedSoundfontId = if (p.isNull("selectedSoundfontId")) null else p.optString("selectedSoundfontId"),
                selectedSoundfontName = p.optString("selectedSoundfontName", UiNaming.defaultBundledSoundfontName()),
                selectedBank = p.optInt("selectedBank", 0),
                selectedPresetName = p.optString("selectedPresetName", "Stereo Grand"),
                selectedProgram = p.optInt("selectedProgram", 0),
                patchSettings = jsonToPatch(p.optJSONObject("patchSettings")),
                lastNoteLengthSteps = p.optInt("lastNoteLengthSteps", 1).coerceAtLeast(1),
                lastNoteVelocity = p.optInt("lastNoteVelocity", 100).coerceIn(0, 127),
                pianoRollScrollX = if (p.isNull("pianoRollScrollX")) null else p.optInt("pianoRollScrollX", 0).coerceAtLeast(0),
                pianoRollScrollY = if (p.isNull("pianoRollScrollY")) null else p.optInt("pianoRollScrollY", 0).coerceAtLeast(0),
                patternSnapMode = p.optString("patternSnapMode", SnapResolution.SIXTEENTH.storageName),
                stepsPerBar = Timing.STEPS_PER_BAR,
                timingResolutionVersion = Timing.TIMING_RESOLUTION_VERSION,
                controllerLanes = jsonToControllerLanes(p.optJSONObject("controllerLanes")),
                notes = jsonToNotes(p.optJSONArray("notes")),
                selectedChannelId = if (p.isNull("selectedChannelId")) null else p.optString("selectedChannelId"),
                audioTracks = jsonToAudioTracks(p.optJSONArray("audioTracks")),
                selectedAudioTrackId = if (p.isNull("selectedAudioTrackId")) null else p.optString("selectedAudioTrackId"),
                channels = channels
            )
            // Rescales in place, with storedSpb, the start and length of pattern notes, pattern
            // lane point steps, audio clip starts and lengths, and each channel's notes and lane
            // points. Starts and lengths use separate Timing functions.
            if (needsMigration) {
                for (n in data.notes) { n.startStep = Timing.migrateStepFromLegacy(n.startStep, storedSpb); n.lengthSteps = Timing.migrateLengthFromLegacy(n.lengthSteps, storedSpb) }
                // flatten builds a list of the same point objects, so assigning step updates the
                // points stored in the lanes.
                data.controllerLanes.values.flatten().forEach { it.step = Timing.migrateStepFromLegacy(it.step, storedSpb) }
                for (t in data.audioTracks) for (c in t.clips) { c.startStep = Timing.migrateStepFromLegacy(c.startStep, storedSpb); c.lengthSteps = Timing.migrateLengthFromLegacy(c.lengthSteps, storedSpb) }
                for (ch in data.channels) {
                    for (n in ch.notes) { n.startStep = Timing.migrateStepFromLegacy(n.startStep, storedSpb); n.lengthSteps = Timing.migrateLengthFromLegacy(n.lengthSteps, storedSpb) }
                    ch.controllerLanes.values.flatten().forEach { it.step = Timing.migrateStepFromLegacy(it.step, storedSpb) }
                }
            }
            patterns += data
        }

        // Unlike the pattern loop, getJSONObject throws on a non-object entry, and loadProject and
        // importProjectFromUri turn that into a null result for the whole project.
        val arr = root.optJSONArray("arrangerClips") ?: JSONArray()
        val clips = mutableListOf<SavedArrangerClipData>()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val startBar = o.optInt("startBar", 0)
            // A missing "startStep" gives null. A present but null or non-numeric value falls back
            // to startBar times the current steps per bar; for example, startBar 3 gives 3 ×
            // Timing.STEPS_PER_BAR.
            val startStep = if (o.has("startStep")) o.optInt("startStep", startBar * Timing.STEPS_PER_BAR) else null
            // Missing or JSON null gives null; a present non-numeric value gives 1.
            val clipLen = if (o.has("clipLengthSteps") && !o.isNull("clipLengthSteps")) o.optInt("clipLengthSteps", 1) else null
            clips += SavedArrangerClipData(
                patternId = o.optString("patternId"),
                track = o.optInt("track", 0),
                startBar = startBar,
                lengthBars = o.optInt("lengthBars", 1),
                startStep = startStep,
                clipOffsetSteps = o.optInt("clipOffsetSteps", 0),
                clipLengthSteps = clipLen
            )
        }

        val soundfonts = mutableListOf<ProjectSoundfontData>()
        val sf = root.optJSONArray("soundfonts") ?: JSONArray()
        for (i in 0 until sf.length()) {
            // getJSONObject throws on a non-object entry here too, which fails the whole load.
            val o = sf.getJSONObject(i)
            soundfonts += ProjectSoundfontData(
                id = o.optString("id"),
                displayName = o.optString("displayName", UiNaming.defaultBundledSoundfontName()),
                uriString = o.optString("uriString"),
                localPath = if (o.isNull("localPath")) null else o.optString("localPath")
            )
        }

        val masterMixerEffects = mutableListOf<MixerEffectData>()
        val masterEffectsArr = root.optJSONArray("masterMixerEffects") ?: JSONArray()
        for (i in 0 until masterEffectsArr.length()) {
            val eff = masterEffectsArr.optJSONObject(i) ?: continue
            masterMixerEffects += jsonToMixerEffect(eff)
        }

        // The raw array index is passed for default naming, so a skipped non-object entry still
        // uses up its number.
        val mixerInserts = mutableListOf<MixerInsertData>()
        val insertsArr = root.optJSONArray("mixerInserts") ?: JSONArray()
        for (i in 0 until insertsArr.length()) {
            val insert = insertsArr.optJSONObject(i) ?: continue
            mixerInserts += jsonToMixerInsert(insert, i)
        }

        val trackNames = mutableListOf<String>()
        val trackNamesArr = root.optJSONArray("trackNames") ?: JSONArray()
        // The list has as many names as the stored array; defaultTrackName(i) is used only for an
        // entry optString cannot read.
        for (i in 0 until trackNamesArr.length()) {
            val fallback = UiNaming.defaultTrackName(i)
            trackNames += trackNamesArr.optString(i, fallback)
        }

        // Project-level stepsPerBar and version are always the current constants, matching the
        // migrated patterns. Master volume and pan are clamped to 0..127; bpm defaults to 120 and
        // is not clamped.
        return ProjectData(
            name = root.optString("name", UiNaming.defaultProjectName()),
            bpm = root.optInt("bpm", 120),
            patterns = patterns,
            arrangerClips = clips,
            soundfonts = soundfonts,
            trackNames = trackNames,
            arrangerSnapMode = root.optString("arrangerSnapMode", SnapResolution.BAR.storageName),
            stepsPerBar = Timing.STEPS_PER_BAR,
            timingResolutionVersion = Timing.TIMING_RESOLUTION_VERSION,
            masterMuted = root.optBoolean("masterMuted", false),
            masterSolo = root.optBoolean("masterSolo", false),
            masterVolume = root.optInt("masterVolume", 100).coerceIn(0, 127),
            masterPan = root.optInt("masterPan", 64).coerceIn(0, 127),
            masterMixerEffects = masterMixerEffects,
            mixerInserts = mixerInserts
        )
    }
}
