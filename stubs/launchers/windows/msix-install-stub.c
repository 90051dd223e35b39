/* Stand-in for Conveyor's MSIX install stub: installs the app's MSIX package with App Installer, or, inside the installed package, starts the app. */

/*
 * Conveyor writes the app's details over the 16 KiB slot that starts with the BURNED_IN_DATA token (see MSIXStub.kt),
 * all NUL terminated UTF-8 strings: download site URL, start URL, certificate file, EXE installer file, display name,
 * .appinstaller file, package full name and app EXE for Intel, the same three for ARM, then a flags byte
 * (1 aggressive updates, 2 update escape hatch, 4 console) and the theme.
 *
 * Downloaded on its own it opens ms-appinstaller:?source=<site>/<file>.appinstaller for this computer's CPU, so that
 * Windows' App Installer installs the package from the site. Inside the installed package (as updatecheck.exe, next to
 * AppxManifest.xml) it starts the app's EXE with the same arguments; it checks for no updates itself.
 */

#include "win32.h"
#include "burned_in_msix-install-stub.h"

typedef BOOL (WINAPI *IsWow64Process2Function)(HANDLE process, USHORT *processMachine, USHORT *nativeMachine);

static int is_arm64(void) {
    IsWow64Process2Function f = (IsWow64Process2Function) GetProcAddress(GetModuleHandleW(L"kernel32.dll"), "IsWow64Process2");
    USHORT process = 0, native = 0;
    return f && f(GetCurrentProcess(), &process, &native) && native == IMAGE_FILE_MACHINE_ARM64;
}

/* The command line after the program name. */
static const wchar_t *arguments(void) {
    const wchar_t *p = GetCommandLineW();
    int quoted = 0;
    while (*p && (quoted || (*p != L' ' && *p != L'\t'))) {
        if (*p == L'"') quoted = !quoted;
        p++;
    }
    while (*p == L' ' || *p == L'\t') p++;
    return p;
}

void start(void) {
    char *data = alloc(sizeof(burned_in_data));
    for (SIZE_T i = 0; i < sizeof(burned_in_data); i++) data[i] = burned_in_data[i];
    if (data[0] == 'B' && data[1] == 'U' && data[2] == 'R' && data[3] == 'N')
        fail(L"This installer hasn't been set up for an app.");

    const char *p = data;
    const char *site = next_string(&p);
    next_string(&p);    /* start URL */
    next_string(&p);    /* certificate file */
    next_string(&p);    /* EXE installer file */
    next_string(&p);    /* display name */
    const char *amd_app_installer = next_string(&p);
    next_string(&p);    /* package full name (Intel) */
    const char *amd_exe = next_string(&p);
    const char *arm_app_installer = next_string(&p);
    next_string(&p);    /* package full name (ARM) */
    const char *arm_exe = next_string(&p);

    int arm = is_arm64();
    const char *app_installer = (arm && *arm_app_installer) || !*amd_app_installer ? arm_app_installer : amd_app_installer;
    const char *exe = (arm && *arm_exe) || !*amd_exe ? arm_exe : amd_exe;

    wchar_t *directory = program_directory();
    if (GetFileAttributesW(wconcat(directory, L"AppxManifest.xml")) != INVALID_FILE_ATTRIBUTES) {
        wchar_t *path = wconcat(directory, utf8_to_wide(exe));
        for (wchar_t *c = path; *c; c++) if (*c == L'/') *c = L'\\';
        if ((SIZE_T) ShellExecuteW(0, L"open", path, arguments(), directory, SW_SHOWNORMAL) <= 32)
            fail(L"The app could not be started.");
        ExitProcess(0);
    }

    wchar_t *base = utf8_to_wide(site);
    SIZE_T n = wlen(base);
    wchar_t *url = wconcat(wconcat(L"ms-appinstaller:?source=", base), n > 0 && base[n - 1] == L'/' ? L"" : L"/");
    url = wconcat(url, utf8_to_wide(app_installer));
    if ((SIZE_T) ShellExecuteW(0, L"open", url, 0, 0, SW_SHOWNORMAL) <= 32)
        fail(L"Windows App Installer could not be opened. It can be installed from the Microsoft Store.");
    ExitProcess(0);
}
