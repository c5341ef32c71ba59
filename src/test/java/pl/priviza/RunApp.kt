package pl.priviza

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command, not part of the suite (the name does not end in Test): starts MainActivity under
 * Robolectric, the app's host here, and prints what the screen shows.
 *  mvn -q test -Dtest=RunApp   prints the texts on the screen and, where Robolectric's native graphics runtime
 *                              exists (Linux x86_64), draws the screen to target/screen.png
 * With -Dpriviza.models=stubs/models the stand-in model files are put in the app's model folder first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RunApp {
    @get:Rule(order = 0)
    val fresh = FreshViewModelFactory()

    @get:Rule(order = 1)
    val models = object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            System.getProperty("priviza.models")?.let { File(it).copyRecursively(File(app.getExternalFilesDir(null), "models"), overwrite = true) }
        }
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() = println(rule.onRoot().printToString(maxDepth = Int.MAX_VALUE))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshot() {
        if (System.getProperty("os.arch") !in setOf("amd64", "x86_64")) return println("no native graphics runtime here: no screenshot")
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${bitmap.width}x${bitmap.height}: ${png.absolutePath}")
    }
}
