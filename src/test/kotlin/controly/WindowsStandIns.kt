package controly

import com.sun.jna.Native
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File

/**
 * The Windows-call stand-ins (stubs/windows.c and stubs/W32APIOptions.java) built for the tests as
 * the start command builds them, so Secrets locks and unlocks saved passwords here as on Windows.
 * The options class goes into the test classes, which come before JNA's own on the class path.
 */
object WindowsStandIns {
    val ready: Unit by lazy {
        val out = File("target/test-windows").absoluteFile.apply { mkdirs() }
        fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0) { command.joinToString(" ") }
        run("gcc", "-shared", "-fPIC", "-O2", "-o", File(out, "libCrypt32.so").path, "stubs/windows.c", "-ldl")
        for (name in listOf("libkernel32.so", "libAdvapi32.so")) run("ln", "-sf", "libCrypt32.so", File(out, name).path)
        val jars = listOf(Native::class.java, Crypt32Util::class.java).joinToString(":") { File(it.protectionDomain.codeSource.location.toURI()).path }
        run(File(System.getProperty("java.home"), "bin/javac").path, "-nowarn", "-cp", jars, "-d", "target/test-classes", "stubs/W32APIOptions.java")
        System.setProperty("jna.library.path", out.path)
        Unit
    }
}
