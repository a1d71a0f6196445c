/*
 * Shows a dialog that asks for a written reason and reports a comment, or an answer to a comment,
 * to the server. The caller sets postId, commentId and optionally answerId on the instance before
 * showing it. If the ids are incomplete, the dialog closes right away. Sending shows a progress
 * dialog the user cannot cancel, then enqueues a Retrofit call with the stored customer's bearer
 * token. The dialog closes only when the server accepts the report.
 */
package br.com.mellafen.influencer.posts

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.rest.Api
import br.com.mellafen.influencer.rest.ResponseApi
import br.com.mellafen.influencer.rest.RestFactory
import br.com.mellafen.influencer.util.Prefs
import org.jetbrains.anko.indeterminateProgressDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReportDialogFragment : DialogFragment() {

    val api: Api = RestFactory.createApi()
    /**
     * postId and commentId are required. answerId decides which endpoint is used: null reports the
     * comment, any other value reports the answer.
     */
    var postId: Int? = null
    var commentId: Int? = null
    var answerId: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_report_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view.findViewById<Button>(R.id.btnSend).setOnClickListener {
            btnSendCLicked(this@ReportDialogFragment.view.findViewById<EditText>(R.id.reason).text.toString())
        }
        this.view.findViewById<Button>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }
        checkExtras()
    }

    fun checkExtras() {
        // The check runs after the buttons are wired. A missing answerId is allowed here, but a
        // missing postId or commentId closes the dialog with an error toast.
        if (postId == null || commentId == null) {
            Toast.makeText(activity, "Não foi possível denunciar esse comentário agora", Toast.LENGTH_SHORT).show()
            dismiss()
        }

    }

    fun btnSendCLicked(reason: String) {
        // An empty reason only shows a toast and sends nothing. A reason made only of spaces is
        // not empty and is sent.
        if (reason.isEmpty())
            Toast.makeText(activity, " Você deve indicar o motivo de estar denunciando esse comentário", Toast.LENGTH_SHORT).show()
        else {
            // The progress dialog cannot be cancelled, so it closes only from the callback once
            // the request finishes.
            val progress = activity.indeterminateProgressDialog("Enviando denúncia...") {
                setCancelable(false)
            }
            progress.show()

            val callback = object : Callback<ResponseApi<Any>> {
                override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                    t?.printStackTrace()
                    // After the screen was left (or recreated) there is nothing to show or close.
                    if (activity == null) return
                    Toast.makeText(activity, "Não foi possível denunciar esse comentário agora", Toast.LENGTH_SHORT).show()
                    progress.dismiss()
                }

                override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                    // This uses the same guard as onFailure, so nothing is shown or closed after
                    // the screen is gone.
                    if (activity == null) return
                    progress.dismiss()
                    // Only a 2xx response closes the dialog. Any other status leaves it open with
                    // the reason kept, so the user can send again.
                    if (response?.isSuccessful == true) {
                        Toast.makeText(activity, "Sua denúncia foi enviada", Toast.LENGTH_SHORT).show()
                        dismiss()
                    } else {
                        Toast.makeText(activity, "Não foi possível denunciar esse comentário agora", Toast.LENGTH_SHORT).show()
                    }
                }

            }

            // The token is read from Prefs at send time. Missing ids are sent as 0, though
            // checkExtras has already closed the dialog when postId or commentId was null.
            if (answerId == null) {
                val customer = Prefs(activity).customer
                api.reportComment("Bearer ${customer?.token}", postId ?: 0, commentId ?: 0, reason).enqueue(callback)
            } else {
                val customer = Prefs(activity).customer
                api.reportAnswer("Bearer ${customer?.token}", postId ?: 0, commentId ?: 0, answerId ?: 0, reason).enqueue(callback)
            }
        }
    }

}
