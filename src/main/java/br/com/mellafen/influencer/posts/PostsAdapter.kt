/*
 * Shows a feed of posts in a RecyclerView. Each row gets the influencer header, a paged image
 * gallery with tab dots, a title and view, like, comment and share counters. Taps on like,
 * comments, title, gallery or share only report the row position through the three constructor
 * lambdas. The caller then calls postLiked, postDisliked or postShared, which change the shared
 * posts list in place and redraw that one row; addPosts appends further posts and redraws
 * everything.
 */
package br.com.mellafen.influencer.posts

import android.content.Context
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import br.com.mellafen.influencer.R
import br.com.mellafen.influencer.main.Influencer
import br.com.mellafen.influencer.util.getPrettyPastTime
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jetbrains.anko.AnkoLogger

/**
 * The posts list is held by reference and changed in place, so the caller's list and the adapter
 * always stay in step.
 */
class PostsAdapter(
        val context: Context, val posts: MutableList<Post>, val influencer: Influencer,
        val onLikeClickListener: (Int) -> Unit,
        val onCommentsClickListener: (Int) -> Unit,
        val onShareClickListener: (Int) -> Unit): RecyclerView.Adapter<PostsAdapter.PostViewHolder>(), AnkoLogger {

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostViewHolder =
        PostViewHolder(LayoutInflater.from(context).inflate(R.layout.item_post, parent, false))

    override fun getItemCount() = posts.size

    override fun onBindViewHolder(holder: PostViewHolder, position: Int) {
        with(posts[position]) {
            holder.imageInfluencer?.let {
                Glide.with(context).load(influencer.image).apply(RequestOptions.circleCropTransform()).into(it)
            }
            holder.nameInfluencer?.text = influencer.name
            holder.category?.text = category
            holder.time?.text = createdAt.date.getPrettyPastTime()
            // A null media list counts as empty. With 0 images the pager is hidden; with 1 image
            // the pager shows but the tabs below stay hidden; with 3 images both show.
            if ((media?.size ?: 0) > 0){
                holder.pagerImages?.visibility = View.VISIBLE
                // The tabs are linked to this row's pager so their indicator follows the page
                // being shown.
                holder.tab?.setupWithViewPager(holder.pagerImages)
                // A tap on any gallery image opens the comments, the same as tapping the comment
                // counter or the title.
                holder.pagerImages?.adapter = ImagesPostPagerAdapter(context, this@with.media ?: emptyList()) {onCommentsClickListener.invoke(position)}
            } else {
                holder.pagerImages?.visibility = View.GONE
            }

            if ((media?.size?: 0) <= 1)
                holder.tab?.visibility = View.GONE
            else
                holder.tab?.visibility = View.VISIBLE

            holder.titlePost?.text = this@with.title
            holder.qntViews?.text = totalViews.toString()
            holder.qntLike?.text = totalLikes.toString()
            holder.icLike?.setImageResource(if (liked) R.drawable.ic_heart_active else R.drawable.ic_heart)
            // Listeners are set again on every bind because holders are recycled; each closure
            // holds the position from this bind.
            holder.layoutLike?.setOnClickListener { onLikeClickListener.invoke(position) }
            holder.qntComments?.text = totalComments.toString()
            holder.layoutComments?.setOnClickListener { onCommentsClickListener.invoke(position) }
            holder.titlePost?.setOnClickListener { onCommentsClickListener.invoke(position) }
            holder.layoutShare?.setOnClickListener { onShareClickListener.invoke(position) }
            holder.qntShare?.text = totalShare.toString()
        }
    }

    /**
     * Adds the new posts after the existing ones and redraws every row.
     */
    fun addPosts(posts: List<Post>) {
        this@PostsAdapter.posts.addAll(posts)
        notifyDataSetChanged()
    }

    /**
     * Updates the local state without touching the server. For example, 10 likes become 11 and the
     * heart turns active on the next bind.
     */
    fun postLiked(position: Int) {
        posts[position].liked = true
        posts[position].totalLikes += 1
        notifyItemChanged(position)
    }

    /**
     * Reverses postLiked: liked is cleared and the count drops by one, so 11 becomes 10.
     */
    fun postDisliked(position: Int) {
        posts[position].liked = false
        posts[position].totalLikes -= 1
        notifyItemChanged(position)
    }

    /**
     * Adds one to the share count and redraws only this row.
     */
    fun postShared(position: Int) {
        posts[position].totalShare += 1
        notifyItemChanged(position)
    }

    /**
     * Every view is looked up once per holder. Each lookup is nullable, so binding calls them with
     * ?. and a missing view is simply skipped.
     */
    class PostViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView) {
        val imageInfluencer = itemView?.findViewById<ImageView>(R.id.imageInfluencer)
        val nameInfluencer = itemView?.findViewById<TextView>(R.id.nameInfluencer)
        val category = itemView?.findViewById<TextView>(R.id.category)
        val time = itemView?.findViewById<TextView>(R.id.time)
        val pagerImages = itemView?.findViewById<ViewPager>(R.id.pagerImages)
        val tab = itemView?.findViewById<TabLayout>(R.id.tab)
        val titlePost = itemView?.findViewById<TextView>(R.id.titlePost)
        val icLike = itemView?.findViewById<ImageView>(R.id.icLike)
        val layoutLike = itemView?.findViewById<LinearLayout>(R.id.layoutLike)
        val qntViews = itemView?.findViewById<TextView>(R.id.textViews)
        val qntLike = itemView?.findViewById<TextView>(R.id.textLike)
        val qntComments = itemView?.findViewById<TextView>(R.id.textComment)
        val qntShare = itemView?.findViewById<TextView>(R.id.textShare)
        val layoutComments = itemView?.findViewById<LinearLayout>(R.id.layoutComment)
        val layoutShare = itemView?.findViewById<LinearLayout>(R.id.layoutShare)
    }
}
