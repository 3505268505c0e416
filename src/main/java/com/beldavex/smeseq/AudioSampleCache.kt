/*
 * Decodes the audio track behind a URI into interleaved stereo float PCM and keeps the results
 * process-wide, keyed by the trimmed URI string. Full decodes go into one map, and short heads for
 * a quick start go into another. getDecodedSample decodes on the caller's thread, while
 * ensurePlayableSampleAsync and primeDecodedSampleAsync decode on daemon threads. Each path
 * decodes outside the lock, then takes the lock again and stores its result only if the URI's
 * invalidation count has not changed. initialize must run first; until then every decoding entry
 * point returns null or does nothing.
 */
package com.beldavex.smeseq

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Process
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.min

object AudioSampleCache {
    /**
     * Caps are counted in frames, not seconds, so the real duration depends on the decoded rate:
     * at 44,100 Hz, 8,640,000 frames is about 195.9 s.
     */
    private const val MAX_DECODE_FRAMES = 48_000 * 180
    private const val PLAYABLE_HEAD_SECONDS = 3
    /**
     * 144,000 frames, the length of the head stored by ensurePlayableSampleAsync.
     */
    private const val PLAYABLE_HEAD_FRAMES = 48_000 * PLAYABLE_HEAD_SECONDS

    /**
     * pcmStereo always holds two interleaved floats per frame (L, R), so its length is frameCount
     * * 2; channelCount is the source's count, not the array's.
     */
    data class DecodedSample(
        val sampleRate: Int,
        val channelCount: Int,
        val pcmStereo: FloatArray,
        val frameCount: Int
    )

    /**
     * Full decodes; entries here are also copied into playableCache when stored.
     */
    private val cache = LinkedHashMap<String, DecodedSample>()
    private val playableCache = LinkedHashMap<String, DecodedSample>()
    /**
     * URIs with a background decode running, so repeated prime or ensure calls do not start a
     * second thread for the same URI.
     */
    private val decodeInFlight = LinkedHashSet<String>()
    private val playableDecodeInFlight = LinkedHashSet<String>()
    /**
     * Counts invalidations per URI. A decode stores its result only if no invalidation came
     * while it ran.
     */
    private val invalidations = HashMap<String, Int>()

    /**
     * Volatile because it is read without the lock by callers and background threads.
     */
    @Volatile
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    @Synchronized
    fun peekDecodedSample(uriString: String): DecodedSample? {
        val uri = uriString.trim()
        if (uri.isEmpty()) return null
        return cache[uri]
    }

    @Synchronized
    fun peekPlayableSample(uriString: String): DecodedSample? {
        val uri = uriString.trim()
        if (uri.isEmpty()) return null
        // Prefers the full decode over a head when both exist.
        return cache[uri] ?: playableCache[uri]
    }

    /**
     * Blocks the calling thread for a full decode when nothing is cached, and marks nothing as in
     * flight while it runs.
     */
    fun getDecodedSample(uriString: String): DecodedSample? {
        val uri = uriString.trim()
        if (uri.isEmpty()) return null
        synchronized(this) {
            cache[uri]?.let { return it }
        }
        val context = appContext ?: return null
        // Captured before decoding; null until the URI is first invalidated, and null equals null,
        // so an untouched URI still stores.
        val generation = synchronized(this) { invalidations[uri] }
        val decoded = decodeToStereoFloat(context, uri) ?: return null
        synchronized(this) {
            // Decoding ran outside the lock, so another caller may have stored this URI first;
            // that earlier instance is kept and returned. A decode invalidated meanwhile is
            // returned but not stored.
            cache[uri]?.let { return it }
            if (invalidations[uri] != generation) return decoded
            cache[uri] = decoded
            playableCache[uri] = decoded
            // Clearing the markers is harmless for running async decodes: they see the cached
            // entry and do not overwrite it.
            decodeInFlight.remove(uri)
            playableDecodeInFlight.remove(uri)
        }
        return decoded
    }

