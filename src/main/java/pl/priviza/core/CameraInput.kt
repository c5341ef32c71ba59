/*
 * Pulls JPEG frames from an external camera by one of four paths and hands each one, decoded and
 * downsampled by a power of two to fit 640 pixels a side, to a frame callback. The four paths are
 * a Camera2 external camera read through an ImageReader, a UVC device read directly with USB bulk
 * transfers, an HTTP snapshot or MJPEG stream, and an RTSP session carrying RTP/JPEG interleaved
 * over TCP. Every start first calls stop, which advances a generation counter under one shared
 * lock. Each callback, thread or coroutine keeps the generation it began with and does nothing
 * once that differs. Every path sends frame bytes through deliver, which throttles them to the set
 * interval, and reports failure through fail, which stops and calls error only for the current
 * generation.
 */
package pl.priviza.core

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Public calls, Camera2 callbacks, the UVC thread and IO coroutines all meet on lock. Every
 * mutable field below is read or replaced only while holding it, except intervalMs, which is
 * volatile instead.
 */
class CameraInput(private val context: Context) {
    private val manager = context.getSystemService(CameraManager::class.java)
    /**
     * Nullable, so listing external IDs and the direct UVC start both tolerate its absence.
     */
    private val usbManager = context.getSystemService(UsbManager::class.java)
    /**
     * The looper thread for either the Camera2 callbacks or the UVC read loop; stop quits it.
     */
    private var thread: HandlerThread? = null
    /**
     * The coroutine of the HTTP or RTSP path; stop cancels it.
     */
    private var job: Job? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var usbInterface: UsbInterface? = null
    private var usbConnection: UsbDeviceConnection? = null
    /**
     * The HTTP connection in use, so stop can disconnect it. Each loop pass clears it only if it
     * still holds that pass's own connection.
     */
    private var connection: HttpURLConnection? = null
    /**
     * Closing this socket from stop makes a blocked read on the stream thread throw, which ends
     * that loop.
     */
    private var rtspSocket: Socket? = null
    private val lock = Any()
    /**
     * The minimum gap between delivered frames, kept within 500..10 000 ms by setIntervalMillis.
     */
    @Volatile
    private var intervalMs = 500L
    /**
     * Advanced by each stop; work started under an older value is ignored.
     */
    private var generation = 0L
    /**
     * The elapsed-realtime of the last delivered frame. A value of 0 means none since the last
     * stop, so the next frame passes at once.
     */
    private var lastDelivered = 0L

