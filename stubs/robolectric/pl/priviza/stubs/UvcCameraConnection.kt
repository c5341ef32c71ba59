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
 * the buffer of an IN transfer. Here an IN transfer reads an MJPEG stream: the JPEG file that the
 * system property "standin.uvc.image" names (else stubs/camera/frame.jpg), repeated and cut into
 * pieces of the requested length, so a marker may fall across two transfers; each frame waits 33 ms
 * (about 30 fps) before its first byte. Everything else stays Robolectric's. Registered for every
 * Robolectric run in src/test/resources/robolectric.properties.
 */
@Implements(UsbDeviceConnection::class)
class UvcCameraConnection : ShadowUsbDeviceConnection() {
    private val jpeg by lazy { File(System.getProperty("standin.uvc.image", "stubs/camera/frame.jpg")).readBytes() }
    private var position = 0

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        for (index in 0 until length) {
            if (position == 0) Thread.sleep(33)
            buffer[index] = jpeg[position]
            position = (position + 1) % jpeg.size
        }
        return length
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
    }
}
