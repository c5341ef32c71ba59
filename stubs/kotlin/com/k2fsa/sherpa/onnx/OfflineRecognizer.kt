// Stand-in for sherpa-onnx's OfflineRecognizer with a Whisper model (the native library isn't served
// here): hears the tones that the OfflineTts stand-in speaks and writes back their characters, using the
// stand-in tokens file. Only the members the app calls.
package com.k2fsa.sherpa.onnx

data class OfflineWhisperModelConfig(
    var encoder: String = "",
    var decoder: String = "",
    var language: String = "",
    var task: String = "transcribe",
)

data class OfflineModelConfig(
    var whisper: OfflineWhisperModelConfig = OfflineWhisperModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
)

data class OfflineRecognizerConfig(var modelConfig: OfflineModelConfig = OfflineModelConfig())

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 0
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        require(sampleRate > 0 && (this.sampleRate == 0 || this.sampleRate == sampleRate))
        this.sampleRate = sampleRate
        this.samples += samples
    }

    fun release() { samples.fill(0f); samples = FloatArray(0) }
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val characters: Map<Int, Int>

    init {
        val model = config.modelConfig
        StandInModel.header(model.whisper.encoder, "whisper-encoder")
        StandInModel.header(model.whisper.decoder, "whisper-decoder")
        characters = StandInModel.tokens(model.tokens).entries.associate { (codePoint, id) -> id to codePoint }
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val ids = StandInModel.decode(stream.samples, stream.sampleRate.coerceAtLeast(1), characters.keys)
        stream.text = buildString { ids.forEach { appendCodePoint(characters.getValue(it)) } }
    }

    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.text)

    fun release() {}
}
