/*
 * Shows one post with its media, counters and a paged comment thread, and keeps those counters in
 * step with the server. The post arrives as a serialized extra or is fetched by id. setInfoPost
 * renders it and then starts getCommentsPost, and scrolling to the end of the list pulls later
 * pages through currentPage, nextPage and mLoading. Likes, shares, comments, answers and deletions
 * update the in-memory post and its labels at once and set changed, so finish can hand the new
 * totals back as the activity result. Audio posts get a player that can save the file to public
 * music storage once write permission is granted; other media go to a pager. Lifecycle callbacks
 * are forwarded to the video player helper.
 */
package br.com.mellafen.influencer.posts

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import br.com.mellafen.influencer.BaseActivity
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.player.ExoPlayerAudioHelper
import br.com.mellafen.influencer.player.ExoPlayerHelper
import br.com.mellafen.influencer.player.YoutubeFullscreenActivity
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Prefs
import br.com.mellafen.influencer.util.getPrettyPastTime
import br.com.mellafen.influencer.util.initLightToolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerFragment

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Timer
import java.util.TimerTask

import kotlinx.android.synthetic.main.activity_post.*

import okhttp3.ResponseBody

import org.jetbrains.anko.alert
import org.jetbrains.anko.info
import org.jetbrains.anko.okButton
import org.jetbrains.anko.startActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostActivity : BaseActivity() {

    /**
     * Every request made through this client sends the customer token as a Bearer header.
     */
    val api = RestFactory.createApi()
    /**
     * Stays null until the first comment page arrives, and is rebuilt whenever page 1 loads again.
     */
    var adapter: CommentsAdapter? = null
    /**
     * Read from Prefs in onCreate. Its token authorizes each API call, and its subscriber flag
     * decides whether interstitials are shown.
     */
    var customer: Customer? = null
    /**
     * Created and starts loading in onCreate. showInterstitialAd replaces its listener on each
     * call, so only the latest caller's callback runs.
     */
    private lateinit var interstitialAd: InterstitialAd
    /**
     * Only created when the first media item has type 3, and stays null otherwise, which is why
     * every use goes through a safe call.
     */
    var exoPlayerAudioHelper: ExoPlayerAudioHelper? = null
    /**
     * Assigned in initPlayer during onCreate, which must run before onStart forwards lifecycle
     * calls to it.
     */
    lateinit var exoPlayerHelper: ExoPlayerHelper
    /**
     * Matched in onActivityResult to restore the playback position sent back by the fullscreen
     * screen.
     */
    val REQUEST_CODE_VIDEO_FULLSCREEN = 1123
    /**
     * Holds the post being shown, taken from the intent or from the API. Every counter change is
     * written into it, and finish reads the totals back from it.
     */
    var post : Post? = null
    /**
     * Set once the YouTube player is ready, and cleared in onDestroy; until then the custom
     * controls do nothing because they call it through safe calls.
     */
    var playerYoutube : YouTubePlayer? = null
    /**
     * Set whenever a counter may have moved. finish returns a result only when this is true.
     */
    var changed = false
    /**
     * Runs the progress ticks scheduled in initPlayerTime. A java.util.Timer that has been
     * cancelled in onDestroy accepts no further tasks.
     */
    private var timerYoutube = Timer()
    /**
     * The comment whose answers are open. While it is non-null, the send button posts an answer to
     * it instead of a new comment on the post.
     */
    var currentComment: Comment? = null

    /**
     * Request code for the storage permission prompt, checked in onRequestPermissionsResult.
     */
    val REQUEST_PERMISSION_FILE = 461

    /**
     * The layout must be set before any synthetic view is touched. The customer is read before
     * getPostExtra because the fetches need its token. The interstitial starts loading here so it
     * may be ready by the time media is first played.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        info("Exo_onCreate")
        initEmoji()
        setContentView(R.layout.activity_post)

        customer = Prefs(this).customer
        interstitialAd = InterstitialAd(this)
        interstitialAd.adUnitId = getString(R.string.admob_inter_video_id)
        interstitialAd.loadAd(AdRequest.Builder().build())

        initPlayer()

        initLightToolbar(toolbar, getString(R.string.title_comments))

        getPostExtra()
        initRefresh()


        // With nested scrolling off, the list scrolls with the outer scroll view, which is what
        // onScrolled measures to decide when to load the next page.
        recyclerComments.isNestedScrollingEnabled = false
        scroll.viewTreeObserver.addOnScrollChangedListener { onScrolled() }
    }

    private fun initEmoji() {}

    /**
     * Hands the helper the player view, the ad views and the remaining-time label it updates while
     * an ad plays.
     */
    private fun initPlayer(){
        exoPlayerHelper = ExoPlayerHelper(this, exoPlayerView, playerAdView)
        exoPlayerHelper.progressView = progress
        exoPlayerHelper.adProgressView = progressAd
        exoPlayerHelper.tempoRestanteAd = tempoRestante
    }

    /**
     * There are three outcomes. A serialized post is rendered at once. Otherwise a postId extra
     * triggers a fetch, with -1 as the default that marks the extra as absent. Without either, a
     * toast is shown and the screen closes.
     */
    private fun getPostExtra() {
        post = intent?.getSerializableExtra("post") as Post?

        if (post == null) {
            val postId = intent?.getIntExtra("postId", -1)

            if (postId != -1) {
                getInfoPost(postId)
            } else {
                Toast.makeText(this, R.string.post_msg_fail, Toast.LENGTH_SHORT).show()
                finish()
            }

        } else {
            setInfoPost()
        }
    }

    /**
     * Resetting to page 1 with no next page makes populateComments rebuild the adapter instead of
     * appending. getInfoPost without an id refetches by the current post id and only refreshes the
     * counters, not the media.
     */
    private fun initRefresh() {
        swipe.setOnRefreshListener {
            currentPage = 1
            nextPage = null
            getInfoPost()
        }
    }

    /**
     * Starts the comment fetch first, then fills the header from the influencer stored in Prefs,
     * the media area, the text, the counters and the click handlers. It runs once, either right
     * away from the extra or after getInfoPost fetched the post by id.
     */
    private fun setInfoPost() {
        val ps = Prefs(this)
        val influencer = ps.getInfluencer()

        getCommentsPost()

        Glide.with(applicationContext).load(influencer.image).apply(RequestOptions.circleCropTransform()).into(imageInfluencer)

        nameInfluencer.text = influencer.name

        category.text = post?.category
        time.text = post?.createdAt?.date?.getPrettyPastTime()

        val list = mutableListOf<Post.Media>()

        val media1 = Post.Media("https://www.youtube.com/watch?v=TUSFrENlbvM", 4, 1, null, "https://img.youtube.com/vi/jKNDOJVmvMU/maxresdefault.jpg", "TUSFrENlbvM")
        list.add(0, media1)

        // A null media list counts as empty, which hides the pager in the else branch below.
        val size = post?.media?.size ?: 0

        if (size > 0) {
            // media type 3 is audio
            if (post?.media?.get(0)?.type == 3) {
                // Whether a thumbnail exists picks one of two audio layouts: a player beside the
                // image, or a player view without one.
                val thumb = post?.media?.get(0)?.thumbnail

                exoPlayerAudioHelper = if (thumb != null) {
                    ExoPlayerAudioHelper(this, playerViewAudio)
                } else {
                    ExoPlayerAudioHelper(this, playerViewAudioNoImage)
                }

                exoPlayerAudioHelper?.titlePost = post?.title ?: ""


                if (thumb != null) {
                    Glide.with(applicationContext).load(thumb).into(imageAudio)
                    layoutAudioWithImage.visibility = View.VISIBLE
                } else {
                    playerViewAudioNoImage.visibility = View.VISIBLE
                }

                // A file already downloaded for this post id is played from disk instead of the
                // remote URL.
                if (isMp3Saved()) {
                    exoPlayerAudioHelper?.initPlayer(mp3Saved())

                }else{
                    exoPlayerAudioHelper?.initPlayer(post?.media?.get(0)?.url ?: "")
                }

                // The download button first goes through the permission check, which then leads to
                // downloadMp3Clicked.
                exoPlayerAudioHelper?.onDownloadClickListener = {
                    checkPermissionsFile()
                }
                // The first play of the audio goes through the interstitial action before
                // playback.
                exoPlayerAudioHelper?.onFirstPlayClickListener = PostActivityInterstitialAction(this)

            } else {

                pagerImages.visibility = View.VISIBLE

                // Tabs act as page indicators for the pager.
                tab.setupWithViewPager(pagerImages)
                // Tapping a media page opens an image, or plays a video or YouTube media after the
                // interstitial.
                pagerImages.adapter = ImagesPostPagerAdapter(applicationContext, post?.media ?: emptyList(), PostActivityMediaHandler(this))

                pagerImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                        // Pull-to-refresh is off while the pager is being dragged so horizontal
                        // swipes don't start a refresh.
                        if (state == ViewPager.SCROLL_STATE_IDLE) enableDisableSwipeRefresh(true)
                        else enableDisableSwipeRefresh(false)
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    override fun onPageSelected(position: Int) {}
                })
            }

        } else pagerImages.visibility = View.GONE

        // With zero or one media item the indicator tabs add nothing, so they are hidden.
        if ((post?.media?.size ?: 0) <= 1) tab.visibility = View.GONE

        titlePost.text = post?.title

        // The text view stays hidden unless the post has non-empty text.
        if ((post?.text?.length ?: 0) > 0) {
            textPost.visibility = View.VISIBLE
            textPost.text = post?.text
        }

        textViews.text = post?.totalViews.toString()
        textLike.text = post?.totalLikes.toString()
        icLike.setImageResource( if (post?.liked == true) R.drawable.ic_heart_active else R.drawable.ic_heart)

        layoutLike.setOnClickListener { likeClicked() }
        layoutShare.setOnClickListener { shareClicked() }

        textShare.text = post?.totalShare.toString()

        textComment.text = post?.totalComments.toString()

        // The singular form is chosen only for exactly 1. For example, 0 and 250 get the plural
        // label and 1 gets the singular.
        totalComments.text = if ((post?.totalComments ?: 0) != 1) "${post?.totalComments} comentários" // 100 250
        else "${ post?.totalComments ?: 0} comentário"


        // Empty input is ignored. With an open answer thread the text becomes an answer to that
        // comment; otherwise it becomes a new comment on the post.
        btnSendComment.setOnClickListener {
            val text = comment.text.toString()
            info("btnSendCLicked $text")

            if (text.isNotEmpty()) {

                currentComment?.let {
                    sendAnswerComment(it, text, progressComment)
                } ?: commentOnPost(text)
            }

        }

        // A tap anywhere on the comment area focuses the input and opens the keyboard.
        layoutComment.setOnClickListener {
            comment.requestFocus()
            showKeyboard()
        }
    }

    /**
     * Calls onAdEnded once the ad has run or once it is clear no ad will show. Subscribers, or
     * builds with showAds off, continue at once. A loaded ad is shown and continues on close. An
     * ad still loading is shown from onAdLoaded, or continues on load failure. If the ad is
     * neither loaded nor loading, the flow continues at once.
     */
    fun showInterstitialAd(onAdEnded: () -> Unit) {

        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                info("onAdClosed")
                onAdEnded()
            }

            override fun onAdLoaded() {
                // onAdLoaded checks the same subscriber and showAds rules again, because it can
                // fire after a load that started before this call.
                if (customer?.subscriber != true) {
                    if (resources.getBoolean(R.bool.showAds)) {
                        interstitialAd.show()
                    }
                }
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                info("ad failed to load $errorCode")
                onAdEnded()
            }
        }

        info("Ad loading ${interstitialAd.isLoading} / loaded ${interstitialAd.isLoaded}" +
                " // customer vip ${customer?.subscriber}")

        if (customer?.subscriber != true) {
            if (resources.getBoolean(R.bool.showAds)) {
                if (interstitialAd.isLoaded) {
                    interstitialAd.show()
                } else if (!interstitialAd.isLoading) {
                    onAdEnded()
                }
            } else {
                onAdEnded()
            }
        } else {
            onAdEnded()
        }
    }


    /**
     * Shows the custom controls, creates the player fragment and initializes it with the API key
     * and a listener that carries the URL. It then adds the fragment to frameYoutube through the
     * framework fragmentManager, since YouTubePlayerFragment is a platform Fragment.
     */
    fun initYoutube(urlVideo: String) {

        initControlsView(urlVideo)

        val youtubePlayerFragment = YouTubePlayerFragment.newInstance()

        youtubePlayerFragment.initialize(getString(R.string.youtube_api_key), PostActivityYoutubeInitListener(this, urlVideo))

        fragmentManager.beginTransaction().add(R.id.frameYoutube, youtubePlayerFragment).commit()
    }

    /**
     * The hours part appears only when it is non-zero and is not padded. For example, 3,725,000 ms
     * gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so "1:02:05"; 65,000 ms gives
     * "01:05".
     */
    fun formatTime(millis: Int): String = "${if ((millis / 1000 / 60 / 60) == 0) "" else "${millis / 1000 / 60 / 60}:"}${String.format("%02d:%02d",
            (millis / 1000 / 60) % 60,
            (millis / 1000) % 60)}"


    /**
     * The progress bar max is the duration in milliseconds, and it is 0 when no player is set. The
     * tick task is scheduled with no delay and then repeats every 100 ms.
     */
    fun initPlayerTime() {
        info("duratio ${playerYoutube?.durationMillis}")
        youtubeProgress.max = playerYoutube?.durationMillis ?:0
        youtubeDuration.text = formatTime(playerYoutube?.durationMillis ?: 0)

        timerYoutube.schedule(PostActivityPlayerTimeTask(this), 0, 100)
    }

    /**
     * Play and pause each hide themselves and show the other, so only one is visible at a time.
     */
    private fun initControlsView(urlVideo: String) {

        controlsYoutube.visibility = View.VISIBLE

        youtubePlay.setOnClickListener {
            playerYoutube?.play()
            youtubePlay.visibility = View.GONE
            youtubePause.visibility = View.VISIBLE
        }
        youtubePause.setOnClickListener {
            playerYoutube?.pause()
            youtubePause.visibility = View.GONE
            youtubePlay.visibility = View.VISIBLE
        }


        // Fullscreen opens a separate activity with the URL and current position. It is not
        // started for a result, so the position is not brought back here.
        youtubeFullscreen.setOnClickListener { startActivity<YoutubeFullscreenActivity>("video" to urlVideo, "videoPosition" to playerYoutube?.currentTimeMillis) }

    }


    private fun enableDisableSwipeRefresh(enable: Boolean) {
        swipe?.isEnabled = enable
    }

    /**
     * postId is non-null only on the fetch-by-id path, and only then does the response trigger
     * setInfoPost. A refresh passes null and uses the current post id, or 0 if there is none.
     * Comments are fetched after both a response and a failure, and those callbacks clear the
     * refresh spinner set here.
     */
    private fun getInfoPost(postId: Int? = null) {
        swipe.isRefreshing = true

        val token = "Bearer ${customer?.token}"
        val id = postId ?: post?.id ?: 0
        api.getPostInfo(token, id).enqueue(object : Callback<ResponseApi<Post>> {

            override fun onFailure(call: Call<ResponseApi<Post>>?, t: Throwable?) {
                getCommentsPost()
            }

            override fun onResponse(call: Call<ResponseApi<Post>>?, response: Response<ResponseApi<Post>>?) {

                // The first data item replaces the whole post, so locally changed fields such as
                // liked take the server's values.
                response?.body()?.data?.firstOrNull()?.attributes?.let {
                    post = it
                    postId?.let { setInfoPost() }
                }

                // Counters come from the meta map as strings. A missing or non-numeric value
                // becomes 0.
                response?.body()?.meta?.let {
                    post?.totalComments = (it["total_comments"]?.toIntOrNull() ?: 0)
                    post?.totalLikes = (it["total_likes"]?.toIntOrNull() ?: 0)
                    post?.totalShare = (it["total_share"]?.toIntOrNull() ?: 0)
                    post?.totalViews = (it["total_views"]?.toIntOrNull() ?: 0)
                }

                time.text = post?.createdAt?.date?.getPrettyPastTime()

                textViews.text = post?.totalViews.toString()
                textLike.text = post?.totalLikes.toString()
                icLike.setImageResource( if (post?.liked == true) R.drawable.ic_heart_active else R.drawable.ic_heart)

                textComment.text = post?.totalComments.toString()
                totalComments.text = if ((post?.totalComments ?: 0) != 1) "${post?.totalComments} comentários" // 100 250
                    else "${ post?.totalComments ?: 0} comentário" // 1

                getCommentsPost()
            }
        })
    }

    /**
     * currentPage and nextPage are copied from the meta of the latest comment page. A null
     * nextPage means there are no more pages, which stops onScrolled from loading.
     */
    var currentPage = 1
    var nextPage : Int? = null

    /**
     * Requests the page in nextPage, where null means the first page. Success and failure both
     * clear the spinner and mLoading, so a new page can be requested afterwards.
     */
    fun getCommentsPost(){
        swipe.isRefreshing = true

        val token = "Bearer ${customer?.token}"
        api.getPostComments(token, post?.id ?: 0, nextPage).enqueue(object : Callback<ResponseApi<Comment>> {

            override fun onFailure(call: Call<ResponseApi<Comment>>?, t: Throwable?) {
                swipe.isRefreshing = false
                Toast.makeText(this@PostActivity, "Não foi possível buscar informações atualizadas do post", Toast.LENGTH_SHORT).show()
                t?.printStackTrace()
                mLoading = false
            }

            override fun onResponse(call: Call<ResponseApi<Comment>>?, response: Response<ResponseApi<Comment>>?) {
                swipe.isRefreshing = false
                mLoading = false

                val body = response?.body()?.data

                if (response != null && response.isSuccessful) {

                    val comments = arrayListOf<Comment>()

                    body?.forEach { comments.add(it.attributes) }

                    response.body()?.meta?.let {
                        // current_page drives populateComments: a value of 1 replaces the list,
                        // and any other value appends to it.
                        currentPage = it["current_page"]?.toIntOrNull() ?: 1
                        nextPage = it["next_page"]?.toIntOrNull()
                    }
                    populateComments(comments)
                } else {
                    Toast.makeText(this@PostActivity, "Não foi possível buscar informações atualizadas do post", Toast.LENGTH_SHORT).show()
                }


            }

        })
    }

    /**
     * Recreated together with the adapter each time page 1 is shown.
     */
    var layoutManager : LinearLayoutManager? = null

    /**
     * Page 1, or a missing adapter, builds a new layout manager and adapter that replace the list;
     * later pages are appended. Opening a thread closes the previously open one and makes the new
     * one the answer target, and the send button text changes to match. Closing a thread returns
     * to comment mode.
     */
    fun populateComments(comments: MutableList<Comment>){
        if (adapter == null || currentPage == 1) {
            layoutManager = LinearLayoutManager(this)
            recyclerComments.layoutManager = layoutManager

            adapter = CommentsAdapter( applicationContext,
                    comments = comments,
                    onReportClicked = { commentToReport, answer -> reportComment(commentToReport, answer) },
                    onDeleteClicked = { commentToDelete, answer -> removeComment(commentToDelete, answer) },
                    onAnswersClicked = {
                        if (it.isShowingAnswers) {
                            btnSendComment.text = "Responder"
                            adapter?.closeComment(currentComment)
                            currentComment = it

                        } else {
                            btnSendComment.text = "Comentar"
                            currentComment = null
                        }
                    },
                    onGetAnswers = { commentToLoad, progressView ->
                        getAnswers(commentToLoad, progressView)
                    })

            recyclerComments.adapter = adapter
        } else {
            adapter?.addComments(comments)
        }

        // The shown total never drops below the size of this page. For example, a server total of
        // 5 with a 10-item page becomes 10.
        post?.totalComments = Math.max(post?.totalComments ?: 0, comments.size)

        textComment.text = post?.totalComments.toString()

        totalComments.text = if ((post?.totalComments ?: 0) != 1) "${post?.totalComments} comentários" // 100 250
        else "${ post?.totalComments ?: 0} comentário" // 1

        changed = true
    }

    /**
     * Set while a page request is in flight, so repeated scroll events do not send duplicate
     * requests.
     */
    var mLoading = false

    /**
     * Compares the list's bottom edge with the visible bottom of the scroll view. For example, a
     * bottom of 2000 with height 800 and scrollY 1250 gives 2000 - 2050 = -50, so the end has been
     * reached and the next page loads if one exists.
     */
    private fun onScrolled() {
        val totalItemCount = recyclerComments.bottom
        val scrollHeight = scroll.height + scroll.scrollY

        if ((totalItemCount - scrollHeight) <= 0) {
            if (!mLoading && nextPage != null) {
                mLoading = true
                getCommentsPost()
            }
        }

    }

    /**
     * Portrait is restored on any returning result. A position of -1, or a missing intent, means
     * no position was sent, so playback is left as it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (requestCode == REQUEST_CODE_VIDEO_FULLSCREEN) {
            val currentPosition = data?.getLongExtra("position", -1L) ?: -1L
            info("Exo_activityResult $currentPosition")
            if (currentPosition >= 0) exoPlayerHelper.setPosition(currentPosition)
        }


    }

    /**
     * Works optimistically: the UI flips before the request, and a failure or an unsuccessful
     * response flips it back and shows a toast.
     */
    private fun likeClicked(){
        changed = true

        post?.let {
            if (it.liked) {
                postDisliked()
                api.dislikePost("Bearer ${customer?.token}", it.id).enqueue(object : Callback<ResponseApi<Any>> {
                    override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                        postLiked()
                        t?.printStackTrace()
                        Toast.makeText(this@PostActivity, "Não foi possível mudar seu like agora", Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                        if (response != null && !response.isSuccessful) {
                            postLiked()
                            Toast.makeText(this@PostActivity, "Não foi possível mudar seu like agora", Toast.LENGTH_SHORT).show()
                        }

                    }

                })
            } else {
                postLiked()

                api.likePost("Bearer ${customer?.token}", it.id).enqueue(object : Callback<ResponseApi<Like>> {
                    override fun onFailure(call: Call<ResponseApi<Like>>?, t: Throwable?) {
                        postDisliked()
                        t?.printStackTrace()
                        Toast.makeText(this@PostActivity, "Não foi possível enviar seu like agora", Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(call: Call<ResponseApi<Like>>?, response: Response<ResponseApi<Like>>?) {
                        if (response != null && !response.isSuccessful) {
                            postDisliked()
                            Toast.makeText(this@PostActivity, "Não foi possível enviar seu like agora", Toast.LENGTH_SHORT).show()
                        }

                    }

                })
            }
        }
    }

    /**
     * Adds one like to the local count and shows the active heart. postDisliked mirrors it by
     * subtracting one, and both serve as each other's rollback.
     */
    fun postLiked() {
        post?.liked = true
        icLike.setImageResource(R.drawable.ic_heart_active)
        post?.totalLikes = (post?.totalLikes ?: 0) + 1
        textLike.text = post?.totalLikes.toString()
    }

    fun postDisliked(){
        post?.liked = false
        icLike.setImageResource(R.drawable.ic_heart)
        post?.totalLikes = (post?.totalLikes ?: 0) - 1
        textLike.text = post?.totalLikes.toString()
    }

    /**
     * Nothing happens without a post URL. The share count goes up locally before the request, and
     * the request result is only logged, never rolled back. The chooser then offers the URL as
     * plain text.
     */
    fun shareClicked() {
        if (post?.postUrl != null) {
            changed = true
            postShared()

            post?.let {
                api.sendShare("Bearer ${customer?.token}", it.id).enqueue(object : Callback<ResponseApi<Any>> {
                    override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                        t?.printStackTrace()
                    }

                    override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                        info("post shared ${response?.isSuccessful}")
                    }

                })
            }

            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, post?.postUrl.toString())
            sendIntent.type = "text/plain"

            startActivity(Intent.createChooser(sendIntent, "Compartilhar usando"))
        }
    }

    fun postShared() {
        post?.totalShare = (post?.totalShare ?: 0) + 1
        textShare.text = post?.totalShare.toString()
    }

    /**
     * The send button stays disabled until the callback, which blocks double sends. A response
     * counts as success only when its first data item has attributes. Success clears the input,
     * adds the comment to the adapter and raises the total by one.
     */
    private fun commentOnPost(msg: String) {
        progressComment.visibility = View.VISIBLE
        btnSendComment.isEnabled = false

        api.commentOnPost("Bearer ${customer?.token}", post?.id ?: 0, msg).enqueue(object : Callback<ResponseApi<Comment>> {

            override fun onFailure(call: Call<ResponseApi<Comment>>?, t: Throwable?) {
                t?.printStackTrace()
                Toast.makeText(this@PostActivity, "Não foi possível enviar seu comentário", Toast.LENGTH_SHORT).show()

                btnSendComment.isEnabled = true
                progressComment.visibility = View.GONE
            }

            override fun onResponse(call: Call<ResponseApi<Comment>>?, response: Response<ResponseApi<Comment>>?) {

                val newComment = response?.body()?.data?.get(0)?.attributes

                btnSendComment.isEnabled = true
                progressComment.visibility = View.GONE

                if (newComment != null) {
                    comment.setText("")

                    adapter?.addComment(newComment)

                    post?.totalComments = (post?.totalComments ?: 0) + 1
                    textComment.text = post?.totalComments.toString()

                    totalComments.text = if ((post?.totalComments ?: 0) != 1) "${post?.totalComments} comentários" // 100 250
                        else "${ post?.totalComments ?: 0} comentário" // 1

                    changed = true
                    closeKeyboard()

                } else {
                    Toast.makeText(this@PostActivity, "Não foi possível enviar seu comentário", Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    /**
     * Requests the next page of answers stored on the comment itself. An empty or failed response
     * leaves nextPageAnswers and the list unchanged, and only hides the progress view.
     */
    private fun getAnswers(comment: Comment, progressView: ProgressBar?) {
        progressView?.visibility = View.VISIBLE

        api.getAnswers("Bearer ${customer?.token}", post?.id ?: 0, comment.id, comment.nextPageAnswers).enqueue(object : Callback<ResponseApi<Answer>> {

            override fun onFailure(call: Call<ResponseApi<Answer>>?, t: Throwable?) {
                progressView?.visibility = View.GONE
            }

            override fun onResponse(call: Call<ResponseApi<Answer>>?, response: Response<ResponseApi<Answer>>?) {
                progressView?.visibility = View.GONE

                val body = response?.body()?.data

                if (body?.isNotEmpty() == true) {
                    val answers = arrayListOf<Answer>()

                    body.forEach { answers.add(it.attributes) }

                    response?.body()?.meta?.let {
                        comment.nextPageAnswers = it["next_page"]?.toIntOrNull()
                    }
                    adapter?.addAnswers(comment, answers)

                }
            }
        })
    }

    /**
     * Needs both a successful response and an answer in its first data item. Answers are added
     * under their comment and do not change the post's comment total.
     */
    private fun sendAnswerComment(commentToAnswer: Comment, msgAnswer: String, progressView: ProgressBar?){
        progressView?.visibility = View.VISIBLE

        btnSendComment.isEnabled = false

        api.sendAnswer("Bearer ${customer?.token}", post?.id ?: 0, commentToAnswer.id, msgAnswer).enqueue(object : Callback<ResponseApi<Answer>> {

            override fun onFailure(call: Call<ResponseApi<Answer>>?, t: Throwable?) {
                Toast.makeText(this@PostActivity, "Não foi possível enviar sua resposta", Toast.LENGTH_SHORT).show()

                progressView?.visibility = View.GONE
                btnSendComment?.isEnabled = true
            }

            override fun onResponse(call: Call<ResponseApi<Answer>>?, response: Response<ResponseApi<Answer>>?) {
                progressView?.visibility = View.GONE
                btnSendComment?.isEnabled = true

                val answer = response?.body()?.data?.get(0)?.attributes

                if (answer != null && response?.isSuccessful == true) {
                    comment.setText("")
                    adapter?.addAnswer(commentToAnswer, answer)
                    closeKeyboard()

                } else {
                    Toast.makeText(this@PostActivity, "Não foi possível enviar sua resposta", Toast.LENGTH_SHORT).show()
                }

            }
        })
    }

    /**
     * The dialog carries out the deletion, and onDeleted runs afterwards. A null answer means the
     * whole comment went, so the total drops by one; deleting an answer only updates the adapter.
     */
    private fun removeComment(comment: Comment, answer: Answer?){
        val deleteDialogFragment = DeleteDialogFragment()
        deleteDialogFragment.commentId = comment.id
        deleteDialogFragment.answerId = answer?.id
        deleteDialogFragment.postId = post?.id
        deleteDialogFragment.onDeleted = {
            if (answer == null) {
                adapter?.deleteComment(comment)

                post?.totalComments = (post?.totalComments ?: 0) - 1
                textComment.text = post?.totalComments.toString()

                totalComments.text = if ((post?.totalComments ?: 0) != 1) "${post?.totalComments} comentários" // 100 250
                else "${ post?.totalComments ?: 0} comentário" // 1

                changed = true
            } else {
                adapter?.deleteAnswer(comment, answer)
            }
        }
        deleteDialogFragment.show(supportFragmentManager, "DIALOG_DELETE")
    }

    /**
     * A null answerId means the comment itself is being reported rather than one of its answers.
     */
    private fun reportComment(comment: Comment, answer: Answer?){
        val reportDialogFragment = ReportDialogFragment()
        reportDialogFragment.postId = post?.id
        reportDialogFragment.commentId = comment.id
        reportDialogFragment.answerId = answer?.id
        reportDialogFragment.show(supportFragmentManager, "DIALOG_REPORT")
    }

    /**
     * With permission already granted the download starts at once. Otherwise the system prompt
     * opens, and the outcome arrives in onRequestPermissionsResult.
     */
    private fun checkPermissionsFile(){

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_FILE)

        } else downloadMp3Clicked()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        if (requestCode == REQUEST_PERMISSION_FILE) {
            // An empty grant array, which is what a dismissed prompt returns, is treated like a
            // denial and shows the alert.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                downloadMp3Clicked()
            else {
                alert("Você deve permitir o acesso aos arquivos para fazer o download do áudio", init = PostActivityPermissionAlert).show()
            }
        }

    }

    /**
     * Does nothing if this post's file already exists. Otherwise it disables the download button,
     * shows progress and passes the response to PostActivityDownloadMp3Callback.
     */
    private fun downloadMp3Clicked(){
        val url = post?.media?.get(0)?.url ?: ""

        info("mp3 saved ${isMp3Saved()} / $url")

        if (!isMp3Saved()) {

            exoPlayerAudioHelper?.enableDownload(false)

            progressAudioImage.visibility = View.VISIBLE
            api.downloadFile(url).enqueue(PostActivityDownloadMp3Callback(this))
        }
    }

    /**
     * A fixed subfolder of the public Music directory, shared by all downloaded post audio.
     */
    private fun getDirectoryMp3File() : File{
        val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path + File.separator + "YouX"
        info(" getDirectoryMp3File $path")

        return File(path)
    }
    /**
     * Named after the post id, so each post maps to one file; a post with id 42 gives
     * AUDIO_42.mp3. isMp3Saved and mp3Saved both test this path.
     */
    private fun getMp3File() : File {
        val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).path}${File.separator}YouX${File.separator}AUDIO_${post?.id}.mp3"
        info(" getMp3File $path")
        return File(path)
    }
    private fun isMp3Saved() : Boolean {
        val mp3File = getMp3File()
        return mp3File.exists()
    }
    fun mp3Saved() : File? {
        val mp3File = getMp3File()
        return if (mp3File.exists()) mp3File else null
    }

    /**
     * Returns true only when external storage is mounted and the whole stream was copied. It
     * copies in 4096-byte chunks and logs progress, where contentLength can be -1 when the size is
     * unknown. The streams are closed in finally; an IOException thrown while closing replaces the
     * result and reaches the outer catch, which returns false.
     */
    fun saveMp3(responseBody: ResponseBody) : Boolean {
        try {

            val externalStorageState = Environment.getExternalStorageState()
            return if (externalStorageState == Environment.MEDIA_MOUNTED) {

                info("save mp3 ")
                val directoryMp3 = getDirectoryMp3File()
                val fileMp3 = getMp3File()

                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null

                // mkdirs also returns false when the directory already exists, so its result is
                // only logged.
                info("mkdirs ${directoryMp3.mkdirs()}")
                try {
                    val buffer = ByteArray(4096)

                    val fileSize = responseBody.contentLength()
                    var fileSizeDownloaded: Long = 0

                    inputStream = responseBody.byteStream()
                    outputStream = FileOutputStream(fileMp3)

                    while (true) {
                        val read = inputStream.read(buffer)

                        if (read == -1) {
                            break
                        }

                        outputStream.write(buffer, 0, read)

                        fileSizeDownloaded += read

                        info("file download: $fileSizeDownloaded of $fileSize")
                    }

                    outputStream.flush()

                    true
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A cut-off copy is removed, so isMp3Saved does not take it as complete.
                    fileMp3.delete()
                    false
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                    info("finalizou")
                }

            } else false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * A result carrying the current totals and the liked flag, built on a copy of the launching
     * intent, is set only when changed is true. Otherwise the caller gets the default canceled
     * result.
     */
    override fun finish() {
        if (changed) {
            val intent = Intent(intent)
            intent.putExtra("totalLikes", post?.totalLikes)
            intent.putExtra("liked", post?.liked)
            intent.putExtra("totalComments", post?.totalComments)
            intent.putExtra("totalShare", post?.totalShare)
            setResult(Activity.RESULT_OK, intent)
        }
        super.finish()
    }

    /**
     * The lifecycle overrides below forward each call to the video helper after super. onDestroy
     * releases both players before super.
     */
    override fun onStart() {
        info("Exo_onStart")
        super.onStart()
        exoPlayerHelper.onStart()
    }

    override fun onResume() {
        info("Exo_onResume")
        super.onResume()
        exoPlayerHelper.onResume()

    }

    override fun onPause() {
        info("Exo_onPause")
        super.onPause()
        exoPlayerHelper.onPause()

    }

    override fun onStop() {
        info("Exo_onStop")
        super.onStop()
        exoPlayerHelper.onStop()
    }

    override fun onDestroy() {
        info("Exo_onDestroy")

        exoPlayerHelper.onDestroy()
        exoPlayerAudioHelper?.onDestroy()
        // The YouTube player reference is dropped and the progress timer is cancelled, so no tick
        // runs after the screen is gone; a stopped screen that comes back keeps both.
        playerYoutube = null
        timerYoutube.cancel()

        super.onDestroy()
    }
}
