/*
 * Runs DevMode.diagnose and reports through caller-owned states: running brackets the call, copied
 * is cleared, and report takes the text.
 */
package app.yxi.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import app.yxi.ssh.Host
import app.yxi.ssh.HostStore
import app.yxi.ssh.KeyManager

// 说明：跑一遍 [DevMode.diagnose] 拿诊断文本。
// running 置 true/false 标这一段，copied 复位，report 接着渲染。
suspend fun devCardDiagnose(
    app: Context,
    host: Host?,
    store: HostStore,
    keys: KeyManager,
    uiError: String?,
    running: MutableState<Boolean>,
    copied: MutableState<Boolean>,
    report: MutableState<String>,
) {
    running.value = true
    // Cleared first so a copied mark from the old report is not shown with the new one.
    copied.value = false
    report.value = DevMode.diagnose(app, host, store, keys, uiError)
    running.value = false
}
