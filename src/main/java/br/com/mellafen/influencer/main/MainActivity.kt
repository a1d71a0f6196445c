/*
 * Hosts a four-tab pager with a toolbar whose title, tab icons and action buttons follow the
 * selected tab, plus a category menu revealed over the main layout. onCreate wires the pager and
 * tabs first, then the filter button and category fetch, then logout, and finally jumps to tab 1
 * when the launching intent asks for it. Categories arrive asynchronously into the shared
 * categories list, and picking one closes the menu, points the pager at that category and keeps
 * its name for the posts title. Each onResume re-fetches the customer into Prefs and tells the
 * pager when the subscriber flag flipped.
 */
package br.com.mellafen.influencer.main

import android.animation.Animator
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewAnimationUtils
import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.posts.CategoriesAdapter
import br.com.mellafen.influencer.posts.Category
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.tutorial.TutorialActivity
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Prefs
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.info
import org.jetbrains.anko.startActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity: BaseActivity() {

    /**
     * Assigned in onCreate before any init call, because the logout button and both network calls
     * read the stored customer through it.
     */
    lateinit var prefs: Prefs
    /**
     * Filled only by the category response; the menu adapter's click positions index straight into
     * this same list.
     */
    val categories = mutableListOf<Category>()
    /**
     * Shown as the toolbar title whenever tab 0 is selected, and replaced by the name of the
     * category the user picks.
     */
    var titleCategoryPost = "Em Destaque"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = Prefs(this)
        info { "customer ${Prefs(this).customer}" }

        initAdapter()
        initMenuCategories()
        initLogoutButton()
        // Runs after initAdapter because it needs the pager's adapter; moving to page 1 selects
        // tab 1, so the tab listener swaps its icon and title.
        checkExtras()
    }

    private fun checkExtras() {
        intent?.let {
            if(it.getBooleanExtra("openVip", false)) {
                pager.currentItem = 1
            }
        }
    }

    private fun initAdapter() {
        val adapter = MainPagerAdapter(supportFragmentManager)
        // With four pages a limit of 3 keeps every page alive from any position, so switching tabs
        // does not recreate them.
        pager.offscreenPageLimit = 3
        pager.adapter = adapter
        tab.setupWithViewPager(pager)
        tab.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            // Restores the inactive icon and hides the button owned by the tab being left: the
            // filter belongs to tab 0 and logout to tab 2.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    when(it.position) {
                        0 -> {
                            it.setIcon(R.drawable.menu_news)
                            btnFilter.visibility = View.GONE
                        }
                        1 -> it.setIcon(R.drawable.menu_vip)
                        2 -> {
                            it.setIcon(R.drawable.menu_account)
                            btnLogout.visibility = View.GONE
                        }
                        3 -> it.setIcon(R.drawable.menu_more)
                        else -> {}
                    }
                }
            }

            // Tab 0 uses titleCategoryPost rather than a fixed string, so a chosen category's name
            // comes back when returning to posts.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    when(it.position) {
                        0 -> {
                            it.setIcon(R.drawable.menu_news_active)
                            toolbar.title = titleCategoryPost
                            btnFilter.visibility = View.VISIBLE
                        }
                        1 -> {
                            it.setIcon(R.drawable.menu_vip_active)
                            toolbar.setTitle(R.string.main_title_vip)
                        }
                        2 -> {
                            it.setIcon(R.drawable.menu_account_active)
                            toolbar.setTitle(R.string.main_title_account)
                            btnLogout.visibility = View.VISIBLE
                        }
                        3 -> {
                            it.setIcon(R.drawable.menu_more_active)
                            toolbar.setTitle(R.string.main_title_more)
                        }
                    }
                }
            }

        })

        // The listener only reacts to later changes, so the icons and title for the initially
        // selected tab 0 are set by hand here.
        tab.getTabAt(0)?.setIcon(R.drawable.menu_news_active)
        tab.getTabAt(1)?.setIcon(R.drawable.menu_vip)
        tab.getTabAt(2)?.setIcon(R.drawable.menu_account)
        tab.getTabAt(3)?.setIcon(R.drawable.menu_more)
        toolbar.setTitle(R.string.main_title_posts)
    }

    private fun initLogoutButton() {
        btnLogout.setOnClickListener {
            // Clearing the stored customer logs out; finish() removes this activity so Back from
            // the tutorial does not return here.
            prefs.customer = null
            finish()
            startActivity<TutorialActivity>()
        }
    }

    private fun initMenuCategories() {

        btnFilter.setOnClickListener {
            // Visibility of the menu is the only open/closed state, so this toggle and
            // onBackPressed both read it.
            if(menuCategories.visibility == View.VISIBLE) {
                info { "menu visible" }
                closeMenu()
            } else {
                info { "menu not visible" }
                openMenu()
            }
        }

        fetchCategories()
    }

    private fun openMenu() {

        // circular reveal anchored at the top-right corner of the main layout
        val cx = layoutMain.right
        val cy = layoutMain.top
        // The diagonal of the layout reaches every corner from the anchor; for a 1080x1920 layout
        // it is about 2202 pixels.
        val radius = Math.hypot(layoutMain.width.toDouble(), layoutMain.height.toDouble()).toInt()

        info { "verions ${Build.VERSION.SDK_INT}" }

        // Before Lollipop there is no circular reveal, so the menu simply appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val circularReveal = ViewAnimationUtils.createCircularReveal(menuCategories, cx, cy, 0f, radius.toFloat())

            // The view must be visible before the reveal starts or the animation draws nothing.
            menuCategories.visibility = View.VISIBLE
            circularReveal.start()
        } else {
            menuCategories.visibility = View.VISIBLE
        }

        btnFilter.imageResource = R.drawable.ic_close
    }

    private fun closeMenu() {

        val cx = layoutMain.right
        val cy = layoutMain.top
        val radius = Math.hypot(layoutMain.width.toDouble(), layoutMain.height.toDouble()).toInt()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val circularReveal = ViewAnimationUtils.createCircularReveal(menuCategories, cx, cy, radius.toFloat(), 0f)

            // The menu stays visible while the circle shrinks and is only hidden once the
            // animation ends.
            circularReveal.start()
            circularReveal.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                    menuCategories.visibility = View.GONE
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationStart(animation: Animator?) {

                }

            })
        } else {
            menuCategories.visibility = View.GONE
        }

        // Switching the icon back lets the same button read as open again.
        btnFilter.imageResource = R.drawable.ic_filter
    }

    private fun fetchCategories() {
        val api = RestFactory.createApi()
        // With no stored customer the template yields the text "Bearer null", which is still sent.
        val token = "Bearer ${prefs.customer?.token}"

        api.getCategories(token).enqueue(object: Callback<ResponseApi<Category>> {
            override fun onFailure(call: Call<ResponseApi<Category>>?, t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onResponse(call: Call<ResponseApi<Category>>?, response: Response<ResponseApi<Category>>?) {
                response?.body()?.data?.let {
                    // A fixed first entry is prepended only when a response with data arrives,
                    // ahead of the server's categories.
                    categories.add(Category("Destaque","", null))
                    for (i in it) {
                        categories.add(i.attributes)
                    }
                }
                // On failure or an empty body nothing is shown and the list stays empty, so the
                // menu has no adapter.
                if(categories.isNotEmpty()) populateCategories()
            }

        })
    }

    private fun populateCategories() {
        info { "CATEGORIAS $categories" }
        recyclerCategories.layoutManager = LinearLayoutManager(this)

        // The click callback receives the row position, used as an index into categories.
        recyclerCategories.adapter = CategoriesAdapter(this, categories) {
            info { "clicou na categoria ${categories[it]}" }
            closeMenu()
            (pager.adapter as MainPagerAdapter).setCategoryPosts(categories[it].id)
            // Stored so onTabSelected can restore this title after visiting other tabs.
            titleCategoryPost = categories[it].name
            toolbar.setTitle(titleCategoryPost)
        }
    }

    private fun getCustomer() {
        val api = RestFactory.createApi()
        val token = "Bearer ${prefs.customer?.token}"
        // Falls back to id 0 when no customer is stored.
        val id = prefs.customer?.id ?: 0

        api.getInfoCustomer(token, id).enqueue(object: Callback<ResponseApi<Customer>> {
            override fun onFailure(call: Call<ResponseApi<Customer>>?, t: Throwable?) {
                t?.printStackTrace()
            }

            override fun onResponse(call: Call<ResponseApi<Customer>>?, response: Response<ResponseApi<Customer>>?) {
                // Only the first item of the response data is used as the customer.
                response?.body()?.data?.get(0)?.attributes?.let {
                    info { "subscriber antes ${prefs.customer?.subscriber} depois ${it.subscriber}" }
                    // Captured before prefs.customer is overwritten, so the old subscriber flag
                    // can still be compared afterwards.
                    val current = prefs.customer
                    // Carries the stored token over to the fetched customer so later requests
                    // still authenticate, and the password, which AccountFragment sends as the
                    // old password and the API never returns.
                    it.token = current?.token
                    it.password = current?.password
                    prefs.customer = it
                    // refresh the pages when the subscription status changed
                    if((current?.subscriber ?: false) != (it.subscriber ?: false)) {
                        (pager.adapter as MainPagerAdapter).customerSubscriberChanged()
                    }
                }
            }

        })
    }

    override fun onBackPressed() {
        // Back first closes an open category menu and leaves the activity only when the menu is
        // hidden.
        if(menuCategories.visibility == View.VISIBLE) {
            closeMenu()
        } else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume lets a subscription change made elsewhere reach the pages on
        // return.
        getCustomer()
    }

}//end of class
