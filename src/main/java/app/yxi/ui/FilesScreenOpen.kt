package app.yxi.ui

import androidx.compose.runtime.MutableState
import app.yxi.ssh.Sftp
import java.util.concurrent.CancellationException

// Directory-or-file open helper for the file browser.

/** Open `target` from the cwd bar: a directory becomes the working dir, anything
 *  else becomes the open file. Surfaces a status message on failure. */
internal suspend fun openTarget(
    sftp: Sftp?,
    target: String,
    dir: MutableState<String>,
    open: MutableState<String>,
    status: MutableState<String>,
) {
    sftp ?: return
    // runCatching also catches coroutine cancellation, so it is rethrown rather than shown as a
    // failed open.
    runCatching { sftp.realpath(target) }.onSuccess { abs ->
        if (sftp.isDir(abs)) dir.value = abs else open.value = abs
    }.onFailure { e ->
        if (e is CancellationException) throw e
        // Reports the target as typed, since resolving it failed.
        status.value = String.format(t("去不了 %s："), target) + Sftp.explain(e)
    }
}
