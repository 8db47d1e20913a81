/*
 * Stand-in for the dongle vendor's native library libmlmx.so, which drives a hardware dongle and
 * can't be had. It stands for a machine with no dongle: this is a licence check, so it always
 * refuses. The Maven build compiles it into com/sybenia/jni/lib/linux/libmlmx.so.
 */
#include <jni.h>

/* Dog.CreateKey: no dongle is present, so no key is created. */
JNIEXPORT jboolean JNICALL Java_com_sybenia_jni_Dog_CreateKey(JNIEnv *env, jobject dog)
{
    return JNI_FALSE;
}

/* Dog.ValidLicense: without a dongle no licence is valid. */
JNIEXPORT jboolean JNICALL Java_com_sybenia_jni_Dog_ValidLicense(JNIEnv *env, jobject dog)
{
    return JNI_FALSE;
}
