/*
 * Reruns the contact email load on every change of the search text, filling the fragment's list,
 * and collapses the search view on submit; both callbacks return false, which leaves SearchView's
 * default handling in place.
 */
package app.alerts

import androidx.appcompat.widget.SearchView

class WhitelistSearchListener(private val searchView: SearchView, private val fragment: WhitelistFragment2) : SearchView.OnQueryTextListener {

    override fun onQueryTextChange(newText: String): Boolean {
        WhitelistFragment2.LoadEmailsTask(fragment.activity, fragment.getRecyclerView(), newText).execute()
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        if (!searchView.isIconified) {
            searchView.isIconified = true
        }
        return false
    }
}
