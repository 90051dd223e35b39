// Stand-in for the maker's macsigning library: inject_dylib adds a dylib load command for real; sign_macho_file leaves the file as it is, reports success and logs that it is a stand-in.
#include <openssl/evp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define LC_SEGMENT 0x1
#define LC_LOAD_DYLIB 0xc
#define LC_SEGMENT_64 0x19
#define LC_LOAD_WEAK_DYLIB 0x80000018u

static void (*log_callback)(const char *msg);
static int log_level;

static void log_msg(const char *fmt, const char *arg) {
    char msg[4096];
    if (!log_callback) return;
    snprintf(msg, sizeof msg - 1, fmt, arg);
    strcat(msg, "\n");  // the caller drops the last character
    log_callback(msg);
}

void enable_logging(void (*callback)(const char *msg), int level) {
    log_callback = callback;
    log_level = level;
}

static uint32_t rd32(const uint8_t *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t) p[3] << 24; }
static uint32_t rd32be(const uint8_t *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t rd64be(const uint8_t *p) { return (uint64_t) rd32be(p) << 32 | rd32be(p + 4); }
static void wr32(uint8_t *p, uint32_t v) { p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24; }

typedef int (*cms_callback_t)(const uint8_t *code_directory, int code_directory_size, const char *cdhashes_plist,
                              int cdhashes_plist_size, const char *arch, uint8_t *out, int out_size);

struct sign_args { const char *identifier; cms_callback_t callback; };
struct inject_args { const char *dylib; int weak; };

// Hands a stand-in code directory of one slice (its identifier and the SHA-256 of its bytes; the real one hashes each
// page) and its cdhash to the caller, which makes a CMS signature of it as for a real one. The signature is dropped.
static int sign_slice(uint8_t *m, uint64_t size, void *args) {
    const char *identifier = ((struct sign_args *) args)->identifier;
    cms_callback_t callback = ((struct sign_args *) args)->callback;
    uint8_t cd[1024], digest[32], sig[16384];
    char b64[64], plist[1024];
    if (size < 28 || (rd32(m) != 0xfeedfacfu && rd32(m) != 0xfeedfaceu)) return -2;
    uint32_t cputype = rd32(m + 4), n = 0;
    size_t id_len = strnlen(identifier, 900);
    const uint32_t be_magic = 0x020cdefau;  // CSMAGIC_CODEDIRECTORY, stored big-endian
    memcpy(cd, &be_magic, 4);
    n = 8;
    memcpy(cd + n, identifier, id_len);
    n += id_len;
    cd[n++] = 0;
    EVP_Digest(m, size, cd + n, NULL, EVP_sha256(), NULL);
    n += 32;
    uint32_t be_len = __builtin_bswap32(n);
    memcpy(cd + 4, &be_len, 4);
    EVP_Digest(cd, n, digest, NULL, EVP_sha256(), NULL);
    EVP_EncodeBlock((unsigned char *) b64, digest, 20);  // a cdhash is the digest truncated to 20 bytes
    // The caller reads the cdhash from line 10, as in the plist codesign makes.
    int len = snprintf(plist, sizeof plist,
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "
        "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n\t<key>cdhashes</key>\n"
        "\t<array>\n\t\t<data>\n\t\t%s\n\t\t</data>\n\t\t<data>\n\t\t%s\n\t\t</data>\n\t</array>\n</dict>\n</plist>\n", b64, b64);
    const char *arch = cputype == 0x01000007 ? "x86_64" : cputype == 0x0100000c ? "arm64" : NULL;
    if (!arch) return -2;
    return callback(cd, (int) n, plist, len, arch, sig, sizeof sig) > 0 ? 0 : -1;
}

// Adds the load command to the thin Mach-O of [size] bytes at [m]: 0, -3 when the header has no room, -2 when not a Mach-O.
static int inject_slice(uint8_t *m, uint64_t size, void *args) {
    const char *dylib = ((struct inject_args *) args)->dylib;
    int weak = ((struct inject_args *) args)->weak;
    if (size < 28) return -2;
    uint32_t magic = rd32(m);
    if (magic != 0xfeedfaceu && magic != 0xfeedfacfu) return -2;
    int is64 = magic == 0xfeedfacfu;
    uint32_t header_size = is64 ? 32 : 28, align = is64 ? 8 : 4;
    uint32_t ncmds = rd32(m + 16), sizeofcmds = rd32(m + 20);
    uint64_t end = header_size + (uint64_t) sizeofcmds, first_data = size, off = header_size;
    if (end > size) return -2;
    // The load commands may grow up to the first byte of segment or section data.
    for (uint32_t i = 0; i < ncmds && off + 8 <= end; i++) {
        uint32_t cmd = rd32(m + off), cmdsize = rd32(m + off + 4);
        if (cmdsize < 8 || off + cmdsize > end) return -2;
        if (cmd == LC_SEGMENT_64 || cmd == LC_SEGMENT) {
            uint64_t fileoff = is64 ? rd32(m + off + 40) | (uint64_t) rd32(m + off + 44) << 32 : rd32(m + off + 32);
            uint64_t filesize = is64 ? rd32(m + off + 48) | (uint64_t) rd32(m + off + 52) << 32 : rd32(m + off + 36);
            uint32_t nsects = rd32(m + off + (is64 ? 64 : 48)), sect_size = is64 ? 80 : 68;
            if (fileoff > 0 && filesize > 0 && fileoff < first_data) first_data = fileoff;
            for (uint32_t s = 0; s < nsects; s++) {
                uint64_t sect = off + (is64 ? 72 : 56) + (uint64_t) s * sect_size;
                if (sect + sect_size > off + cmdsize) return -2;
                uint32_t sect_off = rd32(m + sect + (is64 ? 48 : 40));
                if (sect_off > 0 && sect_off < first_data) first_data = sect_off;
            }
        }
        off += cmdsize;
    }
    size_t name_len = strlen(dylib) + 1;
    uint32_t cmdsize = (uint32_t) ((24 + name_len + align - 1) / align * align);
    if (end + cmdsize > first_data) return -3;
    for (uint64_t i = end; i < end + cmdsize; i++)
        if (m[i] != 0) return -3;
    uint8_t *c = m + end;
    wr32(c, weak ? LC_LOAD_WEAK_DYLIB : LC_LOAD_DYLIB);
    wr32(c + 4, cmdsize);
    wr32(c + 8, 24);          // name offset
    wr32(c + 12, 2);          // timestamp
    wr32(c + 16, 0x10000);    // current version 1.0.0
    wr32(c + 20, 0x10000);    // compatibility version 1.0.0
    memcpy(c + 24, dylib, name_len);
    wr32(m + 16, ncmds + 1);
    wr32(m + 20, sizeofcmds + cmdsize);
    return 0;
}

// Reads [file], calls [fn] on each slice of the thin or fat Mach-O and, when [write] and each call returned 0, writes
// the file back. Returns the first non-zero result, -1 when the file can't be read or written, -2 when not a Mach-O.
static int for_each_slice(const char *file, int write, int (*fn)(uint8_t *, uint64_t, void *), void *args) {
    FILE *f = fopen(file, write ? "r+b" : "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    uint8_t *m = size > 8 ? malloc(size) : NULL;
    int ret = -1;
    if (m && fseek(f, 0, SEEK_SET) == 0 && fread(m, 1, size, f) == (size_t) size) {
        uint32_t magic = rd32be(m);
        if (magic == 0xcafebabeu || magic == 0xcafebabfu) {
            int is64 = magic == 0xcafebabfu;
            uint32_t n = rd32be(m + 4), entry = is64 ? 32 : 20;
            ret = n > 0 && 8 + (uint64_t) n * entry <= (uint64_t) size ? 0 : -2;
            for (uint32_t i = 0; i < n && ret == 0; i++) {
                const uint8_t *a = m + 8 + i * entry;
                uint64_t offset = is64 ? rd64be(a + 8) : rd32be(a + 8), slice = is64 ? rd64be(a + 16) : rd32be(a + 12);
                ret = offset + slice <= (uint64_t) size ? fn(m + offset, slice, args) : -2;
            }
        } else {
            ret = fn(m, size, args);
        }
        if (ret == 0 && write && (fseek(f, 0, SEEK_SET) != 0 || fwrite(m, 1, size, f) != (size_t) size)) ret = -1;
    }
    free(m);
    fclose(f);
    return ret;
}

int sign_macho_file(const char *file, const char *cert_pem_file, const char *password, const char *entitlements,
                    const void *info_sha256, const void *info_sha1, const char *bundle_id, const char *code_resources,
                    const void *cert_sha1, void *cms_callback) {
    (void) cert_pem_file; (void) password; (void) entitlements; (void) info_sha256; (void) info_sha1;
    (void) code_resources; (void) cert_sha1;
    log_msg("macsigning stand-in: %s left as it is (no code signing here)", file);
    struct sign_args args = { bundle_id ? bundle_id : strrchr(file, '/') ? strrchr(file, '/') + 1 : file, (cms_callback_t) cms_callback };
    return for_each_slice(file, 0, sign_slice, &args);
}

// Adds an LC_LOAD_DYLIB (or LC_LOAD_WEAK_DYLIB) command for [dylib] to each slice of a thin or fat Mach-O file.
int inject_dylib(const char *file, const char *dylib, int weak) {
    struct inject_args args = { dylib, weak };
    int ret = for_each_slice(file, 1, inject_slice, &args);
    if (ret == 0) log_msg("Injected a load command for %s", dylib);
    return ret;
}
