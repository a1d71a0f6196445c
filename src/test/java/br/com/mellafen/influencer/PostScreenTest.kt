/*
 * Opens PostActivity for posts held by the test server and checks counters, comment paging,
 * writing comments and answers, deletion, reports and each kind of media. open logs in, launches
 * the screen with a postId extra and settles, so every test except the missing-id one starts from
 * a loaded post. Rows are reached through the comment RecyclerView after a layout pass. Results
 * are checked both in the adapter's comment list and in the server's copy of the post. Posts 1 to
 * 5 carry different media: an image, a video, audio with an image, audio without one, and YouTube.
 */
package br.com.mellafen.influencer

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.mellafen.influencer.player.ExoPlayerActivity
import br.com.mellafen.influencer.player.MusicNotificationClickBroadcastReceiver
import br.com.mellafen.influencer.player.YoutubeFullscreenActivity
import br.com.mellafen.influencer.posts.ImageFullActivity
import br.com.mellafen.influencer.posts.PostActivity
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.youtube.player.YouTubePlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

class PostScreenTest : AppTest() {

    private lateinit var screen: PostActivity
    /**
     * Getter, so each read returns the adapter's current list after reloads or paging.
     */
    private val comments get() = screen.adapter!!.comments
    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
    /**
     * The server's own record, used to confirm a change reached it and not only the screen.
     */
    private fun serverPost(id: Int) = driver.server.posts.first { it.id == id }

    private fun open(postId: Int) {
        driver.login()
        screen = driver.launch(Intent(driver.app, PostActivity::class.java).putExtra("postId", postId)) as PostActivity
        driver.settle()
    }

