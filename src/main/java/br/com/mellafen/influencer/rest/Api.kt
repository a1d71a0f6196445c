/*
 * Declares one app's backend endpoints as a Retrofit service: Retrofit builds the implementation,
 * and each method returns an unexecuted Call that the caller must execute or enqueue. Every route
 * starts with /v1/apps/1, and the leading slash makes it resolve from the host root of the base
 * URL. Authenticated methods take the full Authorization header value as a plain string on each
 * call, so no session state is kept here. Most responses are wrapped in ResponseApi, parameterised
 * by the model the caller expects.
 */
package br.com.mellafen.influencer.rest

import br.com.mellafen.influencer.extras.Extra
import br.com.mellafen.influencer.main.Influencer
import br.com.mellafen.influencer.posts.Answer
import br.com.mellafen.influencer.posts.Category
import br.com.mellafen.influencer.posts.Comment
import br.com.mellafen.influencer.posts.Like
import br.com.mellafen.influencer.posts.Post
import br.com.mellafen.influencer.user.Customer

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Makes Kotlin emit generic types without wildcard variance, so Retrofit's reflection sees the
 * exact type arguments when it picks converters.
 */
@JvmSuppressWildcards
interface Api {
    // INFLUENCER

    @GET("/v1/apps/1")
    fun getInfluencer(): Call<ResponseApi<Influencer>>

    @GET("/v1/apps/1/categories")
    fun getCategories(@Header("Authorization") auth: String): Call<ResponseApi<Category>>

    @GET("/v1/apps/1/external_links")
    fun getExtras(@Header("Authorization") auth: String): Call<ResponseApi<Extra>>

    @Streaming
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>

    //CUSTOMER

    @FormUrlEncoded
    @POST("/v1/apps/1/customers")
    fun addCustomer(
        @Field("name") name: String,
        @Field("phone") phone: String,
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("sex") sex: String?,
        @Field("password") password: String
    ): Call<ResponseApi<Customer>>

    /**
     * Sends a Google Play purchase token with its package, app and product names for the customer
     * in the path. The response body is left untyped as Any.
     */
    @POST("/v1/apps/1/customers/{customerId}/subscriber/google-play")
    @FormUrlEncoded
    fun customerVip(
        @Header("Authorization") auth: String,
        @Path("customerId") customerId: Int,
        @Field("token") tokenPurchase: String,
        @Field("package_name") packageName: String,
        @Field("application_name") appName: String,
        @Field("product_id") productName: String
    ): Call<ResponseApi<Any>>

    @Multipart
    @POST("/v1/apps/1/customers/{customerId}")
    fun editCustomer(
        @Header("Authorization") auth: String,
        @Path("customerId") customerId: Int,
        @Part("name") name: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("email") email: RequestBody,
        @Part("sex") sex: RequestBody? = null,
        @Part("birthdate") birthdate: RequestBody? = null,
        @Part imageFile: MultipartBody.Part? = null,
        @Part("old_password") oldPassword: RequestBody? = null,
        @Part("new_password") newPassword: RequestBody? = null
    ): Call<ResponseApi<Customer>>

    /**
     * A null firebaseToken is dropped from the form rather than sent empty, and device is sent as
     * 1 unless the caller passes another value.
     */
    @FormUrlEncoded
    @POST("/v1/apps/1/customers/{customerId}/firebase")
    fun setFirebaseToken(
        @Header("Authorization") auth: String,
        @Path("customerId") customerId: Int,
        @Field("firebase_token") firebaseToken: String?,
        @Field("device") device: Int = 1
    ): Call<ResponseApi<Any>>

    @GET("/v1/apps/1/customers/{customerId}")
    fun getInfoCustomer(
        @Header("Authorization") auth: String,
        @Path("customerId") customerId: Int
    ): Call<ResponseApi<Customer>>

    // LOGIN

    @FormUrlEncoded
    @POST("/v1/apps/1/login/change_password")
    fun forgotPassword(@Field("email") email: String): Call<ResponseApi<Any?>>

    /**
     * Only login, forgotPassword, addCustomer, getInfluencer and downloadFile carry no
     * Authorization header. login sends the Firebase token as setFirebaseToken does, with the same
     * null skipping and device default, and its result type allows a null customer.
     */
    @FormUrlEncoded
    @POST("/v1/apps/1/login/auth")
    fun login(
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("firebase_token") firebaseToken: String? = null,
        @Field("device") device: Int = 1
    ): Call<ResponseApi<Customer?>>

    // POST

    @GET("/v1/apps/1/posts")
    fun getPosts(
        @Header("Authorization") auth: String,
        @Query("page") page: Int? = null,
        @Query("category_id") categoryId: Int? = null,

        // Recebe conteúdos específicos para assinantes
        @Query("subscriber_content") subscriber: Int = 0
    ): Call<ResponseApi<Post>>

    @GET("/v1/apps/1/posts/{postId}")
    fun getPostInfo(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int
    ): Call<ResponseApi<Post>>

    /**
     * Liking and unliking share one path and differ only in method: POST creates the like and
     * returns it, while DELETE removes it and returns an untyped body.
     */
    @DELETE("/v1/apps/1/posts/{postId}/likes")
    fun dislikePost(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int
    ): Call<ResponseApi<Any>>

    @POST("/v1/apps/1/posts/{postId}/likes")
    fun likePost(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int
    ): Call<ResponseApi<Like>>

    @POST("/v1/apps/1/posts/{postId}/share")
    fun sendShare(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int
    ): Call<ResponseApi<Any>>

    /**
     * Comments are created under the post route here, while listing, deleting and reporting them
     * follow under the comment routes below.
     */
    @FormUrlEncoded
    @POST("/v1/apps/1/posts/{postId}/comments")
    fun commentOnPost(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Field("message") message: String
    ): Call<ResponseApi<Comment>>

    // COMMENT

    @GET("/v1/apps/1/posts/{postId}/comments")
    fun getPostComments(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Query("page") page: Int? = null
    ): Call<ResponseApi<Comment>>

    @DELETE("/v1/apps/1/posts/{postId}/comments/{commentId}")
    fun deleteComment(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int
    ): Call<ResponseApi<Any>>

    @FormUrlEncoded
    @POST("/v1/apps/1/posts/{postId}/comments/{commentId}/report")
    fun reportComment(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Field("reason") reason: String
    ): Call<ResponseApi<Any>>

    // ANSWER

    @FormUrlEncoded
    @POST("/v1/apps/1/posts/{postId}/comments/{commentId}/answers")
    fun sendAnswer(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Field("message") answer: String
    ): Call<ResponseApi<Answer>>

    /**
     * page is left out of the query when null, as in getPosts and getPostComments.
     */
    @GET("/v1/apps/1/posts/{postId}/comments/{commentId}/answers")
    fun getAnswers(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Query("page") page: Int? = null
    ): Call<ResponseApi<Answer>>

    @DELETE("/v1/apps/1/posts/{postId}/comments/{commentId}/answers/{answerId}")
    fun deleteAnswer(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Path("answerId") answerId: Int
    ): Call<ResponseApi<Any>>

    /**
     * Reporting takes a free-text reason as a form field, as reportComment does, and the three
     * path ids locate the answer.
     */
    @FormUrlEncoded
    @POST("/v1/apps/1/posts/{postId}/comments/{commentId}/answers/{answerId}/report")
    fun reportAnswer(
        @Header("Authorization") auth: String,
        @Path("postId") postId: Int,
        @Path("commentId") commentId: Int,
        @Path("answerId") answerId: Int,
        @Field("reason") reason: String
    ): Call<ResponseApi<Any>>
}
