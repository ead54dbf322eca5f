package app.drag

import android.content.Context

/**
 * The app's SharedPreferences store: one file for the settings and counters, one for the best
 * times and unlock flags. Values keep their own type, so a value written as an Int reads back as
 * an Int.
 */
object ConsentStore {

    fun readValue(context: Context, file: String, key: String, default: Any?): Any? {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).all[key] ?: default
    }

    fun writeValue(context: Context, file: String, key: String, value: Any) {
        val editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /**
     * Whether the key holds a value of any type.
     */
    fun contains(context: Context, file: String, key: String): Boolean {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).contains(key)
    }

    fun clear(context: Context, file: String) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun settingsFile(): String = "puzzle_settings"

    fun puzzleFile(): String = "puzzle_progress"

    fun rateKey(): String = "rated"

    fun timeKey(): String = "show_timer"

    fun rotateKey(): String = "rotate"

    fun numbersKey(): String = "numbers"

    fun soundKey(): String = "sound"

    fun piecesKey(): String = "pieces"

    fun starsKey(): String = "stars"

    fun puzzleTypeKey(): String = "puzzle_type"

    fun counterKey(): String = "back_counter"

    fun puzzleCountKey(): String = "puzzle_count"

    fun showGdprKey(): String = "show_gdpr"

    fun animationsKey(): String = "animations"

    fun answerKeyPrefix(): String = "unlocked"

    fun categoryKey(): String = "category"

    fun levelKey(): String = "level"
}
