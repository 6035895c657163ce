/*
 * Declares a fixed lookup from short platform keys to the files each platform expects, with every
 * file marked as required or optional. Each value is a list of SystemFile entries, built from a
 * relative path plus a required flag. A path is either a bare file name or one with folder
 * prefixes, such as dolphin-emu/Sys/GC/USA/IPL.bin. Callers fetch a list by key, and a key not
 * listed here makes the map's get return null. Some platforms mix both kinds of entries while
 * others list only optional ones, so a caller must read each entry's flag rather than assume one
 * setting per platform.
 */
package controly

/**
 * The value is typed as a read-only Map of read-only Lists, so callers cannot change entries
 * through this reference. mapOf keeps insertion order, so iteration yields platforms, and each
 * list's files, in the order written here. Keys must stay unique, because a repeated key would
 * replace the earlier list and the last pair wins. A path may appear under more than one key, as
 * 5200.rom does for a5200 and a800, so a collection gathered across platforms can hold duplicates.
 * Mixed lists can place required files among optional ones, as with the amiga kick files.
 */
val systemFiles = mapOf(
    "fds" to listOf(SystemFile("disksys.rom", required = true)),
    "segacd" to listOf(
        SystemFile("bios_CD_E.bin", required = true),
        SystemFile("bios_CD_U.bin", required = true),
        SystemFile("bios_CD_J.bin", required = true)
    ),
    "psx" to listOf(
        SystemFile("scph5500.bin", required = false),
        SystemFile("scph5501.bin", required = false),
        SystemFile("scph5502.bin", required = false)
    ),
    "dc" to listOf(SystemFile("dc/dc_boot.bin", required = false)),
    "arcade_flycast" to listOf(
        SystemFile("dc/naomi.zip", required = false),
        SystemFile("dc/naomi2.zip", required = false),
        SystemFile("dc/awbios.zip", required = false)
    ),
    "gc" to listOf(
        SystemFile("dolphin-emu/Sys/GC/JAP/IPL.bin", required = false),
        SystemFile("dolphin-emu/Sys/GC/USA/IPL.bin", required = false),
        SystemFile("dolphin-emu/Sys/GC/EUR/IPL.bin", required = false)
    ),
    "nds" to listOf(
        SystemFile("firmware.bin", required = false),
        SystemFile("bios7.bin", required = false),
        SystemFile("bios9.bin", required = false)
    ),
    "gba" to listOf(SystemFile("gba_bios.bin", required = false)),
    "gb" to listOf(
        SystemFile("gb_bios.bin", required = false),
        SystemFile("gbc_bios.bin", required = false)
    ),
    "n64" to listOf(SystemFile("Mupen64plus/IPL.n64", required = false)),
    "pokemini" to listOf(SystemFile("bios.min", required = false)),
    "saturn" to listOf(
        SystemFile("sega_101.bin", required = true),
        SystemFile("mpr-17933.bin", required = true),
        SystemFile("mpr-18811-mx.ic1", required = false),
        SystemFile("mpr-19367-mx.ic1", required = false)
    ),
    "ps2" to listOf(SystemFile("pcsx2/bios", required = true)),
    "pcecd" to listOf(SystemFile("syscard3.pce", required = true)),
    "pcfx" to listOf(SystemFile("pcfx.rom", required = true)),
    "neogeo" to listOf(SystemFile("fbneo/neogeo.zip", required = true)),
    "neocd" to listOf(
        SystemFile("neocd/neocd_f.rom", required = false),
        SystemFile("neocd/neocd_sf.rom", required = false),
        SystemFile("neocd/front-sp1.bin", required = false),
        SystemFile("neocd/neocd_t.rom", required = false),
        SystemFile("neocd/neocd_st.rom", required = false),
        SystemFile("neocd/top-sp1.bin", required = false),
        SystemFile("neocd/neocd_z.rom", required = false),
        SystemFile("neocd/neocd_sz.rom", required = false),
        SystemFile("neocd/neocd.bin", required = false),
        SystemFile("neocd/ng-lo.rom", required = false),
        SystemFile("neocd/000-lo.lo", required = false),
        SystemFile("neocd/uni-bioscd.rom", required = false)
    ),
    "a5200" to listOf(SystemFile("5200.rom", required = false)),
    "a7800" to listOf(SystemFile("7800 BIOS (U).rom", required = false)),
    "a800" to listOf(
        SystemFile("5200.rom", required = false),
        SystemFile("ATARIBAS.ROM", required = false),
        SystemFile("ATARIOSA.ROM", required = false),
        SystemFile("ATARIOSB.ROM", required = false),
        SystemFile("ATARIXL.ROM", required = false),
        SystemFile("BB01R4_OS.ROM", required = false),
        SystemFile("XEGAME.ROM", required = false)
    ),
    "atarist" to listOf(SystemFile("tos.img", required = true)),
    "lynx" to listOf(SystemFile("lynxboot.img", required = true)),
    "jaguar" to listOf(
        SystemFile("jagboot_m.rom", required = false),
        SystemFile("jagboot.rom", required = false)
    ),
    "3do" to listOf(
        SystemFile("panafz1.bin", required = false),
        SystemFile("panafz10.bin", required = false),
        SystemFile("panafz10-norsa.bin", required = false),
        SystemFile("panafz10e-anvil.bin", required = false),
        SystemFile("panafz10e-anvil-norsa.bin", required = false),
        SystemFile("goldstar.bin", required = false),
        SystemFile("sanyotry.bin", required = false),
        SystemFile("panafz1-kanji.bin", required = false),
        SystemFile("panafz10ja-anvil-kanji.bin", required = false),
        SystemFile("panafz1j.bin", required = false),
        SystemFile("panafz1j-norsa.bin", required = false),
        SystemFile("panafz1j-kanji.bin", required = false)
    ),
    "cdi" to listOf(
        SystemFile("same_cdi/bios/cdimono1.zip", required = true),
        SystemFile("same_cdi/bios/cdimono2.zip", required = false),
        SystemFile("same_cdi/bios/cdibios.zip", required = false)
    ),
    "coleco" to listOf(SystemFile("colecovision.rom", required = true)),
    "intv" to listOf(
        SystemFile("exec.bin", required = true),
        SystemFile("grom.bin", required = true)
    ),
    "odyssey2" to listOf(
        SystemFile("o2rom.bin", required = true),
        SystemFile("c52.bin", required = true),
        SystemFile("g7400.bin", required = true),
        SystemFile("jopac.bin", required = true)
    ),
    "channelf" to listOf(
        SystemFile("sl31253.bin", required = true),
        SystemFile("sl31254.bin", required = true)
    ),
    "amiga" to listOf(
        SystemFile("kick33180.A500", required = false),
        SystemFile("kick34005.A500", required = true),
        SystemFile("kick37175.A500", required = false),
        SystemFile("kick37350.A600", required = false),
        SystemFile("kick40063.A600", required = false),
        SystemFile("kick39106.A1200", required = false),
        SystemFile("kick40068.A1200", required = true),
        SystemFile("kick39106.A4000", required = false),
        SystemFile("kick40068.A4000", required = false),
        SystemFile("kick34005.CDTV", required = false),
        SystemFile("kick40060.CD32", required = true),
        SystemFile("kick40060.CD32.ext", required = true)
    ),
    "mac" to listOf(SystemFile("MacII.ROM", required = true)),
    "x68000" to listOf(
        SystemFile("keropi/iplrom.dat", required = true),
        SystemFile("keropi/cgrom.dat", required = true),
        SystemFile("keropi/iplrom30.dat", required = false)
    ),
    "x1" to listOf(
        SystemFile("xmil/IPLROM.X1", required = false),
        SystemFile("xmil/IPLROM.X1T", required = false)
    ),
    "pc88" to listOf(
        SystemFile("quasi88/n88.rom", required = true),
        SystemFile("quasi88/n88_0.rom", required = true),
        SystemFile("quasi88/disk.rom", required = false)
    ),
    "pc98" to listOf(
        SystemFile("np2kai/font.bmp", required = false),
        SystemFile("np2kai/bios.rom", required = false),
        SystemFile("np2kai/itf.rom", required = false)
    ),
    "spectrum" to listOf(
        SystemFile("fuse/128p-0.rom", required = false),
        SystemFile("fuse/128p-1.rom", required = false),
        SystemFile("fuse/trdos.rom", required = false),
        SystemFile("fuse/gluck.rom", required = false),
        SystemFile("fuse/256s-0.rom", required = false),
        SystemFile("fuse/256s-1.rom", required = false),
        SystemFile("fuse/256s-2.rom", required = false),
        SystemFile("fuse/256s-3.rom", required = false)
    ),
    "enterprise" to listOf(
        SystemFile("ep128emu/roms/exos21.rom", required = false),
        SystemFile("ep128emu/roms/basic21.rom", required = false)
    ),
    "galaksija" to listOf(
        SystemFile("galaksija/CHRGEN.BIN", required = false),
        SystemFile("galaksija/ROM1.BIN", required = false),
        SystemFile("galaksija/ROM2.BIN", required = false)
    ),
    "palm" to listOf(
        SystemFile("palmos40-en-m500.rom", required = false),
        SystemFile("palmos41-en-m515.rom", required = true),
        SystemFile("palmos52-en-t3.rom", required = false),
        SystemFile("palmos60-en-t3.rom", required = false)
    ),
    "vircon32" to listOf(SystemFile("Vircon32Bios.v32", required = false)),
    "xbox" to listOf(
        SystemFile("xemu/mcpx_1.0.bin", required = true),
        SystemFile("xemu/Complex_4627v1.03.bin", required = true)
    ),
    "ps3" to listOf(SystemFile("PS3UPDAT.PUP", required = true)),
    "vita" to listOf(
        SystemFile("vita3k/PSP2UPDAT.PUP", required = true),
        SystemFile("vita3k/PSP2UPDAT_PREINST.PUP", required = true),
        SystemFile("vita3k/PSP2UPDAT_FONT.PUP", required = false)
    )
)
