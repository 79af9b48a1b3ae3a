/*
 * Keeps feedback tickets as one JSON object per line in a file on the connected server. add
 * serializes a Ticket and appends it with a trailing newline, and list reads the whole file and
 * parses it back. Each call opens and closes its own SFTP channel.
 */
package app.yxi.agent

import app.yxi.ssh.Sftp
import app.yxi.ssh.SshSession
import app.yxi.ui.t
import com.jcraft.jsch.SftpException
import org.json.JSONObject

/** 工单：一行一条 JSON，存在这台服务器的 ~/.yxi/tickets.jsonl 里。 */
object Tickets {
    private const val FILE = "~/.yxi/tickets.jsonl"

    data class Ticket(val ts: Long, val text: String, val version: String, val device: String)

    /** 成功返回 null，否则返回原因。 */
    fun add(ssh: SshSession, ticket: Ticket): String? {
        val sftp = try { ssh.openSftp() } catch (_: Exception) { return t("开不了 SFTP 通道") }
        val line = JSONObject().put("ts", ticket.ts).put("text", ticket.text)
            .put("version", ticket.version).put("device", ticket.device).toString()
        return try {
            sftp.append(FILE, line + "\n")
            null
        } catch (e: Exception) {
            Sftp.explain(e)
        } finally {
            sftp.close()
        }
    }

    /** 还没有文件就是一条都没有。 */
    fun list(ssh: SshSession): List<Ticket> {
        val sftp = ssh.openSftp()
        // Any SftpException on read, including a missing file, gives empty text and so an empty
        // list.
        val text = try { sftp.read(FILE) } catch (_: SftpException) { "" } finally { sftp.close() }
        // Skips blank lines, such as the one after the final newline.
        return text.lines().filter { it.isNotBlank() }.map {
            val o = JSONObject(it)
            Ticket(o.getLong("ts"), o.getString("text"), o.getString("version"), o.getString("device"))
        }
    }
}