    // Decodes only the first few seconds so playback can start before a full decode is available.
    fun ensurePlayableSampleAsync(uriString: String?, highPriority: Boolean = false) {
        val uri = uriString?.trim().orEmpty()
        if (uri.isEmpty()) return
        val context = appContext ?: return
        val generation = synchronized(this) {
            // Returns early if either cache has the URI or a head decode is already running; add()
            // both tests and sets the marker.
            if (cache.containsKey(uri) || playableCache.containsKey(uri) || !playableDecodeInFlight.add(uri)) return
            invalidations[uri]
        }
        // Daemon threads do not keep the process alive if a decode is still running at exit.
        thread(start = true, isDaemon = true, name = if (highPriority) "SME-PlayableDecode-Hi" else "SME-PlayableDecode") {
            runCatching {
                // A failed priority change is ignored and decoding proceeds at the current
                // priority.
                Process.setThreadPriority(
                    if (highPriority) {
                        Process.THREAD_PRIORITY_AUDIO
                    } else {
                        Process.THREAD_PRIORITY_DEFAULT
                    }
                )
            }
            val decoded = runCatching {
                decodeToStereoFloat(context, uri, maxFrames = PLAYABLE_HEAD_FRAMES)
            }.getOrNull()
            synchronized(this) {
                // An invalidated decode leaves the caches and markers to the calls made since.
                if (invalidations[uri] != generation) return@thread
                // A head never replaces a full decode stored meanwhile.
                if (decoded != null && !cache.containsKey(uri)) {
                    playableCache[uri] = decoded
                }
                // The marker is cleared even when decoding failed, so a later call can retry.
                playableDecodeInFlight.remove(uri)
            }
        }
    }

    fun primeDecodedSampleAsync(uriString: String?, highPriority: Boolean = false) {
        val uri = uriString?.trim().orEmpty()
        if (uri.isEmpty()) return
        val context = appContext ?: return
        val generation = synchronized(this) {
            // Only a full decode in cache or another full decode in flight stops this; an existing
            // head does not.
            if (cache.containsKey(uri) || !decodeInFlight.add(uri)) return
            invalidations[uri]
        }
        thread(start = true, isDaemon = true, name = if (highPriority) "SME-SampleDecode-Hi" else "SME-SampleDecode") {
            runCatching {
                Process.setThreadPriority(
                    if (highPriority) {
                        Process.THREAD_PRIORITY_AUDIO
                    } else {
                        Process.THREAD_PRIORITY_BACKGROUND
                    }
                )
            }
            val decoded = runCatching {
                decodeToStereoFloat(context, uri)
            }.getOrNull()
            synchronized(this) {
                if (invalidations[uri] != generation) return@thread
                if (decoded != null && !cache.containsKey(uri)) {
                    // The full decode also replaces any head, so peekPlayableSample returns the
                    // longer sample.
                    cache[uri] = decoded
                    playableCache[uri] = decoded
                }
                decodeInFlight.remove(uri)
            }
        }
    }

    @Synchronized
    fun invalidate(uriString: String?) {
        if (uriString.isNullOrBlank()) return
        cache.remove(uriString)
        playableCache.remove(uriString)
        decodeInFlight.remove(uriString)
        playableDecodeInFlight.remove(uriString)
        invalidations[uriString] = (invalidations[uriString] ?: 0) + 1
    }

    private fun decodeToStereoFloat(context: Context, uriString: String, maxFrames: Int = MAX_DECODE_FRAMES): DecodedSample? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        return try {
            extractor.setDataSource(context, Uri.parse(uriString), emptyMap<String, String>())
            // Uses the first track whose MIME type starts with "audio/"; with none, returns null
            // and the finally block still releases the extractor.
            val trackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty()
                mime.startsWith("audio/")
            } ?: return null
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            val mime = inputFormat.getString(MediaFormat.KEY_MIME) ?: return null
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            // Initial values come from the container format; INFO_OUTPUT_FORMAT_CHANGED below
            // replaces them with what the decoder really outputs.
            var sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Assumed until the output format names an encoding.
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            // 262,144 floats is room for 131,072 stereo frames before the first growth.
            val floatAccumulator = FloatAccumulator(initialCapacity = 262_144)
            val info = MediaCodec.BufferInfo()
            var inputEnded = false
            var outputEnded = false

