/*
 * Installs a verified update APK through PackageInstaller: a session gets the file and is
 * committed with a status PendingIntent to UpdateInstallReceiver. While the session runs, its id
 * stays under "installer_session" in the "suibo_updates" preferences, which UpdateController's
 * listener watches; the receiver removes it when the install ends and writes "install_error" first
 * when it fails.
 */
package cn.belnevex.suibo.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

object UpdateInstaller {
    internal const val PREFS = "suibo_updates"
    internal const val SESSION_KEY = "installer_session"
    internal const val ERROR_KEY = "install_error"

    fun install(context: Context, file: File, info: UpdateInfo) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(info.size)
        }
        val sessionId = installer.createSession(params)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putInt(SESSION_KEY, sessionId).commit()
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
                val status = Intent(context, UpdateInstallReceiver::class.java).setPackage(context.packageName)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags).intentSender)
            }
        } catch (error: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            prefs.edit().remove(SESSION_KEY).commit()
            throw error
        }
    }
}

/** Receives PackageInstaller's status for the session that UpdateInstaller committed. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences(UpdateInstaller.PREFS, Context.MODE_PRIVATE)
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> prefs.edit().remove(UpdateInstaller.SESSION_KEY).apply()
            else -> {
                val message = when (status) {
                    PackageInstaller.STATUS_FAILURE_ABORTED -> "安装已取消"
                    PackageInstaller.STATUS_FAILURE_STORAGE -> "存储空间不足，安装失败"
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT -> "安装包与当前版本冲突，安装失败"
                    else -> "安装失败，请稍后重试"
                }
                prefs.edit().putString(UpdateInstaller.ERROR_KEY, message).commit()
                prefs.edit().remove(UpdateInstaller.SESSION_KEY).commit()
            }
        }
    }
}
