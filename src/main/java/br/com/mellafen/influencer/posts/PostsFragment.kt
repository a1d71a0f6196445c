/*
 * Shows a paged feed of posts in a RecyclerView, loaded through asynchronous Retrofit calls. When
 * the view is created it reads the stored customer, shows or removes the ad banner, then loads the
 * influencer (falling back to the copy cached in prefs) and only after that fetches posts. Paging
 * state comes from each response's meta: a first page rebuilds the adapter, later pages are
 * appended, and scrolling to the end asks for the next page while mLoading blocks duplicate
 * requests. Like and share change the adapter before the server answers, and a failed like is
 * reverted; the details screen reports changed counters back through onActivityResult.
 */
package br.com.mellafen.influencer.posts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.main.Influencer
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Prefs

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.toast

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Needs onCreate to have set prefs and analytics before onViewCreated runs, since the view setup
 * reads prefs straight away.
 */
class PostsFragment : Fragment(), AnkoLogger {

    /**
     * Stays null until the first successful page reaches populatePosts, which is why every use of
     * it is null-safe.
     */
    var adapter: PostsAdapter? = null

    /**
     * Request code for the post details screen, matched again in onActivityResult.
     */
    private val REQUEST_POST_DETAILS = 441
    /**
     * True while a scroll-triggered page fetch is in flight; both getPosts callbacks clear it,
     * including on failure.
     */
    var mLoading: Boolean = false

    /**
     * Sent as the page parameter; null on a fresh load, and a null value after a response means no
     * further page, which stops onScrolled.
     */
    var nextPage: Int? = null
    /**
     * Taken from the response meta, defaulting to 1 when the value is missing or not a number; a
     * value of 1 makes populatePosts rebuild the list.
     */
    var currentPage = 1
    /**
     * Sent with every posts request; setVip only changes it, and the new value applies from the
     * next fetch on.
     */
    var vip: Int = 0
    var categoryId: Int? = null
    var customer: Customer? = null
    lateinit var prefs: Prefs
    lateinit var analytics: FirebaseAnalytics

    private val api: Api = RestFactory.createApi()
    /**
     * Placeholder until loadInfluencer resolves; the value at the time the adapter is built is the
     * one handed to it.
     */
    var influencer = Influencer("", null)

    /**
     * Replaced each time page 1 is shown; onScrolled reads it to find the last visible row.
     */
    var layoutManager: LinearLayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both need the hosting activity, which is attached by the time onCreate runs.
        prefs = Prefs(activity)
        analytics = FirebaseAnalytics.getInstance(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_posts, container, false);
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read first because initAds checks the subscriber flag and getPosts sends the token.
        customer = prefs.customer

        initAds()
        initRefresh()
        loadInfluencer()

