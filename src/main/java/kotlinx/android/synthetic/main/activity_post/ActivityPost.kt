// The views of layout/activity_post.xml that its screen reads, found by id, as Kotlin Android
// Extensions generated them (that plugin does not exist for this Maven build).
package kotlinx.android.synthetic.main.activity_post

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import br.com.mellafen.influencer.R

/**
 * Every property here calls findViewById each time it is read, so nothing is cached and each read
 * searches the activity's current window, including the views of any attached fragment. Kotlin
 * casts the result to the declared type, so a view of another class under the id throws
 * ClassCastException at the read.
 */
val Activity.btnSendComment: Button get() = findViewById(R.id.btnSendComment)
val Activity.category: TextView get() = findViewById(R.id.category)
val Activity.comment: EditText get() = findViewById(R.id.comment)
val Activity.controlsYoutube: LinearLayout get() = findViewById(R.id.controlsYoutube)
/**
 * This and three other SimpleExoPlayerView properties, playerAdView, playerViewAudio and
 * playerViewAudioNoImage, each look up their own id, so code must pick the one it means by name.
 */
val Activity.exoPlayerView: SimpleExoPlayerView get() = findViewById(R.id.exoPlayerView)
val Activity.icLike: ImageView get() = findViewById(R.id.icLike)
val Activity.imageAudio: ImageView get() = findViewById(R.id.imageAudio)
val Activity.imageInfluencer: ImageView get() = findViewById(R.id.imageInfluencer)
val Activity.layoutAudioWithImage: FrameLayout get() = findViewById(R.id.layoutAudioWithImage)
val Activity.layoutComment: LinearLayout get() = findViewById(R.id.layoutComment)
val Activity.layoutLike: LinearLayout get() = findViewById(R.id.layoutLike)
val Activity.layoutShare: LinearLayout get() = findViewById(R.id.layoutShare)
val Activity.nameInfluencer: TextView get() = findViewById(R.id.nameInfluencer)
val Activity.pagerImages: ViewPager get() = findViewById(R.id.pagerImages)
val Activity.playerAdView: SimpleExoPlayerView get() = findViewById(R.id.playerAdView)
val Activity.playerViewAudio: SimpleExoPlayerView get() = findViewById(R.id.playerViewAudio)
val Activity.playerViewAudioNoImage: SimpleExoPlayerView get() = findViewById(R.id.playerViewAudioNoImage)
/**
 * progress, progressAd, progressAudioImage and progressComment are four separate ProgressBars
 * under distinct ids, and showing one does not affect the others.
 */
val Activity.progress: ProgressBar get() = findViewById(R.id.progress)
val Activity.progressAd: ProgressBar get() = findViewById(R.id.progressAd)
val Activity.progressAudioImage: ProgressBar get() = findViewById(R.id.progressAudioImage)
val Activity.progressComment: ProgressBar get() = findViewById(R.id.progressComment)
val Activity.recyclerComments: RecyclerView get() = findViewById(R.id.recyclerComments)
/**
 * A NestedScrollView, the kind of view that AppDriver's scrollToEnd(View) scrolls and whose scroll
 * listeners it then triggers.
 */
val Activity.scroll: NestedScrollView get() = findViewById(R.id.scroll)
/**
 * This SwipeRefreshLayout is the kind that AppDriver.pullToRefresh drives through its listener.
 */
val Activity.swipe: SwipeRefreshLayout get() = findViewById(R.id.swipe)
/**
 * tab and toolbar share their names with properties in the activity_main, activity_tutorial and
 * activity_cadastro packages, so a file can import only one of each unless it renames the import.
 */
val Activity.tab: TabLayout get() = findViewById(R.id.tab)
val Activity.tempoRestante: TextView get() = findViewById(R.id.tempoRestante)
val Activity.textComment: TextView get() = findViewById(R.id.textComment)
val Activity.textLike: TextView get() = findViewById(R.id.textLike)
val Activity.textPost: TextView get() = findViewById(R.id.textPost)
val Activity.textShare: TextView get() = findViewById(R.id.textShare)
val Activity.textViews: TextView get() = findViewById(R.id.textViews)
val Activity.time: TextView get() = findViewById(R.id.time)
val Activity.titlePost: TextView get() = findViewById(R.id.titlePost)
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.totalComments: TextView get() = findViewById(R.id.totalComments)
/**
 * The YouTube controls are found one by one, each under its own id, not through controlsYoutube.
 */
val Activity.youtubeDuration: TextView get() = findViewById(R.id.youtubeDuration)
val Activity.youtubeFullscreen: ImageButton get() = findViewById(R.id.youtubeFullscreen)
val Activity.youtubePause: ImageButton get() = findViewById(R.id.youtubePause)
val Activity.youtubePlay: ImageButton get() = findViewById(R.id.youtubePlay)
/**
 * The declared type is AppCompatSeekBar, so the cast succeeds only if the view under this id is an
 * AppCompatSeekBar or a subclass of it.
 */
val Activity.youtubeProgress: AppCompatSeekBar get() = findViewById(R.id.youtubeProgress)
