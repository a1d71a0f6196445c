package br.com.mellafen.influencer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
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

    /** The screen on top: the last one started that has not finished. */
    val current: Activity
        get() = controllers.map { it.get() }.last { !it.isFinishing && !it.isDestroyed }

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
            shadowOf(Looper.getMainLooper()).idle()
            val count = server.requestCount + controllers.size
            if (followStarted()) continue
            if (count != lastCount) {
                lastCount = count
                quietSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - quietSince > 300) break
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun followStarted(): Boolean {
        val intent = shadowOf(app).nextStartedActivity ?: return false
        val own = intent.component?.packageName == app.packageName &&
                runCatching { Class.forName(intent.component!!.className) }.isSuccess
        if (own) launch(intent) else outside.add(intent)
        return true
    }

    fun click(id: Int, activity: Activity = current) {
        val view = activity.findViewById<View>(id) ?: throw AssertionError("no view ${name(id)} on ${activity.javaClass.simpleName}")
        view.performClick()
        settle()
    }

    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun name(id: Int): String = runCatching { app.resources.getResourceEntryName(id) }.getOrDefault(id.toString())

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
