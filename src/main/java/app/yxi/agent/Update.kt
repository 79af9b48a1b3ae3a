/*
 * Looks for a newer app build in two places: a public download page fetched over HTTP, and a
 * manifest plus package on the connected machine read over SFTP. Both paths end in compare against
 * the caller's versionCode. Reading and parsing problems come back as Failed messages instead of
 * exceptions.
 */
package app.yxi.agent

import app.yxi.ssh.Sftp
import app.yxi.ui.t
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** 查新版本：先看公开下载页，再看这台机器 ~/.yxi/update 里的 latest.json。都是阻塞调用。 */
object Update {
    /** 公开下载页的地址；空就不问。 */
    @Volatile var page: String = ""

    private const val DIR = "~/.yxi/update"

    sealed class Result {
        /** [apk]：包在哪儿（机器上的路径或下载地址）。 */
        data class Newer(val versionName: String, val versionCode: Int, val apk: String) : Result()
        data class Latest(val versionName: String) : Result()
        data class Failed(val message: String) : Result()
    }

    /**
     * Only a strictly higher code counts as newer: found 72 against installed 71 gives Newer,
     * while 71 gives Latest.
     */
    private fun compare(name: String, code: Int, apk: String, versionCode: Int): Result =
        if (code > versionCode) Result.Newer(name, code, apk) else Result.Latest(name)

    /** latest.json：{"versionName": "0.9.28", "versionCode": 72, "apk": "同目录下的包名"}。 */
    fun checkVerbose(sftp: Sftp, versionCode: Int): Result {
        val text = try {
            sftp.read("$DIR/latest.json")
        } catch (_: Exception) {
            return Result.Failed(t("这台机器上没放更新包（%s/latest.json 读不到）").format(DIR))
        }
        val (name, code, apk) = try {
            JSONObject(text).run { Triple(getString("versionName"), getInt("versionCode"), getString("apk")) }
        } catch (_: JSONException) {
            return Result.Failed(t("更新清单格式不对"))
        }
        val path = "$DIR/$apk"
        // Sftp.realpath also stats the path, so a manifest naming a missing package fails here;
        // the apk location passed on is the ~ path.
        if (runCatching { sftp.realpath(path) }.isFailure) {
            return Result.Failed(t("清单说有 %s，但包不在（%s）").format(name, path))
        }
        return compare(name, code, path, versionCode)
    }

    /** 下载页上第一个 …-<versionName>-<versionCode>.apk 链接就是最新的包；没配下载页返回 null。 */
    fun publicVerbose(versionCode: Int): Result? {
        if (page.isEmpty()) return null
        val body = try {
            val conn = URL(page).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            try { conn.inputStream.use { it.readBytes().decodeToString() } } finally { conn.disconnect() }
        } catch (e: IOException) {
            return Result.Failed(t("连不上下载页：%s").format(e.message ?: e.toString()))
        }
        if (body.isBlank()) return Result.Failed(t("下载页没返回内容"))
        // For href="/dl/yxi-0.9.28-72.apk" the groups are the whole link, 0.9.28 and 72: the name
        // is the dash-free part before the last -digits.
        val m = Regex("""href\s*=\s*["']([^"']*-([^-/"']+)-(\d+)\.apk)["']""").find(body)
            ?: return Result.Failed(t("下载页上没有安装包"))
        val (href, name, code) = m.destructured
        return compare(name, code.toInt(), URL(URL(page), href).toString(), versionCode)
    }
}
