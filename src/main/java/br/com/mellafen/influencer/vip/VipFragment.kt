/*
 * Shows subscriber-only content when the user holds a Google Play subscription, and otherwise
 * offers a way to buy one. onViewCreated loads the customer cached in Prefs, picks the VIP or
 * non-VIP layout from its subscriber flag, and opens the billing connection. When setup succeeds,
 * getCustomerIsVip asks Play for owned subscriptions and routes to customerVip or customerNotVip,
 * which keep the cached flag in line with Play and switch layouts. Tapping the button queries two
 * subscription SKUs, offers a choice dialog and launches the purchase flow, whose result returns
 * through onPurchasesUpdated. Every method that touches billingClient depends on
 * startPlayServicesConnection having run first.
 */
package br.com.mellafen.influencer.vip

import android.app.AlertDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.posts.PostsFragment
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.user.Customer
import br.com.mellafen.influencer.util.Prefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.gson.Gson
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.info
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.wrapContent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The fragment registers itself as the client's PurchasesUpdatedListener in
 * startPlayServicesConnection, so purchase results land in onPurchasesUpdated, and AnkoLogger
 * supplies the info calls.
 */
class VipFragment: Fragment(), PurchasesUpdatedListener, AnkoLogger {

    val api: Api = RestFactory.createApi()
    /**
     * Assigned only in startPlayServicesConnection, and read by getCustomerIsVip, btnVipClicked,
     * getSkus and initFlow, so these all need onViewCreated to have run or access throws.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Cached copy from Prefs whose subscriber flag picks the layout; customerVip and
     * customerNotVip write it back when the flag changes.
     */
    var customer: Customer? = null
    /**
     * Latest setup code from onBillingSetupFinished; it stays null until the first setup
     * completes, and btnVipClicked treats that like a disconnect.
     */
    var lastBillingResponse: Int? = null
    private val SKU_VIP_CODE = "vip_upgrade"
    private val SKU_VIP_UPGRADE_YEAR = "vip_upgrade_year"
    /**
     * Created at most once by getPosts, so repeated showVip calls never add another list.
     */
    private var fragmentPost: PostsFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        customer = Prefs(activity).getCustomer()

        // The cached flag sets the layout at once; the Play query started on the next line may
        // overturn it later.
        setInitialCustomerIsVip()
        startPlayServicesConnection()
        view.findViewById<Button>(R.id.btnVip).setOnClickListener { btnVipClicked() }

