/* Stand-in for Conveyor's Windows launchers: the few Win32 functions they use, and helpers for code built without a C library. */
#ifndef CONVEYOR_WIN32_H
#define CONVEYOR_WIN32_H

#include <stddef.h>

typedef void *HANDLE;
typedef void *HMODULE;
typedef void *HWND;
typedef unsigned long DWORD;
typedef int BOOL;
typedef unsigned short USHORT;
typedef unsigned long long SIZE_T;

#define WINAPI __stdcall
#define IMPORT __declspec(dllimport)

#define CP_UTF8 65001
#define INFINITE 0xFFFFFFFF
#define INVALID_FILE_ATTRIBUTES 0xFFFFFFFF
#define HEAP_ZERO_MEMORY 0x00000008
#define MB_ICONERROR 0x00000010
#define SW_SHOWNORMAL 1
#define IMAGE_FILE_MACHINE_ARM64 0xAA64
#define MAX_PATH_LONG 32768

IMPORT DWORD WINAPI GetModuleFileNameW(HMODULE module, wchar_t *filename, DWORD size);
IMPORT HMODULE WINAPI LoadLibraryW(const wchar_t *name);
IMPORT void *WINAPI GetProcAddress(HMODULE module, const char *name);
IMPORT HMODULE WINAPI GetModuleHandleW(const wchar_t *name);
IMPORT wchar_t *WINAPI GetCommandLineW(void);
IMPORT __declspec(noreturn) void WINAPI ExitProcess(unsigned code);
IMPORT HANDLE WINAPI CreateThread(void *attributes, SIZE_T stackSize, DWORD (WINAPI *start)(void *), void *parameter, DWORD flags, DWORD *threadId);
IMPORT DWORD WINAPI WaitForSingleObject(HANDLE handle, DWORD milliseconds);
IMPORT BOOL WINAPI GetExitCodeThread(HANDLE thread, DWORD *exitCode);
IMPORT HANDLE WINAPI GetProcessHeap(void);
IMPORT void *WINAPI HeapAlloc(HANDLE heap, DWORD flags, SIZE_T bytes);
IMPORT int WINAPI MultiByteToWideChar(unsigned codePage, DWORD flags, const char *in, int inLength, wchar_t *out, int outLength);
IMPORT int WINAPI WideCharToMultiByte(unsigned codePage, DWORD flags, const wchar_t *in, int inLength, char *out, int outLength, const char *defaultChar, BOOL *usedDefaultChar);
IMPORT BOOL WINAPI SetEnvironmentVariableW(const wchar_t *name, const wchar_t *value);
IMPORT DWORD WINAPI GetFileAttributesW(const wchar_t *path);
IMPORT HANDLE WINAPI GetCurrentProcess(void);
IMPORT wchar_t **WINAPI CommandLineToArgvW(const wchar_t *commandLine, int *count);
IMPORT HMODULE WINAPI ShellExecuteW(HWND window, const wchar_t *operation, const wchar_t *file, const wchar_t *parameters, const wchar_t *directory, int show);
IMPORT int WINAPI MessageBoxW(HWND window, const wchar_t *text, const wchar_t *caption, unsigned type);

/* The compiler may emit calls to these for structure copies and initialisers. */
void *memset(void *dest, int c, SIZE_T n) {
    volatile unsigned char *d = dest;
    while (n--) *d++ = (unsigned char) c;
    return dest;
}

void *memcpy(void *dest, const void *src, SIZE_T n) {
    volatile unsigned char *d = dest;
    const unsigned char *s = src;
    while (n--) *d++ = *s++;
    return dest;
}

static void *alloc(SIZE_T bytes) {
    return HeapAlloc(GetProcessHeap(), HEAP_ZERO_MEMORY, bytes);
}

static SIZE_T wlen(const wchar_t *s) {
    SIZE_T n = 0;
    while (s[n]) n++;
    return n;
}

/* A new string holding a followed by b. */
static wchar_t *wconcat(const wchar_t *a, const wchar_t *b) {
    SIZE_T la = wlen(a), lb = wlen(b);
    wchar_t *r = alloc((la + lb + 1) * sizeof(wchar_t));
    memcpy(r, a, la * sizeof(wchar_t));
    memcpy(r + la, b, (lb + 1) * sizeof(wchar_t));
    return r;
}

static wchar_t *utf8_to_wide(const char *s) {
    int n = MultiByteToWideChar(CP_UTF8, 0, s, -1, 0, 0);
    wchar_t *r = alloc((SIZE_T) (n + 1) * sizeof(wchar_t));
    MultiByteToWideChar(CP_UTF8, 0, s, -1, r, n);
    return r;
}

static char *wide_to_utf8(const wchar_t *s) {
    int n = WideCharToMultiByte(CP_UTF8, 0, s, -1, 0, 0, 0, 0);
    char *r = alloc((SIZE_T) n + 1);
    WideCharToMultiByte(CP_UTF8, 0, s, -1, r, n, 0, 0);
    return r;
}

static __declspec(noreturn) void fail(const wchar_t *message) {
    MessageBoxW(0, message, L"Error", MB_ICONERROR);
    ExitProcess(1);
}

/* The directory holding this program, with a trailing backslash. */
static wchar_t *program_directory(void) {
    wchar_t *path = alloc(MAX_PATH_LONG * sizeof(wchar_t));
    DWORD n = GetModuleFileNameW(0, path, MAX_PATH_LONG);
    if (n == 0 || n >= MAX_PATH_LONG) fail(L"Can't find the path of this program.");
    while (n > 0 && path[n - 1] != L'\\') n--;
    path[n] = 0;
    return path;
}

/* Reads the NUL terminated string at *p and moves *p past it. */
static const char *next_string(const char **p) {
    const char *s = *p;
    while (**p) (*p)++;
    (*p)++;
    return s;
}

#endif
