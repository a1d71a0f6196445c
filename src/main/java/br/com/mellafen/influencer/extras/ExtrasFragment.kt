/*
 * Fragment that fetches the signed-in customer's extras, lists them and opens WebViewActivity with
 * the Extra that was tapped. A load runs when the view is created and on each swipe-to-refresh. It
 * shows the spinner, hides the failure message, empties the shared list and enqueues the request
 * with a bearer token from Prefs. The callback stops the spinner, then either shows the failure
 * message or fills the list and installs a new adapter over it.
 */
package br.com.mellafen.influencer.extras

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.util.Prefs

import org.jetbrains.anko.startActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ExtrasFragment: Fragment() {

    /**
     * The adapter reads this same list object, so clearing it here empties the visible list once
     * the adapter is notified.
     */
    var extras: MutableList<Extra> = mutableListOf()
    val api: Api = RestFactory.createApi()

    private fun requireView(): View = view!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_extras, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)?.setOnRefreshListener {
            loadExtras()
        }

        loadExtras()
    }

    private fun loadExtras() {

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = true
        requireView().findViewById<TextView>(R.id.msgFail)?.visibility = View.GONE

        // Emptied before each request so a refresh replaces the items instead of appending
        // duplicates; the list is told, so it shows no stale rows meanwhile.
        extras.clear()
        requireView().findViewById<RecyclerView>(R.id.recyclerExtras)?.adapter?.notifyDataSetChanged()
        // The request is asynchronous, and on Android Retrofit delivers these callbacks on the
        // main thread, so they can touch views directly.
        api.getExtras("Bearer ${Prefs(activity!!).customer?.token}").enqueue(object: Callback<ResponseApi<Extra>>{
            override fun onFailure(call: Call<ResponseApi<Extra>>?, t: Throwable?) {
                t?.printStackTrace()
                // This skips the UI update when the view was destroyed before the failure arrived.
                if (view == null) return
                requireView().findViewById<TextView>(R.id.msgFail)?.visibility = View.VISIBLE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
            }

            override fun onResponse(call: Call<ResponseApi<Extra>>?, response: Response<ResponseApi<Extra>>?) {
                // An answer that comes after the screen was left has no view to fill.
                if (view == null) return
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false

                val data = response?.body()?.data
                // A missing body, a null data field and an empty list all count as failure, and
                // the list stays empty.
                if (data == null || data.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.msgFail)?.visibility = View.VISIBLE
                    return
                }

                response.body()?.data?.forEach { item ->
                    extras.add(item.attributes)
                }

                // Each successful load sets a new layout manager and adapter. The click lambda
                // indexes extras, so the position must match this list.
                requireView().findViewById<RecyclerView>(R.id.recyclerExtras)?.layoutManager = LinearLayoutManager(activity!!)
                requireView().findViewById<RecyclerView>(R.id.recyclerExtras)?.adapter = ExtrasAdapter(activity!!, extras) { pos ->
                    activity!!.startActivity<WebViewActivity>("extra" to extras[pos])
                }
            }
        })
    }
}