            // Stops at output end-of-stream or once maxFrames is reached; appendPcm trims each
            // buffer so the count never passes maxFrames.
            while (!outputEnded && floatAccumulator.frameCount < maxFrames) {
                if (!inputEnded) {
                    // Timeouts are in microseconds, so each wait lasts at most 10 ms.
                    val inputIndex = codec.dequeueInputBuffer(10_000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            val sampleSize = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor has no more samples, so an empty
                            // end-of-stream buffer is queued once.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEnded = true
                            } else {
                                // sampleTime can be negative when unknown, so it is clamped to 0.
                                val presentationTimeUs = extractor.sampleTime.coerceAtLeast(0L)
                                codec.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0)
                                extractor.advance()
                            }
                        }
                    }
                }

                // Other negative results, such as try-again-later, match no branch and the loop
                // simply polls again.
                val outputIndex = codec.dequeueOutputBuffer(info, 10_000L)
                when {
                    outputIndex >= 0 -> {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                        if (outputBuffer != null && info.size > 0) {
                            appendPcm(outputBuffer, info, channelCount, pcmEncoding, floatAccumulator, maxFrames)
                        }
                        // Every dequeued buffer is handed back, even when empty, or the codec
                        // would run out of output buffers.
                        codec.releaseOutputBuffer(outputIndex, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputEnded = true
                        }
                    }
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = codec.outputFormat
                        sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        pcmEncoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                    }
                }
            }

            // No decoded frames at all gives null instead of an empty sample.
            if (floatAccumulator.frameCount <= 0) {
                null
            } else {
                DecodedSample(
                    sampleRate = sampleRate.coerceAtLeast(1),
                    channelCount = channelCount.coerceAtLeast(1),
                    pcmStereo = floatAccumulator.toArray(),
                    frameCount = floatAccumulator.frameCount
                )
            }
        } catch (_: Throwable) {
            null
        } finally {
            // Each cleanup step is wrapped on its own so one failing release does not skip the
            // next.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    // Converts interleaved PCM to stereo floats: mono is duplicated, channels beyond the second are skipped.
    private fun appendPcm(
        outputBuffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
        channelCount: Int,
        pcmEncoding: Int,
        acc: FloatAccumulator,
        maxFrames: Int
    ) {
        val channels = channelCount.coerceAtLeast(1)
        // Restricting the buffer to offset..offset+size and slicing makes reads start at the valid
        // data, in little-endian order.
        outputBuffer.position(bufferInfo.offset)
        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
        val buffer = outputBuffer.slice().order(ByteOrder.LITTLE_ENDIAN)

        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            // Four bytes per float sample: a 4,800-byte buffer with 6 channels gives 4,800 / 24 =
            // 200 frames, reduced to the room left under maxFrames.
            val frameCount = min(buffer.remaining() / (4 * channels), maxFrames - acc.frameCount)
            repeat(frameCount) {
                val left = buffer.float
                val right = if (channels >= 2) buffer.float else left
                // Reads and discards the samples of channels 3 and up to keep the buffer aligned
                // on the next frame.
                repeat((2 until channels).count()) { buffer.float }
                acc.append(left.coerceIn(-1f, 1f), right.coerceIn(-1f, 1f))
            }
            return
        }

        // Any encoding other than float is read as 16-bit samples, two bytes each.
        val frameCount = min(buffer.remaining() / (2 * channels), maxFrames - acc.frameCount)
        repeat(frameCount) {
            // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
            val left = buffer.short / 32768f
            val right = if (channels >= 2) buffer.short / 32768f else left
            repeat((2 until channels).count()) { buffer.short }
            acc.append(left.coerceIn(-1f, 1f), right.coerceIn(-1f, 1f))
        }
    }

    /**
     * Growable interleaved stereo buffer; frameCount counts frames, while the array holds two
     * floats per frame.
     */
    private class FloatAccumulator(initialCapacity: Int) {
        private var data = FloatArray(initialCapacity)
        var frameCount: Int = 0
            private set

        fun append(left: Float, right: Float) {
            // Capacity is in floats, two per frame.
            ensureCapacity((frameCount + 1) * 2)
            val offset = frameCount * 2
            data[offset] = left
            data[offset + 1] = right
            frameCount += 1
        }

        /**
         * Trims spare capacity, so the returned array is exactly frameCount * 2 long.
         */
        fun toArray(): FloatArray = data.copyOf(frameCount * 2)

        private fun ensureCapacity(required: Int) {
            if (required <= data.size) return
            var nextSize = data.size
            while (nextSize < required) {
                // Doubles until large enough: appending frame 131,073 to a 262,144-float array
                // grows it to 524,288.
                nextSize *= 2
            }
            data = data.copyOf(nextSize)
        }
    }
}
