package app.drag

import com.cyravel.bestdogpuzzlegamesfree.R

/**
 * ValueSelector's attributes: 0 wrapAround, 1 textColor, 2 textSize.
 */
object ValueSelectorStyleable {
    @JvmField
    val ValueSelector: IntArray = R.styleable.ValueSelector
}
