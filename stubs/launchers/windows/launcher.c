/* Stand-in for Conveyor's Windows JVM launcher: starts the JVM next to it with the settings Conveyor burns into it. */

/*
 * Conveyor copies this program into an app's bin directory and writes the app's settings over the 16 KiB slot that
 * starts with the BURNED_IN_DATA token (see JVMLauncher.kt):
 *
 *   flags (1 byte), thread stack size (4 bytes, big endian), main class (NUL terminated),
 *   number of JVM options (1 byte) and the options (each NUL terminated),
 *   number of constant app arguments (1 byte) and the arguments (each NUL terminated).
 *
 * All strings are UTF-8. "&&" in options and arguments stands for the directory of this program, with a trailing
 * backslash. The JVM is bin\jvm.dll (or bin\server\jvm.dll), and the runtime's home is the directory above bin.
 * Of the flags only the stack size is used; the rest (console, UTF-8, update and APPDATA handling) are ignored.
 */

#include "win32.h"
#include <jni.h>
#include "burned_in_launcher.h"

typedef jint (JNICALL *CreateJavaVM)(JavaVM **vm, void **env, void *args);

static wchar_t *directory;
static char *directory_utf8;
static CreateJavaVM create_java_vm;
static const char *main_class;
static int option_count, app_argument_count;
static const char **options, **app_arguments;

/* s with every "&&" replaced by the program directory. */
static char *expand(const char *s) {
    SIZE_T dl = 0, n = 0, count = 0;
    while (directory_utf8[dl]) dl++;
    for (const char *p = s; *p; p++) if (p[0] == '&' && p[1] == '&') { count++; p++; }
    for (const char *p = s; *p; p++) n++;
    char *r = alloc(n + count * dl + 1), *o = r;
    for (const char *p = s; *p; p++) {
        if (p[0] == '&' && p[1] == '&') {
            memcpy(o, directory_utf8, dl);
            o += dl;
            p++;
        } else {
            *o++ = *p;
        }
    }
    *o = 0;
    return r;
}

static DWORD WINAPI run_jvm(void *unused) {
    JavaVMOption *vm_options = alloc(sizeof(JavaVMOption) * (SIZE_T) (option_count + 1));
    for (int i = 0; i < option_count; i++)
        vm_options[i].optionString = expand(options[i]);
    JavaVMInitArgs args;
    args.version = JNI_VERSION_1_8;
    args.nOptions = option_count;
    args.options = vm_options;
    args.ignoreUnrecognized = JNI_FALSE;

    JavaVM *vm;
    JNIEnv *env;
    if (create_java_vm(&vm, (void **) &env, &args) != JNI_OK)
        fail(L"The Java virtual machine could not be started.");

    char *class_name = expand(main_class);
    for (char *p = class_name; *p; p++) if (*p == '.') *p = '/';
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID main_method = cls ? (*env)->GetStaticMethodID(env, cls, "main", "([Ljava/lang/String;)V") : 0;
    if (!main_method) {
        (*env)->ExceptionDescribe(env);
        fail(L"The main class of the app could not be loaded.");
    }

    int argc = 0;
    wchar_t **argv = CommandLineToArgvW(GetCommandLineW(), &argc);
    int user_argument_count = argc > 1 ? argc - 1 : 0;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray java_args = (*env)->NewObjectArray(env, app_argument_count + user_argument_count, string_class, 0);
    for (int i = 0; i < app_argument_count; i++)
        (*env)->SetObjectArrayElement(env, java_args, i, (*env)->NewStringUTF(env, expand(app_arguments[i])));
    for (int i = 0; i < user_argument_count; i++)
        (*env)->SetObjectArrayElement(env, java_args, app_argument_count + i, (*env)->NewString(env, (const jchar *) argv[i + 1], (jsize) wlen(argv[i + 1])));

    jvalue main_args[1];
    main_args[0].l = java_args;
    (*env)->CallStaticVoidMethodA(env, cls, main_method, main_args);
    DWORD exit_code = 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        exit_code = 1;
    }
    (*vm)->DestroyJavaVM(vm);
    return exit_code;
}

void start(void) {
    /* Copy the slot out through a volatile pointer, so that the compiler can't use the unpatched contents. */
    char *data = alloc(sizeof(burned_in_data));
    for (SIZE_T i = 0; i < sizeof(burned_in_data); i++) data[i] = burned_in_data[i];
    if (data[0] == 'B' && data[1] == 'U' && data[2] == 'R' && data[3] == 'N')
        fail(L"This launcher hasn't been set up for an app.");

    const unsigned char *u = (const unsigned char *) data;
    SIZE_T stack_size = ((SIZE_T) u[1] << 24) | ((SIZE_T) u[2] << 16) | ((SIZE_T) u[3] << 8) | u[4];
    const char *p = data + 5;
    main_class = next_string(&p);
    option_count = (unsigned char) *p++;
    options = alloc(sizeof(char *) * (SIZE_T) (option_count + 1));
    for (int i = 0; i < option_count; i++) options[i] = next_string(&p);
    app_argument_count = (unsigned char) *p++;
    app_arguments = alloc(sizeof(char *) * (SIZE_T) (app_argument_count + 1));
    for (int i = 0; i < app_argument_count; i++) app_arguments[i] = next_string(&p);

    directory = program_directory();
    directory_utf8 = wide_to_utf8(directory);

    /* The JVM finds its home from this variable, as jvm.dll isn't in the usual bin\server directory. */
    SetEnvironmentVariableW(L"_ALT_JAVA_HOME_DIR", wconcat(directory, L".."));
    HMODULE jvm = LoadLibraryW(wconcat(directory, L"jvm.dll"));
    if (!jvm) jvm = LoadLibraryW(wconcat(directory, L"server\\jvm.dll"));
    if (!jvm) fail(L"Can't load jvm.dll from the directory of this program.");
    create_java_vm = (CreateJavaVM) GetProcAddress(jvm, "JNI_CreateJavaVM");
    if (!create_java_vm) fail(L"jvm.dll has no JNI_CreateJavaVM.");

    HANDLE thread = CreateThread(0, stack_size, run_jvm, 0, 0, 0);
    if (!thread) fail(L"Can't start the main thread.");
    WaitForSingleObject(thread, INFINITE);
    DWORD exit_code = 1;
    GetExitCodeThread(thread, &exit_code);
    ExitProcess(exit_code);
}
