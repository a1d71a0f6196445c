/*
 * Checks single rules of the app under Robolectric without a server: masks, email and username
 * checks, the relative time text, and how Jackson reads the API's responses. It also covers
 * equality of comments and answers, the change notices of CommentsAdapter, time formatting in two
 * player screens, and the photo sample size. Each test builds the objects it needs directly; no
 * screen lifecycle runs.
 */
package br.com.mellafen.influencer

import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import br.com.mellafen.influencer.player.YoutubeFullscreenActivity
import br.com.mellafen.influencer.posts.Answer
import br.com.mellafen.influencer.posts.Comment
import br.com.mellafen.influencer.posts.CommentsAdapter
import br.com.mellafen.influencer.posts.Post
import br.com.mellafen.influencer.posts.PostActivity
import br.com.mellafen.influencer.rest.DateTime
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.user.AccountFragment
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Mask
import br.com.mellafen.influencer.util.getPrettyPastTime
import br.com.mellafen.influencer.util.isEmail
import br.com.mellafen.influencer.util.isUsername
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun masksFormatAsTypedAndUnmask() {
        val phone = EditText(context)
        // setText triggers afterTextChanged, which sets the formatted text again; the watcher's
        // isUpdating flag stops it from formatting its own text a second time.
        phone.addTextChangedListener(Mask("(##) #########", phone))
        phone.setText("11987654321")
        assertEquals("(11) 987654321", phone.text.toString())
        // Formatting stops at the first '#' after the last typed character, so no trailing " " or
        // ")" is added: "119" gives "(11) 9".
        phone.setText("119")
        assertEquals("(11) 9", phone.text.toString())
        val date = EditText(context)
        date.addTextChangedListener(Mask("##/##/####", date))
        // Nine digits against eight '#' in the mask: the last digit has no slot and is dropped.
        date.setText("120419951")
        assertEquals("12/04/1995", date.text.toString())
        assertEquals("11912345678", Mask.unmask("(11) 912345678"))
        assertEquals("12041995", Mask.unmask("12/04/1995"))
    }

    @Test
    fun emailAndUsernameRules() {
        assertTrue("ana@example.com".isEmail())
        assertFalse("ana@".isEmail())
        assertFalse("ana".isEmail())
        // Four or more letters or digits make a username: "ana" is too short, and the dot and the
        // space are not allowed.
        assertTrue("ana2".isUsername)
        assertFalse("ana".isUsername)
        assertFalse("ana.souza".isUsername)
        assertFalse("ana souza".isUsername)
    }

    @Test
    fun prettyPastTimeRanges() {
        // ago builds a date that many whole minutes back; each assertion below sits on an edge of
        // a range.
        fun ago(minutes: Long) = Date(System.currentTimeMillis() - minutes * 60000).getPrettyPastTime()
        assertEquals("agora", ago(0))
        assertEquals("há 1 minuto", ago(1))
        assertEquals("há 59 minutos", ago(59))
        assertEquals("há 1 hora", ago(60))
        // 23 * 60 + 59 = 1439 minutes gives 23 whole hours, still under a day.
        assertEquals("há 23 horas", ago(23 * 60 + 59))
        assertEquals("há 1 dia", ago(24 * 60))
        // 10079 minutes is 167 hours, which is 6 whole days; one more minute reaches 7 days and
        // the date is shown instead.
        assertEquals("há 6 dias", ago(7 * 24 * 60 - 1))
        val old = Date(System.currentTimeMillis() - 7L * 24 * 60 * 60000)
        assertEquals(SimpleDateFormat("dd/MM/yyyy").format(old), old.getPrettyPastTime())
    }

    /**
     * ACCEPT_SINGLE_VALUE_AS_ARRAY lets a "data" sent as one object, as in the customer answer
     * below, be read as a one-element list. Unknown fields, such as type, are skipped.
     */
    private val mapper = ObjectMapper().registerKotlinModule()
            .enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

    @Test
    fun responseDataPassesTheIdByType() {
        val date = """{"date":"2026-12-01 10:00:00.000000"}"""
        val comment = """{"name":"A","image":null,"customer_id":1,"title":null,"message":"m","post_id":2,"total_answers":0,"created_at":$date,"updated_at":null}"""
        val comments: ResponseApi<Comment> = mapper.readValue("""{"data":[{"id":7,"type":"comments","attributes":$comment}]}""")
        assertEquals(7, comments.data!![0].attributes.id)
        // a type the setter does not know leaves the id as it was
        val single: ResponseApi<Comment> = mapper.readValue("""{"data":[{"id":7,"type":"comment","attributes":$comment}]}""")
        assertEquals(0, single.data!![0].attributes.id)
        // A single object under data, id 3 from type "customer"; current_subscriber fills
        // subscriber, and the birthdate text becomes a Date.
        val customer: ResponseApi<Customer> = mapper.readValue(
                """{"data":{"type":"customer","id":3,"attributes":{"name":"B","email":"b@x.com","birthdate":"1995-04-12","current_subscriber":true}}}""")
        val c = customer.data!![0].attributes
        assertEquals(3, c.id)
        assertEquals(true, c.subscriber)
        assertEquals("12/04/1995", SimpleDateFormat("dd/MM/yyyy").format(c.birthdate!!))
        // In the post, type "post" gives id 9. created_at must equal that wall-clock time read in
        // GMT-3.
        val post: ResponseApi<Post> = mapper.readValue("""{"data":[{"type":"post","id":9,"attributes":{"title":"t","text":"",
            "content_subscriber":0,"category":"c","media":[],"total_comments":1,"total_likes":2,"total_share":3,"total_views":4,
            "post_url":null,"created_at":$date,"updated_at":{"date":"2026-12-01 10:00:00.999999"}}}]}""")
        assertEquals(9, post.data!![0].attributes.id)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm").apply { timeZone = java.util.TimeZone.getTimeZone("GMT-3") }
                .parse("2026-12-01 10:00"), post.data!![0].attributes.createdAt.date)
        // the server's microseconds do not move the time
        assertEquals(post.data!![0].attributes.createdAt.date.time / 1000, post.data!![0].attributes.updatedAt.date.time / 1000)
    }

    /**
     * One shared creation time for the helpers below; only the ids, the parent id and the message
     * vary between the objects they build.
     */
    private val created = DateTime(Date())
    private fun comment(id: Int, postId: Int, message: String) = Comment("n", null, 1, null, message, postId, 0, created, null, id)
    private fun answer(id: Int, commentId: Int, message: String) = Answer("n", null, 1, null, message, 1, commentId, created, null, id)

    @Test
    fun commentsAndAnswersAreEqualByTheirIds() {
        assertEquals(comment(1, 2, "a"), comment(1, 2, "b"))
        assertNotEquals(comment(1, 2, "a"), comment(1, 3, "a"))
        assertEquals(answer(5, 1, "a"), answer(5, 1, "b"))
        assertNotEquals(answer(5, 1, "a"), answer(5, 2, "a"))
    }

    @Test
    fun commentsAdapterAnnouncesTheRowsItChanges() {
        val events = mutableListOf<String>()
        val adapter = CommentsAdapter(context, mutableListOf(), { _, _ -> }, { _, _ -> }, {}, { _, _ -> })
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { events.add("all") }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { events.add("insert $positionStart $itemCount") }
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) { events.add("remove $positionStart $itemCount") }
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { events.add("change $positionStart $itemCount") }
            // Payload notices are routed to the same record, so a change sent with a payload is
            // not missed.
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) = onItemRangeChanged(positionStart, itemCount)
        })
        adapter.addComments((1..3).map { comment(it, 1, "m") })
        adapter.addComments((4..8).map { comment(it, 1, "m") })
        adapter.addComment(comment(9, 1, "new"))
        adapter.deleteComment(comment(2, 1, "x"))
        val target = adapter.comments[3]
        adapter.addAnswer(target, answer(20, target.id, "a"))
        // The answer is found by its id, not its text, so its removal brings totalAnswers back to
        // 0.
        adapter.deleteAnswer(target, answer(20, target.id, "other text"))
        assertEquals(listOf("all", "insert 3 5", "insert 0 1", "remove 2 1", "change 3 1", "change 3 1"), events)
        assertEquals(0, target.totalAnswers)
        assertTrue(target.answers.isEmpty())
    }

    @Test
    fun timesAreFormattedWithHoursOnlyWhenThereAreAny() {
        val post = PostActivity()
        assertEquals("01:05", post.formatTime(65000))
        assertEquals("1:02:05", post.formatTime(3725000))
        val youtube = YoutubeFullscreenActivity()
        assertEquals("00:59", youtube.formatTime(59999))
        assertEquals("10:00:00", youtube.formatTime(36000000))
    }

    @Test
    fun photoSampleSizeIsTheLargestPowerOfTwoAboveTheTarget() {
        val fragment = AccountFragment()
        fun sample(width: Int, height: Int) = fragment.calculateInSampleSize(
                BitmapFactory.Options().apply { outWidth = width; outHeight = height }, 1200, 1200)
        assertEquals(1, sample(1000, 800))
        assertEquals(1, sample(2399, 2399))
        assertEquals(2, sample(4800, 3200))
        assertEquals(8, sample(9600, 9600))
    }
}
