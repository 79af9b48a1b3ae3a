/*
 * Keeps saved hosts as a JSON array string under one SharedPreferences key; all parses it back and
 * save rewrites the whole array.
 */
package app.yxi.ssh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** 存下的主机，以 JSON 放在 SharedPreferences 里。 */
class HostStore(context: Context) {
    private val prefs = context.getSharedPreferences("hosts", Context.MODE_PRIVATE)

    fun all(): List<Host> {
        val arr = JSONArray(prefs.getString("hosts", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Entries without a port fall back to 22; any other missing field throws.
            Host(o.getString("name"), o.getString("address"), o.optInt("port", 22), o.getString("user"))
        }
    }

    /** 同样的一台只留一份，新存的排最后。 */
    fun save(host: Host) {
        val arr = JSONArray()
        // Data-class equality drops an entry equal in all four fields before appending, so
        // re-saving a host moves it to the end, while a host differing only in name is kept twice.
        for (h in all().filter { it != host } + host) {
            arr.put(JSONObject().put("name", h.name).put("address", h.address).put("port", h.port).put("user", h.user))
        }
        prefs.edit().putString("hosts", arr.toString()).apply()
    }
}
