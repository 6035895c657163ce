package controly

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference

/** Работа с окнами других процессов через user32.dll (JNA). */
object OtherWindows {

    /** SW_RESTORE. */
    private const val RESTORE = 9

    /** WM_CLOSE. */
    private const val CLOSE = 16

    private fun interface EachWindow : Callback { fun callback(window: Pointer, data: Pointer?): Boolean }

    private interface User32 : Library {
        fun EnumWindows(each: EachWindow, data: Pointer?): Boolean
        fun GetWindowThreadProcessId(window: Pointer, process: IntByReference): Int
        fun IsWindowVisible(window: Pointer): Boolean
        fun GetWindowTextLengthW(window: Pointer): Int
        fun IsIconic(window: Pointer): Boolean
        fun ShowWindow(window: Pointer, how: Int): Boolean
        fun SetForegroundWindow(window: Pointer): Boolean
        fun GetForegroundWindow(): Pointer?
        fun PostMessageW(window: Pointer, message: Int, first: Pointer?, second: Pointer?): Boolean

        /** Разрешить другим процессам вывести СВОЁ окно на передний план. */
        fun AllowSetForegroundWindow(process: Int): Boolean
    }

    /**
     * If user32 cannot be loaded, the value is null and every call here does nothing, giving null,
     * an empty list or zero.
     */
    private val user32 = lazy {
        runCatching { Native.load("user32", User32::class.java) }.getOrNull()
    }

    private fun owner(window: Pointer): Long {
        val id = IntByReference()
        user32.value?.GetWindowThreadProcessId(window, id)
        // If the lookup does not run or fails, the id stays 0.
        return id.value.toLong()
    }

    /** HWND как число — для сравнения активного окна с открытым. */
    fun frontWindow(): Long? = user32.value?.GetForegroundWindow()?.let { Pointer.nativeValue(it) }

    /** Все видимые окна с непустым заголовком. */
    fun seen(): List<SeenWindow> {
        val found = mutableListOf<SeenWindow>()
        user32.value?.EnumWindows({ window, _ ->
            if (user32.value?.IsWindowVisible(window) == true &&
                (user32.value?.GetWindowTextLengthW(window) ?: 0) > 0
            ) found += SeenWindow(Pointer.nativeValue(window), owner(window))
            // Returning true keeps the enumeration going over all top-level windows.
            true
        }, null)
        return found
    }

    /** Процесс, чьё окно сейчас на переднем плане. */
    fun inFront(): Long? = user32.value?.GetForegroundWindow()?.let { owner(it) }

    /** Разрешить всем процессам выводить СВОЁ окно на передний план (вызвать из своего). */
    fun letOthersComeForward() { user32.value?.AllowSetForegroundWindow(-1) } // ASFW_ANY

    /** Показать окно на передний план: восстановить из свёрнутого и вывести наверх. */
    fun bringForward(window: Pointer) {
        // SetForegroundWindow alone does not restore a minimized window, so it is restored first.
        if (user32.value?.IsIconic(window) == true) user32.value?.ShowWindow(window, RESTORE)
        user32.value?.SetForegroundWindow(window)
    }

    /** Первое видимое окно процесса из набора (null — окна нет). */
    fun find(processes: Set<Long>): Pointer? {
        var found: Pointer? = null
        user32.value?.EnumWindows({ window, _ ->
            if (user32.value?.IsWindowVisible(window) == true && owner(window) in processes) found = window
            // Returning false stops the enumeration, so the first matching window in enumeration
            // order wins.
            found == null
        }, null)
        return found
    }

    /** Попросить все окна процессов из набора закрыться (WM_CLOSE). Возвращает, сколько окон. */
    fun askToClose(processes: Set<Long>): Int {
        // Windows are collected first and messages are posted only after the enumeration ends.
        val windows = mutableListOf<Pointer>()
        user32.value?.EnumWindows({ window, _ ->
            if (user32.value?.IsWindowVisible(window) == true && owner(window) in processes) windows += window
            true
        }, null)
        windows.forEach { user32.value?.PostMessageW(it, CLOSE, null, null) }
        // PostMessageW does not wait for the window to handle the message, so this counts windows
        // asked, not windows closed.
        return windows.size
    }
}
