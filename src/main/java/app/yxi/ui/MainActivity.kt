/*
 * Builds the single Compose screen for the first saved host. Main connects once on the IO
 * dispatcher and keeps the session in state. Until then only the title, a status or error line and
 * the developer card show; once connected, the files, settings and tickets cards share that
 * session. Each card starts its blocking work on Dispatchers.IO from a remembered scope and writes
 * results into Compose state, which redraws the card.
 */
package app.yxi.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import app.yxi.agent.Tickets
import app.yxi.agent.Update
import app.yxi.ssh.Host
import app.yxi.ssh.HostStore
import app.yxi.ssh.KeyManager
import app.yxi.ssh.Sftp
import app.yxi.ssh.SshSession
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.m3.Markdown
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 入口：取第一台存下的主机，用 App 的密钥连上，一屏排开文件、设置、工单、开发者四块。
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = HostStore(this)
        val keys = KeyManager(this)
        // With no saved host, Main shows the add-a-host hint and never connects.
        val host = store.all().firstOrNull()
        setContent { MaterialTheme { Surface(Modifier.fillMaxSize()) { Main(host, store, keys) } } }
    }
}

@Composable
private fun Main(host: Host?, store: HostStore, keys: KeyManager) {
    if (host == null) {
        Column(Modifier.padding(24.dp)) {
            Text(t("还没有主机"), style = MaterialTheme.typography.titleLarge)
            Text(t("去「主机」那一栏加一台"))
        }
        return
    }
    var ssh by remember { mutableStateOf<SshSession?>(null) }
    var uiError by remember { mutableStateOf<String?>(null) }
    // Keyed on host, so there is one attempt per host. A failure leaves ssh null and fills
    // uiError, which the developer report also shows.
    LaunchedEffect(host) {
        try {
            ssh = withContext(Dispatchers.IO) { SshSession.connect(host, keys) }
        } catch (e: Exception) {
            uiError = t("连不上 %s：%s\n检查 IP、端口，以及服务器是否开着。").format(host.display, e.message)
        }
    }
    // Read once so the checks below and the dispose key see the same session.
    val s = ssh
    // When s changes or Main leaves composition, the previous session is disconnected; disposing
    // the initial null does nothing.
    DisposableEffect(s) { onDispose { s?.close() } }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(host.display, style = MaterialTheme.typography.titleLarge)
        uiError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (s == null && uiError == null) Text(t("连接中…"))
        if (s != null) {
            FilesScreen(s)
            SettingsScreen(host, s)
            TicketsCard(s)
        }
        // Shown even when connecting failed, so the failure can be diagnosed from here.
        DevCard(host, store, keys, uiError)
    }
}

/**
 * Titled card with its content in a spaced column; every card on the screen uses it.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Opens its own SFTP channel on the session, left null if that fails. Go hands dir, open and
 * status as state holders to openTarget, which per FilesTest fills dir for folders, open for files
 * and status for errors.
 */
@Composable
fun FilesScreen(ssh: SshSession) {
    val scope = rememberCoroutineScope()
    var sftp by remember { mutableStateOf<Sftp?>(null) }
    LaunchedEffect(ssh) { sftp = withContext(Dispatchers.IO) { runCatching { ssh.openSftp() }.getOrNull() } }
    var target by remember { mutableStateOf("") }
    // Kept as MutableState rather than delegated, so openTarget can write them from its coroutine.
    val dir = remember { mutableStateOf("") }
    val open = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    var body by remember { mutableStateOf("") }
    // Rereads the body whenever the open path changes. Before the channel is open nothing is read,
    // and a read error becomes the body text.
    LaunchedEffect(open.value) {
        val s = sftp ?: return@LaunchedEffect
        if (open.value.isNotEmpty()) body = withContext(Dispatchers.IO) { runCatching { s.read(open.value) }.getOrElse { Sftp.explain(it) } }
    }
    Section(t("文件")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                target, { target = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(t("去哪儿")) }, placeholder = { Text(t("/opt/workspace 或 ~/src")) },
            )
            // Runs on IO because openTarget makes blocking SFTP calls; sftp may still be null if
            // the channel is not open yet.
            Button(onClick = { scope.launch(Dispatchers.IO) { openTarget(sftp, target, dir, open, status) } }) { Text(t("去")) }
        }
        if (dir.value.isNotEmpty()) Text(dir.value, fontFamily = FontFamily.Monospace)
        if (status.value.isNotEmpty()) Text(status.value, color = MaterialTheme.colorScheme.error)
        if (open.value.isNotEmpty()) {
            Text(open.value, style = MaterialTheme.typography.labelLarge)
            // Only .md files render as Markdown, with their tables through MarkdownScrollTable;
            // everything else shows as monospace text.
            if (open.value.endsWith(".md")) {
                Markdown(body, components = markdownComponents(table = { MarkdownScrollTable(it) }))
            } else {
                Text(body, fontFamily = FontFamily.Monospace)
            }
        }
    }
}

