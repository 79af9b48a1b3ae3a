/*
 * Builds the report on the IO dispatcher, starting with a header of package, device and saved-host
 * count. Each path step goes through step, which times it and appends a ✓ or ✗ line. The first
 * failure clears the shared ok flag, after which later steps return null without running. The port
 * loop sits outside step, so it still reports after a failure as long as resolution gave an
 * address.
 */
package app.yxi.ui

import android.content.Context
import android.os.Build
import app.yxi.ssh.Host
import app.yxi.ssh.HostStore
import app.yxi.ssh.KeyManager
import app.yxi.ssh.SshSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

// 开发者卡片的连接诊断：解析地址 → 连 TCP → SSH 招呼 → 认证，再试同一 IP 上的几个端口。
// 报告一步一行，带耗时；不含密码、私钥，钥匙只写指纹。
object DevMode {
    private const val TIMEOUT_MS = 5_000
    /**
     * Probed after the path steps, leaving out the host's own port: with port 22, only 2222 and
     * 8022 are tried.
     */
    private val PROBE_PORTS = listOf(22, 2222, 8022)

    suspend fun diagnose(app: Context, host: Host?, store: HostStore, keys: KeyManager, uiError: String?): String =
        withContext(Dispatchers.IO) {
            val out = StringBuilder()
            fun line(s: String) = out.append(s).append('\n')
            line("${app.packageName} 0.9.27 (71) · ${Build.MODEL} / Android ${Build.VERSION.RELEASE} · hosts: ${store.all().size}")
            if (host == null) {
                line(t("（还没有主机）"))
                return@withContext out.toString()
            }
            line(t("测的是 ") + "${host.display} (${host.user}@${host.address}:${host.port})")
            if (uiError != null) line("UI error: $uiError")
            // 一步失败，后面的路径步骤就不走了；端口探测照走
            var ok = true
            fun ms(t0: Long) = "${(System.nanoTime() - t0) / 1_000_000} ms"
            fun <T> step(name: String, block: () -> T): T? {
                if (!ok) return null
                val t0 = System.nanoTime()
                return try {
                    block().also { line("✓ $name (${ms(t0)}): $it") }
                } catch (e: Exception) {
                    ok = false
                    line("✗ $name (${ms(t0)}): ${e.javaClass.simpleName}: ${e.message}")
                    null
                }
            }
            fun tcp(ip: InetAddress, port: Int) = Socket().apply { soTimeout = TIMEOUT_MS; connect(InetSocketAddress(ip, port), TIMEOUT_MS) }
            val ips = step("resolve ${host.address}") { InetAddress.getAllByName(host.address).toList() }
            // Only the first address is tried. ips is null only after a failed step, so ok is then
            // false and the ip!! steps are skipped.
            val ip = ips?.first()
            step("TCP ${ip?.hostAddress}:${host.port}") { tcp(ip!!, host.port).close().let { "open" } }
            // Reads the first line the server sends, e.g. SSH-2.0-…; a silent server ends in a 5 s
            // read timeout.
            step("SSH banner") { tcp(ip!!, host.port).use { it.getInputStream().bufferedReader().readLine() } }
            step("auth, key ${keys.fingerprint()}") { SshSession.connect(host, keys).close().let { "ok" } }
            if (ip != null) {
                for (port in PROBE_PORTS - host.port) {
                    val t0 = System.nanoTime()
                    // Any failure, timeouts included, counts as closed.
                    val state = runCatching { tcp(ip, port).close() }.fold({ "open" }, { "closed" })
                    line("  port ${ip.hostAddress}:$port $state (${ms(t0)})")
                }
            }
            out.toString()
        }
}
