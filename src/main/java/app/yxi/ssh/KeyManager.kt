/*
 * Provides the app's one ed25519 key pair: it is created and written to two files under filesDir
 * on first use, then loaded from them. The lazy pair is what creates the files, so each public
 * method evaluates it before reading them. The companion's init points JSch's global config for
 * ed25519 and X25519 at BouncyCastle classes.
 */
package app.yxi.ssh

import android.content.Context
import com.jcraft.jsch.JSch
import com.jcraft.jsch.KeyPair
import java.io.File

/** App 自己的 ed25519 密钥：第一次用时生成，存在 App 的 files 目录里。 */
class KeyManager(context: Context) {
    private val prv = File(context.filesDir, "id_ed25519")
    private val pub = File(context.filesDir, "id_ed25519.pub")

    private val pair: KeyPair by lazy {
        val jsch = JSch()
        // If either file is missing, both are rewritten, with no passphrase on the private key.
        if (!prv.exists() || !pub.exists()) {
            val kp = KeyPair.genKeyPair(jsch, KeyPair.ED25519)
            kp.publicKeyComment = COMMENT
            prv.outputStream().use { kp.writeOpenSSHv1PrivateKey(it, null) }
            pub.outputStream().use { kp.writePublicKey(it, COMMENT) }
            kp.dispose()
        }
        KeyPair.load(jsch, prv.path, pub.path)
    }

    /** 贴进 authorized_keys 的那一行。 */
    fun publicKey(): String = pair.let { pub.readText().trim() }

    /** SHA256:… 形式的指纹，跟 ssh-keygen -lf 一样。 */
    fun fingerprint(): String = pair.fingerPrint

    /** 把这把钥匙交给 JSch 去认证。 */
    fun addTo(jsch: JSch) {
        // Forces the first-use generation; on a fresh install the files would not exist yet.
        pair
        jsch.addIdentity(COMMENT, prv.readBytes(), pub.readBytes(), null)
    }

    private companion object {
        const val COMMENT = "yxi@android"

        init {
            // ed25519 和 X25519 用 BouncyCastle：手机上没有 JDK 的 EdDSA 接口
            for (k in listOf("keypairgen.eddsa", "keypairgen_fromprivate.eddsa")) JSch.setConfig(k, "com.jcraft.jsch.bc.KeyPairGenEdDSA")
            JSch.setConfig("ssh-ed25519", "com.jcraft.jsch.bc.SignatureEd25519")
            JSch.setConfig("xdh", "com.jcraft.jsch.bc.XDH")
        }
    }
}
