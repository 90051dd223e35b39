/*
 * The launcher Conveyor copies into Linux JVM apps (bin/<name>). Conveyor burns the app's settings into the slot
 * below (see hydraulic.conveyor.jvm.JVMLauncher); the launcher reads them, loads the bundled JVM from lib/runtime and
 * runs the main class. The layout of an app is bin/ (launchers), lib/app/ (app files, "&&" in JVM options) and
 * lib/runtime/ (the JVM).
 *
 * Slot layout after patching, from the start of the token: flags (1 byte), stack size (4 bytes, big endian), main
 * class (NUL terminated), count of JVM options (1 byte) and each option (NUL terminated), count of constant app
 * arguments (1 byte) and each argument (NUL terminated). The flag bits are for other operating systems and are
 * ignored here.
 *
 * Build: see build.sh.
 */
#include <jni.h>
#include <dlfcn.h>
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SLOT_SIZE 16384
#define TOKEN "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70"
#define P1 "+-------"
#define P2 P1 P1
#define P4 P2 P2
#define P8 P4 P4
#define P16 P8 P8
#define P32 P16 P16
#define P64 P32 P32
#define P128 P64 P64
#define P256 P128 P128
#define P512 P256 P256
#define P1024 P512 P512
/* The token, then the padding pattern repeated up to exactly SLOT_SIZE bytes (79 + 2038 * 8 + 1). */
#define SLOT_INIT TOKEN P1024 P512 P256 P128 P64 P32 P16 P4 P2 "+"
_Static_assert(sizeof(SLOT_INIT) - 1 == SLOT_SIZE, "the slot must be exactly SLOT_SIZE bytes");

/* volatile so that the compiler reads what Conveyor wrote, not the template. */
__attribute__((used)) static volatile char slot[SLOT_SIZE] = SLOT_INIT;

typedef jint (JNICALL *CreateJavaVM_t)(JavaVM **, void **, void *);

static char data[SLOT_SIZE + 1];
static const char *main_class;
static int n_jvm_options, n_app_args;
static char **jvm_options, **app_args;
static char app_dir[PATH_MAX];
static int exit_code;

static void fail(const char *message, const char *detail) {
    fprintf(stderr, "Error: %s%s%s\n", message, detail ? ": " : "", detail ? detail : "");
    exit(1);
}

/* Reads the NUL terminated string at *pos and moves past it. */
static char *next_string(size_t *pos) {
    char *s = data + *pos;
    size_t len = strnlen(s, SLOT_SIZE - *pos);
    if (*pos + len >= SLOT_SIZE) fail("The launcher's settings are damaged", NULL);
    *pos += len + 1;
    return s;
}

/* Replaces each "&&" in option with the app directory. */
static char *expand(const char *option) {
    size_t count = 0;
    for (const char *p = strstr(option, "&&"); p; p = strstr(p + 2, "&&")) count++;
    char *out = malloc(strlen(option) + count * strlen(app_dir) + 1);
    char *o = out;
    for (const char *p = option; *p;) {
        if (p[0] == '&' && p[1] == '&') { o = stpcpy(o, app_dir); p += 2; }
        else *o++ = *p++;
    }
    *o = 0;
    return out;
}

