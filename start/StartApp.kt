/*
 * Acts as a scriptable runner rather than a check: the single test method asserts nothing. It
 * fails only when startup or a step throws, for an unknown step word, an id the resources lack, a
 * view missing from the dialog and the screen, or a dialog step with no dialog open. The screen is
 * saved and described only after all steps have run and settled, so the output reflects the last
 * activity reached.
 */
package br.com.mellafen.influencer

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.design.widget.TabLayout
import android.view.View
import android.widget.EditText
import android.widget.TextView
import br.com.mellafen.influencer.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's start: the launcher activity, as the manifest declares it, run in Robolectric against
 * the REST API replacement on this machine. It plays the user's steps given in -Dstart.steps
 * (separated by ';': "tab N", "click ID", "type ID TEXT", "dialog positive|negative|item N",
 * "back"), then prints the screen it reached and saves a PNG of it (-Dstart.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val driver = AppDriver()
        driver.start()
        val begin = System.currentTimeMillis()
        // Waits up to ten seconds for the splash to hand over, calling settle each round, before
        // any step runs.
        while (driver.current is SplashActivity && System.currentTimeMillis() - begin < 10000) driver.settle()
        // An empty or missing property splits into a single empty string, which the filter drops,
        // so no steps run.
        System.getProperty("start.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            println("Step: $it")
            step(driver, it)
            driver.settle()
        }
        val screen = driver.current
        val png = File(System.getProperty("start.png", "target/start/screen.png")).absoluteFile
        save(screen, png)
        println("Screen: ${screen.javaClass.name} \"${screen.title}\"")
        driver.dialog?.let { println("Dialog open: ${texts(it.window!!.decorView).joinToString(" | ")}") }
        ShadowToast.getTextOfLatestToast()?.let { println("Last toast: $it") }
        println("Texts: ${texts(screen.window.decorView).take(40).joinToString(" | ")}")
        println("PNG: $png")
        driver.finish()
    }

    private fun step(driver: AppDriver, step: String) {
        // A limit of 3 keeps spaces in typed text: "type nome Ana Souza" splits into "type",
        // "nome" and "Ana Souza".
        val words = step.split(' ', limit = 3)
        // getIdentifier returns 0 for an unknown name, and that is turned into an exception here.
        fun id(name: String) = driver.app.resources.getIdentifier(name, "id", driver.app.packageName)
                .takeIf { it != 0 } ?: throw IllegalArgumentException("no view id $name")
        // An open dialog is searched first, so an id present on both the dialog and the screen
        // resolves to the dialog's view.
        fun view(name: String): View = driver.dialog?.findViewById<View>(id(name))
                ?: driver.current.findViewById(id(name)) ?: throw IllegalArgumentException("no view $name on screen")
        when (words[0]) {
            // the screen's own tab bar comes last; a post's media tabs share its id
            "tab" -> driver.views(driver.current.window.decorView, TabLayout::class.java).last().getTabAt(words[1].toInt())!!.select()
            "click" -> view(words[1]).performClick()
            "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" })
            "back" -> driver.current.onBackPressed()
            "dialog" -> {
                val dialog = driver.dialog as? AlertDialog ?: throw IllegalStateException("no dialog open")
                when (words[1]) {
                    "positive" -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                    "negative" -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
                    "item" -> dialog.listView.performItemClick(null, words[2].toInt(), 0)
                    else -> throw IllegalArgumentException(step)
                }
            }
            else -> throw IllegalArgumentException("unknown step: $step")
        }
    }

    /**
     * Walks the tree depth first. Any view that is not VISIBLE is skipped along with its children.
     * Every TextView, including buttons and EditTexts, gives its text unless it is blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(activity: Activity, png: File) {
        val decor = activity.window.decorView
        val metrics = activity.resources.displayMetrics
        // Measures and lays out the decor at exactly the display size before drawing. With the
        // config qualifiers w360dp-h640dp-xhdpi, the density is 2, so the bitmap is 720 by 1280
        // pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        // Creates the folders for the default target/start path or any given path.
        png.parentFile.mkdirs()
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
