/*
 * Drives openTarget against the test server, whose SFTP home is its root /. Folders land in dir
 * and files in open; a missing path sets only status, while dir and open keep their last values.
 */
package app.yxi

import androidx.compose.runtime.mutableStateOf
import app.yxi.ui.openTarget
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val server = TestServer()

    @After fun close() = server.close()

    @Test fun openTargetTakesFoldersAsDirFilesAsOpenAndReportsMissingOnes() = runBlocking {
        server.put("sub/a.txt", "hi")
        val ssh = server.connect()
        val sftp = ssh.openSftp()
        val dir = mutableStateOf("")
        val open = mutableStateOf("")
        val status = mutableStateOf("")
        openTarget(sftp, "/sub", dir, open, status)
        assertEquals("/sub", dir.value)
        // Cleared so the next check proves that ~/sub sets dir by itself.
        dir.value = ""
        openTarget(sftp, "~/sub", dir, open, status)
        assertEquals("/sub", dir.value)
        openTarget(sftp, "~/sub/a.txt", dir, open, status)
        assertEquals("/sub/a.txt", open.value)
        assertEquals("hi", sftp.read(open.value))
        openTarget(sftp, "~/nope", dir, open, status)
        assertEquals("/sub" to "/sub/a.txt", dir.value to open.value)
        // The message quotes the path as typed, before ~ expansion.
        assertEquals("Can't go to ~/nope: No such file or directory", status.value)
        ssh.close()
    }
}
