/*
 * Shows a fixed list of ListItem values in a RecyclerView, one row per item. onCreateViewHolder
 * inflates fragment_item, and each ItemViewHolder finds its number and content TextViews once, in
 * its init block. onBindViewHolder passes to bindItem, which stores the item on the holder, copies
 * its number and content into the two views, and routes row clicks to onItemClick, which takes no
 * action.
 */
package app.alerts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelnozo.emailspamfilter.R

import model.ListItem

class ItemAdapter(private val values: List<ListItem>, callback: WhitelistFragment2.Callback?) :
    RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

    private fun onItemClick(adapter: ItemAdapter, holder: ItemViewHolder, view: View?) {
        // item clicks are not handled
    }

    override fun getItemCount(): Int {
        return values.size
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * position must lie in 0 until values.size. Setting a new click listener on every bind
     * replaces the one a recycled holder kept from its previous row.
     */
    fun bindItem(holder: ItemViewHolder, position: Int) {
        holder.setItem(values.get(position))
        holder.getNumberView().setText(values.get(position).number)
        holder.getContentView().setText(values.get(position).content)

        holder.getItemView().setOnClickListener(View.OnClickListener { view: View? ->
            onItemClick(this,
                holder,
                view)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_item, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * view holder class
     */
    inner class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Both views have no initializer and are assigned in the init block below, which runs when
         * the holder is constructed.
         */
        private val numberView: TextView
        private val contentView: TextView
        private var item: ListItem? = null

        fun getContentView(): TextView {
            return contentView
        }

        fun getNumberView(): TextView {
            return numberView
        }

        fun getItemView(): View {
            return this.itemView
        }

        fun setItem(item: ListItem?) {
            this.item = item
        }

        override fun toString(): String {
            // Adds the row's current content text in quotes to the default description, so a
            // logged holder shows which row it is.
            return super.toString() + " '" + contentView.getText() + "'"
        }

        init {
            // The fragment_item layout must hold TextViews with ids item_number and content. A
            // missing or differently typed view makes these casts throw while the holder is being
            // built.
            numberView = mView.findViewById<View>(R.id.item_number) as TextView
            contentView = mView.findViewById<View>(R.id.content) as TextView
        }
    }
}
