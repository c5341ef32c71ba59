package pl.priviza.stubs

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Stand-in for a UVC camera on USB, a device this host lacks: Robolectric's bulkTransfer never fills
 * the buffer of an IN transfer. The camera describes itself as a UVC 1.0 device with an uncompressed
 * format (index 1) and an MJPEG format (index 2), each with one 320x240 frame. As UVC asks, it streams
 * only after a probe and commit of the MJPEG format and its frame; an IN transfer is then one payload of
 * at most 1024 bytes: a 2-byte payload header (length, then end-of-header, end-of-frame and frame-id
 * bits) and the next bytes of an MJPEG stream, the JPEG file that the system property
 * "standin.uvc.image" names (else stubs/camera/frame.jpg), repeated; a payload ends with its frame, so
 * a marker may fall across two payloads, and each frame waits 33 ms (about 30 fps) before its first
 * byte. Everything else stays Robolectric's. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties.
 */
@Implements(UsbDeviceConnection::class)
class UvcCameraConnection : ShadowUsbDeviceConnection() {
    private val jpeg by lazy { File(System.getProperty("standin.uvc.image", "stubs/camera/frame.jpg")).readBytes() }
    private val probe = ByteArray(26)
    @Volatile private var streaming = false
    private var position = 0
    private var frameId = 0

    @Implementation
    fun getRawDescriptors(): ByteArray = DESCRIPTORS

    /** SET_CUR and GET_CUR of VS_PROBE_CONTROL, SET_CUR of VS_COMMIT_CONTROL; the rest stays Robolectric's. */
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
        val count = minOf(length, probe.size)
        when {
            requestType == 0x21 && request == 0x01 && value == 0x0100 -> buffer.copyInto(probe, 0, 0, count)
            requestType == 0xa1 && request == 0x81 && value == 0x0100 -> {
                // The camera fills in dwMaxVideoFrameSize and dwMaxPayloadTransferSize.
                for (byte in 0..3) { probe[18 + byte] = (jpeg.size shr (8 * byte)).toByte(); probe[22 + byte] = (PAYLOAD shr (8 * byte)).toByte() }
                probe.copyInto(buffer, 0, 0, count)
            }
            requestType == 0x21 && request == 0x01 && value == 0x0200 -> { buffer.copyInto(probe, 0, 0, count); streaming = probe[2].toInt() == 2 && probe[3].toInt() == 1 }
            else -> return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
        }
        return count
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        // Nothing is streamed before the MJPEG format is committed, so the transfer times out.
        if (!streaming) { Thread.sleep(timeout.toLong()); return -1 }
        if (position == 0) Thread.sleep(33)
        val count = minOf(minOf(length, PAYLOAD) - 2, jpeg.size - position)
        jpeg.copyInto(buffer, 2, position, position + count)
        position += count
        val end = position == jpeg.size
        buffer[0] = 2
        buffer[1] = (0x80 or frameId or (if (end) 2 else 0)).toByte()
        if (end) { position = 0; frameId = frameId xor 1 }
        return count + 2
    }

    companion object {
        /** The camera as the host sees it when plugged in: one video streaming interface (class 14, subclass 2) with a bulk IN endpoint. */
        fun device(name: String): UsbDevice {
            val video = UsbInterface(1, 0, "UVC", UsbConstants.USB_CLASS_VIDEO, 2, 0)
            video.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
            val configuration = UsbConfiguration(1, "UVC", 0x80, 250).apply { setInterfaces(arrayOf(video)) }
            return UsbDevice.Builder(name, 0x1d6b, 0x0102, 0xef, 2, 1, "Priviza", "UVC", "1.0", arrayOf(configuration), "1", false, false, false, false, true)
                .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        }

        private const val PAYLOAD = 1024

        /** Device and configuration descriptors; video control interface with its UVC 1.0 header; the streaming
         *  interface with its input header, the uncompressed format and frame, the MJPEG format and frame; the bulk endpoint. */
        private val DESCRIPTORS = ("12010002ef0201406b1d0201000101020301" + "0902a000020100807d" + "09040000000e010000" + "0d240100010d00808d5b000101" +
            "09040100010e020000" + "0f2401027800810002000000010000" + "1b240401015955593200001000800000aa00389b71100100000000" +
            "1e240501004001f000000040010000400100580200151605000115160500" + "0b24060201000100000000" +
            "1e240701004001f000000040010000400100580200151605000115160500" + "07058102000200")
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
