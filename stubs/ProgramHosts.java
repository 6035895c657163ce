// Stand-in for the hosts that programs are downloaded from, answered inside the NamedHosts process
// (NamedHosts.main adds it): VLC's setup (get.videolan.org) and RetroArch's
// (buildbot.libretro.com/stable/..., beside its cores), which winget's stand-in (stubs/bin/winget)
// fetches and runs. Each setup is a small script that installs the program into $ProgramFiles:
// RetroArch as stubs/retroarch.exe (Debian's retroarch), VLC as links to Debian's libvlc. And
// Microsoft's Autologon (download.sysinternals.com/files/AutoLogon.zip): a stand-in program with a
// window of its own in the user32 stand-in's list until it is closed, signed as
// stubs/bin/powershell.exe checks.
import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ProgramHosts {
    static void add(Map<String, NamedHosts.Host> hosts) {
        hosts.put("get.videolan.org", (x, path, q, body) -> {
            if (path.startsWith("/vlc/") && path.endsWith("-win64.exe")) setup(x, "VideoLAN/VLC", """
                for f in libvlc.so.5 libvlccore.so.9; do
                    at=$(/sbin/ldconfig -p | awk -v f="$f" '$1 == f { print $NF; exit }')
                    [ -n "$at" ] && ln -sf "$at" "$to/$f"
                done
                """);
            else NamedHosts.reply(x, 404, NamedHosts.error("No such download."));
        });
        hosts.put("download.sysinternals.com", (x, path, q, body) -> autologon(x, path));
        NamedHosts.Host cores = hosts.get("buildbot.libretro.com");
        hosts.put("buildbot.libretro.com", (x, path, q, body) -> {
            if (path.startsWith("/stable/") && path.endsWith("-setup.exe")) setup(x, "RetroArch",
                "cat > \"$to/retroarch.exe\" <<'PROGRAM'\n" + Files.readString(Path.of("stubs/retroarch.exe")) + "PROGRAM\nchmod +x \"$to/retroarch.exe\"\n");
            else cores.answer(x, path, q, body);
        });
    }

    static final String AUTOLOGON = """
        #!/usr/bin/env bash
        # Microsoft Autologon, from the stand-ins' download host: its window stays open until it is closed.
        # What is typed into the real one never reaches Controly TV, so this one asks nothing.
        sleep infinity </dev/null >/dev/null 2>&1 &
        printf '%s\\t%s\\t%s\\n' "$!" "$!" "Autologon" >> "${STAND_INS:-.}/windows.txt"
        """;

    /** The zip Microsoft publishes, with the program for x64 and for Arm, each signed. */
    static void autologon(HttpExchange x, String path) throws Exception {
        if (!path.equals("/files/AutoLogon.zip")) { NamedHosts.reply(x, 404, NamedHosts.error("No such download.")); return; }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(AUTOLOGON.getBytes(StandardCharsets.UTF_8)));
        byte[] signed = (AUTOLOGON + "#signature CN=Microsoft Corporation, O=Microsoft Corporation; " + hash + "\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[] { "Autologon64.exe", "Autologon64a.exe" }) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(signed);
                zip.closeEntry();
            }
        }
        NamedHosts.reply(x, 200, bytes.toByteArray(), "application/zip");
    }

    /** A setup that makes $ProgramFiles/[folder] and then runs [install] there. */
    static void setup(HttpExchange x, String folder, String install) throws Exception {
        String script = "#!/bin/sh\n# A program's setup, from the stand-ins' download host: installs it into $ProgramFiles/" + folder + ".\n"
            + "set -e\nto=\"${ProgramFiles:?}/" + folder + "\"\nmkdir -p \"$to\"\n" + install;
        NamedHosts.reply(x, 200, script.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }
}
