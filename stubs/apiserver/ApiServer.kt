// Stand-in for the app's REST API server (rest/Api.kt), which can't be had here: a small working
// replacement on MockWebServer, on this machine's loopback only. It keeps its state in memory, seeded
// from stubs/apiserver/seed.json, and serves the files in stubs/apiserver/files. Responses have the
// shape rest/ResponseApi.kt reads: {"data":[{"type","id","attributes"}],"meta":{...},"errors":{...}}.
package apiserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class ApiServer(private val dir: File = File("stubs/apiserver")) : Dispatcher() {

    class Customer(val id: Int, var name: String, var username: String, var email: String, var password: String,
                   var phone: String?, var sex: String?, var birthdate: String?, var image: String?) {
        var token: String? = null
        var subscriber = false
        var firebaseToken: String? = null
    }

    class Media(val type: Int, val url: String, val video: String?, val thumbnail: String?, val videoId: String?)

    class Reply(val id: Int, val customerId: Int?, val message: String, val createdAt: Date)

    class Comment(val id: Int, val customerId: Int?, val message: String, val createdAt: Date) {
        val answers = mutableListOf<Reply>()
    }

    class Post(val id: Int, val title: String, val text: String, val categoryId: Int, val subscriberOnly: Boolean,
               val media: List<Media>, val createdAt: Date, var views: Int, var shares: Int) {
        val likes = linkedSetOf<Int>()
        val comments = mutableListOf<Comment>()
    }

    class Report(val postId: Int, val commentId: Int, val answerId: Int?, val customerId: Int, val reason: String)

    private class Failure(val status: Int, val title: String, val detail: String) : Exception(detail)

    private val mock = MockWebServer()
    private val gson: Gson = GsonBuilder().serializeNulls().create()
    private val influencer: JsonObject
    private val categories = mutableListOf<Triple<Int, String, String>>()
    private val links = mutableListOf<Pair<String, String>>()
    val customers = mutableListOf<Customer>()
    val posts = mutableListOf<Post>()
    val reports = mutableListOf<Report>()
    private var nextId = 1000

    init {
        val seed = gson.fromJson(File(dir, "seed.json").readText(), JsonObject::class.java)
        influencer = seed.getAsJsonObject("influencer")
        val now = System.currentTimeMillis()
        fun ago(o: JsonObject) = Date(now - o.get("age_minutes").asLong * 60000)
        fun str(o: JsonObject, key: String) = o.get(key)?.takeUnless { it.isJsonNull }?.asString
        seed.getAsJsonArray("categories").map { it.asJsonObject }.forEach {
            categories.add(Triple(it.get("id").asInt, it.get("name").asString, it.get("slug").asString))
        }
        seed.getAsJsonArray("links").map { it.asJsonObject }.forEach { links.add(it.get("name").asString to it.get("url").asString) }
        seed.getAsJsonArray("customers").map { it.asJsonObject }.forEach {
            customers.add(Customer(it.get("id").asInt, it.get("name").asString, it.get("username").asString,
                    it.get("email").asString, it.get("password").asString, str(it, "phone"), str(it, "sex"),
                    str(it, "birthdate"), str(it, "image")))
        }
        seed.getAsJsonArray("posts").map { it.asJsonObject }.forEach { p ->
            val post = Post(p.get("id").asInt, p.get("title").asString, p.get("text").asString, p.get("category_id").asInt,
                    p.get("content_subscriber").asInt == 1,
                    p.getAsJsonArray("media").map { it.asJsonObject }.map {
                        Media(it.get("type").asInt, it.get("url").asString, str(it, "video"), str(it, "thumbnail"), str(it, "video_id"))
                    }, ago(p), p.get("views").asInt, p.get("shares").asInt)
            p.getAsJsonArray("likes").forEach { post.likes.add(it.asInt) }
            p.getAsJsonArray("comments").map { it.asJsonObject }.sortedByDescending { ago(it) }.forEach { c ->
                val comment = Comment(nextId++, c.get("customer_id").takeUnless { it.isJsonNull }?.asInt, c.get("message").asString, ago(c))
                c.getAsJsonArray("answers").map { it.asJsonObject }.sortedByDescending { ago(it) }.forEach { a ->
                    comment.answers.add(Reply(nextId++, a.get("customer_id").takeUnless { it.isJsonNull }?.asInt, a.get("message").asString, ago(a)))
                }
                post.comments.add(comment)
            }
            posts.add(post)
        }
    }

    /** The base url, e.g. http://127.0.0.1:41234, for RestFactory's setting influencer.api.url. */
    val url: String get() = mock.url("/").toString().trimEnd('/')

    fun start(): ApiServer {
        mock.setDispatcher(this)
        mock.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun stop() = mock.shutdown()

    /** How many requests the server has had. */
    val requestCount: Int get() = mock.requestCount

    /** The next request the server answered, in order (waits for it). */
    fun takeRequest(): RecordedRequest = mock.takeRequest()

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        try {
            route(request)
        } catch (f: Failure) {
            json(f.status, mapOf("errors" to mapOf("status" to f.status, "title" to f.title, "detail" to f.detail)))
        }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl
        val path = url.encodedPath().trimEnd('/')
        val method = r.method
        val parts = path.split('/').drop(1)
        if (parts.firstOrNull() == "files" && parts.size == 2 && method == "GET") return file(parts[1])
        if (parts.size < 3 || parts[0] != "v1" || parts[1] != "apps" || parts[2] != "1") throw notFound()
        val rest = parts.drop(3)
        val form by lazy { form(r) }
        fun page() = url.queryParameter("page")?.toIntOrNull() ?: 1
        return when {
            rest.isEmpty() && method == "GET" -> author(null).let { (name, image) ->
                data(listOf(item("influencer", 1, mapOf("name" to name, "image" to image))))
            }
            rest == listOf("categories") && method == "GET" -> {
                auth(r)
                data(categories.map { (id, name, slug) -> item("categories", id, mapOf("name" to name, "slug" to slug)) })
            }
            rest == listOf("external_links") && method == "GET" -> {
                auth(r)
                data(links.mapIndexed { i, (name, link) -> item("external_links", i + 1, mapOf("name" to name, "url" to link)) })
            }
            rest == listOf("customers") && method == "POST" -> signUp(form)
            rest == listOf("login", "auth") && method == "POST" -> login(form)
            rest == listOf("login", "change_password") && method == "POST" -> {
                val email = form["email"] ?: ""
                customers.firstOrNull { it.email.equals(email, true) } ?: throw Failure(404, "Not Found", "E-mail não cadastrado")
                data(emptyList())
            }
            rest.size >= 2 && rest[0] == "customers" -> customer(r, rest[1].toIntOrNull() ?: throw notFound(), rest.drop(2), method)
            rest == listOf("posts") && method == "GET" -> listPosts(auth(r), url.queryParameter("category_id")?.toIntOrNull(),
                    url.queryParameter("subscriber_content") == "1", page())
            rest.size >= 2 && rest[0] == "posts" -> postRoute(r, auth(r), findPost(rest[1]), rest.drop(2), method, page())
            else -> throw notFound()
        }
    }

    private fun customer(r: RecordedRequest, id: Int, rest: List<String>, method: String): MockResponse {
        val me = auth(r)
        if (me.id != id) throw Failure(403, "Forbidden", "Acesso negado")
        return when {
            rest.isEmpty() && method == "GET" -> data(listOf(customerItem(me, false)))
            rest.isEmpty() && method == "POST" -> editCustomer(me, multipart(r))
            rest == listOf("firebase") && method == "POST" -> {
                me.firebaseToken = form(r)["firebase_token"]
                data(emptyList())
            }
            rest == listOf("subscriber", "google-play") && method == "POST" -> {
                val f = form(r)
                if (f["token"].isNullOrEmpty() || f["product_id"].isNullOrEmpty()) throw Failure(422, "Unprocessable Entity", "Compra inválida")
                me.subscriber = true
                data(listOf(customerItem(me, false)))
            }
            else -> throw notFound()
        }
    }

    private fun signUp(f: Map<String, String>): MockResponse {
        val required = listOf("name", "phone", "username", "email", "password")
        required.firstOrNull { f[it].isNullOrBlank() }?.let { throw Failure(422, "Unprocessable Entity", "O campo $it é obrigatório") }
        if (customers.any { it.email.equals(f["email"], true) }) throw Failure(422, "Unprocessable Entity", "Este e-mail já está cadastrado")
        if (customers.any { it.username.equals(f["username"], true) }) throw Failure(422, "Unprocessable Entity", "Este nome de usuário já está em uso")
        val c = Customer(nextId++, f.getValue("name"), f.getValue("username"), f.getValue("email"), f.getValue("password"),
                f["phone"], f["sex"], null, null)
        customers.add(c)
        return data(listOf(customerItem(c, false)), status = 201)
    }

    private fun login(f: Map<String, String>): MockResponse {
        val login = f["email"] ?: ""
        val c = customers.firstOrNull { it.email.equals(login, true) || it.username.equals(login, true) }
        if (c == null || c.password != f["password"]) throw Failure(401, "Unauthorized", "E-mail, usuário ou senha incorretos")
        c.token = UUID.randomUUID().toString()
        f["firebase_token"]?.let { c.firebaseToken = it }
        return data(listOf(customerItem(c, true)))
    }

    private fun editCustomer(me: Customer, parts: Map<String, Pair<String?, ByteArray>>): MockResponse {
        fun text(name: String) = parts[name]?.second?.toString(Charsets.UTF_8)
        val newPassword = text("new_password")
        if (newPassword != null && text("old_password") != me.password) throw Failure(422, "Unprocessable Entity", "A senha atual não confere")
        val email = text("email")
        if (email != null && customers.any { it !== me && it.email.equals(email, true) }) throw Failure(422, "Unprocessable Entity", "Este e-mail já está cadastrado")
        text("name")?.let { me.name = it }
        email?.let { me.email = it }
        text("phone")?.let { me.phone = it }
        text("sex")?.let { me.sex = it }
        text("birthdate")?.let { me.birthdate = it }
        newPassword?.let { me.password = it }
        parts["image"]?.let { (fileName, bytes) ->
            val name = "customer${me.id}_${nextId++}.${fileName?.substringAfterLast('.', "jpg") ?: "jpg"}"
            uploads[name] = bytes
            me.image = "/files/$name"
        }
        return data(listOf(customerItem(me, false)))
    }

    private val uploads = mutableMapOf<String, ByteArray>()

    /** The bytes of an uploaded file, by its name under /files. */
    fun upload(name: String): ByteArray? = uploads[name]

    private fun listPosts(me: Customer, categoryId: Int?, subscriberContent: Boolean, page: Int): MockResponse {
        if (subscriberContent && !me.subscriber) throw Failure(403, "Forbidden", "Conteúdo exclusivo para assinantes")
        val all = posts.filter { it.subscriberOnly == subscriberContent && (categoryId == null || it.categoryId == categoryId) }
                .sortedByDescending { it.createdAt }
        return paged(all, page, 5) { postItem(it, me, "posts") }
    }

    private fun postRoute(r: RecordedRequest, me: Customer, post: Post, rest: List<String>, method: String, page: Int): MockResponse {
        if (post.subscriberOnly && !me.subscriber) throw Failure(403, "Forbidden", "Conteúdo exclusivo para assinantes")
        fun comment(id: String) = post.comments.firstOrNull { it.id.toString() == id } ?: throw notFound()
        return when {
            rest.isEmpty() && method == "GET" -> {
                post.views++
                data(listOf(postItem(post, me, "post")), meta = mapOf("total_comments" to post.comments.size,
                        "total_likes" to post.likes.size, "total_share" to post.shares, "total_views" to post.views))
            }
            rest == listOf("likes") && method == "POST" -> {
                if (!post.likes.add(me.id)) throw Failure(422, "Unprocessable Entity", "Você já curtiu este post")
                data(listOf(item("like", me.id, mapOf("name" to me.name, "customer_id" to me.id))), status = 201)
            }
            rest == listOf("likes") && method == "DELETE" -> {
                if (!post.likes.remove(me.id)) throw Failure(422, "Unprocessable Entity", "Você não curtiu este post")
                data(emptyList())
            }
            rest == listOf("share") && method == "POST" -> {
                post.shares++
                data(emptyList())
            }
            rest == listOf("comments") && method == "GET" -> paged(post.comments, page, 5) { commentItem(post, it) }
            rest == listOf("comments") && method == "POST" -> {
                val c = Comment(nextId++, me.id, message(r), Date())
                post.comments.add(0, c)
                data(listOf(commentItem(post, c)), status = 201)
            }
            rest.size == 2 && method == "DELETE" -> {
                val c = comment(rest[1])
                if (c.customerId != me.id) throw Failure(403, "Forbidden", "Você só pode remover seus comentários")
                post.comments.remove(c)
                data(emptyList())
            }
            rest.size == 3 && rest[2] == "report" && method == "POST" -> report(r, me, post, comment(rest[1]), null)
            rest.size == 3 && rest[2] == "answers" && method == "GET" -> {
                val c = comment(rest[1])
                paged(c.answers, page, 3) { answerItem(post, c, it, "answers") }
            }
            rest.size == 3 && rest[2] == "answers" && method == "POST" -> {
                val c = comment(rest[1])
                val a = Reply(nextId++, me.id, message(r), Date())
                c.answers.add(0, a)
                data(listOf(answerItem(post, c, a, "answer")), status = 201)
            }
            rest.size >= 4 && rest[2] == "answers" -> {
                val c = comment(rest[1])
                val a = c.answers.firstOrNull { it.id.toString() == rest[3] } ?: throw notFound()
                when {
                    rest.size == 4 && method == "DELETE" -> {
                        if (a.customerId != me.id) throw Failure(403, "Forbidden", "Você só pode remover suas respostas")
                        c.answers.remove(a)
                        data(emptyList())
                    }
                    rest.size == 5 && rest[4] == "report" && method == "POST" -> report(r, me, post, c, a)
                    else -> throw notFound()
                }
            }
            else -> throw notFound()
        }
    }

    private fun report(r: RecordedRequest, me: Customer, post: Post, c: Comment, a: Reply?): MockResponse {
        val reason = form(r)["reason"]
        if (reason.isNullOrBlank()) throw Failure(422, "Unprocessable Entity", "Informe o motivo da denúncia")
        reports.add(Report(post.id, c.id, a?.id, me.id, reason))
        return data(listOf(item("report_comment", reports.size, mapOf("reason" to reason))), status = 201)
    }

    private fun message(r: RecordedRequest): String =
            form(r)["message"]?.takeIf { it.isNotBlank() } ?: throw Failure(422, "Unprocessable Entity", "Escreva uma mensagem")

    private fun auth(r: RecordedRequest): Customer {
        val token = r.getHeader("Authorization")?.removePrefix("Bearer ")
        return customers.firstOrNull { it.token != null && it.token == token }
                ?: throw Failure(401, "Unauthorized", "Faça login para continuar")
    }

    private fun findPost(id: String) = posts.firstOrNull { it.id.toString() == id } ?: throw notFound()

    private fun notFound() = Failure(404, "Not Found", "Recurso não encontrado")

    // --- resources as the app reads them

    private fun date(d: Date) = mapOf("date" to DATE_TIME.get().format(d))

    private fun absolute(path: String?) = if (path != null && path.startsWith("/")) url + path else path

    private fun customerItem(c: Customer, withToken: Boolean) = item("customer", c.id, mapOf(
            "name" to c.name, "username" to c.username, "email" to c.email, "phone" to c.phone, "sex" to c.sex,
            "birthdate" to c.birthdate, "image" to absolute(c.image), "current_subscriber" to c.subscriber,
            "token" to if (withToken) c.token else null))

    private fun postItem(p: Post, me: Customer, type: String) = item(type, p.id, mapOf(
            "title" to p.title, "text" to p.text, "content_subscriber" to if (p.subscriberOnly) 1 else 0,
            "category" to categories.first { it.first == p.categoryId }.second,
            "media" to p.media.map {
                mapOf("url" to absolute(it.url), "type" to it.type, "post_id" to p.id, "video" to absolute(it.video),
                        "thumbnail" to absolute(it.thumbnail), "video_id" to it.videoId)
            },
            "total_comments" to p.comments.size, "total_likes" to p.likes.size, "total_share" to p.shares,
            "total_views" to p.views, "liked" to (me.id in p.likes), "post_url" to "$url/posts/${p.id}",
            "created_at" to date(p.createdAt), "updated_at" to date(p.createdAt)))

    private fun author(customerId: Int?): Pair<String, String?> {
        if (customerId == null) return influencer.get("name").asString to absolute(influencer.get("image").asString)
        val c = customers.first { it.id == customerId }
        return c.name to absolute(c.image)
    }

    private fun commentItem(p: Post, c: Comment): Map<String, Any?> {
        val (name, image) = author(c.customerId)
        return item("comments", c.id, mapOf("name" to name, "image" to image, "customer_id" to c.customerId,
                "title" to null, "message" to c.message, "post_id" to p.id, "total_answers" to c.answers.size,
                "created_at" to date(c.createdAt), "updated_at" to date(c.createdAt)))
    }

    private fun answerItem(p: Post, c: Comment, a: Reply, type: String): Map<String, Any?> {
        val (name, image) = author(a.customerId)
        return item(type, a.id, mapOf("name" to name, "image" to image, "customer_id" to a.customerId, "title" to null,
                "message" to a.message, "post_id" to p.id, "comment_id" to c.id,
                "created_at" to date(a.createdAt), "updated_at" to date(a.createdAt)))
    }

    private fun item(type: String, id: Int, attributes: Any?) = mapOf("type" to type, "id" to id, "attributes" to attributes)

    private fun <T> paged(all: List<T>, page: Int, size: Int, render: (T) -> Map<String, Any?>): MockResponse {
        val from = ((page - 1) * size).coerceIn(0, all.size)
        val to = (from + size).coerceAtMost(all.size)
        return data(all.subList(from, to).map(render), meta = mapOf("current_page" to page,
                "next_page" to if (to < all.size) page + 1 else null, "total" to all.size))
    }

    private fun data(items: List<Any?>, meta: Map<String, Any?> = emptyMap(), status: Int = 200) =
            json(status, mapOf("data" to items, "meta" to meta))

    private fun json(status: Int, body: Any) = MockResponse().setResponseCode(status)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun file(name: String): MockResponse {
        val bytes = uploads[name] ?: File(dir, "files/$name").takeIf { it.isFile && !name.contains("..") }?.readBytes()
                ?: throw notFound()
        val type = when (name.substringAfterLast('.')) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "mp3" -> "audio/mpeg"
            else -> "application/octet-stream"
        }
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
    }

    // --- request bodies

    private fun form(r: RecordedRequest): Map<String, String> {
        val body = r.body.clone().readUtf8()
        if (body.isEmpty()) return emptyMap()
        return body.split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
    }

    /** The multipart parts by name, each with its file name (null for a plain field) and bytes. */
    private fun multipart(r: RecordedRequest): Map<String, Pair<String?, ByteArray>> {
        val boundary = r.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw Failure(400, "Bad Request", "Envie os dados como multipart")
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split unchanged.
        val body = r.body.clone().readByteArray().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            name to (fileName to content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        private val DATE_TIME = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000000", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("GMT-3") }
        }
    }
}
