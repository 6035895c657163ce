/*
 * Stand-in for mpr.dll's WNetAddConnection2W, which `NetworkSignIn` signs Windows in to a shared
 * folder on another PC with. Here Debian's smbclient does the signing in, against the SMB server
 * itself (samba, stubs/samba), and the answer becomes Windows' error code. Signed in to a share,
 * it copies what the share holds over SMB into shares/<host>/<share> of the stand-ins' folder
 * ($STAND_INS) and links the share's Windows name, \\host\share, in the current folder to that
 * copy, so that the program's File("\\host\share") opens it as on Windows. "\\host\IPC$" only
 * checks the sign-in.
 *
 * Built by gcc into libmpr.so, which JNA finds through -Djna.library.path. JNA's wide strings are
 * wchar_t here, as is the NETRESOURCEW's remote name.
 */
#define _GNU_SOURCE
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>
#include <wchar.h>

#define ERROR_ACCESS_DENIED 5
#define ERROR_BAD_NETPATH 53
#define ERROR_UNEXP_NET_ERR 59
#define ERROR_BAD_NET_NAME 67
#define ERROR_LOGON_FAILURE 1326

typedef struct {
    int dwScope, dwType, dwDisplayType, dwUsage;
    wchar_t *lpLocalName, *lpRemoteName, *lpComment, *lpProvider;
} NETRESOURCEW;

/* A wide string as UTF-8, into out (size n). */
static void utf8(const wchar_t *w, char *out, size_t n) {
    size_t o = 0;
    for (; w && *w && o + 4 < n; w++) {
        unsigned c = (unsigned)*w;
        if (c < 0x80) out[o++] = (char)c;
        else if (c < 0x800) { out[o++] = (char)(0xC0 | c >> 6); out[o++] = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { out[o++] = (char)(0xE0 | c >> 12); out[o++] = (char)(0x80 | (c >> 6 & 0x3F)); out[o++] = (char)(0x80 | (c & 0x3F)); }
        else { out[o++] = (char)(0xF0 | c >> 18); out[o++] = (char)(0x80 | (c >> 12 & 0x3F)); out[o++] = (char)(0x80 | (c >> 6 & 0x3F)); out[o++] = (char)(0x80 | (c & 0x3F)); }
    }
    out[o] = 0;
}

/* Runs argv with the password in smbclient's PASSWD; its words, both streams, go to said. */
static int run(char *const argv[], const char *password, char *said, size_t n) {
    int pipefd[2];
    if (pipe(pipefd) != 0) return -1;
    pid_t pid = fork();
    if (pid < 0) return -1;
    if (pid == 0) {
        dup2(pipefd[1], 1);
        dup2(pipefd[1], 2);
        close(pipefd[0]);
        if (password) setenv("PASSWD", password, 1);
        execvp(argv[0], argv);
        _exit(127);
    }
    close(pipefd[1]);
    size_t got = 0;
    ssize_t r;
    char scrap[4096];
    while ((r = read(pipefd[0], got + 1 < n ? said + got : scrap, got + 1 < n ? n - 1 - got : sizeof scrap)) > 0)
        if (got + 1 < n) got += (size_t)r;
    said[got] = 0;
    close(pipefd[0]);
    int status;
    while (waitpid(pid, &status, 0) < 0) {}
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Windows' error for smbclient's NT status. */
static int error_of(const char *said) {
    if (strstr(said, "NT_STATUS_LOGON_FAILURE") || strstr(said, "NT_STATUS_WRONG_PASSWORD")) return ERROR_LOGON_FAILURE;
    if (strstr(said, "NT_STATUS_ACCESS_DENIED")) return ERROR_ACCESS_DENIED;
    if (strstr(said, "NT_STATUS_BAD_NETWORK_NAME")) return ERROR_BAD_NET_NAME;
    if (strstr(said, "UNREACHABLE") || strstr(said, "NT_STATUS_CONNECTION_REFUSED") || strstr(said, "NT_STATUS_IO_TIMEOUT")
        || strstr(said, "NT_STATUS_HOST_UNREACHABLE") || strstr(said, "NT_STATUS_INVALID_PARAMETER")) return ERROR_BAD_NETPATH;
    return ERROR_UNEXP_NET_ERR;
}

int WNetAddConnection2W(NETRESOURCEW *resource, const wchar_t *password, const wchar_t *user, int flags) {
    (void)flags;
    char remote[1024], pass[512], name[512], host[256], share[512], unc[1100], said[8192], scrap[256];
    utf8(resource->lpRemoteName, remote, sizeof remote);
    utf8(password, pass, sizeof pass);
    utf8(user, name, sizeof name);
    if (sscanf(remote, "\\\\%255[^\\]\\%511[^\\]", host, share) != 2) return ERROR_BAD_NETPATH;
    snprintf(unc, sizeof unc, "//%s/%s", host, share);

    int ipc = strcasecmp(share, "IPC$") == 0;
    const char *base = getenv("STAND_INS") ? getenv("STAND_INS") : ".";
    char copy[2048], fresh[2100], lcd[2200];
    snprintf(copy, sizeof copy, "%s/shares/%s/%s", base, host, share);
    snprintf(fresh, sizeof fresh, "%s.new", copy);
    char *const clear[] = { "rm", "-rf", fresh, NULL };
    char *const make[] = { "mkdir", "-p", fresh, NULL };
    if (!ipc) { run(clear, NULL, scrap, sizeof scrap); run(make, NULL, scrap, sizeof scrap); }
    snprintf(lcd, sizeof lcd, ipc ? "" : "prompt off; recurse on; lcd \"%s\"; mget *", fresh);
    char *const argv[] = { "smbclient", unc, "-U", name, "-c", lcd, NULL };
    int failed = run(argv, pass, said, sizeof said);
    if (ipc || failed) {
        if (!ipc) run(clear, NULL, scrap, sizeof scrap);
        return failed ? error_of(said) : 0;
    }
    /* The new copy takes the old one's place. */
    char *const drop[] = { "rm", "-rf", copy, NULL };
    run(drop, NULL, scrap, sizeof scrap);
    if (rename(fresh, copy) != 0) return ERROR_UNEXP_NET_ERR;

    /* The share's Windows name, here a link in the current folder. */
    char link[1200], target[PATH_MAX];
    snprintf(link, sizeof link, "\\\\%s\\%s", host, share);
    if (!realpath(copy, target)) return ERROR_UNEXP_NET_ERR;
    unlink(link);
    return symlink(target, link) == 0 ? 0 : ERROR_UNEXP_NET_ERR;
}
