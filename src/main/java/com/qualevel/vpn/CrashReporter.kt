/*
 * Collects failures into the local DiagnosticsDatabase queue from three sources: past process
 * exits reported by the system, a chained default uncaught-exception handler, and caught errors
 * passed to recordHandled. install must run first, because it assigns the lateinit database, scans
 * past exits and only then sets the installed flag. Every source ends in record, which redacts and
 * truncates each field before enqueueing it. Writes are wrapped in runCatching, so a failure while
 * reporting is swallowed rather than thrown back at the caller.
 */
package com.qualevel.vpn

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

/** Queues uncaught exceptions, handled failures and past process exits in the local diagnostics database. */
object CrashReporter {
    /**
     * Preference key holding the timestamp of the newest exit already recorded, so each exit is
     * queued once across launches.
     */
    private const val LAST_EXIT_TIMESTAMP = "last_exit_timestamp"
    /**
     * Byte cap on an exit trace stream; it matches the 16,000-character stack trace limit applied
     * in record.
     */
    private const val MAX_EXIT_TRACE_BYTES = 16_000
    /**
     * takeLast counts characters, so this keeps the last 8,000 characters of the log file.
     */
    private const val MAX_XRAY_LOG_BYTES = 8_000
    private const val XRAY_ERROR_LOG_FILE = "xray-error.log"

    /**
     * Set only at the end of install; it blocks a second install and makes recordHandled a no-op
     * before then.
     */
    private var installed = false
    private lateinit var database: DiagnosticsDatabase

    /**
     * The whole scan sits in runCatching, so a failing system service or preference read cannot
     * stop install.
     */
    private fun captureHistoricalProcessExits(context: Context) {
        runCatching {
            val state = context.getSharedPreferences("atlas_diagnostics_state", Context.MODE_PRIVATE)
            // The default of 0 means the first run reports every reportable exit the system still
            // holds.
            val lastSeen = state.getLong(LAST_EXIT_TIMESTAMP, 0)
            // A pid and maxNum of 0 ask for records of all the package's processes without a count
            // limit; sorting by timestamp queues them oldest first.
            val exits = context.getSystemService(ActivityManager::class.java)
                .getHistoricalProcessExitReasons(context.packageName, 0, 0)
                .filter { it.timestamp > lastSeen && it.isReportableFailure() }
                .sortedBy(ApplicationExitInfo::getTimestamp)
            exits.forEach { exit ->
                val trace = runCatching {
                    exit.traceInputStream?.use { input ->
                        val buffer = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        // Each read asks only for the remaining budget; after three full
                        // 4,096-byte chunks (12,288), the next read requests min(4096, 3712) =
                        // 3712 bytes, ending at exactly 16,000.
                        while (buffer.size() < MAX_EXIT_TRACE_BYTES) {
                            val read = input.read(chunk, 0, minOf(chunk.size, MAX_EXIT_TRACE_BYTES - buffer.size()))
                            if (read <= 0) break
                            buffer.write(chunk, 0, read)
                        }
                        buffer.toString(Charsets.UTF_8)
                    }.orEmpty()
                }.getOrDefault("")
                val xrayLog = runCatching {
                    // The same current log file is attached to every exit found in this pass.
                    val file = File(context.filesDir, XRAY_ERROR_LOG_FILE).takeIf(File::isFile)
                    file?.readText(Charsets.UTF_8)?.takeLast(MAX_XRAY_LOG_BYTES).orEmpty()
                }.getOrDefault("")
                val categorySuffix = "${exit.reasonLabel()}; process=${exit.processName}; status=${exit.status}; ${exit.description.orEmpty()}"
                // Blank parts are dropped, so a record with neither a trace nor a log has an empty
                // stack trace, and with both they are separated by a blank line.
                val stack = listOf(trace, xrayLog.takeIf(String::isNotBlank)?.let { "Xray error log:\n$it" }.orEmpty())
                    .filter(String::isNotBlank)
                    .joinToString(separator = "\n\n")
                record(category = "process_exit", message = categorySuffix, stackTrace = stack)
            }
            // Saved only after the loop completes; an exception earlier skips the save, so the
            // same exits are read again on the next launch.
            exits.maxOfOrNull(ApplicationExitInfo::getTimestamp)?.let {
                state.edit().putLong(LAST_EXIT_TIMESTAMP, it).apply()
            }
        }
    }

