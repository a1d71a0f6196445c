/*
 * Shows a list of post comments in a RecyclerView, choosing one of two row layouts per comment and
 * nesting an AnswersAdapter in each row for its replies. Taps on report, delete, the answers
 * toggle and "more answers" are passed out through the constructor callbacks. The caller sends
 * results back through the add, delete and close methods, which change the shared list or a
 * Comment and then notify the affected row. Each Comment's isShowingAnswers flag holds whether its
 * answers are expanded, so that state survives view recycling and rebinding.
 */
package br.com.mellafen.influencer.posts

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.util.Prefs
import br.com.mellafen.influencer.util.getPrettyPastTime
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

class CommentsAdapter(val context: Context, val comments : MutableList<Comment>,
                      val onReportClicked: (Comment, Answer?) -> Unit,
                      val onDeleteClicked: (Comment, Answer?) -> Unit,
                      val onAnswersClicked: (Comment) -> Unit,
                      val onGetAnswers: (Comment, ProgressBar?) -> Unit)
    : RecyclerView.Adapter<CommentsAdapter.CommentsViewHolder>() {

    /**
     * Read once at construction from Prefs, so a customer stored later is not seen by this adapter
     * instance.
     */
    val idCustomer : Int?
    val TYPE_COMMENT_USER = 0
    val TYPE_COMMENT_INFLUENCER = 1

    init {
        val customer = Prefs(context).getCustomer()
        idCustomer = customer?.id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentsViewHolder {
        return if (viewType == TYPE_COMMENT_INFLUENCER)
            CommentsViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_comment_influencer, parent, false))
        else
            CommentsViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.item_comment, parent, false))
    }

    // Comments without a customer id were written by the influencer
    override fun getItemViewType(position: Int): Int {
        return if (comments[position].customerId != null) TYPE_COMMENT_USER else TYPE_COMMENT_INFLUENCER
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: CommentsViewHolder, position: Int) {
        val comment = comments[position]

        // Every holder view is nullable because findViewById returns null when the inflated layout
        // lacks that id, and the safe calls simply skip such views.
        holder?.imageCustomer?.let {
            Glide.with(context)
                    .load(comment.image)
                    .apply(RequestOptions().circleCrop().placeholder(R.drawable.ph_avatar))
                    .into(it)
        }

        holder?.nameCustomer?.text = comment.name

        holder?.time?.text = comment.createdAt.date.getPrettyPastTime()

        holder?.textComment?.text = comment.message

        // With no stored customer nothing is one's own, not even the influencer's comments whose
        // customer id is null too.
        if (idCustomer != null && idCustomer == comment.customerId) {
            holder?.btnReport?.visibility = View.GONE
            holder?.btnDelete?.visibility = View.VISIBLE
        } else {
            holder?.btnReport?.visibility = View.VISIBLE
            holder?.btnDelete?.visibility = View.GONE
        }

        // Listeners are set again on every bind so that a recycled holder acts on the comment it
        // now shows, not the one it showed before.
        holder?.btnReport?.setOnClickListener {
            onReportClicked(comment, null)
        }

        holder?.btnDelete?.setOnClickListener {
            onDeleteClicked(comment, null)
        }

        // The count badge appears only while the row is collapsed and has answers: with
        // totalAnswers 3, a collapsed row shows "3" with the answers icon, and an expanded row
        // shows the close icon with no number.
        if (comment.totalAnswers > 0) {
            if (!comment.isShowingAnswers) {
                holder?.numAnswers?.text = comment.totalAnswers.toString()
                holder?.btnAnswers?.setImageResource(R.drawable.ic_comment_answers)
            } else {
                holder?.numAnswers?.text = ""
                holder?.btnAnswers?.setImageResource(R.drawable.ic_comment_close)
            }
        } else {
            holder?.numAnswers?.text = ""
            holder?.btnAnswers?.setImageResource(R.drawable.ic_comment_answers)
        }

        // A new AnswersAdapter is built on each bind over comment.answers itself, so changes from
        // addAnswer or addAnswers show up when notifyItemChanged rebinds the row.
        holder?.recyclerAnswers?.layoutManager = LinearLayoutManager(context)
        holder?.recyclerAnswers?.adapter = AnswersAdapter(context, comment.answers,
                { answer: Answer -> onReportClicked(comment, answer)}, { answer: Answer -> onDeleteClicked(comment, answer)})

        // The flag is flipped before the callback runs, and this holder's views are then updated
        // in place without a rebind. Answers are fetched only when a comment is expanded with a
        // positive total but none loaded yet, and the progress bar is handed to the caller.
        holder?.btnAnswers?.setOnClickListener {
            comment.isShowingAnswers = !comment.isShowingAnswers
            onAnswersClicked(comment)

            if (!comment.isShowingAnswers) {
                holder.numAnswers?.text = if (comment.totalAnswers > 0) comment.totalAnswers.toString() else ""
                holder.btnAnswers?.setImageResource(R.drawable.ic_comment_answers)
                holder.recyclerAnswers?.visibility = View.GONE
                holder.btnMoreAnswers?.visibility = View.GONE
            } else {
                holder.numAnswers?.text = ""
                holder.btnAnswers?.setImageResource(R.drawable.ic_comment_close)
                holder.recyclerAnswers?.visibility = View.VISIBLE
                if (comment.totalAnswers > 0 && comment.answers.isEmpty()) {
                    onGetAnswers(comment, holder.progressAnswers)
                }
                if (comment.nextPageAnswers != null) {
                    holder.btnMoreAnswers?.visibility = View.VISIBLE
                } else {
                    holder.btnMoreAnswers?.visibility = View.GONE
                }
            }
        }

        // Applies the stored expansion state on every bind, because a recycled holder may still
        // show another comment's visibility.
        if (comment.isShowingAnswers) {
            holder?.recyclerAnswers?.visibility = View.VISIBLE
            if (comment.nextPageAnswers != null) {
                holder?.btnMoreAnswers?.visibility = View.VISIBLE
            } else {
                holder?.btnMoreAnswers?.visibility = View.GONE
            }
        } else {
            holder?.recyclerAnswers?.visibility = View.GONE
            holder?.btnMoreAnswers?.visibility = View.GONE
        }

        // Asks for the next page of the same comment; the caller is expected to append it through
        // addAnswers.
        holder?.btnMoreAnswers?.setOnClickListener {
            onGetAnswers(comment, holder.progressAnswers)
        }

    }

    /**
     * After addAll, equal sizes mean the list was empty before, so the whole list is refreshed.
     * Otherwise the new range starts at the old size: 10 existing plus 5 new inserts 5 items at
     * position 10.
     */
    fun addComments(comments: List<Comment>) {
        this.comments.addAll(comments)
        if (comments.size == this.comments.size)
            notifyDataSetChanged()
        else
            notifyItemRangeInserted(this.comments.size - comments.size, comments.size)
    }

    fun addComment(comment: Comment) {
        // New comments go at the top, matching notifyItemInserted(0).
        comments.add(0, comment)
        notifyItemInserted(0)
    }

    fun deleteComment(comment: Comment?) {
        // The position is read before removal because the comment can no longer be found once it
        // is removed.
        val position = comments.indexOf(comment)
        comments.remove(comment)
        notifyItemRemoved(position)
    }

    /**
     * Collapses the comment's answers and rebinds its row; a null comment is ignored.
     */
    fun closeComment(comment: Comment?) {
        if (comment != null) {
            comment.isShowingAnswers = false
            notifyItemChanged(comments.indexOf(comment))
        }
    }

    fun addAnswer(comment: Comment, answer: Answer) {
        // The count is raised along with the prepend so that the badge and the more-answers logic
        // agree with the loaded answer.
        comment.totalAnswers++
        comment.answers.add(0, answer)
        notifyItemChanged(comments.indexOf(comment))
    }

    fun addAnswers(comment: Comment, answers: List<Answer>) {
        // Appends a fetched page without touching totalAnswers, since that already counts every
        // answer, loaded or not.
        comment.answers.addAll(answers)
        notifyItemChanged(comments.indexOf(comment))
    }

    /**
     * Lowers the count and removes the answer only when both arguments are non-null.
     */
    fun deleteAnswer(comment: Comment?, answer: Answer?) {
        if (comment != null && answer != null) {
            comment.totalAnswers--
            comment.answers.remove(answer)
            notifyItemChanged(comments.indexOf(comment))
        }
    }

    /**
     * Looks up all child views once, when the holder is created; both row layouts are read through
     * the same ids.
     */
    class CommentsViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val nameCustomer = itemView?.findViewById<TextView>(R.id.nameCustomer)
        val imageCustomer = itemView?.findViewById<ImageView>(R.id.image)

        val time = itemView?.findViewById<TextView>(R.id.time)

        val textComment = itemView?.findViewById<TextView>(R.id.textComment)

        val btnReport = itemView?.findViewById<ImageButton>(R.id.btnReport)
        val btnDelete = itemView?.findViewById<ImageButton>(R.id.btnDelete)

        val btnAnswers = itemView?.findViewById<ImageButton>(R.id.btnAnswers)
        val numAnswers = itemView?.findViewById<TextView>(R.id.numAnswers)

        val recyclerAnswers = itemView?.findViewById<RecyclerView>(R.id.recyclerAnswers)

        val progressAnswers = itemView?.findViewById<ProgressBar>(R.id.progressAnswers)
        val btnMoreAnswers = itemView?.findViewById<TextView>(R.id.btnMoreAnswers)
    }
}
