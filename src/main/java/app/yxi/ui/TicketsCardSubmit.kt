/*
 * Checks the trimmed text, builds a ticket stamped with Unix seconds, build strings and device
 * model, and hands it to Tickets.add, whose null return means success.
 */
package app.yxi.ui

import android.os.Build

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.yxi.agent.Tickets
import app.yxi.ssh.SshSession

// 说明：提交一条工单。内容为空直接失败；写入成功则清空输入并让列表重载，
// 失败把 [Tickets.add] 返回的错误信息包成异常放进 Result。
suspend fun ticketsCardSubmit(ssh: SshSession, text: MutableState<String>, reload: MutableIntState): Result<String> {
    val msg = text.value.trim()
    if (msg.isBlank()) return Result.failure(RuntimeException(t("先写点什么")))
    // Integer division drops the milliseconds, e.g. 1700000000123 becomes 1700000000.
    val nowSec = System.currentTimeMillis() / 1000L
    val ticket = Tickets.Ticket(
        nowSec,
        msg,
        String.format("%s(%d)", "0.9.27", 71),
        Build.MODEL + " / Android " + Build.VERSION.RELEASE,
    )
    val err = Tickets.add(ssh, ticket)
    return if (err == null) {
        text.value = ""
        // Incremented so any observer keyed on this counter reloads the list.
        reload.intValue++
        Result.success(t("记下了"))
    } else Result.failure(RuntimeException(err))
}
