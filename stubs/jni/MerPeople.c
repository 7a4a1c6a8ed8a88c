/*
 * Stand-in for the game's C++ library (libMerPeople): it implements every native method that
 * com.branotro.Application declares. getUrlBase() answers the game server's base URL from the
 * GAME_URL_BASE setting; each callback prints one line with its name and arguments, and appends
 * the same line to the file that MERPEOPLE_LOG names, when set.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(const char *format, ...)
{
	va_list args;
	const char *path = getenv("MERPEOPLE_LOG");
	va_start(args, format);
	vprintf(format, args);
	va_end(args);
	printf("\n");
	fflush(stdout);
	if (path != NULL) {
		FILE *file = fopen(path, "a");
		if (file != NULL) {
			va_start(args, format);
			vfprintf(file, format, args);
			va_end(args);
			fprintf(file, "\n");
			fclose(file);
		}
	}
}

/* Copies a Java string for printing; "null" for null. The caller frees it. */
static char *text(JNIEnv *env, jstring value)
{
	const char *chars;
	char *copy;
	if (value == NULL) {
		copy = malloc(5);
		snprintf(copy, 5, "null");
		return copy;
	}
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	copy = malloc(strlen(chars) + 1);
	strcpy(copy, chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return copy;
}

JNIEXPORT jstring JNICALL Java_com_branotro_Application_getUrlBase(JNIEnv *env, jclass cls)
{
	const char *base = getenv("GAME_URL_BASE");
	return (*env)->NewStringUTF(env, base != NULL ? base : "");
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeNotifyPurchaseEnded(JNIEnv *env, jclass cls,
		jboolean success, jint itemId, jstring notifyId, jint startId, jstring orderId)
{
	char *notify = text(env, notifyId), *order = text(env, orderId);
	report("nativeNotifyPurchaseEnded %s %d %s %d %s", success ? "true" : "false", itemId, notify, startId, order);
	free(notify);
	free(order);
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeNotifyPurchaseRefunded(JNIEnv *env, jclass cls,
		jint itemId, jstring notifyId, jint startId, jstring orderId)
{
	char *notify = text(env, notifyId), *order = text(env, orderId);
	report("nativeNotifyPurchaseRefunded %d %s %d %s", itemId, notify, startId, order);
	free(notify);
	free(order);
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeNotifyPurchaseCanceled(JNIEnv *env, jclass cls)
{
	report("nativeNotifyPurchaseCanceled");
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeNotifyEarnTapjoyPearls(JNIEnv *env, jclass cls, jint balance)
{
	report("nativeNotifyEarnTapjoyPearls %d", balance);
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeLoginWithFacebookSuccess(JNIEnv *env, jclass cls,
		jstring id, jstring email, jstring gender)
{
	char *i = text(env, id), *e = text(env, email), *g = text(env, gender);
	report("nativeLoginWithFacebookSuccess %s %s %s", i, e, g);
	free(i);
	free(e);
	free(g);
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeLoginWithFacebookFail(JNIEnv *env, jclass cls)
{
	report("nativeLoginWithFacebookFail");
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeTwitterFail(JNIEnv *env, jclass cls)
{
	report("nativeTwitterFail");
}

JNIEXPORT void JNICALL Java_com_branotro_Application_nativeUserLikesOurFBPage(JNIEnv *env, jclass cls)
{
	report("nativeUserLikesOurFBPage");
}
