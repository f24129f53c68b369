package com.syvonex.engage.view.widget

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import com.syvonex.engage.core.usersearch.Person
import com.syvonex.engage.core.usersearch.PersonRepositoryImpl

/**
 * Suggestion list for the user autocomplete, backed by a list filled during filtering rather than
 * by ArrayAdapter's own storage.
 */
class UserSelectAdapter (context: Context?, layoutId: Int) : ArrayAdapter<Person>(context!!, layoutId), Filterable {

    private lateinit var suggestions : List<Person>
    /**
     * suggestions is lateinit, so a count request before the results of the first filter with two
     * or more characters are published throws.
     */
    override fun getCount() : Int {
        return suggestions.size
    }

    override fun getItem(index: Int) : Person {
        return  suggestions.get(index)
    }

    override fun getFilter() : Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?) : FilterResults {
                val results = FilterResults()
                if (constraint == null) {
                    return results
                }
                // At exactly two characters, a repository search is started before reading local
                // matches.
                if (constraint.length == 2) {
                    PersonRepositoryImpl.getInstance().search(constraint.toString())
                }

                // One character yields empty results and leaves suggestions unchanged. The list
                // is swapped in publishResults, on the thread the list view reads it from.
                if (constraint.length > 1) {
                    val found = PersonRepositoryImpl.getInstance().fetchLikeName(constraint.toString())
                    results.values = found
                    results.count = found.size
                }
                return results
            }

            @Suppress("UNCHECKED_CAST")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results?.values != null) {
                    suggestions = results.values as List<Person>
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }
}