    /**
     * Out-of-range values are clamped: 100 becomes 500 and 60 000 becomes 10 000.
     */
    fun setIntervalMillis(value: Long) { intervalMs = value.coerceIn(500L, 10_000L) }

/**
 * Camera2 cameras whose lens faces outward count as external. So do USB devices with the video
 * class at device level or on any interface; these are listed as uvc: plus the USB device name, a
 * prefix by which startUsb tells the two kinds apart.
 */
fun externalIds() = manager.cameraIdList.mapNotNull { id ->
        val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
        id.takeIf { facing == CameraCharacteristics.LENS_FACING_EXTERNAL }
    } + (usbManager?.deviceList?.values?.filter { it.deviceClass == UsbConstants.USB_CLASS_VIDEO || (0 until it.interfaceCount).any { index -> it.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_VIDEO } }?.map { "uvc:${it.deviceName}" }.orEmpty())

/**
 * Can run with nothing started. Each call still advances the generation, so callbacks from any
 * earlier start become no-ops.
 */
fun stop() { synchronized(lock) {
    generation += 1
    // Resets throttling so the first frame of the next start is not held back by the previous
    // start.
    lastDelivered = 0L
    job?.cancel(); job = null
    // Closing the RTSP socket here breaks a blocked read on its thread. fail then does nothing
    // there, because the version is already stale.
    try { rtspSocket?.close() } catch (_: Exception) {}; rtspSocket = null; connection?.disconnect(); connection = null; session?.close(); session = null; device?.close(); device = null; reader?.close(); reader = null; thread?.quitSafely(); thread = null
    // Released inside try so that a device already gone does not keep the fields from being
    // cleared.
    try { usbInterface?.let { usbConnection?.releaseInterface(it) }; usbConnection?.close() } catch (_: Exception) {}; usbInterface = null; usbConnection = null
} }
    /**
     * Drops bytes from a stale start or bytes arriving within intervalMs of the last frame. With
     * 500 ms and a frame delivered at 10 000, one at 10 400 is dropped and one at 10 500 passes.
     * frame runs while lock is held.
     */
    private fun deliver(version: Long, bytes: ByteArray, frame: (Bitmap) -> Unit) { synchronized(lock) {
        val now = SystemClock.elapsedRealtime()
        if (version != generation || (lastDelivered != 0L && now - lastDelivered < intervalMs)) return
        // This first pass reads only the size from the JPEG header, without allocating pixels.
        val raw = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, raw)
        // Throws on undecodable data, whose size reads as -1, and on images over 4096 a side or 8
        // million pixels; callers turn the throw into fail.
        require(raw.outWidth in 1..4096 && raw.outHeight in 1..4096 && raw.outWidth.toLong() * raw.outHeight <= 8_000_000L)
        // Doubles the sample size until both sides fit 640. For 1920x1080 it tries 2, where 960 is
        // still too wide, then 4, giving 480x270.
        val opts = BitmapFactory.Options().apply { inSampleSize = 1 }; while (raw.outWidth / opts.inSampleSize > 640 || raw.outHeight / opts.inSampleSize > 640) opts.inSampleSize *= 2
        // Set only for a frame that passed the checks above, so dropped frames never push later
        // ones back.
        lastDelivered = now; frame(requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)))
    } }
    /**
     * Reports at most one error per start, because stop advances the generation and any later fail
     * with the same version then does nothing.
     */
    private fun fail(version: Long, error: () -> Unit) = synchronized(lock) { if (version == generation) { stop(); error() } }

    /**
     * The checks in this method throw to the caller. The Camera2 camera opens asynchronously, so
     * this returns before the first frame, and later failures arrive through error.
     */
    fun startUsb(id: String, frame: (Bitmap) -> Unit, error: () -> Unit) { synchronized(lock) {
        // A uvc: id skips Camera2 and the permission check below and goes to the direct USB path.
        stop(); if (id.startsWith("uvc:")) { startDirectUvc(id.removePrefix("uvc:"), frame, error); return }
        // Throws unless camera permission is granted and the id is still a listed external camera.
        require(context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && id in externalIds())
        // version is read after stop, so it equals the generation that this start owns.
        val version = generation; thread = HandlerThread("companion-camera").also { it.start() }; val handler = Handler(thread!!.looper)
        // Takes the largest JPEG size by area with both sides at most 1280. Of 1920x1080, 1280x720
        // and 640x480 it takes 1280x720.
        val size = (manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()).filter { it.width <= 1280 && it.height <= 1280 }.maxByOrNull { it.width * it.height } ?: throw IllegalStateException("Brak trybu JPEG dla kamery USB")
        // The reader holds two images; acquireLatestImage takes the newest and discards older
        // ones. A copy over 2 MB is rejected, the copy is zeroed after delivery, and any failure
        // here stops this start.
        reader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2).also { r -> r.setOnImageAvailableListener({ source ->
            try { source.acquireLatestImage()?.use { image -> val buffer = image.planes[0].buffer; require(buffer.remaining() <= 2_000_000); val bytes = ByteArray(buffer.remaining()); buffer.get(bytes); try { deliver(version, bytes, frame) } finally { bytes.fill(0) } } } catch (_: Exception) { fail(version, error) }
        }, handler) }
        // Each callback first checks version under lock, so a camera or session handed over after
        // a stop is closed at once.
        manager.openCamera(id, object : CameraDevice.StateCallback() { override fun onOpened(camera: CameraDevice) { synchronized(lock) {
            if (version != generation) { camera.close(); return }
            device = camera
            // The session outputs only to the reader's surface; failing to create it stops this
            // start.
            try { camera.createCaptureSession(listOf(reader!!.surface), object : CameraCaptureSession.StateCallback() { override fun onConfigured(s: CameraCaptureSession) { synchronized(lock) {
                if (version != generation) { s.close(); return }
                // The repeating preview request keeps JPEG images flowing into the reader until
                // stop closes the session.
                session = s; try { s.setRepeatingRequest(camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(reader!!.surface) }.build(), null, handler) } catch (_: Exception) { fail(version, error) }
            } }; override fun onConfigureFailed(s: CameraCaptureSession) { s.close(); fail(version, error) } }, handler) } catch (_: Exception) { fail(version, error) }
        } }; override fun onDisconnected(camera: CameraDevice) { camera.close(); fail(version, error) }; override fun onError(camera: CameraDevice, code: Int) { camera.close(); fail(version, error) } }, handler)
    } }

    /**
     * Runs on the caller's thread until the read loop is posted, so a missing device, a missing
     * permission or refused stream parameters throw to the caller. Later failures go through
     * error.
     */
    private fun startDirectUvc(deviceName: String, frame: (Bitmap) -> Unit, error: () -> Unit) = synchronized(lock) {
        val usb = usbManager?.deviceList?.values?.firstOrNull { it.deviceName == deviceName } ?: throw IllegalStateException("Kamera USB $deviceName nie jest podłączona")
        check(usbManager.hasPermission(usb)) { "Brak uprawnienia USB dla kamery $deviceName. Zezwól na dostęp USB w monicie Androida." }
        // Stored at once, so the stop after any failure below closes it.
        val deviceConnection = (usbManager.openDevice(usb) ?: throw IllegalStateException("Nie można otworzyć połączenia USB dla $deviceName")).also { usbConnection = it }
        // Prefers a video interface of subclass 2, the streaming one in UVC, over any other video
        // interface.
        val iface = (0 until usb.interfaceCount).map(usb::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.interfaceSubclass == 2 } ?: (0 until usb.interfaceCount).map(usb::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO } ?: throw IllegalStateException("Brak interfejsu wideo w urządzeniu USB $deviceName")
        // Claimed with force, which detaches a kernel driver that holds it.
        check(deviceConnection.claimInterface(iface, true)) { "Nie można zająć interfejsu wideo USB" }
        usbInterface = iface
        // The first IN endpoint of the interface carries the frame data.
        val endpoint = (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IllegalStateException("Brak wejściowego punktu wideo w kamerze USB")
        // A UVC camera streams only once a format and frame are probed and committed (VS_PROBE_CONTROL, then
        // VS_COMMIT_CONTROL): here the first MJPEG format and its first frame in the descriptors, in the probe block
        // of the camera's UVC version (26 bytes for 1.0, 34 for 1.1, 48 for 1.5) at the frame's default interval.
        val raw = deviceConnection.rawDescriptors ?: ByteArray(0); var at = 0; var subclass = 0; var uvc = 0x100; var format = 0; var frameAt = -1
        // Walks the descriptors by each one's length byte and stops at a zero length or the end.
        // An interface descriptor records which video subclass follows. The class-specific
        // descriptors after it give the UVC version under subclass 1, and under subclass 2 the
        // first MJPEG format's index and the offset of its first frame.
        while (at + 3 < raw.size && raw[at].toInt() != 0) { val type = raw[at + 1].toInt(); val subtype = raw[at + 2].toInt()
            // The version is little-endian: bytes 10 01 give 0x110, which selects the 34-byte
            // probe below.
            if (type == 4) subclass = if (raw[at + 5].toInt() == UsbConstants.USB_CLASS_VIDEO) raw[at + 6].toInt() else 0 else if (type == 0x24 && subclass == 1 && subtype == 1) uvc = (raw[at + 3].toInt() and 0xff) or (raw[at + 4].toInt() and 0xff shl 8)
            else if (type == 0x24 && subclass == 2 && subtype == 6 && format == 0) format = raw[at + 3].toInt() else if (type == 0x24 && subclass == 2 && subtype == 7 && format != 0 && frameAt < 0) frameAt = at
            at += raw[at].toInt() and 0xff }
        check(frameAt >= 0) { "Kamera USB nie nadaje obrazu MJPEG" }
        // Sets the hint flag at byte 0, the format index at byte 2, the frame index at byte 3 and
        // the frame's default interval at bytes 4 to 7; the camera fills in the remaining zero
        // bytes.
        val probe = ByteArray(if (uvc >= 0x150) 48 else if (uvc >= 0x110) 34 else 26).also { it[0] = 1; it[2] = format.toByte(); it[3] = raw[frameAt + 3]; raw.copyInto(it, 4, frameAt + 21, frameAt + 25) }
        // Sets the probe, reads the camera's answer back into the same array (at least 26 bytes),
        // then commits that answer. Any short transfer fails the start.
        check(deviceConnection.controlTransfer(0x21, 0x01, 0x0100, iface.id, probe, probe.size, 1000) == probe.size && deviceConnection.controlTransfer(0xa1, 0x81, 0x0100, iface.id, probe, probe.size, 1000) >= 26 &&
            deviceConnection.controlTransfer(0x21, 0x01, 0x0200, iface.id, probe, probe.size, 1000) == probe.size) { "Kamera USB odrzuciła parametry strumienia" }
        // The most a payload may take (dwMaxPayloadTransferSize), so each transfer below reads one whole payload.
        val payload = (0..3).sumOf { (probe[22 + it].toInt() and 0xff) shl (8 * it) }
        // The read loop is a single task posted to its own looper thread, and it blocks there
        // until stop changes the generation.
        val version = generation; thread = HandlerThread("companion-uvc").also { it.start() }; Handler(thread!!.looper).post {
            // Reassembles MJPEG frames from bulk payloads by scanning for the SOI (FF D8) and EOI (FF D9) markers
            val packet = ByteArray(maxOf(endpoint.maxPacketSize, payload).coerceIn(1024, 2_000_000)); val frameBytes = ByteArrayOutputStream(); var active = false; var previous = -1
            // A timeout or empty read just retries, so the generation is rechecked about once a
            // second.
            try { while (synchronized(lock) { version == generation }) { val size = deviceConnection.bulkTransfer(endpoint, packet, packet.size, 1000); if (size <= 0) continue
                // Each payload starts with its UVC payload header, whose first byte is its length; only the data after it is scanned.
                for (i in (packet[0].toInt() and 0xff) until size) { val byte = packet[i].toInt() and 0xff
                    // Outside a frame, only an FF D8 pair starts one; bytes before it are
                    // discarded.
                    if (!active) { if (previous == 0xff && byte == 0xd8) { active = true; frameBytes.reset(); frameBytes.write(0xff); frameBytes.write(0xd8) } }
                    else { frameBytes.write(byte); if (frameBytes.size() > 2_000_000) { active = false; frameBytes.reset() } else if (previous == 0xff && byte == 0xd9) { val bytes = frameBytes.toByteArray(); try { deliver(version, bytes, frame) } finally { bytes.fill(0) }; active = false; frameBytes.reset() } }
                    // previous carries the last byte across payloads. A frame over 2 MB is
                    // abandoned, and scanning then waits for the next start marker.
                    previous = byte
                }
            } } catch (_: Exception) { fail(version, error) }
        }
    }

    /**
     * An invalid address throws to the caller, while connection problems arrive through error. An
     * rtsp scheme goes to the RTSP path; any other URI is opened as a URL and must yield an
     * HttpURLConnection.
     */
    fun startWifi(address: String, scope: CoroutineScope, frame: (Bitmap) -> Unit, error: () -> Unit) { synchronized(lock) {
        stop(); val uri = LocalCameraAddress.parse(address); val version = generation
        if (uri.scheme == "rtsp") { startRtspStream(uri, scope, version, frame, error); return }
        val endpoint = uri.toURL()
        // Each pass opens one connection. A snapshot gives one frame and the loop polls again; a
        // multipart stream is read until it ends. A cancellation from stop is swallowed, so it
        // never reaches error.
        job = scope.launch(Dispatchers.IO) { try { while (isActive) {
            // Registered under lock so that stop can disconnect it. If a stop has already
            // happened, the coroutine just ends.
            val currentConnection = (endpoint.openConnection() as HttpURLConnection).also { synchronized(lock) { if (version != generation) return@launch; connection = it } }
            var snapshot = false
            try {
                // Redirects are not followed, so a 3xx reply fails the 200 check; the 5 s timeouts
                // make a silent camera fail.
                currentConnection.instanceFollowRedirects = false; currentConnection.connectTimeout = 5000; currentConnection.readTimeout = 5000; currentConnection.setRequestProperty("Accept", "image/jpeg, multipart/x-mixed-replace")
                require(currentConnection.responseCode == 200)
                // A single JPEG body is a snapshot; the only other type accepted is a multipart
                // MJPEG stream.
                val type = currentConnection.contentType.orEmpty().lowercase(); snapshot = type.startsWith("image/jpeg"); require(snapshot || type.startsWith("multipart/x-mixed-replace"))
                // received counts bytes skipped while waiting for a start marker. More than 64 KiB
                // of them, such as a non-JPEG body, fails the pass.
                val input = (currentConnection.inputStream as? BufferedInputStream ?: BufferedInputStream(currentConnection.inputStream)); val jpeg = ByteArrayOutputStream(); var previous = -1; var capturing = false; var received = 0; var frames = 0
                input.use { stream -> while (isActive) { val byte = stream.read(); if (byte == -1) break
                if (!capturing) { received++; require(received <= 65_536); if (previous == 0xff && byte == 0xd8) { capturing = true; jpeg.write(0xff); jpeg.write(0xd8) }; previous = byte; continue }
                // In entropy-coded JPEG data an FF byte is followed by 00, so FF D9 marks the end
                // of the image. The frame is delivered and then zeroed, and the skip count
                // restarts.
                jpeg.write(byte); require(jpeg.size() <= 2_000_000); if (previous == 0xff && byte == 0xd9) { val bytes = jpeg.toByteArray(); try { deliver(version, bytes, frame) } finally { bytes.fill(0) }; frames++; jpeg.reset(); capturing = false; received = 0
                // A multipart stream keeps scanning for the next frame; a snapshot stops after its
                // first frame.
                if (!type.startsWith("image/jpeg")) { previous = byte; continue }; break }; previous = byte } }
                // Needs at least one frame, and no frame may be left half-read when the body ends.
                require(frames > 0 && (type.startsWith("multipart/") || received == 0) && !capturing) { "Niepełna klatka JPEG" }
            } finally { currentConnection.disconnect(); synchronized(lock) { if (connection === currentConnection) connection = null } }
            // A finished snapshot waits the interval, but at least 1 s, before the next request. A
            // multipart stream that has ended fails this start.
            check(snapshot) { "Strumień kamery zakończony" }; delay(maxOf(1000L, intervalMs))
        } } catch (_: CancellationException) {} catch (e: Exception) { fail(version, error) }
        }
    } }

    /**
     * Uses port 554 when the URI gives none. The blocking reads in rtspStream ignore coroutine
     * cancellation and end when stop closes the socket.
     */
    private fun startRtspStream(uri: URI, scope: CoroutineScope, version: Long, frame: (Bitmap) -> Unit, error: () -> Unit) {
        val host = checkNotNull(uri.host) { "Brak adresu IP w URL RTSP" }; val port = if (uri.port == -1) 554 else uri.port
        job = scope.launch(Dispatchers.IO) { rtspStream(host, port, uri, version, frame, error) }
    }

    /**
     * Reads up to LF or end of stream and drops CR. At end of stream it returns what it has,
     * possibly an empty string. It stops after 4097 characters of an overlong line, leaving the
     * rest unread.
     */
    private fun readAsciiLine(input: InputStream): String {
        val line = StringBuilder(); while (true) { val value = input.read(); if (value == -1 || value == '\n'.code) break; if (value != '\r'.code) line.append(value.toChar()); if (line.length > 4096) break }
        return line.toString()
    }

    /**
     * Runs OPTIONS, DESCRIBE, SETUP and PLAY over one socket, then reads interleaved RTP/JPEG
     * packets. Each JPEG is rebuilt from the headers that RTP/JPEG leaves out plus the reassembled
     * scan data.
     */
    private fun rtspStream(host: String, port: Int, uri: URI, version: Long, frame: (Bitmap) -> Unit, error: () -> Unit) {
        val socket = Socket()
        // Any failure in the handshake or the stream ends in fail, and the socket is closed and
        // unregistered in every case.
        try {
            // The socket is registered under the lock before connecting so stop can close it; one made
            // after a stop is never stored and the stream ends.
            synchronized(lock) { if (version != generation) return; rtspSocket = socket }
            // The 5 s timeouts make a silent camera fail instead of hanging, as on the HTTP path.
            socket.connect(InetSocketAddress(host, port), 5000); socket.soTimeout = 5000
            // DataInputStream supplies the fixed-size reads that interleaved framing needs.
            val input = DataInputStream(BufferedInputStream(socket.getInputStream())); val output = socket.getOutputStream(); var sequence = 0; var session: String? = null
            // Each request takes the next CSeq, starting from 1. It carries a Session header once
            // SETUP has set session; extra headers must each end in CRLF.
            fun send(method: String, target: String, headers: String = "") { output.write("$method $target RTSP/1.0\r\nCSeq: ${++sequence}\r\n${session?.let { "Session: $it\r\n" }.orEmpty()}$headers\r\n".toByteArray(Charsets.US_ASCII)); output.flush() }
            fun request(method: String, target: String, headers: String = ""): Pair<Map<String, String>, ByteArray> {
                // Replies are matched by order, not by CSeq, and only a 200 status passes.
                send(method, target, headers); val status = readAsciiLine(input).split(' ')
                require(status.size >= 2 && status[0] == "RTSP/1.0" && status[1] == "200") { "Kamera RTSP odrzuciła $method" }
                return readRtspHeaders(input)
            }
            // Any non-200 reply to these requests fails the whole stream.
            request("OPTIONS", uri.toString())
            val (described, sdp) = request("DESCRIBE", uri.toString(), "Accept: application/sdp\r\n")
            // Relative controls resolve against Content-Base, then Content-Location, then the address.
            val base = described["content-base"] ?: described["content-location"] ?: uri.toString()
            // The first video section offering RTP/JPEG (static type 26, or a dynamic type mapped to
            // JPEG) is used, with its own control.
            var video = false; var formats = emptyList<String>(); var payload = -1; var control: String? = null
            for (line in String(sdp, Charsets.UTF_8).lines().map(String::trim)) when {
                // Each m= line starts a section and resets its control. Once a JPEG payload is
                // found, the next section ends the scan, so control belongs to the section that
                // was found.
                line.startsWith("m=") -> { if (payload != -1) break; video = line.startsWith("m=video "); formats = line.split(' ').drop(3); control = null; if (video && "26" in formats) payload = 26 }
                // A dynamic type counts only if its rtpmap names JPEG and the type appears on the
                // section's m= line. a=rtpmap:96 JPEG/90000 under m=video 0 RTP/AVP 96 gives 96.
                video && line.startsWith("a=rtpmap:") && line.substringAfter(' ').startsWith("JPEG/", ignoreCase = true) && line.substringAfter(':').substringBefore(' ') in formats -> payload = line.substringAfter(':').substringBefore(' ').toInt()
                video && line.startsWith("a=control:") -> control = line.removePrefix("a=control:")
            }
            require(payload != -1) { "Kamera RTSP nie nadaje obrazu JPEG" }
            // A wildcard or missing control uses the base, and an absolute rtsp control is used as
            // is. Any other control is appended: a base ending in /live/ with control trackID=1
            // gives /live/trackID=1.
            val track = control?.takeIf { it != "*" }?.let { if (it.startsWith("rtsp://", ignoreCase = true)) it else base.removeSuffix("/") + "/" + it } ?: base
            // Asks for RTP and RTCP interleaved on channels 0 and 1 of this TCP connection.
            val setup = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n").first
            // The session id is the header up to any ;timeout parameter.
            val sessionHeader = checkNotNull(setup["session"]) { "Kamera RTSP nie podała sesji" }; session = sessionHeader.substringBefore(';').trim()
            // The camera may pick other channels; keep-alives go out at half the session timeout (60 s
            // when none is given).
            val channel = setup["transport"].orEmpty().substringAfter("interleaved=", "0").substringBefore(';').substringBefore('-').trim().toInt()
            // timeout=60 gives 30 000 ms. Values below 10 count as 10, so the shortest keep-alive
            // gap is 5 s.
            val keepAliveMs = (sessionHeader.substringAfter("timeout=", "").substringBefore(';').trim().toLongOrNull() ?: 60L).coerceAtLeast(10L) * 500L
            // PLAY targets the aggregate base rather than the track.
            request("PLAY", base, "Range: npt=0.000-\r\n")
            // This state persists across packets. jpeg holds the headers plus scan data, and
            // headerSize is the header length, or -1 when no frame is open. timestamp is the open
            // frame's RTP timestamp, and dynamicTables caches in-band tables by Q.
            val packet = ByteArray(65_535); val jpeg = ByteArrayOutputStream(); var headerSize = -1; var timestamp = 0; val dynamicTables = HashMap<Int, List<ByteArray>>(); var lastKeepAlive = SystemClock.elapsedRealtime()
            fun u8(index: Int) = packet[index].toInt() and 0xff
            // Ends when stop changes the generation. A blocked read ends sooner through the 5 s
            // timeout or through stop closing the socket.
            while (synchronized(lock) { version == generation }) {
                // Checked only between packets, so the keep-alive goes out late while a read is
                // blocked.
                if (SystemClock.elapsedRealtime() - lastKeepAlive >= keepAliveMs) { send("OPTIONS", uri.toString()); lastKeepAlive = SystemClock.elapsedRealtime() }
                // Anything but interleaved data ('$', channel, length) is an RTSP message, such as the
                // keep-alive's reply, and is skipped.
                if (input.readUnsignedByte() != '$'.code) { readAsciiLine(input); readRtspHeaders(input); continue }
                // The 16-bit length is at most 65 535, so the buffer always fits the packet.
                val channelId = input.readUnsignedByte(); val length = input.readUnsignedShort(); input.readFully(packet, 0, length)
                // Skips other channels such as RTCP, packets shorter than an RTP header, and other
                // payload types, taken from the low 7 bits of the second byte.
                if (channelId != channel || length < 12 || (u8(1) and 0x7f) != payload) continue
                // The RTP header is 12 bytes plus 4 per CSRC and any extension; padding is cut off the end.
                var at = 12 + (u8(0) and 0x0f) * 4; if (u8(0) and 0x10 != 0) at += 4 + (u8(at + 2) shl 8 or u8(at + 3)) * 4
                // A first byte of 0x80 gives 12. 0x91 gives 16 for one CSRC, plus 4, plus 4 per
                // word of extension. With padding, the last byte gives how many bytes to drop.
                val end = length - if (u8(0) and 0x20 != 0) u8(length - 1) else 0
                val stamp = u8(4) shl 24 or (u8(5) shl 16) or (u8(6) shl 8) or u8(7)
                // The RTP/JPEG header (RFC 2435): fragment offset, type, Q, and the size in 8-pixel units.
                val offset = u8(at + 1) shl 16 or (u8(at + 2) shl 8) or u8(at + 3); val type = u8(at + 4); val q = u8(at + 5); val width = u8(at + 6) * 8; val height = u8(at + 7) * 8; at += 8
                // Accepts types 0 and 1, with or without restart markers (64, 65), and Q 1..99 or
                // 128..255. Size bytes of 80 and 60 mean 640x480.
                require(type and 63 <= 1 && type < 128 && q != 0 && q !in 100..127 && width > 0 && height > 0) { "Nieobsługiwany format RTP/JPEG" }
                // Types 64..127 add a restart marker header whose interval goes into a DRI segment.
                val restart = if (type >= 64) (u8(at) shl 8 or u8(at + 1)).also { at += 4 } else 0
                // Only a frame's first fragment builds the headers.
                if (offset == 0) {
                    // Q 128..255 carries its tables in the frame's first packet; a zero length means the
                    // ones sent earlier with the same Q. Lower Q values scale the standard tables.
                    val tables = if (q < 128) standardTables(q) else {
                        // Bit i of precision marks table i as 16-bit, 128 bytes instead of 64.
                        // Precision 0 with size 128 means two 8-bit tables.
                        val precision = u8(at + 1); val size = u8(at + 2) shl 8 or u8(at + 3); at += 4
                        // A zero length fails when no tables have been cached for this Q.
                        if (size == 0) checkNotNull(dynamicTables[q]) else { val list = ArrayList<ByteArray>(); var read = 0
                            while (read < size) { val n = if (precision shr list.size and 1 == 1) 128 else 64; list += packet.copyOfRange(at + read, at + read + n); read += n }
                            // The tables must fill the length exactly, number at least two, and
                            // lie inside the payload.
                            require(read == size && list.size >= 2 && at + size <= end); at += size; list.also { dynamicTables[q] = it } }
                    }
                    // Starting a frame discards any unfinished one. headerSize marks where scan
                    // data begins, and fragment offsets are measured from that point.
                    jpeg.reset(); jpeg.write(rtpJpegHeader(type, width, height, tables, restart)); headerSize = jpeg.size(); timestamp = stamp
                }
                // A fragment that does not continue the current frame (a lost start, another timestamp)
                // drops that frame until the next start.
                if (headerSize < 0 || stamp != timestamp || offset != jpeg.size() - headerSize) { headerSize = -1; continue }
                // Offsets count scan data only: after a first fragment carrying 1 000 bytes, the
                // next must say 1 000. Frames are capped at 2 MB.
                require(at <= end); jpeg.write(packet, at, end - at); require(jpeg.size() <= 2_000_000)
                // The marker bit ends the frame, which gets the end-of-image marker the scan data lacks.
                if (u8(1) and 0x80 != 0) { jpeg.write(0xff); jpeg.write(0xd9); headerSize = -1; val bytes = jpeg.toByteArray(); try { deliver(version, bytes, frame) } finally { bytes.fill(0) } }
            }
        } catch (_: Exception) { fail(version, error) } finally { socket.close(); synchronized(lock) { if (rtspSocket === socket) rtspSocket = null } }
    }

    /**
     * Reads header lines up to a blank line, keeping the last value of a repeated name. It then
     * reads a body of Content-Length bytes, or none if the header is absent or not a number.
     */
    private fun readRtspHeaders(input: DataInputStream): Pair<Map<String, String>, ByteArray> {
        // Names are lower-cased; more than 64 header lines or a body over 64 KiB is a failure.
        val headers = HashMap<String, String>(); var lines = 0
        while (true) { val line = readAsciiLine(input); if (line.isEmpty()) break; require(++lines <= 64); if (':' in line) headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim() }
        // A negative length fails in the same way as an oversized one.
        val size = headers["content-length"]?.toIntOrNull() ?: 0; require(size in 0..65_536)
        return headers to ByteArray(size).also(input::readFully)
    }

    /**
     * Luma and chroma tables in zig-zag order for Q 1..99, scaled from the JPEG standard's K.1 and K.2
     * as RFC 2435 describes.
     */
    private fun standardTables(q: Int): List<ByteArray> {
        // Q 50 keeps the standard values. Q 25 doubles them (scale 200) and Q 75 halves them
        // (scale 50) with rounding, so 16 at Q 75 becomes (16*50+50)/100 = 8.
        val scale = if (q < 50) 5000 / q else 200 - q * 2
        // Entry i is the row-order element at ZIGZAG[i]. Results are clamped to 1..255, so Q 99
        // (scale 2) turns 16 into 1 rather than 0.
        return listOf(LUMA_TABLE, CHROMA_TABLE).map { table -> ByteArray(64) { i -> ((table[ZIGZAG[i]] * scale + 50) / 100).coerceIn(1, 255).toByte() } }
    }

    /**
     * The JPEG headers that RTP/JPEG leaves out, for a baseline YCbCr frame: table 0 serves luma and
     * table 1 both chroma components, with the standard Huffman tables.
     */
    private fun rtpJpegHeader(type: Int, width: Int, height: Int, tables: List<ByteArray>, restart: Int): ByteArray {
        // Starts with the start-of-image marker; rtpStream appends the scan data and the end
        // marker.
        val out = ByteArrayOutputStream(); out.write(0xff); out.write(0xd8)
        fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
        // The length counts its own two bytes but not the marker, high byte first. A 2-byte DRI
        // body gives ff dd 00 04.
        fun segment(marker: Int, body: ByteArray) { out.write(bytes(0xff, marker, (body.size + 2) shr 8, body.size + 2)); out.write(body) }
        segment(0xe0, "JFIF".toByteArray() + bytes(0, 1, 1, 0, 0, 1, 0, 1, 0, 0))
        // A 128-byte table has 16-bit entries.
        segment(0xdb, tables.take(2).withIndex().fold(ByteArray(0)) { all, (i, table) -> all + bytes((table.size / 128) shl 4 or i) + table })
        // The restart interval segment is written only for types 64..127 with a nonzero interval.
        if (restart > 0) segment(0xdd, bytes(restart shr 8, restart))
        // Type 0 samples luma 2x1 (4:2:2), type 1 2x2 (4:2:0).
        segment(0xc0, bytes(8, height shr 8, height, width shr 8, width, 3, 1, if (type and 63 == 0) 0x21 else 0x22, 0, 2, 0x11, 1, 3, 0x11, 1))
        // The standard luma and chroma DC and AC tables go out in one DHT segment.
        segment(0xc4, HUFFMAN_TABLES)
        // In the scan, luma uses DC and AC table 0 and both chroma components use table 1, over
        // the full coefficient range 0..63.
        segment(0xda, bytes(3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0))
        return out.toByteArray()
    }

}