/**
 * checking disables the button while settingsScreenCheck runs. result keeps the last
 * Update.Result, null before any check, and picks one of the lines below.
 */
@Composable
fun SettingsScreen(host: Host?, ssh: SshSession?) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Update.Result?>(null) }
    val sftp = remember { mutableStateOf<Sftp?>(null) }
    Section(t("设置")) {
        Button(
            onClick = { scope.launch(Dispatchers.IO) { settingsScreenCheck(host, checking, result, sftp, ssh) } },
            enabled = !checking.value,
        ) { Text(if (checking.value) t("查着…") else t("检查更新")) }
        when (val r = result.value) {
            is Update.Result.Newer -> Text(t("有新版本 %s · %s").format(r.versionName, r.apk))
            is Update.Result.Latest -> Text(t("✓ 已是最新（服务器上就是 %s）").format(r.versionName))
            is Update.Result.Failed -> Text(t("✗ 没查到：%s").format(r.message))
            null -> {}
        }
    }
}

/**
 * reload is a counter: per TicketsTest, ticketsCardSubmit bumps it once per saved ticket, which
 * reruns the effect that recounts the tickets on the server.
 */
@Composable
fun TicketsCard(ssh: SshSession) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val reload = remember { mutableIntStateOf(0) }
    var message by remember { mutableStateOf("") }
    var count by remember { mutableStateOf<Int?>(null) }
    // If listing fails, count stays null and the count line is hidden.
    LaunchedEffect(reload.intValue) { count = withContext(Dispatchers.IO) { runCatching { Tickets.list(ssh).size }.getOrNull() } }
    Section(t("工单中心")) {
        OutlinedTextField(
            text.value, { text.value = it }, Modifier.fillMaxWidth(),
            placeholder = { Text(t("比如：点了发送切出去，消息没发出去")) },
        )
        Button(onClick = {
            scope.launch(Dispatchers.IO) { message = ticketsCardSubmit(ssh, text, reload).fold({ it }, { it.message.orEmpty() }) }
        }) { Text(t("提一条")) }
        if (message.isNotEmpty()) Text(message)
        count?.let { Text(t("已提 %d 条").format(it)) }
    }
}

/**
 * The application context feeds both the diagnosis and the clipboard.
 */
@Composable
fun DevCard(host: Host?, store: HostStore, keys: KeyManager, uiError: String?) {
    val app = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val running = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val report = remember { mutableStateOf("") }
    Section(t("开发者")) {
        Button(
            onClick = { scope.launch { devCardDiagnose(app, host, store, keys, uiError, running, copied, report) } },
            enabled = !running.value,
        ) { Text(t("诊断连接、复制报告")) }
        if (running.value) Text(t("测着…（约 30 秒）"))
        if (report.value.isNotEmpty()) {
            Text(report.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clip.setPrimaryClip(ClipData.newPlainText("yxi", report.value))
                    copied.value = true
                }) { Text(t("复制整段")) }
                if (copied.value) Text(t("已复制"))
            }
        }
    }
}
