/*
 * Stand-in for the native game library (libAguilaRoja.so), which is not part of the project.
 * Each JNI function prints one line naming the call and its arguments, and returns a plain
 * value that lets the Java side go on.
 */
#include <jni.h>
#include <stdio.h>

static void str(JNIEnv *env, jstring s)
{
	if (s == NULL) { printf("null"); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	printf("\"%s\"", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void strs(JNIEnv *env, jobjectArray a)
{
	if (a == NULL) { printf("null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	printf("[");
	for (jsize i = 0; i < n; i++) {
		if (i) printf(", ");
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
		str(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	printf("]");
}

#define BOOL(b) ((b) ? "true" : "false")
#define BEGIN(name) printf("native %s(", name)
#define END() printf(")\n"); fflush(stdout)

#define AI(m) Java_com_aldemex_cinterface_AndroidInterface_##m
#define BR(m) Java_com_aldemex_cinterface_CommunicationsFacadeEventsBridge_##m
#define SM(m) Java_com_aldemex_social_SocialManager_##m
#define SH(m) Java_com_aldemex_store_StoreHelper_##m
#define NOARGS(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c) { BEGIN(#m); END(); }
#define ONESTRING(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c, jstring s) { BEGIN(#m); str(env, s); END(); }
#define ONEINT(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c, jint i) { BEGIN(#m); printf("%d", i); END(); }

/* AndroidInterface */
JNIEXPORT void JNICALL AI(initAndroidInterface)(JNIEnv *env, jclass c, jobject context) { BEGIN("initAndroidInterface"); printf("%s", context ? "context" : "null"); END(); }
JNIEXPORT void JNICALL AI(initCScene)(JNIEnv *env, jclass c, jfloat w, jfloat h, jfloat scale, jboolean facebook, jboolean android, jboolean isTablet)
{ BEGIN("initCScene"); printf("%g, %g, %g, %s, %s, %s", w, h, scale, BOOL(facebook), BOOL(android), BOOL(isTablet)); END(); }
JNIEXPORT void JNICALL AI(keyboardEvent)(JNIEnv *env, jclass c, jint event, jint keycode, jstring text) { BEGIN("keyboardEvent"); printf("%d, %d, ", event, keycode); str(env, text); END(); }
NOARGS(AI, pauseAndroidInterface)
JNIEXPORT jboolean JNICALL AI(onBackPressed)(JNIEnv *env, jclass c) { BEGIN("onBackPressed"); END(); return JNI_TRUE; }
NOARGS(AI, pauseCScene)
JNIEXPORT void JNICALL AI(paint)(JNIEnv *env, jclass c, jboolean wait) { BEGIN("paint"); printf("%s", BOOL(wait)); END(); }
NOARGS(AI, reloadGLObjects)
NOARGS(AI, resumeAndroidInterface)
JNIEXPORT void JNICALL AI(touchEvent)(JNIEnv *env, jclass c, jint type, jint pointer, jfloat x, jfloat y) { BEGIN("touchEvent"); printf("%d, %d, %g, %g", type, pointer, x, y); END(); }
NOARGS(AI, unloadAndroidInterface)
JNIEXPORT jboolean JNICALL AI(isInMenu)(JNIEnv *env, jclass c) { BEGIN("isInMenu"); END(); return JNI_FALSE; }

/* CommunicationsFacadeEventsBridge */
ONESTRING(BR, nOnDataReady)
JNIEXPORT void JNICALL BR(nOnUpdateInventory)(JNIEnv *env, jclass c, jstring item, jint howMuch, jstring cause) { BEGIN("nOnUpdateInventory"); str(env, item); printf(", %d, ", howMuch); str(env, cause); END(); }
JNIEXPORT void JNICALL BR(nHandleAlertMessage)(JNIEnv *env, jclass c, jstring alert, jstring id, jobjectArray data) { BEGIN("nHandleAlertMessage"); str(env, alert); printf(", "); str(env, id); printf(", "); strs(env, data); END(); }
ONESTRING(BR, nRegistrationSuccessful)
ONESTRING(BR, nUpdatedFileSignal)
ONESTRING(BR, nUpTodateSignal)
ONESTRING(BR, nFileNotExist)
JNIEXPORT void JNICALL BR(nSyncronizationError)(JNIEnv *env, jclass c, jchar op) { BEGIN("nSyncronizationError"); printf("'%c'", (char) op); END(); }
ONEINT(BR, nEndOfSyncronization)
ONEINT(BR, showInterstitialEventInterface)
ONEINT(BR, clickOnInterstitialEvent)
JNIEXPORT void JNICALL BR(nEndOfSyncronizationDownload)(JNIEnv *env, jclass c, jint chunk, jint count, jint errors) { BEGIN("nEndOfSyncronizationDownload"); printf("%d, %d, %d", chunk, count, errors); END(); }
JNIEXPORT void JNICALL BR(nHandleDataMessage)(JNIEnv *env, jclass c, jstring alert, jstring data, jbyteArray buffer, jstring address)
{ BEGIN("nHandleDataMessage"); str(env, alert); printf(", "); str(env, data); printf(", %d bytes, ", buffer ? (int) (*env)->GetArrayLength(env, buffer) : -1); str(env, address); END(); }
ONESTRING(BR, nHandleSignalingMessage)
ONESTRING(BR, nHandleControlMessage)
NOARGS(BR, nHandleErrorNotification)
JNIEXPORT void JNICALL BR(nUpdatedRanking)(JNIEnv *env, jclass c, jint game, jint match, jobjectArray data) { BEGIN("nUpdatedRanking"); printf("%d, %d, ", game, match); strs(env, data); END(); }

/* SocialManager */
JNIEXPORT void JNICALL SM(onFriendsGot)(JNIEnv *env, jclass c, jobjectArray friends) { BEGIN("onFriendsGot"); strs(env, friends); END(); }
ONESTRING(SM, onFBUserGot)
NOARGS(SM, onFBLogged)
NOARGS(SM, onLoggedError)
NOARGS(SM, onShareStart)
NOARGS(SM, onShareCancel)
NOARGS(SM, onShareFailure)
NOARGS(SM, onShareFinish)

/* StoreHelper */
JNIEXPORT void JNICALL SH(onInitializationFinished)(JNIEnv *env, jclass c, jboolean ok, jint code, jstring msg) { BEGIN("onInitializationFinished"); printf("%s, %d, ", BOOL(ok), code); str(env, msg); END(); }
JNIEXPORT jboolean JNICALL SH(onPurchaseFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jboolean finish, jstring sku, jint requestCode, jstring payload, jobjectArray params)
{
	BEGIN("onPurchaseFinished"); printf("%d, %s, ", queryId, BOOL(ok)); str(env, msg); printf(", %s, ", BOOL(finish)); str(env, sku);
	printf(", %d, ", requestCode); str(env, payload); printf(", "); strs(env, params); END();
	return finish;
}
JNIEXPORT void JNICALL SH(onQueryInventoryFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jobjectArray params, jint n)
{ BEGIN("onQueryInventoryFinished"); printf("%d, %s, ", queryId, BOOL(ok)); str(env, msg); printf(", "); strs(env, params); printf(", %d", n); END(); }
JNIEXPORT void JNICALL SH(onConsumeFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jstring sku, jobjectArray params)
{ BEGIN("onConsumeFinished"); printf("%d, %s, ", queryId, BOOL(ok)); str(env, msg); printf(", "); str(env, sku); printf(", "); strs(env, params); END(); }
ONESTRING(SH, setCurrencyCode)
