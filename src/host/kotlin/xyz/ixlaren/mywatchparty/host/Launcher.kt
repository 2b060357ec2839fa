// The host's part: starts the party server stand-in, then the app's launcher activity as Android's
// launcher would, under Robolectric, and writes a picture of its screen.
package xyz.ixlaren.mywatchparty.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xyz.ixlaren.mywatchparty.server.PartyServer

/**
 * Robolectric runs the app in this JVM, and native graphics mode makes drawing produce real
 * pixels; the qualifiers fix a 360 by 640 dp screen at xhdpi density, two pixels per dp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent names the activity the manifest marks as the launcher entry; the !!
        // ends the run if there is none.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume and makes it visible.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Two seconds of looper time let posted and delayed work run before the screen is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The "screenshot" system property can set the output path.
        val out = File(System.getProperty("screenshot", "target/screenshot.png"))
        out.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activityClass.simpleName} started; screen written to ${out.absolutePath}")
    }
}

fun main() {
    val server = PartyServer().start()
    // runClasses prints nothing itself, so each failure's trace is printed here, and the server is
    // stopped before the exit code is set.
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    server.stop()
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
