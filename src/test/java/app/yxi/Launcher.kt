package app.yxi

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import app.yxi.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (see README): MainActivity under Robolectric against the SSH/SFTP server on 127.0.0.1,
 *  then a PNG of the connected screen in target/yxi.png. Not run by a plain `mvn test`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @get:Rule(order = 0) val machine = UserMachine()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Files").fetchSemanticsNodes().isNotEmpty() }
        val png = File("target/yxi.png")
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Connected to ${machine.server.host.display}; screen in ${png.absolutePath}")
    }
}
