/*
 * Stand-in for libshenandoahsynth, the native side of SynthEngine. On the phone it is the app's
 * audio renderer on the sound device, which cannot be had here. This plain stand-in makes no
 * sound: it keeps the engine's state (its frequencies, tone, running or not, voices on) and prints
 * one line per call through Java's System.out, so that a run or a test can see what the app plays.
 * The build compiles it with gcc against the JDK's jni.h into target/native.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_VOICES 20

typedef struct {
    int voices;
    float frequenciesHz[MAX_VOICES];
    int tone;
    int running;
    int on[MAX_VOICES];
} Synth;

static void say(JNIEnv *env, const char *line) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

static void sayNumber(JNIEnv *env, const char *call, jint number) {
    char line[64];
    snprintf(line, sizeof line, "synth %s %d", call, (int) number);
    say(env, line);
}

static int setFrequencies(JNIEnv *env, Synth *synth, jfloatArray frequenciesHz) {
    jsize count = (*env)->GetArrayLength(env, frequenciesHz);
    if (count > MAX_VOICES) count = MAX_VOICES;
    (*env)->GetFloatArrayRegion(env, frequenciesHz, 0, count, synth->frequenciesHz);
    return count;
}

static Synth *from(jlong handle) {
    return (Synth *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeCreate(JNIEnv *env, jobject self, jfloatArray frequenciesHz) {
    Synth *synth = calloc(1, sizeof(Synth));
    synth->voices = setFrequencies(env, synth, frequenciesHz);
    char line[64];
    snprintf(line, sizeof line, "synth create %d", synth->voices);
    say(env, line);
    return (jlong) (intptr_t) synth;
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeStart(JNIEnv *env, jobject self, jlong handle) {
    from(handle)->running = 1;
    say(env, "synth start");
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeStop(JNIEnv *env, jobject self, jlong handle) {
    from(handle)->running = 0;
    say(env, "synth stop");
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    free(from(handle));
    say(env, "synth release");
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeNoteOn(JNIEnv *env, jobject self, jlong handle, jint index) {
    Synth *synth = from(handle);
    if (index >= 0 && index < synth->voices) synth->on[index] = 1;
    sayNumber(env, "noteOn", index);
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeNoteOff(JNIEnv *env, jobject self, jlong handle, jint index) {
    Synth *synth = from(handle);
    if (index >= 0 && index < synth->voices) synth->on[index] = 0;
    sayNumber(env, "noteOff", index);
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeAllNotesOff(JNIEnv *env, jobject self, jlong handle) {
    memset(from(handle)->on, 0, sizeof from(handle)->on);
    say(env, "synth allNotesOff");
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeRetune(JNIEnv *env, jobject self, jlong handle, jfloatArray frequenciesHz) {
    Synth *synth = from(handle);
    synth->voices = setFrequencies(env, synth, frequenciesHz);
    char line[32 + MAX_VOICES * 12] = "synth retune";
    for (int i = 0; i < synth->voices; i++) {
        size_t used = strlen(line);
        snprintf(line + used, sizeof line - used, " %.2f", synth->frequenciesHz[i]);
    }
    say(env, line);
}

JNIEXPORT void JNICALL
Java_com_mimetor_mimetor_SynthEngine_nativeSetTone(JNIEnv *env, jobject self, jlong handle, jint tone) {
    from(handle)->tone = tone;
    sayNumber(env, "setTone", tone);
}