        // A boolean resource lets a build hide the logo without layout changes.
        if (!resources.getBoolean(R.bool.showImageVip)){
            val logoVip = view.findViewById<ImageView>(R.id.logoVip)
            logoVip.visibility = View.GONE
        }
    }

    private fun setInitialCustomerIsVip() {
        // Comparing with true treats a null customer or null flag as not VIP.
        if (customer?.subscriber == true)
            showVip()
        else
            hideVip()
    }

    private fun showVip() {
        view?.findViewById<FrameLayout>(R.id.layoutVip)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.layoutNotVip)?.visibility = View.GONE
        // Every show calls getPosts, which only adds the posts fragment on its first call.
        getPosts()
    }

    private fun hideVip() {
        view?.findViewById<FrameLayout>(R.id.layoutVip)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.layoutNotVip)?.visibility = View.VISIBLE
    }

    private fun startPlayServicesConnection() {
        // Each call builds a new client and replaces the field, so a retry from btnVipClicked
        // works with a fresh client.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build()
        billingClient.startConnection(object: BillingClientStateListener {

            override fun onBillingServiceDisconnected() {
                info { "play service disconnected" }
                // sempre tentar conectar o aplicativo ao serviço
                billingClient.startConnection(this)
            }

            override fun onBillingSetupFinished(billingResponseCode: Int) {
                info { "connect response $billingResponseCode" }
                lastBillingResponse = billingResponseCode
                // Other codes are only stored in lastBillingResponse; btnVipClicked then reacts to
                // them when the user taps.
                when(billingResponseCode) {
                    // response OK
                    BillingClient.BillingResponse.OK -> {
                        getCustomerIsVip()
                    }
                    BillingClient.BillingResponse.SERVICE_DISCONNECTED -> {
                        // sempre tentar conectar o aplicativo ao serviço
                        billingClient.startConnection(this)
                    }
                }
            }
        })
    }


    private fun getCustomerIsVip() {
        // Does nothing while the client is not ready; onBillingSetupFinished calls this again once
        // the connection is up.
        if (billingClient.isReady){
            var purchase: Purchase? = null
            var isVip = false
            // Only subscription purchases are considered, not one-time products.
            val purchaseResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            purchaseResult?.let { purchaseResult ->
                purchaseResult.purchasesList?.run {
                    // With several purchases the loop leaves the last one in purchase; for
                    // example, two owned subscriptions send the second to customerVip.
                    if (isNotEmpty()) purchaseResult.purchasesList?.forEach {p ->
                        purchase = p
                        isVip = true
                    }
                }
            }

            // isVip becomes true only in the same step that sets purchase, so the non-null
            // assertion holds here.
            if (isVip)
                customerVip(purchase!!)
            else
                customerNotVip()
        }
    }


    private fun btnVipClicked() {
        if (billingClient.isReady){
            // Subscriptions need device support; any code other than OK shows a toast instead of
            // querying SKUs.
            val responseSub = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (responseSub == BillingClient.BillingResponse.OK) {
                getSkus()
            } else {
                Toast.makeText(activity, "A versão do seu aparelho não permite esse tipo de operação", Toast.LENGTH_SHORT).show()
            }
        } else {
        // Null means setup has not finished and SERVICE_DISCONNECTED means a reconnect is already
        // running, so both only ask the user to wait; any other failed code starts a new
        // connection.
        if (lastBillingResponse == BillingClient.BillingResponse.SERVICE_DISCONNECTED || lastBillingResponse == null){
                Toast.makeText(activity, "Aguarde a conexão com o serviço finalizar...", Toast.LENGTH_SHORT).show()
        } else {
                Toast.makeText(activity, "Não foi possível buscar as informações de upgrade agora. Tentando novamente...", Toast.LENGTH_SHORT).show()
            startPlayServicesConnection()
    }
    }
    }

    private fun getSkus() {
        // The progress dialog closes as soon as the async callback arrives, whatever the result.
        val dialog = activity.indeterminateProgressDialog("Buscando dados para upgrade...")
        val skuList = ArrayList<String>()
        skuList.add(SKU_VIP_CODE)
        skuList.add(SKU_VIP_UPGRADE_YEAR)
        // Both plans are fetched in one query, typed as subscriptions so they match the later
        // purchase flow.
        val skuDetailsParams = SkuDetailsParams.newBuilder().run {
            setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        }.build()
        billingClient.querySkuDetailsAsync(skuDetailsParams, object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>?) {
                dialog.dismiss()
                info { " sku $SKU_VIP_CODE / details ${Gson().toJson(skuDetailsList)}" }
                // A code of 0 is BillingResponse.OK; a null list is handled like a failure.
                if (responseCode == 0 && skuDetailsList != null) {
                    var count = 0
                    for (details in skuDetailsList) {
                        val sku = details.sku
                        val price = details.price
                        // Micros divide by a million: 9990000 micros becomes 9.99.
                        info {
                            "sku $sku // price $price // prime mciro ${details.priceAmountMicros} // price float ${details.priceAmountMicros.toFloat()/1000000}"
                        }
                        if (sku == SKU_VIP_CODE || sku == SKU_VIP_UPGRADE_YEAR){
                            count++
                        }
                    }
                    // Both plans must come back: if only the monthly SKU returns, count stays 1
                    // and a toast replaces the dialog.
                    if (count >= 2) {
                        // Declared before alert so the click handlers can capture it and dismiss
                        // their own dialog; it is filled in once show returns.
                        var dialogSubscriptions: AlertDialog? = null
                        dialogSubscriptions = activity.alert("Escolha sua assinatura e tenha acesso ao Conteúdo VIP") {
                                customView {
                                    linearLayout {
                                        gravity = Gravity.CENTER_HORIZONTAL

                                        imageButton {
                                            backgroundResource = R.color.transparent
                                            setOnClickListener {
                                                info { "click mensal" }
                                                initFlow(SKU_VIP_CODE)
                                                dialogSubscriptions?.dismiss()
                                            }
                                            adjustViewBounds = true
                                            setImageResource(R.drawable.vip_mensal)
                                        }.lparams(width = wrapContent, height = wrapContent) {
                                            weight = 1f
                                            leftMargin = dip(15)
                                            rightMargin = dip(7)
                                        }

                                        imageButton {
                                            backgroundResource = R.color.transparent
                                            setOnClickListener {
                                                info { "click anual" }
                                                initFlow(SKU_VIP_UPGRADE_YEAR)
                                                dialogSubscriptions?.dismiss()
                                            }
                                            adjustViewBounds = true
                                            setImageResource(R.drawable.vip_anual)
                                        }.lparams(width = wrapContent, height = wrapContent) {
                                            weight = 1f
                                            rightMargin = dip(15)
                                            leftMargin = dip(7)
                                        }

                                    }
                                }
                            }.show() as AlertDialog
                    } else {
                        Toast.makeText(activity, "Não foi possível buscar as informações de assinatura", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity, "Não foi possível buscar as informações de upgrade agora", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun initFlow(sku: String) {
        info { "init flow" }
        val purchaseFlowRequest = BillingFlowParams.newBuilder()
            .setSku(sku)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        // The returned code is only logged; the purchase outcome arrives later in
        // onPurchasesUpdated.
        val responseCode = billingClient.launchBillingFlow(activity, purchaseFlowRequest)
        info { "flow response $responseCode" }
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        info {"onPurchasesUpdated $responseCode ${Gson().toJson(purchases)}" }
        // USER_CANCELED shows no toast, so backing out of the Play sheet is silent; every other
        // failure code shows one.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null){
            for (purchase in purchases){
            }
        } else if (responseCode != BillingClient.BillingResponse.USER_CANCELED) {
            Toast.makeText(activity, "Não foi possível fazer o upgrade para VIP no momento", Toast.LENGTH_SHORT).show()
        }
    }

    private fun customerVip(purchase: Purchase) {
        info { "VipFragmentInfluencer customerVip ${customer?.subscriber} / purchase=${purchase.originalJson} " }
        // The API call and Prefs write only happen when the cached flag is not yet true; after
        // that, later checks go straight to showVip.
        if (customer?.subscriber != true) {
            info { "entrou no api.customerVip" }
            val auth = "Bearer ${customer?.token}"
            // Sends the purchase token and SKU with the customer's bearer token; the id falls back
            // to 0 when customer is null.
            val call = api.customerVip(auth, customer?.id ?: 0, purchase.purchaseToken, "br.com.mellafen.youx", getString(R.string.app_name), purchase.sku)
            // The request runs asynchronously and its result is only logged, while the local flag
            // below is set right away.
            call.enqueue(object: Callback<ResponseApi<Any>> {
                override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                    t?.printStackTrace()
                    info { "VipFragmentInfluencer response vip failure" }
                }

                override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                    info { "VipFragmentInfluencer response vip ${response?.code()}" }
                }
            })
            customer?.subscriber = true
            Prefs(activity).setCustomer(customer)
        }

        showVip()
    }

    private fun customerNotVip() {
        info { "customer not vip" }
        // Prefs is written only when the flag flips from true to false.
        if (customer?.subscriber == true) {
            customer?.subscriber = false
            Prefs(activity).setCustomer(customer)
        }

        hideVip()
    }

    private fun getPosts() {
        info { "getPosts" }
        if (fragmentPost == null){
            info { "fragmentPost == null" }
            // setVip is called on the new fragment before the transaction adds it.
            fragmentPost = PostsFragment()
            fragmentPost?.setVip()
            // replace drops a list the manager restored after a recreation, so only one shows.
            activity?.supportFragmentManager?.beginTransaction()?.replace(br.com.mellafen.youx.R.id.layoutVip, fragmentPost)?.commit()
        }
    }

    /**
     * Re-reads the customer from Prefs and switches layouts to match, without asking Play.
     */
    fun cutomerSubscriberChanged() {
        customer = Prefs(activity).getCustomer()
        if (customer?.subscriber == true)
            showVip()
        else
            hideVip()
    }

    override fun onResume() {
        super.onResume()
        info { "onResume" }

        // Re-checks Play on every resume, for example on returning from the purchase flow;
        // billingClient is set by now, and a client that is not yet connected makes this a no-op.
        getCustomerIsVip()

    }

}
