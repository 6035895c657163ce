package controly

import com.sun.jna.Library
import com.sun.jna.Native
import java.util.concurrent.Executors

/**
 * Keeps Windows from sleeping while a recording is in progress or a
 * scheduled one is minutes away from starting.
 *
 * Uses SetThreadExecutionState through JNA. The call is made from a single
 * daemon worker thread.
 */
object KeepAwake {
	private const val SYSTEM_REQUIRED = 0x00000001
	/**
	 * ES_CONTINUOUS is the top bit, 0x80000000, which as a signed Int is Int.MIN_VALUE.
	 */
	private const val CONTINUOUS = Int.MIN_VALUE // ES_CONTINUOUS

	/** Kernel32's own declared name, so JNA needs no extra options to find it. */
	private interface Kernel : Library {
		fun SetThreadExecutionState(flags: Int): Int
	}

	/**
	 * Null if kernel32 fails to load, as off Windows; every call then fails.
	 */
	private val kernel by lazy { runCatching { Native.load("kernel32", Kernel::class.java) }.getOrNull() }
	/**
	 * Daemon, so a queued call never holds the JVM open at exit.
	 */
	private val worker = Executors.newSingleThreadExecutor { task ->
		Thread(task, "keep-awake").apply { isDaemon = true }
	}
	private var on = false

	/**
	 * Queue keep-awake state to apply off the calling thread. ES_CONTINUOUS
	 * is per-thread in Windows, and only the worker thread ever makes this
	 * call, so one shared flag is safe for the same reason.
	 */
	fun set(wanted: Boolean) {
		worker.execute {
			// Only the worker reads or writes on, so no lock is needed.
			if (wanted == on) return@execute
			// ES_CONTINUOUS makes a state stick until the next call. Only set
			// state after a real OS result: failing off-Windows should let the
			// next identical request retry instead of caching a failure.
			val flags = if (wanted) CONTINUOUS or SYSTEM_REQUIRED else CONTINUOUS
			val result = kernel?.SetThreadExecutionState(flags) ?: 0
			if (result != 0) on = wanted
		}
	}

	/** Whether anything on this machine needs the system to stay awake. */
	fun needed(store: Store, now: Long = System.currentTimeMillis() / 1000): Boolean =
		Recorder.running.isNotEmpty() || store.scheduled.any { it.start - now < 600 && it.end > now }
}
