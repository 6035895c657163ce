/*
 * Stand-in for the Windows calls that can't be had on Linux: DPAPI (Crypt32's CryptProtectData and
 * CryptUnprotectData, with kernel32's LocalFree, GetLastError and FormatMessage), which `Secrets`
 * locks every saved password with; kernel32's SetThreadExecutionState (keeping the PC awake, which
 * is written to awake.txt); and the registry (Advapi32's RegOpenKeyEx, RegQueryValueEx,
 * RegSetValueEx, RegDeleteValue, RegCloseKey), which gives the machine id and the
 * start-with-Windows switch; user32's window calls over a window list of its own; and user32's
 * screen saver, display modes and volume keys, with the power plan's times in stubs/bin/powercfg;
 * and shell32's ShellExecute, starting a program.
 *
 * Built by gcc into one library that JNA finds under each DLL's name (libCrypt32.so, libkernel32.so, libuser32.so,
 * libAdvapi32.so, libshell32.so) through -Djna.library.path. Its files sit beside it:
 *   dpapi.key     32 random bytes made on first use; the "Windows account" a locked text belongs to.
 *   registry.txt  the registry, one value a line: key <TAB> name <TAB> type <TAB> text.
 * DPAPI here is a plain reversible wrap with that key and a check value, so text locked with another
 * key is refused as Windows refuses another account's. MachineGuid, when the file lacks it, is made
 * from /etc/machine-id (or a new random id) and kept in the file.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <wchar.h>

typedef struct { uint32_t cbData; unsigned char *pbData; } DATA_BLOB;

static uint32_t last_error;

uint32_t GetLastError(void) { return last_error; }

void *LocalFree(void *p) { free(p); return NULL; }

static void listed(const char *name, char *out, size_t size);

/* Keeping the PC awake: the state is remembered and written to awake.txt in the stand-ins' folder;
 * Windows answers with the one before. */
static uint32_t execution_state = 0x80000000u;

uint32_t SetThreadExecutionState(uint32_t flags) {
    uint32_t before = execution_state;
    execution_state = flags;
    char path[4096];
    listed("awake.txt", path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f) { fprintf(f, "%s\n", flags & 1 ? "awake" : "may sleep"); fclose(f); }
    return before;
}

static size_t widen(const char *s, wchar_t *out);

/* The text of an error code, in a buffer the caller frees with LocalFree. */
uint32_t FormatMessage(uint32_t flags, void *source, uint32_t id, uint32_t language, wchar_t **buffer,
                       uint32_t size, void *arguments) {
    char text[48];
    snprintf(text, sizeof text, "Windows error %u.", id);
    wchar_t *w = malloc((strlen(text) + 1) * sizeof(wchar_t));
    size_t n = widen(text, w);
    *buffer = w;
    return (uint32_t)n;
}

/* A file beside this library. */
static void beside(const char *name, char *out, size_t size) {
    Dl_info info;
    const char *self = dladdr((void *)beside, &info) && info.dli_fname ? info.dli_fname : "./x";
    const char *slash = strrchr(self, '/');
    int dir = slash ? (int)(slash - self) : 1;
    snprintf(out, size, "%.*s/%s", dir, slash ? self : ".", name);
}

/* ---- DPAPI ---------------------------------------------------------------------------------- */

