/*
 * Submits tickets through ticketsCardSubmit against the test server and reads the JSON-lines file
 * straight from its root. A blank text must fail with a message and leave no file. Each real
 * submit returns Noted, clears the text and bumps reload once, so two submits leave it at 2.
 */
package app.yxi

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.yxi.agent.Tickets
import app.yxi.ui.ticketsCardSubmit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class TicketsTest {
    private val server = TestServer()

    @After fun close() = server.close()

    @Test fun submittedTicketsLandAsJsonLinesOnTheHost() = runBlocking {
        val ssh = server.connect()
        val file = server.root.resolve(".yxi/tickets.jsonl")
        val text = mutableStateOf("  ")
        val reload = mutableIntStateOf(0)
        assertEquals("Write something first", ticketsCardSubmit(ssh, text, reload).exceptionOrNull()?.message)
        // No file shows that the blank text was refused before anything was appended.
        assertFalse(Files.exists(file))

        for (msg in listOf("send lost", "scroll jumps")) {
            text.value = msg
            assertEquals("Noted", ticketsCardSubmit(ssh, text, reload).getOrThrow())
            assertEquals("", text.value)
        }
        assertEquals(2, reload.intValue)
        val lines = Files.readAllLines(file)
        assertEquals(listOf("send lost", "scroll jumps"), lines.map { JSONObject(it).getString("text") })
        // The version is stored as name(code) with no space.
        assertEquals("0.9.27(71)", JSONObject(lines[0]).getString("version"))
        // Tickets.list must give the lines back in file order.
        assertEquals(listOf("send lost", "scroll jumps"), Tickets.list(ssh).map { it.text })
        ssh.close()
    }
}
