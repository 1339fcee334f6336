package cyou.guojiale.blog

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn -B -q test -Dtest=StartApp`): starts the stand-in servers, opens
 * MainActivity under Robolectric as the launcher does, waits for the network feed, prints the
 * texts on screen and writes the window to target/start.png. Its name matches none of
 * surefire's test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = Screen.launch()
        Screen.texts(activity.window.decorView).forEach(::println)
        val shot = File("target/start.png")
        Screen.png(activity, shot)
        println("screenshot: ${shot.absolutePath}")
    }
}
