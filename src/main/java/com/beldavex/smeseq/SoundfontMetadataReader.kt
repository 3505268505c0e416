/*
 * Lists the presets of a soundfont without loading its sample data. The reader checks the RIFF and
 * sfbk tags, then walks the chunks: LIST chunks are entered, other chunks are skipped by their
 * padded size, and the first phdr chunk is parsed into presets sorted by bank and then program. A
 * stream that ends before any phdr chunk gives an empty list, while a wrong header, or a chunk cut
 * short while being skipped, throws an IOException. Both public entry points close the stream they
 * open.
 */
package com.beldavex.smeseq

import android.content.Context
import android.net.Uri
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Lists the presets of an .sf2 or .sf3 file from its RIFF preset headers (pdta/phdr). Sample data
 * is skipped, so even a large soundfont is read quickly.
 */
object SoundfontMetadataReader {
    /**
     * Preset records inside the phdr chunk are read in strides of this many bytes.
     */
    private const val PRESET_HEADER_SIZE = 38

    fun readPresets(file: File): List<InstrumentCatalog.Preset> = file.inputStream().use(::readPresets)

    fun readPresets(context: Context, uri: Uri): List<InstrumentCatalog.Preset> {
        // A null stream from the resolver becomes an IOException, the same failure type as a bad
        // file.
        val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Unable to open $uri")
        return input.use(::readPresets)
    }

    private fun readPresets(input: InputStream): List<InstrumentCatalog.Preset> {
        // Buffered because the reader makes many small reads; DataInputStream reads big-endian,
        // which is why readLittleInt swaps the bytes.
        val data = DataInputStream(input.buffered())
        if (data.readFourCc() != "RIFF") throw IOException("Not a RIFF file")
        // The overall RIFF size is read and discarded; the loop ends at phdr or at the end of the
        // stream.
        data.readLittleInt()
        val form = data.readFourCc()
        if (form != "sfbk") throw IOException("Not a soundfont: $form")
        while (true) {
            // Only the end of the stream between chunks is caught here; it means there is no phdr
            // chunk.
            val id = try {
                data.readFourCc()
            } catch (_: EOFException) {
                return emptyList()
            }
            val size = data.readLittleInt()
            if (id == "LIST") {
                // Descend into every list; only the header of a list is consumed here.
                data.readFourCc()
                continue
            }
            // Returns at the first phdr chunk; any chunks after it are not read.
            if (id == "phdr") return parsePresetHeaders(data, size)
            // Chunks are padded to an even size.
            data.skipFully(size.toLong() + (size and 1))
        }
    }

    private fun parsePresetHeaders(data: DataInputStream, size: Int): List<InstrumentCatalog.Preset> {
        val bytes = ByteArray(size)
        data.readFully(bytes)
        // The last record is the terminal "EOP" header, not a preset.
        val count = size / PRESET_HEADER_SIZE - 1
        return (0 until count).map { index ->
            val offset = index * PRESET_HEADER_SIZE
            // The name runs up to the first zero byte in its 20-byte field, or the full 20 bytes
            // when there is none.
            val nameEnd = (offset until offset + 20).firstOrNull { bytes[it].toInt() == 0 } ?: (offset + 20)
            InstrumentCatalog.Preset(
                bank = bytes.littleShort(offset + 22),
                program = bytes.littleShort(offset + 20),
                name = String(bytes, offset, nameEnd - offset, Charsets.ISO_8859_1).trim()
            )
        }.sortedWith(compareBy({ it.bank }, { it.program }))
    }

    /**
     * Little-endian unsigned 16-bit value: bytes 1 and 2 give 1 + 2 × 256 = 513.
     */
    private fun ByteArray.littleShort(offset: Int): Int =
        (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)

    private fun DataInputStream.readFourCc(): String {
        val bytes = ByteArray(4)
        readFully(bytes)
        return String(bytes, Charsets.US_ASCII)
    }

    private fun DataInputStream.readLittleInt(): Int = Integer.reverseBytes(readInt())

    /**
     * skip may move fewer bytes than asked, or none; then a single read tells a stall from the end
     * of the stream, which throws EOFException.
     */
    private fun DataInputStream.skipFully(count: Long) {
        var left = count
        while (left > 0) {
            val skipped = skip(left)
            if (skipped <= 0) {
                if (read() < 0) throw EOFException()
                left -= 1
            } else {
                left -= skipped
            }
        }
    }
}
