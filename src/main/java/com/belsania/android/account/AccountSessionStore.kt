package com.belsania.android.account

import android.content.Context
import com.belsania.android.data.codec

/** The signed-in session, kept in private preferences so it survives a restart of the app. */
class AccountSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE)

    /** An unreadable stored session counts as none. */
    fun read(): AccountSession? = preferences.getString("session", null)
        ?.let { runCatching { codec.decodeFromString(AccountSession.serializer(), it) }.getOrNull() }

    fun save(session: AccountSession) {
        check(preferences.edit().putString("session", codec.encodeToString(AccountSession.serializer(), session)).commit()) { "登录状态保存失败" }
    }

    fun clear() {
        check(preferences.edit().remove("session").commit()) { "登录状态清除失败" }
    }
}
