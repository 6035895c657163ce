/*
 * Stand-in for the game pad's Windows calls: XInput's XInputGetState (xinput1_4.dll) for an
 * Xbox-style pad and WinMM's joyGetPosEx (winmm.dll) for any other, which `Controllers` reads.
 *
 * Built by gcc into one library that JNA finds under each DLL's name (libxinput1_4.so,
 * libwinmm.so) through -Djna.library.path. The pad is the file "pad" beside it, read afresh on
 * every call, so a test or a try steers it by writing that file. Its one line is
 *   xbox BUTTONS STICK_X STICK_Y        an Xbox-style pad on XInput's slot 0
 *   usb BUTTONS X Y POV                 another pad on WinMM's slot 0 (sticks 0..65535, POV in
 *                                       hundredths of a degree, 65535 when released)
 * with BUTTONS as a number (0x0002 is XInput's d-pad down; on a USB pad bit n is button n). No
 * file, or another kind, means no pad is plugged in.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <libgen.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NOT_CONNECTED 1167   /* ERROR_DEVICE_NOT_CONNECTED */
#define UNPLUGGED 167        /* JOYERR_UNPLUGGED */

/* Reads the pad file: its kind, and up to four numbers. */
static int pad(char *kind, long n[4]) {
    Dl_info info;
    char path[4096];
    if (!dladdr((void *)pad, &info) || !info.dli_fname) return 0;
    snprintf(path, sizeof path, "%s", info.dli_fname);
    char file[4200];
    snprintf(file, sizeof file, "%s/pad", dirname(path));
    FILE *f = fopen(file, "r");
    if (!f) return 0;
    char k[16] = "", a[32] = "0";
    n[0] = n[1] = n[2] = 0;
    n[3] = 65535;
    int got = fscanf(f, "%15s %31s %ld %ld %ld", k, a, &n[1], &n[2], &n[3]);
    fclose(f);
    if (got < 2) return 0;
    n[0] = strtol(a, NULL, 0);
    strcpy(kind, k);
    return 1;
}

uint32_t XInputGetState(uint32_t user, unsigned char *state) {
    char kind[16];
    long n[4];
    if (user != 0 || !pad(kind, n) || strcmp(kind, "xbox") != 0) return NOT_CONNECTED;
    static uint32_t packet;
    memset(state, 0, 16);
    uint32_t p = ++packet;
    uint16_t buttons = (uint16_t)n[0];
    int16_t x = (int16_t)n[1], y = (int16_t)n[2];
    memcpy(state, &p, 4);          /* dwPacketNumber */
    memcpy(state + 4, &buttons, 2); /* wButtons */
    memcpy(state + 8, &x, 2);       /* sThumbLX */
    memcpy(state + 10, &y, 2);      /* sThumbLY */
    return 0;
}

uint32_t joyGetPosEx(uint32_t id, unsigned char *info) {
    char kind[16];
    long n[4];
    if (id != 0 || !pad(kind, n) || strcmp(kind, "usb") != 0) return UNPLUGGED;
    uint32_t v[13];
    memcpy(v, info, 8);             /* dwSize and dwFlags stay as asked */
    for (int i = 2; i < 13; i++) v[i] = 32767;
    v[2] = (uint32_t)n[1];          /* dwXpos */
    v[3] = (uint32_t)n[2];          /* dwYpos */
    v[8] = (uint32_t)n[0];          /* dwButtons */
    v[9] = 0;                       /* dwButtonNumber */
    v[10] = (uint32_t)n[3];         /* dwPOV */
    v[11] = v[12] = 0;
    memcpy(info, v, sizeof v);
    return 0;
}