    /**
     * Only crashes, native crashes, ANRs and initialization failures pass; other exit reasons are
     * never recorded.
     */
    private fun ApplicationExitInfo.isReportableFailure(): Boolean =
        reason == ApplicationExitInfo.REASON_CRASH ||
            reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
            reason == ApplicationExitInfo.REASON_ANR ||
            reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE

    private fun ApplicationExitInfo.reasonLabel(): String = when (reason) {
        ApplicationExitInfo.REASON_CRASH -> "Java/Kotlin crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "Native crash"
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "Initialization failure"
        else -> "Process failure ($reason)"
    }

    /**
     * Each field is sanitized before it is truncated, so redaction sees the full text. Exceptions
     * from enqueue propagate; all callers wrap record in runCatching.
     */
    private fun record(category: String, message: String, stackTrace: String, nodeName: String = "", routeMode: String = "") {
        database.enqueue(PendingAppError(
            0L,
            platform = "android",
            appVersion = "1.0.65",
            versionCode = 65,
            category = sanitize(category).take(64),
            message = sanitize(message).take(2_000),
            stackTrace = sanitize(stackTrace).take(16_000),
            deviceModel = sanitize("${Build.MANUFACTURER} ${Build.MODEL}").take(120),
            osVersion = sanitize("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})").take(120),
            nodeName = sanitize(nodeName).take(100),
            routeMode = sanitize(routeMode).take(30),
        ))
    }

    /** Records a caught failure through the same local queue as fatal errors. */
    fun recordHandled(category: String, message: String, error: Throwable? = null, nodeName: String = "", routeMode: String = "") {
        if (!installed) return
        // The trace is printed with the current thread's name, which is the caller's thread and
        // not necessarily the one that threw.
        runCatching { record(category, message, error?.let { stackTrace(it, Thread.currentThread()) }.orEmpty(), nodeName, routeMode) }
    }

    private fun stackTrace(error: Throwable, thread: Thread): String {
        val writer = StringWriter()
        // use closes the PrintWriter, flushing it into the StringWriter before toString reads it.
        PrintWriter(writer).use {
            it.println("Thread: ${thread.name}")
            error.printStackTrace(it)
        }
        return writer.toString()
    }

    fun install(context: Context) {
        if (installed) return
        database = DiagnosticsDatabase(context.applicationContext)
        // Exit history and Application.getProcessName need API 30; the process-name check keeps
        // other processes of the app from queuing the same exits again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Application.getProcessName() == context.packageName) {
            captureHistoricalProcessExits(context.applicationContext)
        }
        // The previous handler runs after recording, so the normal crash handling still happens;
        // runCatching keeps a failed write from replacing the original error.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { record("uncaught_exception", "${error.javaClass.simpleName}: ${error.message.orEmpty()}", stackTrace(error, thread)) }
            previous?.uncaughtException(thread, error)
        }
        installed = true
    }

    /** Patterns that strip VLESS links, private keys, bearer tokens and JWTs from report text. */
    private val REDACTIONS = listOf(
        Regex("(?i)vless://[^\\s]+") to "vless://[REDACTED]",
        Regex("(?im)(PrivateKey\\s*=\\s*)\\S+") to "$1[REDACTED]",
        Regex("(?i)(Authorization\\s*:\\s*Bearer\\s+)\\S+") to "$1[REDACTED]",
        Regex("(?i)(Bearer\\s+)[A-Za-z0-9._~-]{20,}") to "$1[REDACTED]",
        Regex("\\beyJ[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\.[A-Za-z0-9_-]{10,}\\b") to "[REDACTED_JWT]",
    )

    /**
     * The patterns are applied in list order, each to the previous output. For example,
     * "Authorization: Bearer " followed by a 30-character token becomes "Authorization: Bearer
     * [REDACTED]" through the third pattern. The fourth pattern then leaves it unchanged, because
     * brackets are outside its character class.
     */
    fun sanitize(value: String): String = REDACTIONS.fold(value) { result, redaction ->
        result.replace(redaction.first, redaction.second)
    }
}