        // Every scroll event is passed to onScrolled, which decides whether to load another page.
        this.view.findViewById<RecyclerView>(R.id.recyclerPosts)
                .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                        this@PostsFragment.onScrolled()
                    }
                })
    }


    fun setVip() {
        vip = 1
    }

    /**
     * Pull to refresh clears the paging state so the request asks for no page and the answer
     * replaces the list instead of appending to it.
     */
    private fun initRefresh() {
        view.findViewById<SwipeRefreshLayout>(R.id.swipe)?.setOnRefreshListener {
            currentPage = 1
            nextPage = null
            getPosts()
        }
    }

    /**
     * The banner loads only for non-subscribers when the showAds resource is true; otherwise the
     * AdView is removed from layoutMain, so later lookups of adView in onResume and
     * cutomerSubscriberChanged find nothing and change nothing.
     */
    private fun initAds() {
        if (Log.isLoggable("PostsFragment", Log.INFO))
            // Logs only whether the banner unit id string is non-empty, not the id itself.
            Log.i("PostsFragment", "init ads " + (getString(R.string.admob_banner_post_id).length > 0) )

        val subscriber = customer?.subscriber ?: false
        if (!subscriber && resources.getBoolean(R.bool.showAds)) {
            val adRequest = AdRequest.Builder().build()
            view.findViewById<AdView>(R.id.adView)?.loadAd(adRequest)
            view.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.layoutMain).removeView(
                view.findViewById<AdView>(R.id.adView))
            if (Log.isLoggable("PostsFragment", Log.INFO))
                Log.i("PostsFragment", "init ads gone " + view.findViewById<AdView>(R.id.adView))
        }
    }

    private fun loadInfluencer() {
        // The spinner stays on through the influencer call and the posts call that follows it.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = true
        api.getInfluencer().enqueue(object: Callback<ResponseApi<Influencer>> {
            override fun onResponse(call: Call<ResponseApi<Influencer>>?, response: Response<ResponseApi<Influencer>>?) {
                // An answer that comes after the screen was left has no view to fill.
                if (view == null) return
                // The cached influencer is the starting value and is replaced only when the answer
                // has a first data item with attributes; an empty data list keeps the cache and
                // still loads posts.
                influencer = prefs.influencer
                response?.body()?.data?.firstOrNull()?.let {
                    it.attributes?.let {
                        influencer = it

                        prefs.influencer = it
                    }
                }
                // Posts are fetched only after the influencer is settled, so a freshly built
                // adapter receives it.
                getPosts()
            }

            override fun onFailure(call: Call<ResponseApi<Influencer>>?, t: Throwable?) {
                if (view == null) return
                // A failed influencer call still goes on to load posts, using the cached copy.
                influencer = prefs.influencer
                getPosts()
            }

        })
    }

    private fun getPosts() {
        // The failure message is hidden on each attempt and shown again only if this attempt fails
        // with nothing on screen.
        view.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = true
        view.findViewById<TextView>(R.id.msgFail)?.visibility = View.GONE

        api.getPosts("Bearer ${customer?.token}",
            nextPage, categoryId, vip)
            .enqueue(object : Callback<ResponseApi<Post>> {
                override fun onFailure(call: Call<ResponseApi<Post>>?, t: Throwable?) {
                    // The stack trace is printed before the view check, so failures after leaving
                    // the screen still reach the log.
                    t?.printStackTrace()
                    if (view == null) return
                    if (Log.isLoggable("PostsFragment", Log.INFO))
                        Log.i("PostsFragment", "failure")

                    // With posts already shown a toast keeps the old list visible; with none, the
                    // full-screen failure text appears instead.
                    if (adapter?.posts?.isNotEmpty() == true) {
                        Toast.makeText(activity, "Não foi possível buscar informações atualizadas", Toast.LENGTH_SHORT).show()
                    } else {
                        view.findViewById<TextView>(R.id.msgFail)?.visibility = View.VISIBLE
                    }
                    view.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false

                    mLoading = false

                }

                override fun onResponse(call: Call<ResponseApi<Post>>?,
                                        response: Response<ResponseApi<Post>>?) {
                    if (view == null) return
                    // Both a success and an HTTP error end the spinner and release the scroll
                    // guard.
                    view.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
                    mLoading = false

                    if (response?.isSuccessful == true) {

                        // Collects each item's attributes in response order.
                        var posts = ArrayList<Post>()
                        response?.body()?.data?.let {
                            it.forEach {
                                posts.add(it.attributes)
                            }
                        }

                        response?.body()?.meta?.let {
                            // For meta with current_page "2" and next_page "3", currentPage
                            // becomes 2 and nextPage 3; a missing next_page sets nextPage to null
                            // and ends paging, while a missing meta leaves both unchanged.
                            currentPage = it.get("current_page")?.toIntOrNull() ?: 1
                            nextPage = it.get("next_page")?.toIntOrNull()
                        }

                        populatePosts(posts)
                    } else {
                        if (Log.isLoggable("PostsFragment", Log.INFO))
                            Log.i("PostsFragment", "error onResponse " + response?.code())

                        if (adapter?.posts?.isNotEmpty() == true) {
                            Toast.makeText(activity, "Não foi possível buscar informações atualizadas", Toast.LENGTH_SHORT).show()
                        } else {
                            view.findViewById<TextView>(R.id.msgFail)?.visibility = View.VISIBLE
                        }
                    }
                }

            })

    }

    /**
     * Rebuilds when there is no adapter yet or the answer is page 1, putting in a new layout
     * manager and adapter; any other page is appended to the existing adapter.
     */
    fun populatePosts(posts: MutableList<Post>) {
        if (adapter == null || currentPage == 1) {
            layoutManager = LinearLayoutManager(activity)

            view.findViewById<RecyclerView>(R.id.recyclerPosts)?.layoutManager = layoutManager

            // The comments listener opens PostActivity with the post taken by position from the
            // list passed to this rebuild, plus that position, expecting the result back under
            // REQUEST_POST_DETAILS.
            adapter = PostsAdapter(activity, posts, influencer,
                onLikeClickListener = { likeClicked(it) },
                onCommentsClickListener = {
                    startActivityForResult(AnkoInternals.createIntent(activity, PostActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                            "post" to posts[it],
                            "position" to it
                        )), REQUEST_POST_DETAILS)
                },
                onShareClickListener = { shareClicked(it) })
            view.findViewById<RecyclerView>(R.id.recyclerPosts)?.adapter = adapter
        } else {
            adapter?.addPosts(posts)
        }
    }

    private fun onScrolled() {
        // With 10 rows and row 9 the last visible, 9 >= 10 - 1 holds and the next page is
        // requested if nextPage is set and nothing is loading.
        val visibleCount: Int = layoutManager?.findLastVisibleItemPosition() ?: 0
        val totalCount: Int = adapter?.getItemCount() ?: 0

        if (mLoading == false && visibleCount >= totalCount -1 && nextPage != null) {
            mLoading = true;
            getPosts()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        if (Log.isLoggable("PostsFragment", Log.INFO))
            Log.i("PostsFragment", "result " + resultCode)
        // Only results from the details screen that ended with RESULT_OK update the list.
        if (requestCode == REQUEST_POST_DETAILS && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("position")) {
                val position = data.getIntExtra("position", 0)

                if (Log.isLoggable("PostsFragment", Log.INFO))
                    Log.i("PostsFragment", "has position " + position)

                // Each counter is written only when its extra is present, so counters missing from
                // the result keep their values; the row is redrawn afterwards.
                if (data.hasExtra("totalLikes"))
                    adapter?.posts?.get(position)?.totalLikes = data.getIntExtra("totalLikes", 0)
                if (data.hasExtra("totalComments"))
                    adapter?.posts?.get(position)?.totalComments = data.getIntExtra("totalComments", 0)
                if (data.hasExtra("totalShare"))
                    adapter?.posts?.get(position)?.totalShare = data.getIntExtra("totalShare", 0)
                if (data.hasExtra("liked"))
                    adapter?.posts?.get(position)?.liked = data.getBooleanExtra("liked", false)
                adapter?.notifyItemChanged(position)
            } else {
                if (Log.isLoggable("PostsFragment", Log.INFO))
                    Log.i("PostsFragment", "dont have position")
            }
        }
    }

    /**
     * Flips the like state in the adapter first and calls the server after; a network failure or a
     * non-successful response flips it back and shows a toast.
     */
    fun likeClicked(position: Int) {
        val post = adapter?.posts?.get(position)

        post?.let {
            // A null liked value counts as not liked, so the tap sends a like.
            if (it.liked == true) {
                adapter?.postDisliked(position)

                api.dislikePost("Bearer ${customer?.token}", it.id)
                    .enqueue(object : Callback<ResponseApi<Any>> {
                        override fun onFailure(
                            call: Call<ResponseApi<Any>>?,
                            t: Throwable?
                        ) {
                            adapter?.postLiked(position)
                            t?.printStackTrace()
                            activity?.toast("Não foi possível mudar seu like agora")
                        }

                        override fun onResponse(
                            call: Call<ResponseApi<Any>>?,
                            response: Response<ResponseApi<Any>>?
                        ) {
                            // Only an explicit non-successful response reverts; a null response
                            // leaves the new state in place.
                            if (response?.isSuccessful == false) {
                                adapter?.postLiked(position)
                                activity?.toast("Não foi possível mudar seu like agora")
                            }
                        }
                    })
            } else {
                adapter?.postLiked(position)

                api.likePost("Bearer ${customer?.token}", it.id)
                    .enqueue(object : Callback<ResponseApi<Like>> {
                        override fun onFailure(
                            call: Call<ResponseApi<Like>>?,
                            t: Throwable?
                        ) {
                            adapter?.postDisliked(position)
                            t?.printStackTrace()
                            activity?.toast("Não foi possível enviar seu like agora")
                        }

                        override fun onResponse(
                            call: Call<ResponseApi<Like>>?,
                            response: Response<ResponseApi<Like>>?
                        ) {
                            if (response?.isSuccessful == false) {
                                adapter?.postDisliked(position)
                                activity?.toast("Não foi possível enviar seu like agora")
                            }
                        }
                    })
            }
        }
    }

    /**
     * Counts the share in the adapter and reports it to the server without reverting on failure,
     * then opens the system chooser right away whatever the request's outcome.
     */
    fun shareClicked(position: Int) {
        val post = adapter?.posts?.get(position)
        post?.let {
            adapter?.postShared(position)

            api.sendShare("Bearer ${customer?.token}", it.id)
                .enqueue(object : Callback<ResponseApi<Any>> {
                    override fun onFailure(call: Call<ResponseApi<Any>>?,
                                           t: Throwable?) {
                        t?.printStackTrace()
                    }

                    override fun onResponse(call: Call<ResponseApi<Any>>?,
                                            response: Response<ResponseApi<Any>>?) {
                        if (Log.isLoggable("PostsFragment", Log.INFO))
                            Log.i("PostsFragment", "shared " + response?.isSuccessful)
                    }
                })
        }

        // Sends the post URL as plain text through a chooser titled for sharing.
        val share = Intent()
        share.action = Intent.ACTION_SEND
        share.putExtra(Intent.EXTRA_TEXT, post?.postUrl.toString())
        share.type = "text/plain"
        startActivity(Intent.createChooser(share, "Compartilhar usando"))
    }

    /**
     * Changing the category resets paging and fetches the first page with the new filter, which
     * rebuilds the list.
     */
    fun setCategoryPosts(categoryId: Int?) {
        this.categoryId = categoryId
        nextPage = null
        currentPage = 1
        getPosts()
    }

    /**
     * Rereads the customer after a subscription change, shows or hides the banner to match, and
     * reloads the feed so requests use the current customer.
     */
    fun cutomerSubscriberChanged() {
        customer = prefs.customer

        val subscriber = customer?.subscriber ?: false
        if (!subscriber) {
            view.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
        } else {
            view.findViewById<AdView>(R.id.adView)?.visibility = View.GONE
        }
        // Paging is reset so the list is reloaded from its first page, and no page fetch starts
        // meanwhile.
        nextPage = null
        currentPage = 1
        mLoading = true
        getPosts()
    }

    /**
     * Rereads the customer and matches the banner to the subscriber flag on each return to the
     * screen, without reloading posts.
     */
    override fun onResume() {
        super.onResume()
        customer = prefs.customer

        val subscriber = customer?.subscriber ?: false
        if (!subscriber) {
            view.findViewById<AdView>(R.id.adView)?.visibility = View.VISIBLE
        } else {
            view.findViewById<AdView>(R.id.adView)?.visibility = View.GONE
        }
    }
}
