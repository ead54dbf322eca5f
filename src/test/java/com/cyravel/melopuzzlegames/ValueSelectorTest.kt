/*
 * Tests the ValueSelector control built from an attribute set. Its previous and next buttons
 * either stop at the ends or wrap, the change listener counts only real moves, and the textColor
 * and textSize attributes style the shown text.
 */
package com.cyravel.melopuzzlegames

import android.graphics.Color
import android.widget.TextSwitcher
import android.widget.TextView
import com.cyravel.bestdogpuzzlegamesfree.R
import com.cyravel.melopuzzlegames.controls.ValueSelector
import listeners.ValueChangedListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ValueSelectorTest {
    /**
     * Shared by every selector made in one test; JUnit creates a new instance for each test, so it
     * starts at 0.
     */
    private var changes = 0

    /**
     * wrapAround comes from the argument, while the red text and the 30 px size are fixed.
     */
    private fun selector(wrap: Boolean) = ValueSelector(RuntimeEnvironment.getApplication(),
        Robolectric.buildAttributeSet().addAttribute(R.attr.wrapAround, "$wrap")
            .addAttribute(R.attr.textColor, "#ff0000").addAttribute(R.attr.textSize, "30px").build()).apply {
        setValues(arrayListOf("a", "b"))
        setValueChangedListener(object : ValueChangedListener { override fun onValueChanged() { changes++ } })
    }

    /**
     * Clicks the button the given number of times, then returns the value and index.
     */
    private fun ValueSelector.press(id: Int, times: Int = 1): Pair<String, Int> {
        repeat(times) { findViewById<android.view.View>(id).performClick() }
        return selectedValue to selectedIndex
    }

    /** Without wrapAround both ends stop silently, also after new values; with it next and previous wrap and notify. */
    @Test fun endsStopOrWrap() {
        val s = selector(false)
        assertEquals("a" to 0, s.press(R.id.valuePreviousButton))
        // Two nexts from a: the first moves to b and notifies, and the second hits the end
        // silently, so there is one change.
        assertEquals("b" to 1, s.press(R.id.valueNextButton, 2))
        assertEquals(1, changes)
        s.setValues(arrayListOf("c"))
        // New values reset the index to 0, and next on a one-item list stays put.
        assertEquals("c" to 0, s.press(R.id.valueNextButton))
        // Reset so that only the wrapping selector's notifications are counted.
        changes = 0
        val w = selector(true)
        // Previous from index 0 wraps to the last value.
        assertEquals("b" to 1, w.press(R.id.valuePreviousButton))
        assertEquals("a" to 0, w.press(R.id.valueNextButton))
        assertEquals(2, changes)
    }

    /** The textColor and textSize attributes style the shown text. */
    @Test fun attributesStyleText() {
        val tv = selector(false).findViewById<TextSwitcher>(R.id.textSwitcher).currentView as TextView
        // textSize reports pixels, matching the 30px attribute.
        assertEquals(30f, tv.textSize)
        assertEquals(Color.RED, tv.currentTextColor)
    }
}