static int read_key(unsigned char key[32]) {
    char path[4096];
    beside("dpapi.key", path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (f) {
        size_t got = fread(key, 1, 32, f);
        fclose(f);
        if (got == 32) return 1;
    }
    FILE *r = fopen("/dev/urandom", "rb");
    if (!r) return 0;
    size_t got = fread(key, 1, 32, r);
    fclose(r);
    if (got != 32 || !(f = fopen(path, "wb"))) return 0;
    fwrite(key, 1, 32, f);
    fclose(f);
    return 1;
}

/* FNV-1a over the key and the plain text: tells a wrong key or a damaged blob. */
static uint64_t check_value(const unsigned char key[32], const unsigned char *data, uint32_t n) {
    uint64_t h = 14695981039346656037ULL;
    for (int i = 0; i < 32; i++) h = (h ^ key[i]) * 1099511628211ULL;
    for (uint32_t i = 0; i < n; i++) h = (h ^ data[i]) * 1099511628211ULL;
    return h;
}

static void wrap(const unsigned char key[32], const unsigned char *in, unsigned char *out, uint32_t n) {
    for (uint32_t i = 0; i < n; i++) out[i] = in[i] ^ key[i % 32] ^ (unsigned char)(i * 167 + (i >> 5));
}

int CryptProtectData(DATA_BLOB *in, const wchar_t *descr, DATA_BLOB *entropy, void *reserved,
                     void *prompt, uint32_t flags, DATA_BLOB *out) {
    unsigned char key[32];
    if (!in || !out || !read_key(key)) { last_error = 87; return 0; }
    uint32_t n = in->cbData;
    unsigned char *blob = malloc(12 + (size_t)n);
    if (!blob) { last_error = 8; return 0; }
    uint64_t check = check_value(key, in->pbData, n);
    memcpy(blob, "DPS1", 4);
    memcpy(blob + 4, &check, 8);
    wrap(key, in->pbData, blob + 12, n);
    out->cbData = 12 + n;
    out->pbData = blob;
    return 1;
}

int CryptUnprotectData(DATA_BLOB *in, wchar_t **descr, DATA_BLOB *entropy, void *reserved,
                       void *prompt, uint32_t flags, DATA_BLOB *out) {
    unsigned char key[32];
    if (descr) *descr = NULL;
    if (!in || !out || !read_key(key)) { last_error = 87; return 0; }
    if (in->cbData < 12 || memcmp(in->pbData, "DPS1", 4) != 0) { last_error = 13; return 0; }
    uint32_t n = in->cbData - 12;
    unsigned char *plain = malloc(n ? n : 1);
    if (!plain) { last_error = 8; return 0; }
    wrap(key, in->pbData + 12, plain, n);
    uint64_t check;
    memcpy(&check, in->pbData + 4, 8);
    if (check != check_value(key, plain, n)) { free(plain); last_error = 13; return 0; }
    out->cbData = n;
    out->pbData = plain;
    return 1;
}

/* ---- Registry ------------------------------------------------------------------------------- */

/* JNA hands wide strings over as wchar_t, four bytes here; the file holds UTF-8. */
static char *narrow(const wchar_t *w, size_t len) {
    char *s = malloc(len * 4 + 1), *p = s;
    for (size_t i = 0; i < len && w[i]; i++) {
        uint32_t c = (uint32_t)w[i];
        if (c < 0x80) *p++ = (char)c;
        else if (c < 0x800) { *p++ = (char)(0xC0 | c >> 6); *p++ = (char)(0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { *p++ = (char)(0xE0 | c >> 12); *p++ = (char)(0x80 | (c >> 6 & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
        else { *p++ = (char)(0xF0 | c >> 18); *p++ = (char)(0x80 | (c >> 12 & 0x3F)); *p++ = (char)(0x80 | (c >> 6 & 0x3F)); *p++ = (char)(0x80 | (c & 0x3F)); }
    }
    *p = 0;
    return s;
}

static size_t widen(const char *s, wchar_t *out) {
    size_t n = 0;
    const unsigned char *p = (const unsigned char *)s;
    while (*p) {
        uint32_t c = *p++;
        int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (more) c &= 0x3F >> more;
        while (more-- && (*p & 0xC0) == 0x80) c = c << 6 | (*p++ & 0x3F);
        if (out) out[n] = (wchar_t)c;
        n++;
    }
    if (out) out[n] = 0;
    return n;
}

/* An open key: its whole path, such as HKLM\SOFTWARE\Microsoft\Cryptography. */
typedef struct { char magic[4]; char path[2048]; } Key;

/* The root keys are small numbers (JNA widens them with their sign), not addresses. */
static const char *root_name(void *h) {
    uint64_t v = (uint64_t)(uintptr_t)h;
    if (v >> 32 != 0 && v >> 32 != 0xFFFFFFFFu) return NULL;
    switch ((uint32_t)v) {
        case 0x80000000u: return "HKCR";
        case 0x80000001u: return "HKCU";
        case 0x80000002u: return "HKLM";
        case 0x80000003u: return "HKU";
    }
    return "";
}

static const char *key_path(void *h) {
    const char *root = root_name(h);
    if (root) return *root ? root : NULL;
    return memcmp(((Key *)h)->magic, "RKEY", 4) == 0 ? ((Key *)h)->path : NULL;
}

/* One value of the file; lines that don't parse are kept as they are. */
typedef struct { char *line, *key, *name, *text; uint32_t type; } Entry;

static int load(Entry **all) {
    char path[4096], buf[8192];
    beside("registry.txt", path, sizeof path);
    int n = 0, cap = 16;
    *all = malloc(sizeof(Entry) * cap);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    while (fgets(buf, sizeof buf, f)) {
        buf[strcspn(buf, "\r\n")] = 0;
        if (!*buf) continue;
        if (n == cap) *all = realloc(*all, sizeof(Entry) * (cap *= 2));
        Entry *e = &(*all)[n++];
        e->line = strdup(buf);
        e->key = strtok(e->line, "\t");
        e->name = strtok(NULL, "\t");
        char *type = strtok(NULL, "\t");
        e->text = strtok(NULL, "");
        if (!e->name) e->name = "";
        e->type = type ? (uint32_t)atoi(type) : 1;
        if (!e->text) e->text = "";
    }
    fclose(f);
    return n;
}

static void save(Entry *all, int n) {
    char path[4096];
    beside("registry.txt", path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return;
    for (int i = 0; i < n; i++)
        if (all[i].key) fprintf(f, "%s\t%s\t%u\t%s\n", all[i].key, all[i].name, all[i].type, all[i].text);
    fclose(f);
}

static void release(Entry *all, int n) {
    for (int i = 0; i < n; i++) free(all[i].line);
    free(all);
}

static int find(Entry *all, int n, const char *key, const char *name) {
    for (int i = 0; i < n; i++)
        if (all[i].key && !strcasecmp(all[i].key, key) && !strcasecmp(all[i].name, name)) return i;
    return -1;
}

/* Windows has a MachineGuid from its install; here it comes from the machine's own id. */
static void make_machine_guid(char out[40]) {
    char id[64] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (f) { if (!fgets(id, sizeof id, f)) id[0] = 0; fclose(f); }
    id[strcspn(id, "\r\n")] = 0;
    if (strlen(id) == 32) {
        snprintf(out, 40, "%.8s-%.4s-%.4s-%.4s-%.12s", id, id + 8, id + 12, id + 16, id + 20);
        return;
    }
    f = fopen("/proc/sys/kernel/random/uuid", "r");
    if (f) { if (!fgets(out, 40, f)) out[0] = 0; fclose(f); }
    out[strcspn(out, "\r\n")] = 0;
}

int RegOpenKeyEx(void *root, const wchar_t *sub, uint32_t options, uint32_t sam, void **result) {
    const char *base = key_path(root);
    if (!base || !result) return 6;
    Key *k = calloc(1, sizeof(Key));
    memcpy(k->magic, "RKEY", 4);
    char *s = sub ? narrow(sub, wcslen(sub)) : strdup("");
    snprintf(k->path, sizeof k->path, *s ? "%s\\%s" : "%s", base, s);
    free(s);
    *result = k;
    return 0;
}

int RegCloseKey(void *h) {
    if (!root_name(h) && memcmp(((Key *)h)->magic, "RKEY", 4) == 0) {
        memset(((Key *)h)->magic, 0, 4);
        free(h);
    }
    return 0;
}

int RegQueryValueEx(void *h, const wchar_t *value, uint32_t reserved, uint32_t *type,
                    unsigned char *data, uint32_t *size) {
    const char *key = key_path(h);
    if (!key) return 6;
    char *name = value ? narrow(value, wcslen(value)) : strdup("");
    Entry *all;
    int n = load(&all), i = find(all, n, key, name);
    char guid[40] = "";
    const char *text = i >= 0 ? all[i].text : NULL;
    uint32_t kind = i >= 0 ? all[i].type : 1;
    if (!text && !strcasecmp(key, "HKLM\\SOFTWARE\\Microsoft\\Cryptography") && !strcasecmp(name, "MachineGuid")) {
        make_machine_guid(guid);
        if (*guid) {
            text = guid;
            FILE *f;
            char path[4096];
            beside("registry.txt", path, sizeof path);
            if ((f = fopen(path, "a"))) { fprintf(f, "%s\t%s\t1\t%s\n", key, name, guid); fclose(f); }
        }
    }
    free(name);
    int rc = 0;
    if (!text) rc = 2;
    else {
        uint32_t need = (uint32_t)((widen(text, NULL) + 1) * sizeof(wchar_t));
        if (type) *type = kind;
        if (data && size && *size < need) rc = 234;
        else if (data) widen(text, (wchar_t *)data);
        if (size) *size = need;
    }
    release(all, n);
    return rc;
}

/* Writes one value to the file, in place of the one it had. */
static int put_value(const char *key, const char *name, uint32_t type, const char *text) {
    Entry *all;
    int n = load(&all), i = find(all, n, key, name);
    if (i >= 0) all[i].key = NULL;
    save(all, n);
    char path[4096];
    beside("registry.txt", path, sizeof path);
    FILE *f = fopen(path, "a");
    if (f) { fprintf(f, "%s\t%s\t%u\t%s\n", key, name, type, text); fclose(f); }
    release(all, n);
    return f != NULL;
}

/* One value's text, or the fallback when the file lacks it. */
static void get_value(const char *key, const char *name, const char *fallback, char *out, size_t size) {
    Entry *all;
    int n = load(&all), i = find(all, n, key, name);
    snprintf(out, size, "%s", i >= 0 ? all[i].text : fallback);
    release(all, n);
}

int RegSetValueEx(void *h, const wchar_t *value, uint32_t reserved, uint32_t type,
                  const unsigned char *data, uint32_t size) {
    const char *key = key_path(h);
    if (!key) return 6;
    if (type != 1 && type != 2) return 87;
    char *name = value ? narrow(value, wcslen(value)) : strdup("");
    char *text = narrow((const wchar_t *)data, size / sizeof(wchar_t));
    int done = put_value(key, name, type, text);
    free(name);
    free(text);
    return done ? 0 : 5;
}

int RegDeleteValue(void *h, const wchar_t *value) {
    const char *key = key_path(h);
    if (!key) return 6;
    char *name = value ? narrow(value, wcslen(value)) : strdup("");
    Entry *all;
    int n = load(&all), i = find(all, n, key, name);
    if (i >= 0) { all[i].key = NULL; save(all, n); }
    release(all, n);
    free(name);
    return i >= 0 ? 0 : 2;
}

/* ---- Windows of other programs (user32) ----------------------------------------------------- */

/*
 * The stand-in's own window list, the file windows.txt in the stand-ins' folder: one window a line,
 * "id <TAB> process <TAB> title". A program stood in here (stubs/bin/explorer.exe opening a
 * shortcut) adds its line when it opens; a window whose process has ended is gone. The window in
 * front is the newest one still open, or the one last brought forward (front.txt).
 */
#include <signal.h>
#include <errno.h>

typedef int (*EachWindow)(void *window, void *data);

typedef struct { uintptr_t id; long process; char title[256]; } Window;

/* The list and front.txt are in the stand-ins' folder ($STAND_INS), where explorer.exe writes, else beside this library. */
static void listed(const char *name, char *out, size_t size) {
    const char *dir = getenv("STAND_INS");
    if (dir && *dir) snprintf(out, size, "%s/%s", dir, name);
    else beside(name, out, size);
}

static int windows(Window *out, int max) {
    char path[4096], buf[512];
    listed("windows.txt", path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    int n = 0;
    while (n < max && fgets(buf, sizeof buf, f)) {
        buf[strcspn(buf, "\r\n")] = 0;
        char *id = strtok(buf, "\t"), *process = strtok(NULL, "\t"), *title = strtok(NULL, "");
        if (!id || !process) continue;
        Window w = { (uintptr_t)strtoull(id, NULL, 10), atol(process), "" };
        snprintf(w.title, sizeof w.title, "%s", title ? title : "");
        if (w.id && (kill((pid_t)w.process, 0) == 0 || errno == EPERM)) out[n++] = w;
    }
    fclose(f);
    return n;
}

static int window(void *h, Window *out) {
    Window all[256];
    int n = windows(all, 256);
    for (int i = 0; i < n; i++) if (all[i].id == (uintptr_t)h) { *out = all[i]; return 1; }
    return 0;
}

int EnumWindows(EachWindow each, void *data) {
    Window all[256];
    int n = windows(all, 256);
    for (int i = n - 1; i >= 0; i--) if (!each((void *)all[i].id, data)) break;
    return 1;
}

uint32_t GetWindowThreadProcessId(void *h, uint32_t *process) {
    Window w;
    if (!window(h, &w)) return 0;
    if (process) *process = (uint32_t)w.process;
    return (uint32_t)w.process;
}

int IsWindowVisible(void *h) { Window w; return window(h, &w); }

int GetWindowTextLengthW(void *h) { Window w; return window(h, &w) ? (int)widen(w.title, NULL) : 0; }

int IsIconic(void *h) { return 0; }

int ShowWindow(void *h, int how) { Window w; return window(h, &w); }

int AllowSetForegroundWindow(uint32_t process) { return 1; }

int SetForegroundWindow(void *h) {
    Window w;
    if (!window(h, &w)) return 0;
    char path[4096];
    listed("front.txt", path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f) { fprintf(f, "%lu\n", (unsigned long)w.id); fclose(f); }
    return 1;
}

void *GetForegroundWindow(void) {
    char path[4096], buf[64] = "";
    listed("front.txt", path, sizeof path);
    FILE *f = fopen(path, "r");
    if (f) { if (!fgets(buf, sizeof buf, f)) buf[0] = 0; fclose(f); }
    Window w, all[256];
    void *front = (void *)(uintptr_t)strtoull(buf, NULL, 10);
    if (front && window(front, &w)) return front;
    int n = windows(all, 256);
    return n ? (void *)all[n - 1].id : NULL;
}

/* WM_CLOSE asks the window's program to end, as closing its window would. */
int PostMessageW(void *h, uint32_t message, void *first, void *second) {
    Window w;
    if (!window(h, &w)) return 0;
    if (message == 16) kill((pid_t)w.process, SIGTERM);
    return 1;
}

/* ---- Screen saver, displays and keys (user32) ----------------------------------------------- */

/*
 * The screen saver's switch and the display mode kept for the next start are registry values, as
 * in Windows (HKCU\Control Panel\Desktop ScreenSaveActive; the mode under SAVED_MODE); the mode of
 * this session is only remembered. The screen offers the modes below. A volume key's press is
 * written to keys.txt in the stand-ins' folder.
 */
#define DESKTOP "HKCU\\Control Panel\\Desktop"
#define SAVED_MODE "HKLM\\SYSTEM\\CurrentControlSet\\Control\\Video", "DefaultSettings"

static const int modes[][4] = { {1920, 1080, 60, 32}, {1920, 1080, 50, 32}, {1280, 720, 60, 32},
                                {1024, 768, 60, 32}, {1024, 768, 60, 16}, {640, 480, 60, 32} };
#define MODES (int)(sizeof modes / sizeof modes[0])
static int current[3];

int SystemParametersInfoW(uint32_t action, uint32_t value, void *pointer, uint32_t update) {
    char text[8];
    if (action == 0x10 && pointer) {
        get_value(DESKTOP, "ScreenSaveActive", "1", text, sizeof text);
        *(int32_t *)pointer = atoi(text) != 0;
        return 1;
    }
    if (action == 0x11) return put_value(DESKTOP, "ScreenSaveActive", 1, value ? "1" : "0");
    return 0;
}

static void saved_mode(int out[3]) {
    char text[64];
    get_value(SAVED_MODE, "1920 1080 60", text, sizeof text);
    if (sscanf(text, "%d %d %d", &out[0], &out[1], &out[2]) != 3) out[0] = 1920, out[1] = 1080, out[2] = 60;
}

/* DEVMODEW's fields: size at 68, bits at 168, width 172, height 176, refresh rate 184. */
static void fill(unsigned char *info, int width, int height, int hertz, int bits) {
    memcpy(info + 168, &bits, 4);
    memcpy(info + 172, &width, 4);
    memcpy(info + 176, &height, 4);
    memcpy(info + 184, &hertz, 4);
}

int EnumDisplaySettingsW(const wchar_t *device, int index, unsigned char *info) {
    if (!info) return 0;
    if (index == -1) {
        if (!current[0]) saved_mode(current);
        fill(info, current[0], current[1], current[2], 32);
        return 1;
    }
    if (index < 0 || index >= MODES) return 0;
    fill(info, modes[index][0], modes[index][1], modes[index][2], modes[index][3]);
    return 1;
}

/* Null goes back to the saved mode; flag 2 only tests the mode, flag 1 also saves it. */
int ChangeDisplaySettingsW(const unsigned char *info, uint32_t flags) {
    if (!info) { saved_mode(current); return 0; }
    int asked[3];
    memcpy(&asked[0], info + 172, 4);
    memcpy(&asked[1], info + 176, 4);
    memcpy(&asked[2], info + 184, 4);
    int i = 0;
    while (i < MODES && !(modes[i][0] == asked[0] && modes[i][1] == asked[1] && modes[i][2] == asked[2])) i++;
    if (i == MODES) return -2;
    if (flags & 2) return 0;
    if (flags & 1) {
        char text[64];
        snprintf(text, sizeof text, "%d %d %d", asked[0], asked[1], asked[2]);
        if (!put_value(SAVED_MODE, 1, text)) return -1;
    }
    memcpy(current, asked, sizeof current);
    return 0;
}

void keybd_event(unsigned char key, unsigned char scan, uint32_t flags, void *extra) {
    if (flags & 2) return;
    char path[4096];
    listed("keys.txt", path, sizeof path);
    FILE *f = fopen(path, "a");
    if (f) {
        fprintf(f, "%s\n", key == 173 ? "mute" : key == 174 ? "volume down" : key == 175 ? "volume up" : "other key");
        fclose(f);
    }
}

/* ---- Starting programs (shell32) ------------------------------------------------------------ */

#include <spawn.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/*
 * ShellExecute opens a program found on the PATH (stubs/bin holds the stand-ins of Windows' own,
 * such as cmd.exe), handing it the parameters as its one command line and no open files beyond the
 * standard three, as Windows does, and doesn't wait for it. Above 32 means it started; 2 means the
 * program isn't there.
 */
void *ShellExecuteW(void *window, const wchar_t *verb, const wchar_t *file, const wchar_t *parameters,
                    const wchar_t *folder, int show) {
    if (!file) return (void *)(uintptr_t)2;
    char *program = narrow(file, wcslen(file));
    char *line = parameters ? narrow(parameters, wcslen(parameters)) : NULL;
    char *args[] = { program, line, NULL };
    int status = 0;
    /* The program runs on as a grandchild, so nothing waits for it and no ended one lingers. */
    pid_t child = fork();
    if (child == 0) {
        setsid();
        /* Windows hands a program it opens none of its handles, such as the web remote's socket. */
        closefrom(3);
        pid_t started;
        _exit(posix_spawnp(&started, program, NULL, NULL, args, environ) == 0 ? 0 : 2);
    }
    if (child < 0 || waitpid(child, &status, 0) < 0) status = 2 << 8;
    free(program);
    free(line);
    return (void *)(uintptr_t)(WIFEXITED(status) && WEXITSTATUS(status) == 0 ? 42 : 2);
}
