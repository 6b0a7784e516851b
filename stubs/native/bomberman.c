/*
 * Stand-in for the game engine's native library "bomberman" (the engine itself is not part of
 * this project). It exports the callbackReciver natives that BluetoothControl,
 * BluetoothClientThread and BluetoothServerThread declare, prints each call (class, factor,
 * success, data) to stdout so a run can be read, and returns 0. It calls nothing back.
 * BluetoothClientThread reports "ready to send" on every loop pass; a run of such identical
 * calls without data is printed once, then counted.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char last[128];
static long repeats;

/* Prints the head of a line; returns 0 when it only counted a repeat of the last data-less call. */
static int head(const char *cls, jint factor, jint success, int hasData)
{
    char line[128];
    snprintf(line, sizeof line, "bomberman: %s factor=%d success=%d", cls, (int)factor, (int)success);
    if (!hasData && strcmp(line, last) == 0) {
        repeats++;
        return 0;
    }
    if (repeats > 0)
        printf("bomberman: (last call repeated %ld more times)\n", repeats);
    repeats = 0;
    strcpy(last, hasData ? "" : line);
    fputs(line, stdout);
    return 1;
}

static jint bytes_call(JNIEnv *env, const char *cls, jint factor, jint success, jbyteArray data)
{
    pthread_mutex_lock(&lock);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (head(cls, factor, success, n > 0)) {
        if (data == NULL) {
            printf(" data=null\n");
        } else {
            jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
            printf(" data[%d]=", (int)n);
            for (jsize i = 0; i < n; i++)
                printf("%s%02x", i ? " " : "", (unsigned char)b[i]);
            printf("\n");
            (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
        }
        fflush(stdout);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obririx_bomberman_BluetoothControl_callbackReciver
  (JNIEnv *env, jobject self, jint factor, jint success, jobjectArray data)
{
    pthread_mutex_lock(&lock);
    jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (head("BluetoothControl", factor, success, n > 0)) {
        if (data == NULL) {
            printf(" data=null\n");
        } else {
            printf(" data[%d]=", (int)n);
            for (jsize i = 0; i < n; i++) {
                jstring s = (jstring)(*env)->GetObjectArrayElement(env, data, i);
                const char *c = s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
                printf(c == NULL ? "%snull" : "%s\"%s\"", i ? "," : "", c);
                if (c != NULL)
                    (*env)->ReleaseStringUTFChars(env, s, c);
                if (s != NULL)
                    (*env)->DeleteLocalRef(env, s);
            }
            printf("\n");
        }
        fflush(stdout);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_obririx_bomberman_BluetoothClientThread_callbackReciver
  (JNIEnv *env, jobject self, jint factor, jint success, jbyteArray data)
{
    return bytes_call(env, "BluetoothClientThread", factor, success, data);
}

JNIEXPORT jint JNICALL Java_com_obririx_bomberman_BluetoothServerThread_callbackReciver
  (JNIEnv *env, jobject self, jint factor, jint success, jbyteArray data)
{
    return bytes_call(env, "BluetoothServerThread", factor, success, data);
}
