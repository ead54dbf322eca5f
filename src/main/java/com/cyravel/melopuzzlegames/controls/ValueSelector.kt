/*
 * A compound control that shows one string from a list in a TextSwitcher, with next and previous
 * buttons that step through the list using slide animations. Styled attributes set the text size,
 * the colour and whether stepping past either end wraps around. These are read before inflation
 * because the switcher's view factory uses them. Until setValues gets a list, the buttons change
 * nothing. The listener hears only about button-driven changes, not calls to setValues or
 * setSelectedIndex.
 */
package com.cyravel.melopuzzlegames.controls

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.cyravel.bestdogpuzzlegamesfree.R
import listeners.ValueChangedListener

class ValueSelector(private var context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    private var rootView: View
    private var nextButton: View
    private var previousButton: View

    private var textSize = 16f
    private var textColor = Color.BLACK
    private var wrapAround = false

    // Current selected index

    private var currentIndex = 0
    // Value changes listener

    private var valueChangedListener: ValueChangedListener? = null
    private var textSwitcher: TextSwitcher
    private var values: ArrayList<String>? = null

    init {
        // READ CUSTOM ATTRIBUTES
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ValueSelector, 0, 0)
        try {
            // The 16f initial size is always overwritten here, with a default of 14 px.
            textSize = attributes.getDimensionPixelSize(R.styleable.ValueSelector_textSize, 14).toFloat()
            textColor = attributes.getColor(R.styleable.ValueSelector_textColor, Color.BLACK)
            wrapAround = attributes.getBoolean(R.styleable.ValueSelector_wrapAround, false)
        } finally {
            attributes.recycle()
        }

        // Inflating with this as the root attaches the layout to the selector and returns the
        // selector itself.
        rootView = View.inflate(context, R.layout.value_selector, this)
        textSwitcher = rootView.findViewById(R.id.textSwitcher)
        textSwitcher.foregroundGravity = Gravity.CENTER
        // The factory builds the switcher's child views with the pixel size, colour and bold
        // all-caps style read above, so those fields must already be set here.
        textSwitcher.setFactory {
            val tv = TextView(context)
            tv.gravity = Gravity.CENTER
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            tv.isAllCaps = true
            tv.setTextColor(textColor)
            tv.typeface = Typeface.DEFAULT_BOLD
            tv
        }
        nextButton = rootView.findViewById(R.id.valueNextButton)
        previousButton = rootView.findViewById(R.id.valuePreviousButton)
        currentIndex = 0
        nextButton.setOnClickListener { showNext() }
        previousButton.setOnClickListener { showPrevious() }
    }

    /**
     * If the index is below the last one, it moves forward, shows the value, notifies and returns.
     * At the end it goes to 0 only with wrapAround, e.g. with 3 values at index 2. The animations
     * are set even when nothing changes.
     */
    private fun showNext() {
        val slideInLeftAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left)
        val slideOutRightAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right)

        textSwitcher.outAnimation = slideOutRightAnimation
        textSwitcher.inAnimation = slideInLeftAnimation

        values?.let {
            if (currentIndex < it.size - 1) {
                currentIndex++
                textSwitcher.setText(it[currentIndex])
                valueChangedListener?.onValueChanged()
                return
            }
        }

        values?.let {
            if (wrapAround) {
                currentIndex = 0
                textSwitcher.setText(it[currentIndex])
                valueChangedListener?.onValueChanged()
            }
        }
    }

    /**
     * Mirrors showNext: at index 0 with wrapAround it jumps to the last index, e.g. 2 for 3
     * values.
     */
    private fun showPrevious() {
        val slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_left)
        val slideOutRightAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)

        textSwitcher.outAnimation = slideInLeftAnimation
        textSwitcher.inAnimation = slideOutRightAnimation

        values?.let {
            if (currentIndex > 0) {
                currentIndex--
                textSwitcher.setText(it[currentIndex])
                valueChangedListener?.onValueChanged()
                return
            }
        }

        values?.let {
            if (wrapAround) {
                currentIndex = it.size - 1
                textSwitcher.setText(it[currentIndex])
                valueChangedListener?.onValueChanged()
            }
        }
    }

    /**
     * Needs values to be set and the index to lie in 0 until size. It changes the text without
     * animation and does not notify the listener.
     */
    fun setSelectedIndex(selectedIndex: Int) {
        this.currentIndex = selectedIndex
        textSwitcher.setCurrentText(values!![this.currentIndex])
    }

    val selectedIndex: Int
        get() = currentIndex

    /**
     * Reads the text of the switcher's visible child, so it gives what is shown rather than
     * looking up values.
     */
    val selectedValue: String
        get() = (textSwitcher.currentView as TextView).text as String

    /**
     * Returns the stored list itself, so changes to it show up in later steps.
     */
    val valuesList: ArrayList<String>?
        get() = values

    /**
     * A null list is ignored. A non-null list must be non-empty, because its first entry is shown
     * and selected at once without notifying the listener.
     */
    fun setValues(values: ArrayList<String>?) {
        if (values != null) {
            this.values = values
            // Each new list starts again at index 0, shown without animation.
            currentIndex = 0
            textSwitcher.setCurrentText(values[0])
        }
    }

    /**
     * Set the listener which will be informed, when values change. Only one listener is supported at a time
     */
    fun setValueChangedListener(valueChangedListener: ValueChangedListener) {
        this.valueChangedListener = valueChangedListener
    }

}
