// The start: MainActivity under Robolectric (Android's host here) against the stand-in memo server of stubs/,
// once as a 1280x800 dp tablet and once as a phone, each screen saved as a PNG whose path it prints.
package app.lorsaza.memo

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.MemoStubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = MemoStubServer()

    /**
     * signIn runs on the preferences editor, so each screen adds its own keys in the same commit.
     */
    private fun start(screen: String, signIn: SharedPreferences.Editor.(account: String, token: String) -> Unit) {
        val (account, token) = server.createAccount()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("memo", Context.MODE_PRIVATE)
        // This apply is Kotlin's scope function, not SharedPreferences.apply. commit stores the
        // values synchronously before the activity starts.
        prefs.edit().putString("server", server.start()).apply { signIn(account, token) }.commit()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        // Each of 20 rounds idles the main looper for 100 ms of clock time and sleeps 50 ms of
        // real time. That gives network replies about a second of real time to arrive and
        // recompose before drawing.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50) }
        // With native graphics mode, drawing the decor view fills the bitmap with real pixels at
        // the view's measured size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The relative path resolves against the working directory, and the screens folder is
        // created when missing.
        val file = File("target/screens/$screen.png").absoluteFile.also { it.parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The $screen screen: $file")
        // Each test starts the server inside start, so it is shut down here once the screen is
        // saved.
        server.shutdown()
    }

    @Test @Config(qualifiers = "w1280dp-h800dp-land")
    fun tablet() = start("tablet") { account, _ ->
        val (display, token) = server.addDisplay(account, "Kitchen", "Europe/London", "Ground floor")
        listOf("Water the plants", "Dentist at 3 pm", "Call grandma").forEach { server.addMemo(display, it) }
        // The tablet is paired through a connection JSON with three memos, while the phone below
        // is signed in to the account instead.
        putString("name", "Kitchen").putString("connection", """{"displayId":"$display","token":"$token","owner":"$account"}""")
    }

    @Test @Config(qualifiers = "w360dp-h640dp")
    fun phone() = start("phone") { account, token ->
        server.addDisplay(account, "Kitchen", "Europe/London"); server.addDisplay(account, "Office", "Asia/Tokyo")
        putString("account", account).putString("accountToken", token)
    }
}
