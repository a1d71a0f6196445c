/*
 * Shows a post's answers in a RecyclerView and picks one of two row layouts for each answer by
 * whether it has a customer id. Each row shows an avatar, name, relative time and message. It also
 * shows either a report button or a delete button, depending on whether the answer belongs to the
 * logged-in customer. Button taps go to the two callbacks given to the constructor. The add and
 * delete methods change the shared `answers` list in place and then redraw the whole list.
 */
package br.com.mellafen.influencer.posts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.util.Prefs
import br.com.mellafen.influencer.util.getPrettyPastTime

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class AnswersAdapter(val context: Context, val answers: MutableList<Answer>, val onReportClicked: (Answer) -> Unit, val onDeleteClicked: (Answer) -> Unit) : RecyclerView.Adapter<AnswersAdapter.AnswersViewHolder>() {
    /**
     * Read once, when the adapter is built. It is null when no customer is stored, and then every
     * row shows the report button.
     */
    private val idCustomer = Prefs(context).customer?.id
    val TYPE_ANSWER_INFLUENCER = 1
    val TYPE_ANSWER_USER = 0

    class AnswersViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val nameCustomer = itemView?.findViewById<TextView>(R.id.nameCustomer)
        val imageCustomer = itemView?.findViewById<ImageView>(R.id.image)
        val time = itemView?.findViewById<TextView>(R.id.time)
        val textComment = itemView?.findViewById<TextView>(R.id.textComment)
        val btnReport = itemView?.findViewById<ImageButton>(R.id.btnReport)
        val btnDelete = itemView?.findViewById<ImageButton>(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnswersViewHolder {
        // This matches what `getItemViewType` returns, so rows with a null `customerId` get the
        // influencer layout.
        return if(viewType == TYPE_ANSWER_INFLUENCER)
            AnswersViewHolder(LayoutInflater.from(context).inflate(R.layout.item_answer_influencer, parent, false))
        else
            AnswersViewHolder(LayoutInflater.from(context).inflate(R.layout.item_answer, parent, false))
    }

    override fun getItemCount(): Int {
        return answers.size
    }

    override fun getItemViewType(position: Int): Int {
        val answer = answers[position]
        // An answer with no customer id, for example one written by the influencer, gets type 1.
        return if(answer.customerId != null) TYPE_ANSWER_USER else TYPE_ANSWER_INFLUENCER
    }

    override fun onBindViewHolder(holder: AnswersViewHolder, position: Int) {
        val answer = answers[position]
        // Views are looked up with nullable `findViewById`, so a layout without one of these ids
        // just skips that step.
        holder.imageCustomer?.let {
            Glide.with(context)
                .load(answer.image)
                .apply(RequestOptions().circleCrop().placeholder(R.drawable.ph_avatar))
                .into(it)
        }
        holder.nameCustomer?.text = answer.name
        holder.time?.text = answer.createdAt.date.getPrettyPastTime()
        holder.textComment?.text = answer.message

        // Only the logged-in customer's own answers offer delete instead of report. Example:
        // `idCustomer` 7 and `customerId` 7 show delete, while `customerId` null shows report.
        if(idCustomer != null && idCustomer == answer.customerId) {
            holder.btnReport?.visibility = View.GONE
            holder.btnDelete?.visibility = View.VISIBLE
        } else {
            holder.btnReport?.visibility = View.VISIBLE
            holder.btnDelete?.visibility = View.GONE
        }

        // Listeners are set again on every bind because holders are recycled, so each click refers
        // to the answer now in that row.
        holder.btnReport?.setOnClickListener { onReportClicked(answer) }
        holder.btnDelete?.setOnClickListener { onDeleteClicked(answer) }
    }

    fun addAnswers(answers: List<Answer>) {
        // Appends to the end, after answers already loaded.
        this.answers.addAll(answers)
        notifyDataSetChanged()
    }

    fun addAnswer(answer: Answer) {
        // Index 0 puts a newly posted answer at the top of the list.
        answers.add(0, answer)
        notifyDataSetChanged()
    }

    fun deleteAnswer(answer: Answer?) {
        // This removes the first element equal to `answer`. The list is redrawn even when nothing
        // was removed.
        answers.remove(answer)
        notifyDataSetChanged()
    }
}
