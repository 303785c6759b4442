/*
 * Runs the app's self-update cycle: a daily or manual manifest check, a resumable background
 * download with throttled progress, then verification and handoff to the installer, all exposed
 * through one Compose state. Blocking work runs on a single worker thread. Results return to the
 * main looper, where post applies them only if the generation token captured at the start still
 * matches and the controller is open. SharedPreferences keep the finished offer, the last check
 * time and a pending-permission flag, and a listener folds the install_error and installer_session
 * keys back into the state. close() ends the cycle and makes every in-flight callback a no-op.
 */
package cn.belnevex.suibo.update

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.InterruptedIOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** Coordinates the update check, download and install lifecycle and guards every async callback. */
class UpdateController(private val context: Context) {
    /**
     * Only ever replaced on the main thread, by setState or post, so UI readers never see a
     * half-applied transform.
     */
    val state: MutableState<UpdateUiState> = mutableStateOf(UpdateUiState())
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread means the startup cleanup, checks, downloads, verification and restores run
     * strictly one after another.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val cancelled = AtomicBoolean(false)
    /**
     * Tokens snapshot this value when work starts; close() increments it, so any result still
     * queued compares unequal and is dropped.
     */
    private val generation = AtomicInteger(0)
    /**
     * Written by onPause/onResume and read only inside main-thread code, so it needs no volatile.
     */
    private var foreground = false
    /**
     * Volatile because setState and isCurrent may read it right after close() runs on another
     * thread.
     */
    @Volatile private var closed = false
    // A listener instance may be garbage-collected as soon as no component
    // retains it. Keep this listener alive inside the controller.
    private val prefs: SharedPreferences = context.getSharedPreferences("suibo_updates", Context.MODE_PRIVATE)
    /**
     * Any other package id, such as a debug build, never checks, downloads or restores an offer.
     */
    private val production = context.packageName == "cn.belnevex.suibo"
    private val installListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "install_error" || key == "installer_session") {
            val error = prefs.getString("install_error", null)
            if (error != null) {
                setState { copy(installing = false, message = error) }
                prefs.edit().remove("install_error").apply()
            } else if (!prefs.contains("installer_session")) {
                setState { copy(installing = false) }
            }
        }
    }

    init {
        prefs.registerOnSharedPreferenceChangeListener(installListener)
        io.execute {
            // Missing or malformed JSON yields an empty hash, so the cleanup below protects no
            // finished package.
            val path = runCatching { JSONObject(prefs.getString("ready_info", "{}") ?: "{}").optString("sha256") }.getOrDefault("")
            // listFiles returns null when the directory does not exist yet, which becomes an empty
            // list.
            val files = File(context.cacheDir, "suibo-updates").listFiles().orEmpty()
            // Keep the newest partial download so it can be resumed.
            val partial = files
                .filter { it.name.endsWith(".apk.part") }
                .maxByOrNull { it.lastModified() }
            files
                .filter {
                    // A file is deleted only if it is a hash-named package or partial, older than
                    // 604,800,000 ms (7 days), not the newest partial and not the ready offer. A
                    // blank hash is replaced because every name starts with a blank prefix, which
                    // would protect every file.
                    it.isFile &&
                        it.name.matches(Regex("[a-f0-9]{64}\\.apk(\\.part)?")) &&
                        // The package of the persisted ready offer is kept.
                        !it.name.startsWith(path.ifBlank { "__none__" }) &&
                        it != partial &&
                        System.currentTimeMillis() - it.lastModified() > 7L * 24 * 60 * 60 * 1000
                }
                .forEach { it.delete() }
        }
        // Queued behind the cleanup on the same thread, so the restore checks the directory after
        // old files are gone.
        restoreReadyAsync()
    }

    fun check(manual: Boolean = false) {
        if (!production || closed || state.value.checking || state.value.downloading || state.value.installing) return
        val now = System.currentTimeMillis()
        val last = prefs.getLong("last_check_at", 0)
        // A last time in the future, for example after the clock moved back, fails now >= last, so
        // the check goes ahead instead of waiting.
        if (!manual && now >= last && now - last < 24 * 60 * 60 * 1000) return
        val token = generation.get()
        // The timestamp is stored before the request, so a failed automatic check still waits a
        // full day.
        prefs.edit().putLong("last_check_at", now).apply()
        setState { copy(checking = true) }
        io.execute {
            try {
                val info = UpdateClient.check()
                val installed = UpdateClient.currentCode(context)
                val installedName = UpdateClient.currentName(context)
                // The transform runs against the state at delivery time, so a ready offer stored
                // meanwhile wins.
                post(token) {
                    // A finished download keeps its own offer; a newer manifest
                    // never replaces it.
                    if (ready == null && info.versionCode > installed) {
                        copy(checking = false, available = info, message = "发现新版本")
                    } else {
                        copy(
                            checking = false,
                            available = if (ready != null) available else null,
                            message = if (ready == null && manual) "已是最新版本 $installedName" else null,
                        )
                    }
                }
            } catch (error: Exception) {
                post(token) { copy(checking = false, message = if (manual) "检查更新失败，请稍后重试" else null) }
            }
        }
    }

    /**
     * The default is read when the call is made, so a bare download() uses the offer shown at that
     * moment.
     */
    fun download(info: UpdateInfo? = state.value.available) {
        if (info == null || closed || state.value.downloading || state.value.installing) return
        if (!production || info.versionCode <= UpdateClient.currentCode(context) || Build.VERSION.SDK_INT < info.minSdk) {
            // Refuse offers that are not newer or need a newer Android release.
            setState { copy(message = if (Build.VERSION.SDK_INT < info.minSdk) "此更新需要更新的 Android 系统" else "此更新已不是更高版本") }
            return
        }
        // Cleared here so a cancel from an earlier download does not stop this one.
        cancelled.set(false)
        val token = generation.get()
        // Total starts from the manifest size, so progress has a range before the first callback.
        setState { copy(downloading = true, cancelling = false, message = null, received = 0, total = info.size) }
        io.execute {
            try {
                var lastProgressPost = 0L
                val file = UpdateClient.download(context, info) { done, total ->
                    if (cancelled.get() || Thread.currentThread().isInterrupted) {
                        // Thrown from inside the progress callback to stop the transfer; the catch
                        // below reports it as paused.
                        throw InterruptedIOException("download cancelled")
                    }
                    // Progress updates are throttled to one per 200 ms, except the final one.
                    val now = SystemClock.elapsedRealtime()
                    // Example: callbacks at 5000, 5150 and 5210 ms post at 5000 and 5210. The
                    // first one always posts because lastProgressPost starts at 0.
                    if (now - lastProgressPost >= 200L || done == total) {
                        lastProgressPost = now
                        post(token) { copy(received = done, total = total) }
                    }
                }
                // A late cancel must be honoured before the offer is stored.
                if (cancelled.get() || Thread.currentThread().isInterrupted) {
                    throw InterruptedIOException("download cancelled")
                }
                val completedInfo = info.toJson()
                // Posted directly so the stored offer and the ready state are written together,
                // and neither is written once the token is stale.
                main.post {
                if (isCurrent(token)) {
                    prefs.edit().putString("ready_info", completedInfo).apply()
                    setState { copy(downloading = false, cancelling = false, ready = file, available = info, message = null) }
                }
                }
            } catch (error: Exception) {
                post(token) {
                    // The wording depends on whether the stop came from cancelDownload or close()
                    // or from a real failure.
                    val message = if (cancelled.get()) "下载已暂停，再次下载可继续" else "下载未完成，已保留进度，请重试；无效文件会自动清除"
                    copy(downloading = false, cancelling = false, message = message)
                }
            }
        }
    }

    /**
     * Only raises the flag; the worker stops at its next progress callback or its post-download
     * check.
     */
    fun cancelDownload() {
        if (!state.value.downloading) return
        cancelled.set(true)
        setState { copy(cancelling = true, message = "正在取消下载…") }
    }

    fun install() {
        val file = state.value.ready ?: return
        val info = state.value.available ?: return
        // Install needs a verified file, its offer and a visible activity; repeat taps while
        // installing are ignored.
        if (closed || state.value.installing || !foreground) return
        setState { copy(installing = true, message = null) }
        val token = generation.get()
        io.execute {
            try {
                UpdateClient.verify(context, file, info)
                main.post {
                    if (!isCurrent(token)) return@post
                    // Checked again because the user may have left while verification ran.
                    if (!foreground) { setState { copy(installing = false) }; return@post }
                    if (!context.packageManager.canRequestPackageInstalls()) {
                        // The ready install is restored in onResume after the
                        // user returns from the settings page.
                        prefs.edit().putBoolean("resume_pending", true).apply()
                        setState { copy(installing = false, message = "请允许随播安装应用，返回后再确认安装") }
                        val permissionIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            context.startActivity(permissionIntent)
                        } catch (e: RuntimeException) {
                            setState { copy(installing = false, message = "无法打开安装授权，请在系统设置中允许随播安装应用") }
                        }
                    } else {
                        // The installer call runs off the main thread; installing stays true until
                        // the listener, onResume or a failure clears it.
                        io.execute {
                            try {
                                UpdateInstaller.install(context, file, info)
                                // Keep this state until completion or failure is reported.
                            } catch (error: Exception) {
                                post(token) { copy(installing = false, message = "安装未能开始，请重新确认安装") }
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                main.post { if (isCurrent(token)) {
                    // A package that fails verification is no longer offered, so both the stored
                    // offer and the ready file reference are cleared.
                    prefs.edit().remove("ready_info").apply(); setState { copy(installing = false, ready = null, message = "安装前校验失败，请重新下载") }
                } }
            }
        }
    }

    fun onPause() {
        foreground = false
    }

    fun onResume() {
        foreground = true
        // Returning to the foreground always ends the installing state, even if no result key was
        // written.
        setState { copy(installing = false) }
        prefs.getString("install_error", null)?.let { error ->
            prefs.edit().remove("install_error").apply()
            setState { copy(message = error) }
        }
        // Only an explicit install request that was sent to the settings page
        // restores the ready offer here.
        if (!prefs.getBoolean("resume_pending", false)) return
        prefs.edit().remove("resume_pending").apply()
        restoreReadyAsync()
    }

    /**
     * Rebuilds the ready offer from prefs only after the file exists, is newer than the installed
     * version and passes verification.
     */
    private fun restoreReadyAsync() {
        if (closed) return
        val restoreToken = generation.get()
        io.execute {
            try {
                val json = prefs.getString("ready_info", null) ?: return@execute
                val info = UpdateInfo.parse(json.toByteArray(Charsets.UTF_8))
                val ready = File(File(context.cacheDir, "suibo-updates"), "${info.sha256}.apk")
                // error() throws, so every invalid case goes through the same cleanup in the
                // catch.
                if (!production || info.versionCode <= UpdateClient.currentCode(context) || !ready.isFile) error("invalid")
                UpdateClient.verify(context, ready, info)
                post(restoreToken) { copy(installing = false, available = info, ready = ready, message = null) }
            } catch (e: Exception) {
                main.post { if (isCurrent(restoreToken)) {
                    // Drop metadata that no longer has a verified APK.
                    prefs.edit().remove("ready_info").remove("resume_pending").apply()
                    setState { copy(ready = null) }
                } }
            }
        }
    }

    private fun isCurrent(token: Int) = !closed && token == generation.get()

    /**
     * Unlike setState, this also checks the generation token, so it is used for results of async
     * work.
     */
    private fun post(token: Int, transform: UpdateUiState.() -> UpdateUiState) {
        main.post { if (isCurrent(token)) state.value = state.value.transform() }
    }

    private fun setState(transform: UpdateUiState.() -> UpdateUiState) {
        if (closed) return
        // On the main thread the change is applied at once, so a second call in the same frame
        // sees checking or downloading and returns early.
        if (Looper.myLooper() == Looper.getMainLooper()) state.value = state.value.transform()
        else main.post { if (!closed) state.value = state.value.transform() }
    }

    fun close() {
        // Stop new mutations before the worker and pending callbacks are dropped.
        prefs.unregisterOnSharedPreferenceChangeListener(installListener)
        closed = true
        generation.incrementAndGet()
        cancelled.set(true)
        // Interrupts the worker, which the download callback sees through isInterrupted and then
        // aborts.
        io.shutdownNow()
        // Drops every queued main-thread callback, including already-posted state updates.
        main.removeCallbacksAndMessages(null)
    }
}