static void *run_jvm(void *arg) {
    char **argv = arg;
    int argc = 0;
    while (argv[argc]) argc++;

    char libjvm[PATH_MAX + 64];
    snprintf(libjvm, sizeof libjvm, "%s/../runtime/lib/server/libjvm.so", app_dir);
    void *lib = dlopen(libjvm, RTLD_NOW | RTLD_GLOBAL);
    if (!lib) fail("Could not load the Java runtime", dlerror());
    CreateJavaVM_t create = (CreateJavaVM_t) dlsym(lib, "JNI_CreateJavaVM");
    if (!create) fail("Could not start the Java runtime", dlerror());

    int have_app_dir = 0;
    JavaVMOption *options = calloc(n_jvm_options + 1, sizeof(JavaVMOption));
    for (int i = 0; i < n_jvm_options; i++) {
        options[i].optionString = expand(jvm_options[i]);
        if (strncmp(options[i].optionString, "-Dapp.dir=", 10) == 0) have_app_dir = 1;
    }
    int n_options = n_jvm_options;
    if (!have_app_dir) {
        char *opt = malloc(strlen(app_dir) + 11);
        sprintf(opt, "-Dapp.dir=%s", app_dir);
        options[n_options++].optionString = opt;
    }
    JavaVMInitArgs init = { .version = JNI_VERSION_1_8, .nOptions = n_options, .options = options, .ignoreUnrecognized = JNI_FALSE };
    JavaVM *vm;
    JNIEnv *env;
    if (create(&vm, (void **) &env, &init) != JNI_OK) fail("Could not start the Java runtime", "JNI_CreateJavaVM failed");

    /* A main class may be written module/class; the module is already resolved by the JVM options. */
    const char *slash = strchr(main_class, '/');
    char *class_name = strdup(slash ? slash + 1 : main_class);
    for (char *c = class_name; *c; c++) if (*c == '.') *c = '/';

    exit_code = 1;
    jclass cls = (*env)->FindClass(env, class_name);
    jmethodID main_method = cls ? (*env)->GetStaticMethodID(env, cls, "main", "([Ljava/lang/String;)V") : NULL;
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    if (main_method && string_class) {
        jobjectArray args = (*env)->NewObjectArray(env, n_app_args + argc - 1, string_class, NULL);
        for (int i = 0; args && i < n_app_args; i++)
            (*env)->SetObjectArrayElement(env, args, i, (*env)->NewStringUTF(env, app_args[i]));
        for (int i = 1; args && i < argc; i++)
            (*env)->SetObjectArrayElement(env, args, n_app_args + i - 1, (*env)->NewStringUTF(env, argv[i]));
        if (args) {
            (*env)->CallStaticVoidMethod(env, cls, main_method, args);
            if (!(*env)->ExceptionCheck(env)) exit_code = 0;
        }
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    else if (exit_code) fprintf(stderr, "Error: Could not find the main method of %s\n", main_class);
    (*vm)->DetachCurrentThread(vm);
    (*vm)->DestroyJavaVM(vm);   /* Waits for the app's other non-daemon threads. */
    return NULL;
}

int main(int argc, char **argv) {
    for (int i = 0; i < SLOT_SIZE; i++) data[i] = slot[i];
    if (memcmp(data, "BURNED_IN_DATA ", 15) == 0) fail("This launcher hasn't been configured with an app to run", NULL);

    uint32_t stack_size = ((uint32_t) (unsigned char) data[1] << 24) | ((uint32_t) (unsigned char) data[2] << 16) |
                          ((uint32_t) (unsigned char) data[3] << 8) | (uint32_t) (unsigned char) data[4];
    size_t pos = 5;
    main_class = next_string(&pos);
    n_jvm_options = (unsigned char) data[pos++];
    jvm_options = calloc(n_jvm_options + 1, sizeof(char *));
    for (int i = 0; i < n_jvm_options; i++) jvm_options[i] = next_string(&pos);
    n_app_args = (unsigned char) data[pos++];
    app_args = calloc(n_app_args + 1, sizeof(char *));
    for (int i = 0; i < n_app_args; i++) app_args[i] = next_string(&pos);

    char exe[PATH_MAX], dir[PATH_MAX + 64];
    if (!realpath("/proc/self/exe", exe)) fail("Could not find the launcher's own location", NULL);
    *strrchr(exe, '/') = 0;
    snprintf(dir, sizeof dir, "%s/../lib/app", exe);
    if (!realpath(dir, app_dir)) fail("Could not find the app's files", dir);

    /* Run the JVM on a new thread, which gets the requested stack size, as the java command does. */
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    if (stack_size >= PTHREAD_STACK_MIN) pthread_attr_setstacksize(&attr, stack_size);
    pthread_t thread;
    if (pthread_create(&thread, &attr, run_jvm, argv) != 0) run_jvm(argv);
    else pthread_join(thread, NULL);
    return exit_code;
}
