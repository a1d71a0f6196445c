// Stand-in for Anko (org.jetbrains.anko, not served by any registry here): the view properties,
// dimensions, threading helpers and the small view DSL the app calls.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.concurrent.Executors
import java.util.concurrent.Future

const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setImageResource(value)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("write-only")
    set(value) = setBackgroundResource(value)

fun View.setBackgroundColorResource(colorId: Int) = setBackgroundColor(ContextCompat.getColor(context, colorId))

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

/** Runs f on the main thread: at once when already there, else posted to it. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}

private val asyncExecutor = Executors.newCachedThreadPool()

/**
 * Unlike Anko, which passes thrown exceptions to a handler that prints them by default, this stub
 * keeps them only in the returned Future.
 */
fun <T> T.doAsync(task: T.() -> Unit): Future<Unit> = asyncExecutor.submit<Unit> { task() }

private val ViewManager.ctx: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext -> ctx
        else -> throw IllegalStateException("$this is not a view container")
    }

@Suppress("ClassName")
open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout {
    val view = _LinearLayout(ctx)
    view.init()
    // Anko adds the view without layout params; this stub, here and in imageButton, always gives
    // it wrap-content ones.
    addView(view, ViewGroup.LayoutParams(wrapContent, wrapContent))
    return view
}

fun ViewManager.imageButton(init: ImageButton.() -> Unit): ImageButton {
    val view = ImageButton(ctx)
    view.init()
    addView(view, ViewGroup.LayoutParams(wrapContent, wrapContent))
    return view
}
