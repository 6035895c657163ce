// Stand-in for the hosts that programs' setups are downloaded from, answered inside the NamedHosts
// process (NamedHosts.main adds it): VLC's (get.videolan.org) and RetroArch's
// (buildbot.libretro.com/stable/..., beside its cores), which winget's stand-in (stubs/bin/winget)
// fetches and runs. Each setup is a small script that installs the program into $ProgramFiles:
// RetroArch as stubs/retroarch.exe (Debian's retroarch), VLC as links to Debian's libvlc.
import com.sun.net.httpserver.HttpExchange;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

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
        NamedHosts.Host cores = hosts.get("buildbot.libretro.com");
        hosts.put("buildbot.libretro.com", (x, path, q, body) -> {
            if (path.startsWith("/stable/") && path.endsWith("-setup.exe")) setup(x, "RetroArch",
                "cat > \"$to/retroarch.exe\" <<'PROGRAM'\n" + Files.readString(Path.of("stubs/retroarch.exe")) + "PROGRAM\nchmod +x \"$to/retroarch.exe\"\n");
            else cores.answer(x, path, q, body);
        });
    }

    /** A setup that makes $ProgramFiles/[folder] and then runs [install] there. */
    static void setup(HttpExchange x, String folder, String install) throws Exception {
        String script = "#!/bin/sh\n# A program's setup, from the stand-ins' download host: installs it into $ProgramFiles/" + folder + ".\n"
            + "set -e\nto=\"${ProgramFiles:?}/" + folder + "\"\nmkdir -p \"$to\"\n" + install;
        NamedHosts.reply(x, 200, script.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
    }
}
