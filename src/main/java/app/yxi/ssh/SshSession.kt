/*
 * Opens a JSch session that offers only public-key auth with the app's key, and hands out SFTP
 * channels over it. connect and each channel connect wait up to 15 seconds, and each Sftp is
 * closed on its own.
 */
package app.yxi.ssh

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Session

/** 一条用 App 密钥认证的 SSH 连接。都是阻塞调用，别放主线程。 */
class SshSession private constructor(private val session: Session) {
    fun openSftp(): Sftp {
        val ch = session.openChannel("sftp") as ChannelSftp
        ch.connect(TIMEOUT_MS)
        return Sftp(ch)
    }

    fun close() = session.disconnect()

    companion object {
        private const val TIMEOUT_MS = 15_000

        fun connect(host: Host, keys: KeyManager): SshSession {
            val jsch = JSch()
            keys.addTo(jsch)
            val s = jsch.getSession(host.user, host.address, host.port)
            s.setConfig("StrictHostKeyChecking", "no")
            s.setConfig("PreferredAuthentications", "publickey")
            s.connect(TIMEOUT_MS)
            return SshSession(s)
        }
    }
}
