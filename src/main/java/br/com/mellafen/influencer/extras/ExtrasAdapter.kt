/*
 * Adapter that shows each Extra's name in an item_extra row and reports a tap as the row's
 * position, leaving the caller to look up the item. It reads the list it was given on every call,
 * so changes to that list appear after a notify call.
 */
package br.com.mellafen.influencer.extras

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import br.com.mellafen.influencer.R

class ExtrasAdapter(
        val context: Context,
        val extras: List<Extra>,
        val onClickListener: (position: Int) -> Unit
): RecyclerView.Adapter<ExtrasAdapter.ExtrasViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExtrasViewHolder {
        val layout = LayoutInflater.from(context)
                .inflate(R.layout.item_extra, parent, false)

        return ExtrasViewHolder(layout)
    }

    override fun getItemCount(): Int {
        return extras.size
    }

    override fun onBindViewHolder(holder: ExtrasViewHolder, position: Int) {
        val extra = extras[position]

        holder.titleExtra?.text = extra.name

        // The lambda captures the position at bind time, and the caller uses it to index its own
        // list.
        holder.itemView.setOnClickListener {
            onClickListener.invoke(position)
        }
    }

    fun clear() {}

    class ExtrasViewHolder(itemView: View?): RecyclerView.ViewHolder(itemView) {
        val titleExtra: TextView? = itemView?.findViewById<TextView>(R.id.title)
    }
}
