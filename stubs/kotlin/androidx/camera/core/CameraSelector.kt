// Stand-in for CameraX's CameraSelector (androidx.camera isn't served here): only the back camera the app
// asks for.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
