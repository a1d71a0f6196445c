/*
 * Reacts to a refreshed Firebase instance token by subscribing the device to a default topic and,
 * when a customer is stored in Prefs, sending the new token to the REST API under that customer's
 * bearer token. The request runs asynchronously through Retrofit, and its outcome is only logged.
 * No retry is attempted on failure.
 */
package br.com.mellafen.influencer.notification

import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.util.Prefs

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.google.firebase.messaging.FirebaseMessaging

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyFirebaseInstanceIDService : FirebaseInstanceIdService(), AnkoLogger {

    override fun onTokenRefresh() {
        super.onTokenRefresh()
        FirebaseMessaging.getInstance().subscribeToTopic("androiddefault")

        val refreshedToken = FirebaseInstanceId.getInstance().token
        val customer = Prefs(this).getCustomer()
        val id: Int? = customer?.id
        // All three values are needed for the upload. With no stored customer, no id or no token
        // it is skipped, while the topic subscription above has already been made.
        if (customer != null && id != null && refreshedToken != null) {
            val call = RestFactory.createApi().setFirebaseToken("Bearer ${customer.token}", id, refreshedToken)
            call.enqueue(object : Callback<ResponseApi<Any>> {
                // Any HTTP response, including an error status, is logged as sent, because the
                // response is not inspected.
                override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                    info("firebase token sent")
                }

                override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                    info("failure send firebase token")
                    t?.printStackTrace()
                }
            })
        }
    }
}
