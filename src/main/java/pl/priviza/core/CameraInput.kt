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
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URI
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CameraInput(private val context: Context) {
    private val manager = context.getSystemService(CameraManager::class.java)
    private val usbManager = context.getSystemService(UsbManager::class.java)
    private var thread: HandlerThread? = null
    private var job: Job? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var usbInterface: UsbInterface? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var connection: HttpURLConnection? = null
    private var rtspSocket: Socket? = null
    private val lock = Any()
    @Volatile
    private var intervalMs = 500L
    /**
     * Bumped by every stop; each start captures the value, and callbacks or loops holding an older
     * value close their resources and deliver nothing.
     */
    private var generation = 0L
    private var lastDelivered = 0L

    /**
     * Values outside 500..10000 ms are clamped rather than rejected.
     */
    fun setIntervalMillis(value: Long) { intervalMs = value.coerceIn(500L, 10_000L) }

/**
 * Camera2 external lenses come first, then USB video-class devices as "uvc:" plus the device name,
 * which startUsb routes to direct access.
 */
fun externalIds() = manager.cameraIdList.mapNotNull { id ->
        val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
        id.takeIf { facing == CameraCharacteristics.LENS_FACING_EXTERNAL }
    } + (usbManager?.deviceList?.values?.filter { it.deviceClass == UsbConstants.USB_CLASS_VIDEO || (0 until it.interfaceCount).any { index -> it.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_VIDEO } }?.map { "uvc:${it.deviceName}" }.orEmpty())

fun stop() { synchronized(lock) {
    generation += 1
    lastDelivered = 0L
    job?.cancel(); job = null
    // Closing the socket and disconnecting the HTTP connection unblock reads in the IO coroutine,
    // which cancelling the job alone does not interrupt.
    try { rtspSocket?.close() } catch (_: Exception) {}; rtspSocket = null; connection?.disconnect(); connection = null; session?.close(); session = null; device?.close(); device = null; reader?.close(); reader = null; thread?.quitSafely(); thread = null
    try { usbInterface?.let { usbConnection?.releaseInterface(it) }; usbConnection?.close() } catch (_: Exception) {}; usbInterface = null; usbConnection = null
} }
    private fun deliver(version: Long, bytes: ByteArray, frame: (Bitmap) -> Unit) { synchronized(lock) {
        val now = SystemClock.elapsedRealtime()
        // A zero lastDelivered lets the first frame after a start through at once; later frames
        // arriving within intervalMs of the last delivered one are dropped, not queued.
        if (version != generation || (lastDelivered != 0L && now - lastDelivered < intervalMs)) return
        val raw = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, raw)
        // Only the header dimensions are read here, so an oversized or undecodable image throws
        // before any pixel memory is allocated; callers turn the throw into fail.
        require(raw.outWidth in 1..4096 && raw.outHeight in 1..4096 && raw.outWidth.toLong() * raw.outHeight <= 8_000_000L)
        // The sample size doubles until both sides fit 640, e.g. 1920x1080 needs 4 and decodes to
        // 480x270.
        val opts = BitmapFactory.Options().apply { inSampleSize = 1 }; while (raw.outWidth / opts.inSampleSize > 640 || raw.outHeight / opts.inSampleSize > 640) opts.inSampleSize *= 2
        lastDelivered = now; frame(requireNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)))
    } }
    /**
     * Failures from a superseded start are ignored, and since stop bumps generation, only the
     * first failure of a run reaches error.
     */
    private fun fail(version: Long, error: () -> Unit) = synchronized(lock) { if (version == generation) { stop(); error() } }

    fun startUsb(id: String, frame: (Bitmap) -> Unit, error: () -> Unit) { synchronized(lock) {
        // Stopping first releases everything from any previous start and makes its callbacks
        // stale.
        stop(); if (id.startsWith("uvc:")) { startDirectUvc(id.removePrefix("uvc:"), frame, error); return }
        require(context.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && id in externalIds())
        val version = generation; thread = HandlerThread("companion-camera").also { it.start() }; val handler = Handler(thread!!.looper)
        // This picks the largest JPEG output no wider or taller than 1280; a camera without one
        // fails before the reader or camera is opened.
        val size = (manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()).filter { it.width <= 1280 && it.height <= 1280 }.maxByOrNull { it.width * it.height } ?: throw IllegalStateException("Brak trybu JPEG dla kamery USB")
        // acquireLatestImage with two buffers discards older queued frames; the copied bytes are
        // zeroed after delivery.
        reader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2).also { r -> r.setOnImageAvailableListener({ source ->
            try { source.acquireLatestImage()?.use { image -> val buffer = image.planes[0].buffer; require(buffer.remaining() <= 2_000_000); val bytes = ByteArray(buffer.remaining()); buffer.get(bytes); try { deliver(version, bytes, frame) } finally { bytes.fill(0) } } } catch (_: Exception) { fail(version, error) }
        }, handler) }
        manager.openCamera(id, object : CameraDevice.StateCallback() { override fun onOpened(camera: CameraDevice) { synchronized(lock) {
            // stop may run while the open is pending, so a stale camera is closed instead of being
            // stored.
            if (version != generation) { camera.close(); return }
            device = camera
            try { camera.createCaptureSession(listOf(reader!!.surface), object : CameraCaptureSession.StateCallback() { override fun onConfigured(s: CameraCaptureSession) { synchronized(lock) {
                if (version != generation) { s.close(); return }
                session = s; try { s.setRepeatingRequest(camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(reader!!.surface) }.build(), null, handler) } catch (_: Exception) { fail(version, error) }
            } }; override fun onConfigureFailed(s: CameraCaptureSession) { s.close(); fail(version, error) } }, handler) } catch (_: Exception) { fail(version, error) }
        } }; override fun onDisconnected(camera: CameraDevice) { camera.close(); fail(version, error) }; override fun onError(camera: CameraDevice, code: Int) { camera.close(); fail(version, error) } }, handler)
    } }

    private fun startDirectUvc(deviceName: String, frame: (Bitmap) -> Unit, error: () -> Unit) = synchronized(lock) {
        val usb = usbManager?.deviceList?.values?.firstOrNull { it.deviceName == deviceName } ?: throw IllegalStateException("Kamera USB $deviceName nie jest podłączona")
        check(usbManager.hasPermission(usb)) { "Brak uprawnienia USB dla kamery $deviceName. Zezwól na dostęp USB w monicie Androida." }
        val usbDevice = usbManager.openDevice(usb) ?: throw IllegalStateException("Nie można otworzyć połączenia USB dla $deviceName")
        // A video interface with subclass 2, the UVC video streaming interface, is preferred over
        // the first video interface of any subclass.
        val iface = (0 until usb.interfaceCount).map(usb::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO && it.interfaceSubclass == 2 } ?: (0 until usb.interfaceCount).map(usb::getInterface).firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_VIDEO } ?: throw IllegalStateException("Brak interfejsu wideo w urządzeniu USB $deviceName")
        // Passing true forces any kernel driver holding the interface to detach.
        check(usbDevice.claimInterface(iface, true)) { "Nie można zająć interfejsu wideo USB" }
        usbConnection = usbDevice; usbInterface = iface
        val endpoint = (0 until iface.endpointCount).map(iface::getEndpoint).firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: throw IllegalStateException("Brak wejściowego punktu wideo w kamerze USB")
        val version = generation; thread = HandlerThread("companion-uvc").also { it.start() }; Handler(thread!!.looper).post {
            // Reassembles MJPEG frames from bulk packets by scanning for the SOI (FF D8) and EOI (FF D9) markers
            val packet = ByteArray(endpoint.maxPacketSize.coerceIn(1024, 65_536)); val frameBytes = ByteArrayOutputStream(); var active = false; var previous = -1
            // The 1000 ms transfer timeout bounds how long a stop takes to be noticed; a timeout
            // or empty read just retries.
            try { while (synchronized(lock) { version == generation }) { val size = usbDevice.bulkTransfer(endpoint, packet, packet.size, 1000); if (size <= 0) continue
                for (i in 0 until size) { val byte = packet[i].toInt() and 0xff
                    // previous survives across packets, so a marker split between two transfers is
                    // still found.
                    if (!active) { if (previous == 0xff && byte == 0xd8) { active = true; frameBytes.reset(); frameBytes.write(0xff); frameBytes.write(0xd8) } }
                    else { frameBytes.write(byte); if (frameBytes.size() > 2_000_000) { active = false; frameBytes.reset() } else if (previous == 0xff && byte == 0xd9) { val bytes = frameBytes.toByteArray(); try { deliver(version, bytes, frame::invoke) } finally { bytes.fill(0) }; active = false; frameBytes.reset() } }
                    previous = byte
                }
            } } catch (_: Exception) { fail(version, error) }
        }
    }

    fun startWifi(address: String, scope: CoroutineScope, frame: (Bitmap) -> Unit, error: () -> Unit) { synchronized(lock) {
        stop(); val uri = LocalCameraAddress.parse(address); val version = generation
        if (uri.scheme == "rtsp") { startRtspStream(uri, scope, version, frame, error); return }
        val endpoint = uri.toURL()
        // Cancellation from stop is swallowed, so only other exceptions reach fail.
        job = scope.launch(Dispatchers.IO) { try { while (isActive) {
            // The connection is registered under the lock so stop can disconnect it; one opened
            // after a stop is never stored and the coroutine ends.
            val currentConnection = (endpoint.openConnection() as HttpURLConnection).also { synchronized(lock) { if (version != generation) return@launch; connection = it } }
            var snapshot = false
            try {
                // Redirects are not followed, and the 5 s timeouts make a silent camera fail
                // instead of hanging.
                currentConnection.instanceFollowRedirects = false; currentConnection.connectTimeout = 5000; currentConnection.readTimeout = 5000; currentConnection.setRequestProperty("Accept", "image/jpeg, multipart/x-mixed-replace")
                require(currentConnection.responseCode == 200)
                val type = currentConnection.contentType.orEmpty().lowercase(); snapshot = type.startsWith("image/jpeg"); require(snapshot || type.startsWith("multipart/x-mixed-replace"))
                val input = (currentConnection.inputStream as? BufferedInputStream ?: BufferedInputStream(currentConnection.inputStream)); val jpeg = ByteArrayOutputStream(); var previous = -1; var capturing = false; var received = 0; var frames = 0
                input.use { stream -> while (isActive) { val byte = stream.read(); if (byte == -1) break
                // Bytes before a start marker are capped at 64 KiB per frame, which covers
                // multipart headers and boundaries.
                if (!capturing) { received++; require(received <= 65_536); if (previous == 0xff && byte == 0xd8) { capturing = true; jpeg.write(0xff); jpeg.write(0xd8) }; previous = byte; continue }
                jpeg.write(byte); require(jpeg.size() <= 2_000_000); if (previous == 0xff && byte == 0xd9) { val bytes = jpeg.toByteArray(); try { deliver(version, bytes, frame::invoke) } finally { bytes.fill(0) }; frames++; jpeg.reset(); capturing = false; received = 0
                // A single JPEG response ends after its first frame, while multipart keeps reading
                // the next part.
                if (!type.startsWith("image/jpeg")) { previous = byte; continue }; break }; previous = byte } }
                // A stream that ends without a full frame, or in the middle of one, counts as a
                // failure.
                require(frames > 0 && (type.startsWith("multipart/") || received == 0) && !capturing) { "Niepełna klatka JPEG" }
            } finally { currentConnection.disconnect(); synchronized(lock) { if (connection === currentConnection) connection = null } }
            // Snapshots are polled again after at least one second; a multipart stream that ends
            // is an error.
            check(snapshot) { "Strumień kamery zakończony" }; delay(maxOf(1000L, intervalMs))
        } } catch (_: CancellationException) {} catch (e: Exception) { fail(version, error) }
        }
    } }

    private fun startRtspStream(uri: URI, scope: CoroutineScope, version: Long, frame: (Bitmap) -> Unit, error: () -> Unit) {
        // Without an explicit port the RTSP default 554 is used.
        val host = checkNotNull(uri.host) { "Brak adresu IP w URL RTSP" }; val port = if (uri.port == -1) 554 else uri.port
        job = scope.launch(Dispatchers.IO) { rtspStream(host, port, uri, version, frame, error) }
    }

    private fun readAsciiLine(input: InputStream): String {
        // Reading stops at LF or end of stream and drops CR, and it also stops once the line
        // exceeds 4096 characters so a peer sending no newline cannot grow it without bound.
        val line = StringBuilder(); while (true) { val value = input.read(); if (value == -1 || value == '\n'.code) break; if (value != '\r'.code) line.append(value.toChar()); if (line.length > 4096) break }
        return line.toString()
    }

}
