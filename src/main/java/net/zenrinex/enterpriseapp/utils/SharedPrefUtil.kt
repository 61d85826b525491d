/*
 * Saves and reads a token, a should-clear flag and a shown count in one private SharedPreferences
 * file named by PREFS. Each setter writes with apply(), which updates the in-memory copy at once
 * and the disk in the background, so a getter called right after sees the new value.
 */
package net.zenrinex.enterpriseapp.utils

import android.content.Context

const val PREFS = "com.zenrinex.enterpriseapp.prefs"
const val TOKEN = "token"
const val SHOULD_CLEAR = "should_clear"
const val TIMES_SHOWED = "times_showed"

fun updateTokenLocally(context: Context, token: String){
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putString(TOKEN, token)
    editor.apply()
}

fun getLocalToken(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // Kotlin treats getString as possibly null here, so the elvis turns a missing token into an
    // empty string.
    return prefs.getString(TOKEN, "") ?: ""
}

fun setCacheStatus(context: Context, shouldClear: Boolean){
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putBoolean(SHOULD_CLEAR, shouldClear)
    editor.apply()
}

fun getCacheStatus(context: Context): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getBoolean(SHOULD_CLEAR, false)
}

fun setTimesShowed(context: Context, noTimes: Int){
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    editor.putInt(TIMES_SHOWED, noTimes)
    editor.apply()
}

fun getTimesShowed(context: Context): Int {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return prefs.getInt(TIMES_SHOWED, 0)
}
