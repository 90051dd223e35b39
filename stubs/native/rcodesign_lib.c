// Stand-in for the maker's rcodesign library: signing and stapling leave the file as it is, report success and log that they are stand-ins.
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

static void (*log_callback)(const char *level, const char *msg);

static void log_standin(const char *what, const char *path) {
    char msg[4096];
    snprintf(msg, sizeof msg, "rcodesign stand-in: %s %s left as it is (no code signing here)", what, path);
    if (log_callback) log_callback("WARN", msg);
}

void conveyor_init_log(void (*callback)(const char *level, const char *msg)) {
    log_callback = callback;
}

// Returns NULL on success, else an error message for free_string.
char *conveyor_sign(const char *path, const char *entitlements_xml, const unsigned char *cert, int cert_len,
                    const unsigned char *private_key, int private_key_len) {
    (void) entitlements_xml; (void) cert; (void) cert_len; (void) private_key; (void) private_key_len;
    log_standin("signing", path);
    return NULL;
}

char *conveyor_staple(const char *path) {
    log_standin("stapling", path);
    return NULL;
}

void free_string(char *s) {
    free(s);
}
