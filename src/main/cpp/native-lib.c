/* native-lib: the settings of this machine's backend replacement (stubs/backend), given by the build. */
#include <jni.h>

#ifndef BACKEND_URL
#define BACKEND_URL "https://backend.example/"
#endif
#ifndef BACKEND_BEARER
#define BACKEND_BEARER ""
#endif

JNIEXPORT jstring JNICALL
Java_com_android_vtionmaster_TermsConditions_getTermsUrlFromJni(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, BACKEND_URL "terms");
}

JNIEXPORT jstring JNICALL
Java_com_android_vtionmaster_MobileNumberActivity_getEncryptionBearerJni(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, BACKEND_BEARER);
}

JNIEXPORT jstring JNICALL
Java_com_android_fragments_CouponFragment_getPaymentOptionFromJni(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, BACKEND_URL "api/paymentOption");
}
