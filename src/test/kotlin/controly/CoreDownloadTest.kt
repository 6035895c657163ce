/*
 * Builds a RetroArch install in a temp folder with two cores removed, serves four zips from a
 * loopback server, and checks what CoreDownload.run fetches and what it refuses. The server
 * answers 200 with the mapped bytes for a known path and 404 for anything else. run gets the
 * server's core and asset base addresses and a callback that collects each progress line. The
 * checks cover the summary, the first progress line, the unpacked files, and which core is still
 * missing afterwards.
 */
package controly

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Downloading RetroArch's missing cores and support packs from a core server on loopback. */
class CoreDownloadTest {
    /**
     * Builds a one-entry zip in memory; use closes the zip stream before toByteArray, so the bytes
     * hold a finished archive.
     */
    private fun zip(name: String, text: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry(name)); it.write(text.toByteArray()); it.closeEntry() }
    }.toByteArray()

    @Test
    fun missingCoresArriveWhileABrokenOrUnsafeZipIsRefused() {
        val home = Files.createTempDirectory("controly").toFile()
        val retroArch = File(home, "RetroArch/retroarch.exe").apply { parentFile.mkdirs(); writeText("") }
        // Every console has its core but the Game Boy's and the Super Nintendo's.
        gameSystems.forEach { File(home, "RetroArch/cores/${it.core}").apply { parentFile.mkdirs(); writeText("core") } }
        // Two missing cores plus the two asset packs make four downloads, which is the 4 in the
        // progress line.
        File(home, "RetroArch/cores/gambatte_libretro.dll").delete()
        File(home, "RetroArch/cores/snes9x_libretro.dll").delete()
        // One good core zip, one core that is not a zip, one pack that unpacks under
        // RetroArch/system, and one pack whose entry climbs out with ../ and must not be written.
        val files = mapOf(
            "/cores/gambatte_libretro.dll.zip" to zip("gambatte_libretro.dll", "gambatte"),
            "/cores/snes9x_libretro.dll.zip" to "not a zip at all".toByteArray(),
            "/assets/Dolphin.zip" to zip("dolphin-emu/Sys/codehandler.bin", "dolphin"),
            "/assets/PPSSPP.zip" to zip("../../escaped.txt", "out"),
        )
        LoopbackServer { call -> files[call.path]?.let { 200 to it } ?: (404 to "") }.use { server ->
            val said = mutableListOf<String>()
            val done = CoreDownload.run(retroArch, { said += it }, server.url("/cores/"), server.url("/assets/"))
            // Gambatte and Dolphin count as downloaded; the broken snes9x zip and the escaping
            // PPSSPP zip count as failed.
            assertEquals("2 downloaded and 2 couldn't be. Check the internet connection, close any game, and try again.", done)
            // The first line names snes9x although gambatte comes first in the map, so the order
            // is CoreDownload's own.
            assertEquals("Downloading 1 of 4: snes9x", said.first())
            assertEquals("gambatte", File(home, "RetroArch/cores/gambatte_libretro.dll").readText())
            assertEquals("dolphin", File(home, "RetroArch/system/dolphin-emu/Sys/codehandler.bin").readText())
            assertFalse(File(home, "RetroArch/cores/snes9x_libretro.dll").exists())
            // RetroArch/system/../../escaped.txt would resolve to home itself, so no file there
            // shows the entry was refused.
            assertFalse(File(home, "escaped.txt").exists())
            // The core that failed is still reported missing, so a later run tries it again.
            assertEquals(listOf("snes9x_libretro.dll"), CoreDownload.missingCores(retroArch))
        }
    }
}
