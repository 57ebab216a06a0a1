/*
 * Stand-in for libtalk, the intercom device's native library, which cannot be had here.
 * It answers every request with a plain <params><resultCode>200</resultCode></params>, prints
 * each request it gets (path and body) as one line to standard error, and also appends that line
 * to the file named by TALK_LOG when that is set, so a run or a test can see what the app sent.
 * It moves no audio and sends no events by itself: the device's events are played by calling
 * com.ixdavo.v700.talk.event(name, bytes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void print_request(FILE *out, const char *path, jsize path_len, const char *body, jsize body_len)
{
    fprintf(out, "talk request %.*s %.*s\n", (int) path_len, path, (int) body_len, body);
    fflush(out);
}

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_init(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_ixdavo_v700_talk_exit(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL Java_com_ixdavo_v700_talk_to(JNIEnv *env, jclass cls, jbyteArray evt, jbyteArray data)
{
    jsize path_len = evt ? (*env)->GetArrayLength(env, evt) : 0;
    jsize body_len = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *path = evt ? (*env)->GetByteArrayElements(env, evt, NULL) : NULL;
    jbyte *body = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    const char *log = getenv("TALK_LOG");

    print_request(stderr, (const char *) path, path_len, (const char *) body, body_len);
    if (log && *log) {
        FILE *file = fopen(log, "a");
        if (file) {
            /* bodies are XML over several lines: the file keeps one request a line */
            char *flat = malloc(body_len + 1);
            jsize i;
            for (i = 0; i < body_len; i++)
                flat[i] = (body[i] == '\n' || body[i] == '\r') ? ' ' : body[i];
            print_request(file, (const char *) path, path_len, flat, body_len);
            free(flat);
            fclose(file);
        }
    }
    if (path)
        (*env)->ReleaseByteArrayElements(env, evt, path, JNI_ABORT);
    if (body)
        (*env)->ReleaseByteArrayElements(env, data, body, JNI_ABORT);
    return (*env)->NewStringUTF(env, "<params><resultCode>200</resultCode></params>");
}

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_atx(JNIEnv *env, jclass cls, jshortArray buf, jint size)
{
    /* the samples would go to the device; here they are taken and counted */
    return size;
}

JNIEXPORT jint JNICALL Java_com_ixdavo_v700_talk_arx(JNIEnv *env, jclass cls, jshortArray buf, jint size)
{
    /* no audio comes from the device */
    return 0;
}