// Tables K.1 and K.2 of the JPEG standard in row order, and the zig-zag order in which DQT lists them.
private val LUMA_TABLE = intArrayOf(16, 11, 10, 16, 24, 40, 51, 61, 12, 12, 14, 19, 26, 58, 60, 55, 14, 13, 16, 24, 40, 57, 69, 56, 14, 17, 22, 29, 51, 87, 80, 62,
    18, 22, 37, 56, 68, 109, 103, 77, 24, 35, 55, 64, 81, 104, 113, 92, 49, 64, 78, 87, 103, 121, 120, 101, 72, 92, 95, 98, 112, 100, 103, 99)
/**
 * The last four rows of the chroma table are all 99, so only the first 32 values are written out.
 */
private val CHROMA_TABLE = intArrayOf(17, 18, 24, 47, 99, 99, 99, 99, 18, 21, 26, 66, 99, 99, 99, 99, 24, 26, 56, 99, 99, 99, 99, 99, 47, 66, 99, 99, 99, 99, 99, 99) + IntArray(32) { 99 }
/**
 * ZIGZAG[i] is the row-order index of the i-th coefficient in zig-zag order. ZIGZAG[2] = 8, the
 * first element of the second row.
 */
private val ZIGZAG = intArrayOf(0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5, 12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
    35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51, 58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63)
