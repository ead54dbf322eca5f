/*
 * Declares a single no-argument callback. Implementers are told that a value changed, but nothing
 * about the change is passed along.
 */
package listeners

interface ValueChangedListener {
    fun onValueChanged()
}
