/*
 * Stand-in for the native library Risk (libRisk.so) behind com.jd.jr.risk.RiskHelper: plain JNI,
 * written from the library's callers. The key data the risk server issues is kept in the file
 * <path>risk.key (path is the storage root with its trailing slash); check answers "true" while a
 * key is there, solution4Unsaved removes it, encryptDeviceData hex-encodes the device data for the
 * certificate request, and encryptOrderData XORs the order data, device data, fingerprint and type
 * (joined by '\n') with the key and hex-encodes the result.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEY_FILE "risk.key"
#define MAX_KEY 4096

static char *key_path(JNIEnv *env, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    char *file = malloc(strlen(p) + sizeof(KEY_FILE));
    strcpy(file, p);
    strcat(file, KEY_FILE);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return file;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Decodes hex text into out; returns the byte count, or 0 if it is not non-empty, even-length hex. */
static size_t unhex(const char *s, unsigned char *out, size_t max) {
    size_t n = strlen(s);
    if (n == 0 || n % 2 || n / 2 > max) return 0;
    for (size_t i = 0; i < n; i += 2) {
        int hi = hexval(s[i]), lo = hexval(s[i + 1]);
        if (hi < 0 || lo < 0) return 0;
        out[i / 2] = (unsigned char) (hi << 4 | lo);
    }
    return n / 2;
}

static jstring hex(JNIEnv *env, const unsigned char *data, size_t n) {
    static const char digits[] = "0123456789abcdef";
    char *s = malloc(n * 2 + 1);
    for (size_t i = 0; i < n; i++) {
        s[i * 2] = digits[data[i] >> 4];
        s[i * 2 + 1] = digits[data[i] & 15];
    }
    s[n * 2] = 0;
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}

/* Reads the saved key into key; returns its byte count, 0 when none is saved. */
static size_t load_key(JNIEnv *env, jstring path, unsigned char *key) {
    char *file = key_path(env, path);
    FILE *f = fopen(file, "r");
    free(file);
    if (!f) return 0;
    char text[MAX_KEY * 2 + 2];
    size_t n = fread(text, 1, sizeof(text) - 1, f);
    fclose(f);
    text[n] = 0;
    return unhex(text, key, MAX_KEY);
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_checkNDK(JNIEnv *env, jobject self, jstring data) {
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    unsigned int h = 2166136261u;
    for (const char *c = s; *c; c++) h = (h ^ (unsigned char) *c) * 16777619u;
    (*env)->ReleaseStringUTFChars(env, data, s);
    char out[9];
    snprintf(out, sizeof(out), "%08x", h);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_SaveSecretKey(JNIEnv *env, jobject self, jstring data, jstring path) {
    unsigned char key[MAX_KEY];
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    size_t n = unhex(s, key, MAX_KEY);
    const char *code = "101";
    if (n > 0) {
        char *file = key_path(env, path);
        FILE *f = fopen(file, "w");
        free(file);
        code = "102";
        if (f) {
            if (fputs(s, f) >= 0) code = "000";
            if (fclose(f) != 0) code = "102";
        }
    }
    (*env)->ReleaseStringUTFChars(env, data, s);
    return (*env)->NewStringUTF(env, code);
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_check(JNIEnv *env, jobject self, jstring path) {
    unsigned char key[MAX_KEY];
    return (*env)->NewStringUTF(env, load_key(env, path, key) > 0 ? "true" : "false");
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_solution4Unsaved(JNIEnv *env, jobject self, jstring path) {
    char *file = key_path(env, path);
    int removed = remove(file) == 0;
    free(file);
    return (*env)->NewStringUTF(env, removed ? "000" : "001");
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_encryptDeviceData(JNIEnv *env, jobject self, jstring data, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, data, NULL);
    jstring r = hex(env, (const unsigned char *) s, strlen(s));
    (*env)->ReleaseStringUTFChars(env, data, s);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_jd_jr_risk_RiskHelper_encryptOrderData(JNIEnv *env, jobject self, jstring data,
        jstring device, jstring fingerprint, jstring type, jstring path) {
    unsigned char key[MAX_KEY];
    size_t k = load_key(env, path, key);
    if (k == 0) return NULL;
    jstring parts[4] = {data, device, fingerprint, type};
    size_t len = 0;
    for (int i = 0; i < 4; i++) len += (parts[i] ? (*env)->GetStringUTFLength(env, parts[i]) : 0) + 1;
    unsigned char *plain = malloc(len);
    size_t n = 0;
    for (int i = 0; i < 4; i++) {
        if (i > 0) plain[n++] = '\n';
        if (!parts[i]) continue; /* a null argument counts as empty */
        const char *s = (*env)->GetStringUTFChars(env, parts[i], NULL);
        memcpy(plain + n, s, strlen(s));
        n += strlen(s);
        (*env)->ReleaseStringUTFChars(env, parts[i], s);
    }
    for (size_t i = 0; i < n; i++) plain[i] ^= key[i % k];
    jstring r = hex(env, plain, n);
    free(plain);
    return r;
}
