package app.yxi

import androidx.compose.runtime.mutableStateOf
import app.yxi.ssh.HostStore
import app.yxi.ssh.KeyManager
import app.yxi.ui.devCardDiagnose
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DevModeTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val store = HostStore(app)
    private val keys = KeyManager(app)

    @After fun close() = server.close()

    private fun diagnose(withHost: Boolean): String = runBlocking {
        val running = mutableStateOf(false)
        val copied = mutableStateOf(true)
        val report = mutableStateOf("")
        devCardDiagnose(app, if (withHost) server.host else null, store, keys, "boom", running, copied, report)
        assertFalse(running.value || copied.value)
        report.value
    }

    @Test fun reportWalksThePathAndProbesPorts() {
        server.authorize(keys)
        store.save(server.host)
        val report = diagnose(true)
        // hosts: 1 follows from saving the server host just before, and UI error: boom comes from
        // the uiError passed in.
        for (step in listOf("✓ resolve 127.0.0.1", "✓ TCP 127.0.0.1:${server.host.port}", "✓ SSH banner", "SSH-2.0-", "✓ auth, key SHA256:", "port 127.0.0.1:2222", "UI error: boom", "hosts: 1")) {
            assertTrue("$step in\n$report", report.contains(step))
        }
        // The public key's base64 body must not appear in the report, only its fingerprint.
        assertFalse(report.contains(keys.publicKey().split(' ')[1]))
    }

    @Test fun authFailureIsNamedAndHostlessReportSaysSo() {
        val report = diagnose(true)
        assertTrue(report, report.contains("✓ SSH banner") && report.contains("✗ auth") && report.contains("Auth fail"))
        assertTrue(report, report.contains("port 127.0.0.1:8022"))
        assertEquals("(no hosts yet)", diagnose(false).lines()[1])
    }
}
