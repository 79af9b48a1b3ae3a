/*
 * Wraps one JSch SFTP channel and passes every path through expand. append creates missing parent
 * folders, deepest last, before writing in append mode. explain maps two SFTP error codes to short
 * messages and passes others through.
 */
package app.yxi.ssh

import app.yxi.ui.t
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.SftpException

/** SFTP 通道的薄封装；路径开头的 ~ 换成 SFTP 的 home（服务器和 JSch 都不展开它）。 */
class Sftp(private val ch: ChannelSftp) {
    /**
     * With home /home/me, ~/a gives /home/me/a and ~ gives /home/me; with home / the trim leaves
     * an empty string, so ~ gives /.
     */
    private fun expand(path: String): String =
        if (path == "~" || path.startsWith("~/")) (ch.home.trimEnd('/') + path.substring(1)).ifEmpty { "/" } else path

    /** 绝对路径；不存在就报 SSH_FX_NO_SUCH_FILE，跟 OpenSSH 的 realpath 一样（有的服务器不查，这里 stat 一下）。 */
    fun realpath(path: String): String {
        val abs = ch.realpath(expand(path))
        ch.stat(abs)
        return abs
    }

    fun isDir(path: String): Boolean = ch.stat(expand(path)).isDir

    fun read(path: String): String = ch.get(expand(path)).use { it.readBytes().decodeToString() }

    /** 追加到文件末尾；文件和目录没有就建。 */
    fun append(path: String, text: String) {
        val p = expand(path)
        // For /a/b/f the parent is /a/b; a name without a slash gives an empty parent, which
        // mkdirs skips.
        mkdirs(p.substringBeforeLast('/', ""))
        ch.put(text.byteInputStream(), p, ChannelSftp.APPEND)
    }

    private fun mkdirs(dir: String) {
        if (dir.isEmpty() || runCatching { ch.stat(dir) }.isSuccess) return
        mkdirs(dir.substringBeforeLast('/', ""))
        ch.mkdir(dir)
    }

    fun close() = ch.disconnect()

    companion object {
        fun explain(e: Throwable): String = when ((e as? SftpException)?.id) {
            ChannelSftp.SSH_FX_NO_SUCH_FILE -> t("没有这个文件或目录")
            ChannelSftp.SSH_FX_PERMISSION_DENIED -> t("没有权限")
            else -> e.message ?: e.toString()
        }
    }
}
