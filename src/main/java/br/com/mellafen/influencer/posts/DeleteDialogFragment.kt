/*
 * Asks the user to confirm deleting a comment, or an answer to a comment, and then sends that
 * delete to the REST api. Callers set postId, commentId, the optional answerId and onDeleted
 * before the view is created. onViewCreated wires the two buttons, and checkExtras closes the
 * dialog at once if an id it needs is missing. On confirm, one of two requests is queued; its
 * callback closes the progress dialog and then either reports success through onDeleted or shows a
 * toast.
 */
package br.com.mellafen.influencer.posts

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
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

class DeleteDialogFragment: DialogFragment() {

    /**
     * Created once per fragment instance, when the fragment is constructed.
     */
    val api: Api = RestFactory.createApi()

    /**
     * postId and commentId are both required; a null answerId means the delete targets the comment
     * itself.
     */
    var postId: Int? = null
    var commentId: Int? = null
    var answerId : Int? = null

    /**
     * Invoked only after an HTTP 2xx response, just before this dialog dismisses itself.
     */
    var onDeleted: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_delete_dialog, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnConfirm).setOnClickListener { removeComment() }
        view.findViewById<Button>(R.id.btnCancel).setOnClickListener { dismiss() }
        checkExtras()
    }

    fun checkExtras() {
        // answerId is not checked, because null is a valid value that selects the comment delete.
        if (postId == null || commentId == null) {
            Toast.makeText(activity, "Não foi possível remover esse comentário agora", Toast.LENGTH_SHORT).show()
            dismiss()
        }
    }

    private fun removeComment() {
        // Not cancelable, so only the request callbacks can close it while the call is in flight.
        val dialog = activity.indeterminateProgressDialog("Removendo comentário...") {
            setCancelable(false)
        }

        // Null answerId deletes the comment commentId of post postId; otherwise it deletes answer
        // answerId under that comment.
        if (answerId == null) {
            val customer = Prefs(activity).customer
            // The ids were checked by checkExtras, so the `?: 0` fallbacks only satisfy the Int
            // parameters.
            api.deleteComment("Bearer ${customer?.token}", postId ?: 0, commentId ?: 0).enqueue(object : Callback<ResponseApi<Any>> {
                override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                    // After the screen was left (or recreated) there is nothing to show or close.
                    if (activity == null) return
                    dialog.dismiss()
                    t?.printStackTrace()
                    Toast.makeText(activity, "Não foi possível remover seu comentário agora", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                    if (activity == null) return
                    dialog.dismiss()
                    // Only the HTTP status is checked; the ResponseApi body is not read.
                    if (response?.isSuccessful == true) {
                        onDeleted?.invoke()
                        dismiss()
                    } else {
                        Toast.makeText(activity, "Não foi possível remover seu comentário agora", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        } else {
            val customer = Prefs(activity).customer
            // Same flow as the comment branch, with answerId as an extra path argument.
            api.deleteAnswer("Bearer ${customer?.token}", postId ?: 0, commentId ?: 0, answerId ?: 0).enqueue(object : Callback<ResponseApi<Any>> {
                override fun onFailure(call: Call<ResponseApi<Any>>?, t: Throwable?) {
                    // After the screen was left (or recreated) there is nothing to show or close.
                    if (activity == null) return
                    dialog.dismiss()
                    t?.printStackTrace()
                    Toast.makeText(activity, "Não foi possível remover seu comentário agora", Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<ResponseApi<Any>>?, response: Response<ResponseApi<Any>>?) {
                    if (activity == null) return
                    dialog.dismiss()
                    if (response?.isSuccessful == true) {
                        onDeleted?.invoke()
                        dismiss()
                    } else {
                        Toast.makeText(activity, "Não foi possível remover seu comentário agora", Toast.LENGTH_SHORT).show()
                    }
                }
            })

        }
    }

}
