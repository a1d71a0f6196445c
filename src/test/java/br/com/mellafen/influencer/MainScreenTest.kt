/*
 * Drives MainActivity end to end against the local API server through AppDriver. Each test logs in
 * first, opens the screen with optional boolean intent extras and lets it settle, then acts
 * through taps, tab changes, lifecycle steps or raw results and checks views, toasts, stored Prefs
 * and the server's customer records. Counts of requests come from the driver's request log, which
 * each requests call consumes. Blocks run under synchronized(driver.server) hold the server's
 * answers back, so that a tap or destroy lands while a call is still in flight.
 */
package br.com.mellafen.influencer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import br.com.mellafen.influencer.extras.Extra
import br.com.mellafen.influencer.extras.WebViewActivity
import br.com.mellafen.influencer.main.MainActivity
import br.com.mellafen.influencer.main.MainPagerAdapter
import br.com.mellafen.influencer.posts.PostsFragment
import br.com.mellafen.influencer.tutorial.TutorialActivity
import br.com.mellafen.influencer.user.AccountFragment
import br.com.mellafen.influencer.util.Prefs
import com.android.billingclient.api.TestPurchases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class MainScreenTest : AppTest() {

    /**
     * The screen is launched through the driver so that current, pauseAndResume and destroy can
     * find it, and it is settled so that its first API answers are already shown.
     */
    private fun openMain(vararg extras: Pair<String, Boolean>): MainActivity {
        val intent = Intent(driver.app, MainActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val main = driver.launch(intent) as MainActivity
        driver.settle()
        return main
    }

    /**
     * Pages come from the pager's own adapter by position.
     */
    private fun MainActivity.page(position: Int) = (findViewById<ViewPager>(R.id.pager).adapter as MainPagerAdapter).getItem(position)
    // the bottom bar: the posts' own media tabs share its id and come first in the view tree
    private val MainActivity.tabs get() = driver.views(window.decorView, TabLayout::class.java).last()
    private fun MainActivity.selectTab(position: Int) {
        tabs.getTabAt(position)!!.select()
        driver.settle()
    }
    private val MainActivity.toolbarTitle get() = findViewById<Toolbar>(R.id.toolbar).title.toString()
    /**
     * Only the newest toast's text is returned, so a step that shows no toast leaves the previous
     * text here.
     */
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * Consumes the request log, so each call counts only the requests since the previous one. The
     * match is by prefix, so "/v1/apps/1/customers/1" also counts that customer's subpaths.
     */
    private fun requests(path: String) = driver.newRequests().count { it.startsWith(path) }

    @Test
    fun tabsAndCategoryMenu() {
        driver.login()
        val main = openMain()
        // Index 2 in the category list is "Viagem", and the server's data has two posts in that
        // category.
        assertEquals(4, main.tabs.tabCount)
        assertEquals("Em Destaque", main.toolbarTitle)
        driver.click(R.id.btnFilter)
        val menu = main.findViewById<View>(R.id.menuCategories)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(listOf("Destaque", "Moda", "Viagem", "Bastidores"), main.categories.map { it.name })
        driver.clickItem(main.findViewById(R.id.recyclerCategories), 2)
        assertEquals("Viagem", main.toolbarTitle)
        assertEquals(View.GONE, menu.visibility)
        val posts = (main.page(0) as PostsFragment).adapter!!.posts
        assertEquals(setOf("Viagem"), posts.map { it.category }.toSet())
        assertEquals(2, posts.size)

        // With the category menu open, Back has to close the menu and leave the screen running.
        driver.click(R.id.btnFilter)
        main.onBackPressed()
        driver.settle()
        assertEquals(View.GONE, menu.visibility)
        assertFalse(main.isFinishing)
        // Back on the posts tab the title is the chosen category again
        main.selectTab(3)
        assertEquals("Mais", main.toolbarTitle)
        main.selectTab(0)
        assertEquals("Viagem", main.toolbarTitle)
    }

    @Test
    fun openVipSelectsTheVipTabAndASubscriptionChangeRefreshesIt() {
        driver.login()
        val main = openMain("openVip" to true)
        assertEquals(1, main.findViewById<ViewPager>(R.id.pager).currentItem)
        assertEquals("Conteúdo VIP", main.toolbarTitle)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutNotVip).visibility)
        driver.server.customers.first { it.username == "bruna" }.subscriber = true
        driver.pauseAndResume()
        assertTrue(Prefs(driver.app).customer!!.subscriber!!)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutVip).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layoutNotVip).visibility)
    }

    @Test
    fun logoutClearsTheCustomerAndOpensTheTutorial() {
        driver.login()
        val main = openMain()
        main.selectTab(2)
        driver.click(R.id.btnLogout)
        assertNull(Prefs(driver.app).customer)
        assertTrue(main.isFinishing)
        assertTrue(driver.current is TutorialActivity)
    }

    @Test
    fun vipPurchaseRefusedByTheBillingService() {
        driver.login()
        val main = openMain("openVip" to true)
        driver.click(R.id.btnVip)
        val buttons = driver.views(driver.dialog!!.window!!.decorView, ImageButton::class.java)
        assertEquals(2, buttons.size)
        buttons[0].performClick()
        driver.settle()
        assertEquals("Não foi possível fazer o upgrade para VIP no momento", toast)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutNotVip).visibility)
        assertFalse(driver.server.customers.first { it.username == "bruna" }.subscriber)
    }

    @Test
    fun aReportedPurchaseShowsTheVipPostsAndIsNotResent() {
        driver.login()
        // The purchase is cleared in finally so it cannot reach the tests that run after this one.
        TestPurchases.subscribe("vip_upgrade", "purchase-token-1")
        try {
            val main = openMain("openVip" to true)
            // MainActivity's own customer refresh races the first send and may bring back the
            // old flag for a moment; once the server holds the subscription nothing is resent.
            driver.pauseAndResume()
            driver.pauseAndResume()
            // The first resumes must have sent the purchase at least once, and the following
            // resume must send nothing, because the server already holds the subscription.
            assertTrue(requests("/v1/apps/1/customers/1/subscriber/google-play") >= 1)
            driver.pauseAndResume()
            assertEquals(0, requests("/v1/apps/1/customers/1/subscriber/google-play"))
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.layoutVip).visibility)
            assertTrue(driver.server.customers.first { it.username == "bruna" }.subscriber)
            // Exactly one posts list is the VIP one, and it holds posts 8 and 9.
            val vipPosts = main.supportFragmentManager.fragments.filterIsInstance<PostsFragment>().single { it.vip == 1 }
            assertEquals(listOf(8, 9), vipPosts.adapter!!.posts.map { it.id })
        } finally {
            TestPurchases.clear()
        }
    }

    private fun account(main: MainActivity): AccountFragment {
        main.selectTab(2)
        return main.page(2) as AccountFragment
    }

    /**
     * setText runs any TextWatcher on the field just as typing would.
     */
    private fun type(main: Activity, id: Int, text: String) = main.findViewById<EditText>(id).setText(text)

    @Test
    fun accountSavesChangesAndSendsNothingUnchanged() {
        driver.login()
        val main = openMain()
        account(main)
        assertEquals("Bruna Lima", main.findViewById<EditText>(R.id.nome).text.toString())
        assertEquals("12/04/1995", main.findViewById<EditText>(R.id.nascimento).text.toString())
        // Empties the request log so that the save below is counted on its own.
        requests("")
        driver.click(R.id.btnSalvar)
        assertEquals(0, requests("/v1/apps/1/customers/1"))

        type(main, R.id.nome, "Bruna L. Lima")
        type(main, R.id.senhaNova, "nova1234")
        driver.click(R.id.btnSalvar)
        assertEquals("Seus dados foram atualizados!", toast)
        val onServer = driver.server.customers.first { it.username == "bruna" }
        assertEquals("Bruna L. Lima", onServer.name)
        assertEquals("nova1234", onServer.password)
        assertEquals("Bruna L. Lima", Prefs(driver.app).customer!!.name)
        assertEquals("nova1234", Prefs(driver.app).customer!!.password)

        // a save answered after the screen was left is still stored
        type(main, R.id.nome, "Bruna Lima")
        // Holding the server keeps the save's answer back until the screen has been destroyed. The
        // settle after the block then lets that answer arrive, and Prefs must still take the new
        // name.
        synchronized(driver.server) {
            main.findViewById<View>(R.id.btnSalvar).performClick()
            driver.destroy(main)
        }
        driver.settle()
        assertEquals("Bruna Lima", Prefs(driver.app).customer!!.name)
    }

    @Test
    fun accountChecksAndServerError() {
        driver.login()
        val main = openMain()
        account(main)
        type(main, R.id.email, "bruna@")
        driver.click(R.id.btnSalvar)
        assertEquals("Preencha um email válido", toast)
        type(main, R.id.email, "bruna@example.com")
        type(main, R.id.nome, "")
        driver.click(R.id.btnSalvar)
        assertEquals("Preencha seu nome", toast)
        type(main, R.id.nome, "Bruna")
        type(main, R.id.telefone, "")
        driver.click(R.id.btnSalvar)
        assertEquals("Digite um telefone com DDD", toast)
        type(main, R.id.telefone, "(11) 912345678")
        type(main, R.id.email, "carlos@example.com")
        driver.click(R.id.btnSalvar)
        assertEquals("Este e-mail já está cadastrado", toast)
        assertEquals("bruna@example.com", Prefs(driver.app).customer!!.email)
    }

    @Test
    fun accountPhotoFromCameraOrGalleryIsResizedAndSent() {
        driver.login()
        val main = openMain()
        val fragment = account(main)
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        driver.click(R.id.image, fragment.view!!)
        (driver.dialog as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        driver.settle()
        val camera = driver.outside.last()
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals("br.com.mellafen.youx.fileprovider", camera.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT)!!.authority)
        driver.click(R.id.image, fragment.view!!)
        (driver.dialog as android.app.AlertDialog).listView.performItemClick(null, 1, 0)
        driver.settle()
        assertEquals(Intent.ACTION_PICK, driver.outside.last().action)

        val picked = File(driver.app.cacheDir, "big.png")
        picked.outputStream().use { Bitmap.createBitmap(2400, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs()
        // The gallery result is handed over directly with a 2400×1600 PNG. The upload must come
        // out as a 1200×800 JPEG, half of each side, keeping the 3:2 shape.
        fragment.onActivityResult(fragment.GALERIA_REQUEST, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        driver.click(R.id.btnSalvar)
        val image = driver.server.customers.first { it.username == "bruna" }.image!!
        // The server stores the image as a "/files/" path, while Prefs keeps the server url joined
        // to that same path.
        val sent = driver.server.upload(image.removePrefix("/files/"))!!
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(sent, 0, sent.size, options)
        assertEquals(1200, options.outWidth)
        assertEquals(800, options.outHeight)
        assertEquals(listOf(0xFF, 0xD8), sent.take(2).map { it.toInt() and 0xFF }) // JPEG
        assertEquals(driver.server.url + image, Prefs(driver.app).customer!!.image)
    }

    @Test
    fun extrasListOpensTheLinkAndShowsFailure() {
        driver.login()
        val main = openMain()
        main.selectTab(3)
        val list = main.findViewById<RecyclerView>(R.id.recyclerExtras)
        // Row 1 of the three extras is the events agenda, and opening it must pass that Extra to
        // the web screen, title the toolbar with its name and load its url.
        assertEquals(3, list.adapter!!.itemCount)
        driver.clickItem(list, 1)
        val web = driver.current as WebViewActivity
        assertEquals(Extra("Agenda de eventos", "https://agenda.example.com/"), web.intent.getSerializableExtra("extra"))
        assertEquals("Agenda de eventos", web.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("https://agenda.example.com/", shadowOf(web.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)

        web.finish()
        val extras = main.page(3).view!!
        // while a refresh runs, a tap lands on no stale row
        driver.layout(main)
        // The refresh's answer is held back while row 1 is tapped. The tap is optional because the
        // row may no longer be bound, and either way no new screen opens and the list ends with
        // three rows.
        synchronized(driver.server) {
            driver.pullToRefresh(extras.findViewById(R.id.swipe), wait = false)
            list.findViewHolderForAdapterPosition(1)?.itemView?.performClick()
        }
        driver.settle()
        assertEquals(3, list.adapter!!.itemCount)
        assertTrue(driver.current is MainActivity)

        // With the server stopped, the refresh fails: the failure message shows and the list is
        // emptied.
        driver.server.stop()
        driver.pullToRefresh(extras.findViewById(R.id.swipe))
        assertEquals(View.VISIBLE, extras.findViewById<TextView>(R.id.msgFail).visibility)
        assertEquals(0, list.adapter!!.itemCount)
        // a failure that comes after the screen was left is ignored
        driver.pullToRefresh(extras.findViewById(R.id.swipe), wait = false)
        // The final refresh is still in flight when the screen is destroyed, and the test passes
        // only if its late failure throws nothing.
        driver.destroy(main)
        driver.settle()
    }

    @Test
    fun recreatedMainScreenKeepsItsPagesAndOneVipList() {
        // The subscriber flag is set before login, so the stored customer is already VIP when the
        // screen opens.
        driver.server.customers.first { it.username == "bruna" }.subscriber = true
        driver.login()
        val main = driver.recreate(openMain()) as MainActivity
        driver.click(R.id.btnFilter, main)
        driver.clickItem(main.findViewById(R.id.recyclerCategories), 2)
        // After the recreation and a category change, only two posts lists are added: one VIP list
        // and one for the chosen category. The non-VIP list must be the same fragment that the
        // pager reports as page 0.
        val shown = main.supportFragmentManager.fragments.filterIsInstance<PostsFragment>().filter { it.isAdded }
        assertEquals(1, shown.count { it.vip == 1 })
        assertEquals(2, shown.size)
        assertEquals(setOf("Viagem"), shown.single { it.vip == 0 }.adapter!!.posts.map { it.category }.toSet())
        assertEquals(shown.single { it.vip == 0 }, main.page(0))
    }
}
