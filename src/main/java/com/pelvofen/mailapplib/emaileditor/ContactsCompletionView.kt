/*
 * Supplies TokenCompleteTextView with two hooks for Contact tokens: one builds a token view for a
 * contact, the other builds a contact from raw typed text. Token views come from contact_token and
 * show only the name.
 */
package com.pelvofen.mailapplib.emaileditor

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvofen.mailapplib.R
import com.tokenautocomplete.TokenCompleteTextView
import model.Contact

/**
 * Token input field that shows each entered contact as a token view.
 * Text without an '@' is turned into a contact with a placeholder address.
 */
class ContactsCompletionView(context: Context?, attrs: AttributeSet?) : TokenCompleteTextView<Contact>(context, attrs) {

    public override fun getViewForObject(`object`: Contact?): View {
        return createView(`object`)
    }

    override fun defaultObject(completionText: String?): Contact? {
        var retval : Contact? = null
        if (completionText == null) return null
        val index = completionText.indexOf('@')
        if (index == -1) {
            val mail = completionText.replace(" ", "") + "@example.com"
            retval = Contact(completionText, mail)
        } else {
            val name = completionText.substring(0, index)
            retval = Contact(name, completionText)
        }
        return retval
    }

    protected fun createView(contact: Contact?): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With attachToRoot false, the view is only returned, not added to the parent.
        val view = inflater.inflate(R.layout.contact_token, parent as ViewGroup, false) as LinearLayout
        val textView = view.findViewById(R.id.name) as TextView
        textView.text = contact?.name
        return view
    }

}
