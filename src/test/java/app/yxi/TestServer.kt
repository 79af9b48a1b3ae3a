package app.yxi

import app.yxi.ssh.Host
import app.yxi.ssh.HostStore
import app.yxi.ssh.KeyManager
import app.yxi.ssh.SshSession
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.security.PublicKey
import java.util.concurrent.CopyOnWriteArrayList

/** The SSH/SFTP server of the tests and the launcher: Apache MINA sshd on 127.0.0.1, rooted in a temp folder,
 *  accepting only the keys put in [authorize]. */
class TestServer : AutoCloseable {
    val root: Path = Files.createTempDirectory("yxi-host")
    private val keys = CopyOnWriteArrayList<PublicKey>()
    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        port = 0
        keyPairProvider = SimpleGeneratorHostKeyProvider()
        setPublickeyAuthenticator { _, key, _ -> keys.any { KeyUtils.compareKeys(it, key) } }
        fileSystemFactory = VirtualFileSystemFactory(root)
        subsystemFactories = listOf(SftpSubsystemFactory())
        start()
    }
    val host get() = Host("test", "127.0.0.1", sshd.port, "me")

    /** The user's part: the app's public key goes into the server's authorized keys. */
    fun authorize(keys: KeyManager) {
        this.keys += AuthorizedKeyEntry.parseAuthorizedKeyEntry(keys.publicKey()).resolvePublicKey(null, PublicKeyEntryResolver.FAILING)
    }

    /** Authorizes the app's key and connects with it, as the app does. */
    fun connect(): SshSession {
        val keys = KeyManager(RuntimeEnvironment.getApplication())
        authorize(keys)
        return SshSession.connect(host, keys)
    }

    /** Writes [text] to [path] under the root, making its folders. */
    fun put(path: String, text: String): Path =
        root.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** Lays the root out as the user's machine: an update manifest with its package, and a notes.md holding a table. */
    fun layOut(versionCode: Int = 72) {
        put(".yxi/update/latest.json", """{"versionName": "0.9.28", "versionCode": $versionCode, "apk": "yxi-0.9.28.apk"}""")
        put(".yxi/update/yxi-0.9.28.apk", "PK")
        put("notes.md", "# Notes\n\n| Host | Port |\n| --- | --- |\n| alpha | 2201 |\n| beta | 2202 |\n")
    }

    override fun close() {
        sshd.stop(true)
        root.toFile().deleteRecursively()
    }
}

/** The user's part, done before MainActivity starts: lays the server out, saves its host, authorizes the app's key. */
class UserMachine : ExternalResource() {
    lateinit var server: TestServer

    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        server = TestServer().apply { layOut() }
        HostStore(app).save(server.host)
        server.authorize(KeyManager(app))
    }

    override fun after() = server.close()
}
