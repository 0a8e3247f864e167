/*
 * Records 16 kHz mono 16-bit PCM from the microphone on a background thread. On stop it prefixes a
 * WAV header, writes record.wav in the cache directory and returns the file as Base64. startRecord
 * and stopRecord are used in pairs on the one shared instance, and the volatile flag ends the
 * reading loop.
 */
package cnpc.c.csc.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioRecorderManager private constructor() {
    private val sampleRate = 16000
    private var audioRecord: AudioRecord? = null
    private var thread: Thread? = null
    private var wavFile: File? = null
    private val pcm = ByteArrayOutputStream()

    @Volatile
    private var recording = false

    @SuppressLint("MissingPermission")
    @Synchronized
    fun startRecord(context: Context) {
        if (recording) return
        // Uses the platform minimum buffer size, raised to at least 2048 bytes.
        val bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            .coerceAtLeast(2048)
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        )
        // An AudioRecord that failed to initialize is released and nothing is kept, so a later
        // stopRecord returns an empty string.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        wavFile = File(context.cacheDir, "record.wav")
        pcm.reset()
        audioRecord = record
        recording = true
        record.startRecording()
        thread = Thread {
            val buf = ByteArray(bufferSize)
            while (recording) {
                val n = record.read(buf, 0, buf.size)
                // A negative result is an error code and ends the loop; a read of zero bytes
                // simply reads again.
                if (n > 0) pcm.write(buf, 0, n) else if (n < 0) break
            }
        }.apply { start() }
    }

    @Synchronized
    fun stopRecord(): String {
        val record = audioRecord ?: return ""
        recording = false
        // Joining the reader before reading pcm ensures every buffer it wrote is included.
        thread?.join()
        record.stop()
        record.release()
        audioRecord = null
        thread = null
        val data = pcm.toByteArray()
        // This is the 44-byte PCM header. For one second of audio the data is 32000 bytes (16000
        // samples × 2), the byte rate is 32000, block align is 2 and the RIFF size is 32036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.size)
        val wav = header.array() + data
        wavFile!!.writeBytes(wav)
        return Base64.encodeToString(wav, Base64.NO_WRAP)
    }

    companion object {
        private val manager by lazy { AudioRecorderManager() }

        fun getInstance(): AudioRecorderManager = manager
    }
}