// The DHT body of the standard Huffman tables (K.3): class and id, counts of codes of length 1..16, symbols;
// DC and AC for luma (id 0), then for chroma (id 1).
private val HUFFMAN_TABLES = ("00" + "00010501010101010100000000000000" + "000102030405060708090a0b" +
    "10" + "0002010303020403050504040000017d" + "01020300041105122131410613516107227114328191a1082342b1c11552d1f02433627282090a161718191a25262728292a" +
    "3435363738393a434445464748494a535455565758595a636465666768696a737475767778797a838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aa" +
    "b2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae1e2e3e4e5e6e7e8e9eaf1f2f3f4f5f6f7f8f9fa" +
    "01" + "00030101010101010101010000000000" + "000102030405060708090a0b" +
    "11" + "00020102040403040705040400010277" + "000102031104052131061241510761711322328108144291a1b1c109233352f0156272d10a162434e125f11718191a2627" +
    "28292a35363738393a434445464748494a535455565758595a636465666768696a737475767778797a82838485868788898a92939495969798999aa2a3a4a5a6a7a8a9aa" +
    "b2b3b4b5b6b7b8b9bac2c3c4c5c6c7c8c9cad2d3d4d5d6d7d8d9dae2e3e4e5e6e7e8e9eaf2f3f4f5f6f7f8f9fa").let { hex -> ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() } }

