/*
 * Tests the update check behind the settings screen against a local test server reached over SFTP
 * and, in one case, a local HTTP download page. A helper runs the check to completion with fresh
 * state holders and returns the result it stored. The SFTP manifest under ~/.yxi/update yields
 * Newer, Latest or Failed, while a newer APK linked on the page wins first. Update.page is shared
 * global state, so teardown clears it.
 */
package app.yxi

import androidx.compose.runtime.mutableStateOf
import app.yxi.agent.Update
import app.yxi.ssh.Sftp
import app.yxi.ssh.SshSession
import app.yxi.ui.settingsScreenCheck
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer()

    @After fun close() {
        // Clearing the global page URL keeps one test's setting from leaking into the next.
        Update.page = ""
        server.close()
    }

    /**
     * runBlocking waits for the check to finish, so the result read afterwards is final and the
     * checking flag must be back to false.
     */
    private fun check(ssh: SshSession?): Update.Result? = runBlocking {
        val result = mutableStateOf<Update.Result?>(null)
        val checking = mutableStateOf(false)
        settingsScreenCheck(server.host, checking, result, mutableStateOf<Sftp?>(null), ssh)
        assertEquals(false, checking.value)
        result.value
    }

    @Test fun checkReadsTheManifestOverSftp() {
        val ssh = server.connect()
        assertEquals(Update.Result.Failed("No update package on this host (can't read ~/.yxi/update/latest.json)"), check(ssh))
        server.layOut(versionCode = 72)
        assertEquals(Update.Result.Newer("0.9.28", 72, "~/.yxi/update/yxi-0.9.28.apk"), check(ssh))
        server.layOut(versionCode = 71)
        assertEquals(Update.Result.Latest("0.9.28"), check(ssh))
        server.put(".yxi/update/latest.json", """{"versionName": "0.9.30", "versionCode": 74, "apk": "gone.apk"}""")
        assertEquals(Update.Result.Failed("Manifest claims 0.9.30, but the file isn't there (~/.yxi/update/gone.apk)"), check(ssh))
        server.put(".yxi/update/latest.json", "[]")
        assertEquals(Update.Result.Failed("Malformed update manifest"), check(ssh))
        ssh.close()
        assertEquals(Update.Result.Failed("Can't reach test — check didn't run"), check(null))
    }

    @Test fun aNewerPackageOnThePublicPageWinsBeforeSftp() {
        // The expected result takes the files/ link even though the old/ link carries a higher
        // code.
        var html = """<a href="files/yxi-0.9.29-73.apk">new</a> <a href="old/yxi-0.9.30-99.apk">old</a>"""
        // Port 0 lets the OS choose a free port, which is read back from http.address.port.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex -> val b = html.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
        http.start()
        try {
            Update.page = "http://127.0.0.1:${http.address.port}/download/"
            server.layOut(versionCode = 71)
            val ssh = server.connect()
            // The APK's location is the href resolved against the page URL.
            assertEquals(Update.Result.Newer("0.9.29", 73, "${Update.page}files/yxi-0.9.29-73.apk"), check(ssh))
            // The page's Latest gives way to what SFTP finds.
            html = """<a href="yxi-0.9.27-71.apk">x</a>"""
            assertEquals(Update.Result.Latest("0.9.28"), check(ssh))
            html = "<p>nothing</p>"
            // With no session, the page's failure is reported rather than the unreachable-host
            // message.
            assertEquals(Update.Result.Failed("No APK on the download page"), check(null))
            ssh.close()
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            http.stop(0)
        }
    }
}
