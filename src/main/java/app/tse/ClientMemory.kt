package app.tse

import android.content.Context
import org.json.JSONArray

/**
 * The client ids remembered per TSE serial, kept in the app's SharedPreferences so that they
 * outlive the process. Each list is newest first.
 */
class ClientMemory(private val context: () -> Context) : SettingsStore {
    private val preferences get() = context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override fun getList(key: String): List<String> {
        val array = JSONArray(preferences.getString(key, null) ?: return emptyList())
        return List(array.length()) { array.getString(it) }
    }

    /** Remembers [value] as the newest entry; an older copy of it is dropped. */
    override fun put(key: String, value: String) = save(key, listOf(value) + (getList(key) - value))

    /** Replaces the newest entry with [value]. */
    override fun update(key: String, value: String) = save(key, listOf(value) + (getList(key).drop(1) - value))

    private fun save(key: String, values: List<String>) {
        preferences.edit().putString(key, JSONArray(values).toString()).apply()
    }

    private companion object {
        const val PREFERENCES = "app.tse.clients"
    }
}
