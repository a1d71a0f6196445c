package br.com.mellafen.influencer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import apiserver.ApiServer
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Prefs
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.time.Duration

/**
 * Runs the app as a user would: the REST API replacement on this machine, the setting that points
 * RestFactory at it, and the screens the app starts, followed as Android would start them.
 */
class AppDriver {
    val server: ApiServer = ApiServer().start()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    /** Intents the app started that are not its own screens (share chooser, camera, gallery). */
    val outside = mutableListOf<Intent>()

    init {
        System.setProperty("influencer.api.url", server.url)
    }

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * The screen on top: the last one started that has not finished, after starting the screens
     * the app asked for. A screen that finishes right after asking for the next one (the splash,
     * from its own thread) leaves none for a moment: wait for the next one to be asked for.
     */
    val current: Activity
        get() {
            val begin = System.currentTimeMillis()
            while (true) {
                while (followStarted()) Unit
                controllers.map { it.get() }.lastOrNull { !it.isFinishing && !it.isDestroyed }?.let { return it }
                if (System.currentTimeMillis() - begin > 5000) throw NoSuchElementException("no screen left open")
                Thread.sleep(10)
            }
        }

    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    fun start(): Activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Lets the main looper, the server and the app's own threads run until nothing new happens
     * for a while, starting each screen the app asked for on the way.
     */
    fun settle(maxMillis: Long = 4000) {
        val startedAt = System.currentTimeMillis()
        var lastCount = -1
        var quietSince = startedAt
        while (System.currentTimeMillis() - startedAt < maxMillis) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val count = server.requestCount + controllers.size
            if (followStarted()) continue
            if (count != lastCount || callsInFlight()) {
                lastCount = count
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince > 300) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** OkHttp names its thread after the url while a call runs, answer and callback included. */
    private fun callsInFlight() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }

    private fun followStarted(): Boolean {
        val intent = shadowOf(app).nextStartedActivity ?: return false
        val own = intent.component?.packageName == app.packageName &&
                runCatching { Class.forName(intent.component!!.className) }.isSuccess
        if (own) launch(intent) else outside.add(intent)
        return true
    }

    fun click(id: Int, activity: Activity = current) = click(id, activity.window.decorView)

    /** Taps the view with that id under root (a screen or a fragment's view). */
    fun click(id: Int, root: View) {
        val view = root.findViewById<View>(id) ?: throw AssertionError("no view ${name(id)} under $root")
        view.performClick()
        settle()
    }

    /** Taps the row at position, laying the list out first as the screen would. */
    fun clickItem(list: RecyclerView, position: Int) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        settle()
    }

    /** Lays the screen out at phone size, as drawing it does. */
    fun layout(activity: Activity = current) {
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
    }

    /** Scrolls the list to its end, as the user's finger does. */
    fun scrollToEnd(list: RecyclerView) {
        layout()
        list.scrollBy(0, 1_000_000)
        settle()
    }

    /**
     * Scrolls a scroll view to its end and tells the scroll listeners, as the next drawn frame
     * does (Robolectric draws no frames to a surface).
     */
    fun scrollToEnd(scroll: View) {
        layout()
        scroll.scrollTo(0, 1_000_000)
        android.view.ViewTreeObserver::class.java.getDeclaredMethod("dispatchOnScrollChanged")
                .apply { isAccessible = true }.invoke(scroll.viewTreeObserver)
        settle()
    }

    /** Goes back from the screen on top and hands its result to the screen that started it. */
    fun back(activity: Activity = current) {
        // Robolectric's SDK 35 back path ends a screen without calling its finish(), which the
        // system's does; a screen without its own Back handling is finished as the system would.
        val ownBack = activity.javaClass.getMethod("onBackPressed").declaringClass.name.startsWith("br.com.mellafen")
        if (ownBack) activity.onBackPressed() else activity.finish()
        settle()
        val index = controllers.indexOfFirst { it.get() === activity }
        val caller = controllers.take(index).map { it.get() }.lastOrNull { !it.isFinishing } ?: return
        val result = shadowOf(activity)
        shadowOf(caller).receiveResult(activity.intent, result.resultCode, result.resultIntent)
        settle()
    }

    /** Pulls the list down, as the user does to refresh it (and waits for the answer unless told not to). */
    fun pullToRefresh(swipe: SwipeRefreshLayout, wait: Boolean = true) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        if (wait) settle()
    }

    /** The views of that type under root, in layout order. */
    fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    /** Pauses and resumes the screen on top, as leaving and coming back to it does. */
    fun pauseAndResume() {
        controllerOf(current).pause().resume()
        settle()
    }

    /** Stops and starts the screen on top again, as leaving it for another app and coming back does. */
    fun stopAndRestart() {
        controllerOf(current).pause().stop().restart().start().resume()
        settle()
    }

    /** Recreates the screen, as a rotation does, and returns the new one. */
    fun recreate(activity: Activity): Activity {
        val controller = controllerOf(activity).recreate()
        settle()
        return controller.get()
    }

    /** Destroys the screen, as leaving it for good does; the server holds its answers meanwhile when called inside synchronized(server). */
    fun destroy(activity: Activity) {
        controllerOf(activity).pause().stop().destroy()
    }

    private fun controllerOf(activity: Activity) = controllers.first { it.get() === activity }

    /** Java Timer threads still running. */
    fun timerThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") && it.isAlive }

    private var front: MockWebServer? = null

    /** Puts a front before the server that answers {"data":[]} for that path and hands the rest on. */
    fun emptyDataFor(path: String) {
        front = MockWebServer().apply {
            setDispatcher(object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                        if (request.requestUrl.encodedPath() == path) MockResponse().setBody("{\"data\":[]}") else server.dispatch(request)
            })
            start(InetAddress.getLoopbackAddress(), 0)
        }
        System.setProperty("influencer.api.url", front!!.url("/").toString().trimEnd('/'))
    }

    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun name(id: Int): String = runCatching { app.resources.getResourceEntryName(id) }.getOrDefault(id.toString())

    private var requestsTaken = 0

    /** The paths of the requests the server had since the last call. */
    fun newRequests(): List<String> = (requestsTaken until server.requestCount).map { server.takeRequest().path }
            .also { requestsTaken += it.size }

    /** Logs in through the API as LoginActivity does and stores the customer with the password. */
    fun login(user: String = "bruna", password: String = "bruna123"): Customer {
        val customer = RestFactory.createApi().login(user, password).execute().body()!!.data!![0].attributes!!
        customer.password = password
        Prefs(app).customer = customer
        return customer
    }

    fun finish() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        front?.shutdown()
    }
}

/** A Robolectric test with the app driver set up before and torn down after each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var driver: AppDriver

    @Before
    fun startDriver() {
        driver = AppDriver()
    }

    @After
    fun stopDriver() = driver.finish()
}
