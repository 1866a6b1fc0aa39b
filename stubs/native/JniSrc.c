/*
 * Stand-in for the native library JniSrc of the living-analysis service (its code is not here).
 * stringFromJNI(s) returns "data|visa": data is the Base64 of s's (JNI modified) UTF-8 bytes,
 * visa the FNV-1a 64-bit digest of data in 16 lowercase hex digits, which the stub server checks.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

JNIEXPORT jstring JNICALL
Java_com_selroza_risk_assist_info_info_1get_JniLibs_JniSrc_stringFromJNI(JNIEnv *env, jclass cls, jstring input)
{
    const unsigned char *in = (const unsigned char *) (*env)->GetStringUTFChars(env, input, NULL);
    size_t n = strlen((const char *) in), len = 0, i;
    char *out = malloc((n + 2) / 3 * 4 + 18);
    for (i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t) in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
        out[len++] = B64[v >> 18 & 63];
        out[len++] = B64[v >> 12 & 63];
        out[len++] = i + 1 < n ? B64[v >> 6 & 63] : '=';
        out[len++] = i + 2 < n ? B64[v & 63] : '=';
    }
    (*env)->ReleaseStringUTFChars(env, input, (const char *) in);
    uint64_t h = 0xcbf29ce484222325ULL;
    for (i = 0; i < len; i++) {
        h = (h ^ (unsigned char) out[i]) * 0x100000001b3ULL;
    }
    sprintf(out + len, "|%016llx", (unsigned long long) h);
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
