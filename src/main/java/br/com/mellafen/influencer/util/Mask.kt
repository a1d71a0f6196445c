package br.com.mellafen.influencer.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Formats an EditText by a pattern as the user types: each '#' takes the next typed character and
 * every other pattern character is put in by the mask, e.g. "(##) #########" or "##/##/####".
 */
class Mask(private val mask: String, private val editText: EditText) : TextWatcher {
    private var isUpdating = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        if (isUpdating) return
        val typed = unmask(s?.toString() ?: "")
        val formatted = StringBuilder()
        var i = 0
        for (m in mask) {
            if (i >= typed.length) break
            if (m == '#') formatted.append(typed[i++]) else formatted.append(m)
        }
        isUpdating = true
        editText.setText(formatted)
        editText.setSelection(formatted.length)
        isUpdating = false
    }

    companion object {
        /** Strips the mask characters: "(11) 912345678" gives "11912345678". */
        fun unmask(s: String): String = s.replace(Regex("[.\\-/() ]"), "")
    }
}
