/*
 * Checks for updates and writes one outcome to result, keeping checking true meanwhile. The public
 * query runs first, and a Newer answer returns at once. Otherwise the SFTP check decides, and the
 * public answer is used when SFTP cannot open or its check fails. The Sftp opened here is saved to
 * sftpState for reuse.
 */
package app.yxi.ui

import androidx.compose.runtime.MutableState

import app.yxi.agent.Update
import app.yxi.ssh.Host
import app.yxi.ssh.Sftp
import app.yxi.ssh.SshSession

import java.util.concurrent.CancellationException

// 说明：点「查更新」这条路径。sftp 复用状态由调用处传 [MutableState]。
// 先问公屏，拿到新版就直接亮；连不上 SFTP 就报公屏结果或连不上；
// 否则再经 SFTP 查一遍，查挂了且公屏有结果就用公屏的。
suspend fun settingsScreenCheck(
    host: Host?,
    checking: MutableState<Boolean>,
    result: MutableState<Update.Result?>,
    sftpState: MutableState<Sftp?>,
    ssh: SshSession?,
) {
    checking.value = true
    result.value = null
    // 优先复用现成 sftp，没有就现开；开不了就当 null。
    var s: Sftp? = sftpState.value
    if (s == null) {
        s = try { ssh?.openSftp() } catch (_: Throwable) { null }
    }
    sftpState.value = s
    // 问一下公屏；拿不到就当 null，取消则上抛。
    val pub: Update.Result? = try {
        Update.publicVerbose(71)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops rather than counting as no public answer.
        throw e
    } catch (_: Throwable) {
        null
    }
    // 公屏拿到 Newer 就先给，不管 SFTP 连没连上。
    if (pub is Update.Result.Newer) {
        result.value = pub
        checking.value = false
        return
    }
    if (s == null) {
        // 连不上 SFTP：有公屏结果就报它，没有就报连不上。
        if (pub == null) result.value = Update.Result.Failed(t("连不上 %s，没查成").format(host?.display))
        else result.value = pub
        checking.value = false
        return
    }
    // 经 SFTP 查更新；出错给 Failed，取消则上抛。
    var res: Update.Result = try {
        Update.checkVerbose(s, 71)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Update.Result.Failed(t("查的时候出错：%s").format(e.message))
    }
    // SFTP 这边失败而公屏有结果时，用公屏的。
    if (res is Update.Result.Failed && pub != null) res = pub
    result.value = res
    checking.value = false
}