    /** The row of the comment list at position, with its own answer list laid out too. */
    private fun commentRow(position: Int): View {
        // Without a layout pass findViewHolderForAdapterPosition can return null for a row just
        // added, and the !! would then fail.
        driver.layout()
        return screen.findViewById<RecyclerView>(R.id.recyclerComments).findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun tapInRow(position: Int, id: Int) {
        commentRow(position).findViewById<View>(id).performClick()
        driver.settle()
    }

    private fun send(message: String) {
        screen.findViewById<EditText>(R.id.comment).setText(message)
        // The same button sends a comment, or an answer once a comment's answers have been opened,
        // as later tests rely on.
        driver.click(R.id.btnSendComment)
    }

    @Test
    fun postByIdShowsCountersAndPagesCommentsOnScroll() {
        open(1)
        assertEquals("Look da semana", text(R.id.titlePost))
        // Counters are shown as plain strings; the server reports 153 views on this read and 154
        // on the read made by the refresh.
        assertEquals("153", text(R.id.textViews))
        assertEquals("1", text(R.id.textLike))
        assertEquals("7 comentários", text(R.id.totalComments))
        // The first page holds five comments; scrolling to the end loads the other two, reaching
        // the total of seven.
        assertEquals(5, comments.size)
        driver.scrollToEnd(screen.findViewById<View>(R.id.scroll))
        assertEquals(7, comments.size)
        assertEquals("Amei o segundo!", comments[6].message)
        // pull to refresh: counters again from the server, comments from their first page
        driver.pullToRefresh(screen.findViewById(R.id.swipe))
        assertEquals("154", text(R.id.textViews))
        // The refresh resets the list to its first page instead of keeping the seven already
        // loaded.
        assertEquals(5, comments.size)
    }

    @Test
    fun missingPostIdEndsTheScreen() {
        driver.login()
        val activity = driver.launch(Intent(driver.app, PostActivity::class.java))
        // Without postId the activity finishes during launch and shows the failure toast.
        assertTrue(activity.isFinishing)
        assertEquals(driver.app.getString(R.string.post_msg_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun commentAnswersAndMoreAnswers() {
        open(1)
        send("Que lindo!")
        // A new comment goes to the front both on the server and on screen, and the counter rises
        // from 7 to 8.
        assertEquals("Que lindo!", serverPost(1).comments[0].message)
        assertEquals("Que lindo!", comments[0].message)
        assertEquals("8 comentários", text(R.id.totalComments))

        driver.scrollToEnd(screen.findViewById<View>(R.id.scroll))
        // Picks the comment with four answers; its first page shows three, so the more-answers
        // button must be visible.
        val withAnswers = comments.indexOfFirst { it.totalAnswers == 4 }
        tapInRow(withAnswers, R.id.btnAnswers)
        // Opening answers relabels the send button Responder, so the next send answers that
        // comment.
        assertEquals("Responder", screen.findViewById<Button>(R.id.btnSendComment).text.toString())
        assertEquals(3, comments[withAnswers].answers.size)
        assertEquals(View.VISIBLE, commentRow(withAnswers).findViewById<View>(R.id.btnMoreAnswers).visibility)
        tapInRow(withAnswers, R.id.btnMoreAnswers)
        assertEquals(4, comments[withAnswers].answers.size)

        // The answer lands first in both lists and the comment's total goes from 4 to 5.
        send("Respondendo")
        val serverComment = serverPost(1).comments.first { it.id == comments[withAnswers].id }
        assertEquals("Respondendo", serverComment.answers[0].message)
        assertEquals("Respondendo", comments[withAnswers].answers[0].message)
        assertEquals(5, comments[withAnswers].totalAnswers)
    }

    @Test
    fun deleteOwnCommentAndAnswer() {
        open(2)
        send("Meu comentário")
        // The own comment sits at row 0 right after sending; delete opens a confirmation dialog,
        // and its button is found in the dialog's decor view.
        tapInRow(0, R.id.btnDelete)
        driver.click(R.id.btnConfirm, driver.dialog!!.window!!.decorView)
        // Only the comment the server already had remains, and the counter uses the singular form.
        assertEquals(listOf("Que legal ver como é feito."), serverPost(2).comments.map { it.message })
        assertEquals(1, comments.size)
        assertEquals("1 comentário", text(R.id.totalComments))

        tapInRow(0, R.id.btnAnswers)
        send("Minha resposta")
        // Answers are a nested RecyclerView inside the row, laid out again before their holder is
        // read.
        val answers = commentRow(0).findViewById<RecyclerView>(R.id.recyclerAnswers)
        driver.layout()
        answers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnDelete).performClick()
        driver.settle()
        driver.click(R.id.btnConfirm, driver.dialog!!.window!!.decorView)
        assertTrue(serverPost(2).comments[0].answers.isEmpty())
        // Deleting the only answer brings the comment's total down to zero.
        assertEquals(0, comments[0].totalAnswers)
    }

    @Test
    fun reportACommentNeedsAReason() {
        open(2)
        tapInRow(0, R.id.btnReport)
        val dialog = driver.dialog!!.window!!.decorView
        // Sending with an empty reason shows the warning toast, leading space included, and
        // nothing reaches the server.
        driver.click(R.id.btnSend, dialog)
        assertEquals(" Você deve indicar o motivo de estar denunciando esse comentário", ShadowToast.getTextOfLatestToast())
        assertTrue(driver.server.reports.isEmpty())
        dialog.findViewById<EditText>(R.id.reason).setText("Spam")
        driver.click(R.id.btnSend, dialog)
        assertEquals("Sua denúncia foi enviada", ShadowToast.getTextOfLatestToast())
        val report = driver.server.reports.single()
        // The report records the post id, the comment's id and the reason text.
        assertEquals(listOf(2, serverPost(2).comments[0].id, "Spam"), listOf(report.postId, report.commentId, report.reason))
        // the answer to a report sent just before leaving the screen is ignored
        tapInRow(0, R.id.btnReport)
        val again = driver.dialog!!.window!!.decorView
        again.findViewById<EditText>(R.id.reason).setText("Ofensivo")
        // The click and the destroy run while the test holds the server object's lock, so a server
        // that synchronizes on itself cannot reply before the screen is destroyed.
        synchronized(driver.server) {
            again.findViewById<View>(R.id.btnSend).performClick()
            driver.destroy(screen)
        }
        driver.settle()
        // The second report still reaches the server; the settle after the destroy must finish
        // without error.
        assertEquals(2, driver.server.reports.size)
    }

    @Test
    fun anEmptyPostAnswerLeavesTheScreenOpen() {
        // The server answers this post's path with empty data, and the screen must stay open
        // rather than finish.
        driver.emptyDataFor("/v1/apps/1/posts/1")
        open(1)
        assertTrue(!screen.isFinishing)
    }

    private fun tapMedia() {
        driver.layout()
        val pager = screen.findViewById<ViewPager>(R.id.pagerImages)
        // The pager's first page holds the first media item; tapping its image view opens that
        // media.
        pager.getChildAt(0).findViewById<View>(R.id.image).performClick()
        driver.settle()
    }

    @Test
    fun imageMediaOpensTheViewer() {
        open(1)
        tapMedia()
        val viewer = driver.current as ImageFullActivity
        // The viewer receives the URL of the post's first image on the test server.
        assertEquals(driver.server.url + "/files/photo1.png", viewer.intent.getStringExtra("image"))
    }

    @Test
    fun videoPlaysInlineAndGoesFullscreenAndBack() {
        open(2)
        tapMedia()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutVideo).visibility)
        val player = screen.findViewById<SimpleExoPlayerView>(R.id.exoPlayerView).player
        assertEquals(driver.server.url + "/files/bastidores.mp4", player.sourceUri.toString())
        assertTrue(player.playWhenReady)
        driver.click(R.id.btnFullscreen)
        val fullscreen = driver.current as ExoPlayerActivity
        assertEquals(driver.server.url + "/files/bastidores.mp4", fullscreen.intent.getStringExtra("video"))
        // Sets 42000 ms in the fullscreen player before going back; the inline player must then be
        // at or past that point.
        fullscreen.exoPlayerHelper.setPosition(42_000)
        driver.back(fullscreen)
        assertTrue(screen.exoPlayerHelper.currentPosition()!! >= 42_000)
    }

    @Test
    fun youtubeMediaGetsItsControlsAndFullscreen() {
        open(5)
        tapMedia()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.frameYoutube).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.controlsYoutube).visibility)
        // playerYoutube is the post screen's player once the inline YouTube media has started.
        val player: YouTubePlayer = screen.playerYoutube!!
        assertTrue(player.isPlaying)
        driver.click(R.id.youtubePause)
        assertTrue(!player.isPlaying)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.youtubePlay).visibility)
        driver.click(R.id.youtubeFullscreen)
        val fullscreen = driver.current as YoutubeFullscreenActivity
        assertEquals("vlogLisboa1", fullscreen.intent.getStringExtra("video"))
        // back from the fullscreen screen, the post's own controls still drive the player
        driver.back(fullscreen)
        // Stopping and restarting the post screen too checks that the controls survive its own
        // lifecycle, not only the return.
        driver.stopAndRestart()
        driver.click(R.id.youtubePlay)
        assertTrue(screen.playerYoutube!!.isPlaying)
    }

    @Test
    fun audioFirstPlayNotificationControlsAndSpeed() {
        open(3)
        val view = screen.findViewById<SimpleExoPlayerView>(R.id.playerViewAudio)
        // The first tap on the audio view's play button starts playback and posts the music
        // notification.
        view.findViewById<View>(R.id.exo_play).performClick()
        driver.settle()
        assertTrue(view.player.playWhenReady)
        val manager = driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // There must be exactly one notification with exactly one action, whose title follows the
        // playing state.
        fun action() = shadowOf(manager).allNotifications.single().actions.single()
        assertEquals("PAUSE", action().title)
        // Sending the action's PendingIntent pauses the player, and the action then reads PLAY.
        action().actionIntent.send()
        driver.settle()
        assertTrue(!view.player.playWhenReady)
        assertEquals("PLAY", action().title)

        // Four taps on the speed button, starting from 1x, give 1.5, 2, 1, then 1.5 again.
        val speeds = (1..4).map {
            view.findViewById<View>(R.id.btnSpeed).performClick()
            view.player.playbackParameters.speed
        }
        assertEquals(listOf(1.5f, 2f, 1f, 1.5f), speeds)
        driver.destroy(screen)
        // After destroy the screen must have removed its observer from the music notification
        // observable's instance.
        assertEquals(0, MusicNotificationClickBroadcastReceiver.ObservableMusicNotification.instance.countObservers())
    }

    @Test
    fun audioDownloadIsSavedAndPlayedFromTheFile() {
        open(4)
        // Permission and mounted storage are both set first, so the tap downloads straight to the
        // file.
        shadowOf(driver.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val view = screen.findViewById<SimpleExoPlayerView>(R.id.playerViewAudioNoImage)
        assertEquals(View.VISIBLE, view.visibility)
        view.findViewById<View>(R.id.btnDownload).performClick()
        driver.settle()
        // The file name carries the post id, here AUDIO_4.mp3, under the public Music directory.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "YouX/AUDIO_4.mp3")
        assertArrayEquals(File("stubs/apiserver/files/audio.mp3").readBytes(), saved.readBytes())
        // Both sides are reduced to the file:/ form with no trailing slash, so only the path must
        // match; the player now reads the saved file.
        assertEquals(saved.toURI().toString().removeSuffix("/"), view.player.sourceUri.toString().replace("file:///", "file:/"))
        assertEquals("Download completo", ShadowToast.getTextOfLatestToast())
        // The download button is enabled again once the download has completed.
        assertTrue(view.findViewById<View>(R.id.btnDownload).isEnabled)
        // a download cut off midway leaves no file behind
        saved.delete()
        // A 6000-byte source that throws at end of data, inside a body claiming 12000 bytes,
        // models a connection dropped halfway.
        val cut = object : okio.ForwardingSource(okio.Buffer().write(ByteArray(6000))) {
            override fun read(sink: okio.Buffer, byteCount: Long): Long =
                    super.read(sink, byteCount).also { if (it == -1L) throw java.io.IOException("connection reset") }
        }
        // saveMp3 must report false and leave no partial file.
        assertTrue(!screen.saveMp3(okhttp3.ResponseBody.create(null, 12000, okio.Okio.buffer(cut))))
        assertTrue(!saved.exists())
    }

    @Test
    fun audioDownloadWithoutPermissionAsksAndExplains() {
        open(4)
        // Without the permission, the tap requests WRITE_EXTERNAL_STORAGE instead of downloading.
        screen.findViewById<View>(R.id.playerViewAudioNoImage).findViewById<View>(R.id.btnDownload).performClick()
        driver.settle()
        assertEquals(listOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        // The test delivers the denial itself, using the screen's own request code, since the
        // permission request is only recorded.
        screen.onRequestPermissionsResult(screen.REQUEST_PERMISSION_FILE, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        driver.settle()
        // An explanation dialog must appear; it is matched by text prefix across all its
        // TextViews.
        assertTrue(driver.views(driver.dialog!!.window!!.decorView, TextView::class.java)
                .any { it.text.startsWith("Você deve permitir o acesso aos arquivos") })
    }
}
