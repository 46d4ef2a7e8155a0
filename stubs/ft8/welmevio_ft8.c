/*
 * Stand-in for the native library welmevio_ft8 (FtNativeEngine's FT8/FT4 decoder), which is outside
 * code that is not at hand. It hands each slot on to the jt9 decoder of Debian's wsjtx package:
 * the samples (12 kHz, -1..1) go as a 16-bit WAV into a fresh temporary directory, `jt9 -8` (FT8)
 * or `jt9 -5` (FT4) decodes it there, and each decode comes back as "audioHz|snr|message".
 * jt9 missing or failing raises a RuntimeException, which FtNativeEngine.decode logs.
 * Built by pom.xml with gcc into target/native/libwelmevio_ft8.so.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_DECODES 200

static void put_le(unsigned char *p, unsigned long v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (v >> (8 * i));
}

/* A mono 16-bit PCM WAV at 12000 samples per second. */
static int write_wav(const char *path, const float *samples, jsize n) {
    FILE *f = fopen(path, "wb");
    if (!f) return -1;
    unsigned char h[44];
    memcpy(h, "RIFF", 4); put_le(h + 4, 36 + 2UL * n, 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, 1, 2);
    put_le(h + 24, 12000, 4); put_le(h + 28, 24000, 4); put_le(h + 32, 2, 2); put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4); put_le(h + 40, 2UL * n, 4);
    fwrite(h, 1, sizeof h, f);
    for (jsize i = 0; i < n; i++) {
        float s = samples[i] * 32767.0f;
        if (s > 32767.0f) s = 32767.0f;
        if (s < -32768.0f) s = -32768.0f;
        unsigned char b[2];
        put_le(b, (unsigned long) (long) (s < 0 ? s - 0.5f : s + 0.5f) & 0xffff, 2);
        fwrite(b, 1, 2, f);
    }
    return fclose(f);
}

static void remove_dir(const char *dir) {
    DIR *d = opendir(dir);
    if (d) {
        struct dirent *e;
        char path[4096];
        while ((e = readdir(d)) != NULL) {
            if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
            snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
            unlink(path);
        }
        closedir(d);
    }
    rmdir(dir);
}

/*
 * A jt9 decode line reads "hhmmss snr dt audioHz mode  message", mode being '~' (FT8) or '+' (FT4);
 * the message ends at the first run of two spaces. Other lines (<DecodeFinished>, notices) give 0.
 */
static int parse_decode(const char *line, char *out, size_t outSize) {
    int snr, hz, msgStart = 0;
    char mode[4];
    if (sscanf(line, "%*s %d %*f %d %3s %n", &snr, &hz, mode, &msgStart) != 3 || msgStart == 0) return 0;
    if (strcmp(mode, "~") != 0 && strcmp(mode, "+") != 0) return 0;
    const char *msg = line + msgStart;
    size_t len = 0;
    while (msg[len] && msg[len] != '\n' && msg[len] != '\r' && !(msg[len] == ' ' && msg[len + 1] == ' ')) len++;
    while (len > 0 && msg[len - 1] == ' ') len--;
    if (len == 0) return 0;
    snprintf(out, outSize, "%d|%d|%.*s", hz, snr, (int) len, msg);
    return 1;
}

static jobjectArray fail(JNIEnv *env, const char *what) {
    jclass ex = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (ex) (*env)->ThrowNew(env, ex, what);
    return NULL;
}

JNIEXPORT jobjectArray JNICALL
Java_com_welmevio_welmevio_1sdr_FtNativeEngine_decodeNative(JNIEnv *env, jobject self, jfloatArray audio, jboolean isFt4) {
    (void) self;
    const char *tmp = getenv("TMPDIR");
    char dir[1024], wav[1100], cmd[2200], line[512];
    snprintf(dir, sizeof dir, "%s/welmevio_ft8_XXXXXX", tmp && *tmp ? tmp : "/tmp");
    if (strchr(dir, '\'') || !mkdtemp(dir)) return fail(env, "welmevio_ft8: no temporary directory");

    jsize n = (*env)->GetArrayLength(env, audio);
    jfloat *samples = (*env)->GetFloatArrayElements(env, audio, NULL);
    snprintf(wav, sizeof wav, "%s/slot.wav", dir);
    int written = samples ? write_wav(wav, samples, n) : -1;
    if (samples) (*env)->ReleaseFloatArrayElements(env, audio, samples, JNI_ABORT);
    if (written != 0) { remove_dir(dir); return fail(env, "welmevio_ft8: cannot write the slot"); }

    snprintf(cmd, sizeof cmd, "cd '%s' && jt9 %s -a . -t . slot.wav 2>&1", dir, isFt4 ? "-5" : "-8");
    FILE *p = popen(cmd, "r");
    if (!p) { remove_dir(dir); return fail(env, "welmevio_ft8: cannot start jt9"); }
    char *decodes[MAX_DECODES];
    int count = 0;
    char out[600], firstOther[512] = "";
    while (fgets(line, sizeof line, p)) {
        if (count < MAX_DECODES && parse_decode(line, out, sizeof out)) decodes[count++] = strdup(out);
        else if (!firstOther[0] && line[0] != '\n') snprintf(firstOther, sizeof firstOther, "%s", line);
    }
    int status = pclose(p);
    remove_dir(dir);

    jobjectArray result = NULL;
    if (status != 0) {
        char msg[700];
        snprintf(msg, sizeof msg, "welmevio_ft8: jt9 failed (status %d): %s", status, firstOther);
        fail(env, msg);
    } else {
        jclass stringClass = (*env)->FindClass(env, "java/lang/String");
        result = stringClass ? (*env)->NewObjectArray(env, count, stringClass, NULL) : NULL;
        for (int i = 0; result && i < count; i++) {
            jstring s = (*env)->NewStringUTF(env, decodes[i]);
            (*env)->SetObjectArrayElement(env, result, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
    }
    for (int i = 0; i < count; i++) free(decodes[i]);
    return result;
}
