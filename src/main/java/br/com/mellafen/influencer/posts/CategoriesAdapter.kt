/*
 * Lists category names in a RecyclerView with one text row per category. A tapped row reports its
 * adapter position to `onItemClickListener`, and the caller maps that position back to
 * `categories`. The list is a read-only `List`, so this adapter never changes it.
 */
package br.com.mellafen.influencer.posts

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.mellafen.influencer.R

class CategoriesAdapter(val context: Context, val categories: List<Category>, val onItemClickListener: (Int) -> Unit): RecyclerView.Adapter<CategoriesAdapter.CategoriesViewHolder>() {

    class CategoriesViewHolder(itemView: View?): RecyclerView.ViewHolder(itemView) {
        val categoria = itemView?.findViewById<TextView>(R.id.categoria)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesViewHolder {
        return CategoriesViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false))
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: CategoriesViewHolder, position: Int) {
        holder.categoria?.text = categories[position].name
        // The position is captured at bind time and passed back to the caller. A callback that
        // indexes `categories` gets the tapped row's category.
        holder.itemView.setOnClickListener { onItemClickListener(position) }
    }
}
