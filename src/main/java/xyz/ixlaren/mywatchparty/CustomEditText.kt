/*
 * An AppCompatEditText that gives up its focus when Back is released before the input method sees
 * the key.
 */
package xyz.ixlaren.mywatchparty

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

class CustomEditText : AppCompatEditText  {

    /**
     * AppCompatEditText implementations
     */
    constructor(context: Context?) : super(context!!)
    /**
     * Each constructor takes a nullable Context but throws NullPointerException if it is null.
     */
    constructor(context: Context?, attribute_set: AttributeSet?) :super(context!!, attribute_set)
    constructor(context: Context?, attribute_set: AttributeSet?, def_style_attribute: Int) : super(context!!, attribute_set, def_style_attribute)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        // Focus is cleared only on ACTION_UP, and the event still reaches the default handling
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                this.clearFocus()
            }
        }
        return super.onKeyPreIme(keyCode, event)
    }

}
