/*
 * Stand-in for the native game library (libAguilaRoja.so), which is not part of the project.
 * Each JNI function prints one line naming the call and its arguments, and returns a plain
 * value that lets the Java side go on. When GAME_STANDIN_LOG names a file, each line is also
 * appended there, for the tests to read. The game is in a menu while the file that
 * GAME_STANDIN_MENU names exists.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char line[65536];
static size_t len;

static void out(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	int n = vsnprintf(line + len, sizeof(line) - len, fmt, ap);
	va_end(ap);
	if (n > 0) len += (size_t) n < sizeof(line) - len ? (size_t) n : sizeof(line) - len - 1;
}

static void endLine(void)
{
	const char *path = getenv("GAME_STANDIN_LOG");
	printf("%s\n", line);
	fflush(stdout);
	if (path != NULL) {
		FILE *f = fopen(path, "a");
		if (f != NULL) { fprintf(f, "%s\n", line); fclose(f); }
	}
	len = 0;
	line[0] = 0;
	pthread_mutex_unlock(&lock);
}

static void str(JNIEnv *env, jstring s)
{
	if (s == NULL) { out("null"); return; }
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	out("\"%s\"", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void strs(JNIEnv *env, jobjectArray a)
{
	if (a == NULL) { out("null"); return; }
	jsize n = (*env)->GetArrayLength(env, a);
	out("[");
	for (jsize i = 0; i < n; i++) {
		if (i) out(", ");
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
		str(env, s);
		(*env)->DeleteLocalRef(env, s);
	}
	out("]");
}

#define BOOL(b) ((b) ? "true" : "false")
#define BEGIN(name) pthread_mutex_lock(&lock); out("native %s(", name)
#define END() out(")"); endLine()

#define AI(m) Java_com_aldemex_cinterface_AndroidInterface_##m
#define BR(m) Java_com_aldemex_cinterface_CommunicationsFacadeEventsBridge_##m
#define SM(m) Java_com_aldemex_social_SocialManager_##m
#define SH(m) Java_com_aldemex_store_StoreHelper_##m
#define NOARGS(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c) { BEGIN(#m); END(); }
#define ONESTRING(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c, jstring s) { BEGIN(#m); str(env, s); END(); }
#define ONEINT(prefix, m) JNIEXPORT void JNICALL prefix(m)(JNIEnv *env, jclass c, jint i) { BEGIN(#m); out("%d", i); END(); }

/* AndroidInterface */
JNIEXPORT void JNICALL AI(initAndroidInterface)(JNIEnv *env, jclass c, jobject context) { BEGIN("initAndroidInterface"); out("%s", context ? "context" : "null"); END(); }
JNIEXPORT void JNICALL AI(initCScene)(JNIEnv *env, jclass c, jfloat w, jfloat h, jfloat scale, jboolean facebook, jboolean android, jboolean isTablet)
{ BEGIN("initCScene"); out("%g, %g, %g, %s, %s, %s", w, h, scale, BOOL(facebook), BOOL(android), BOOL(isTablet)); END(); }
JNIEXPORT void JNICALL AI(keyboardEvent)(JNIEnv *env, jclass c, jint event, jint keycode, jstring text) { BEGIN("keyboardEvent"); out("%d, %d, ", event, keycode); str(env, text); END(); }
NOARGS(AI, pauseAndroidInterface)
JNIEXPORT jboolean JNICALL AI(onBackPressed)(JNIEnv *env, jclass c) { BEGIN("onBackPressed"); END(); return JNI_TRUE; }
NOARGS(AI, pauseCScene)
JNIEXPORT void JNICALL AI(paint)(JNIEnv *env, jclass c, jboolean wait) { BEGIN("paint"); out("%s", BOOL(wait)); END(); }
NOARGS(AI, reloadGLObjects)
NOARGS(AI, resumeAndroidInterface)
JNIEXPORT void JNICALL AI(touchEvent)(JNIEnv *env, jclass c, jint type, jint pointer, jfloat x, jfloat y) { BEGIN("touchEvent"); out("%d, %d, %g, %g", type, pointer, x, y); END(); }
NOARGS(AI, unloadAndroidInterface)
JNIEXPORT jboolean JNICALL AI(isInMenu)(JNIEnv *env, jclass c)
{ const char *menu = getenv("GAME_STANDIN_MENU"); BEGIN("isInMenu"); END(); return menu != NULL && access(menu, F_OK) == 0; }

/* CommunicationsFacadeEventsBridge */
ONESTRING(BR, nOnDataReady)
JNIEXPORT void JNICALL BR(nOnUpdateInventory)(JNIEnv *env, jclass c, jstring item, jint howMuch, jstring cause) { BEGIN("nOnUpdateInventory"); str(env, item); out(", %d, ", howMuch); str(env, cause); END(); }
JNIEXPORT void JNICALL BR(nHandleAlertMessage)(JNIEnv *env, jclass c, jstring alert, jstring id, jobjectArray data) { BEGIN("nHandleAlertMessage"); str(env, alert); out(", "); str(env, id); out(", "); strs(env, data); END(); }
ONESTRING(BR, nRegistrationSuccessful)
ONESTRING(BR, nUpdatedFileSignal)
ONESTRING(BR, nUpTodateSignal)
ONESTRING(BR, nFileNotExist)
JNIEXPORT void JNICALL BR(nSyncronizationError)(JNIEnv *env, jclass c, jchar op) { BEGIN("nSyncronizationError"); out("'%c'", (char) op); END(); }
ONEINT(BR, nEndOfSyncronization)
ONEINT(BR, showInterstitialEventInterface)
ONEINT(BR, clickOnInterstitialEvent)
JNIEXPORT void JNICALL BR(nEndOfSyncronizationDownload)(JNIEnv *env, jclass c, jint chunk, jint count, jint errors) { BEGIN("nEndOfSyncronizationDownload"); out("%d, %d, %d", chunk, count, errors); END(); }
JNIEXPORT void JNICALL BR(nHandleDataMessage)(JNIEnv *env, jclass c, jstring alert, jstring data, jbyteArray buffer, jstring address)
{ BEGIN("nHandleDataMessage"); str(env, alert); out(", "); str(env, data); out(", %d bytes, ", buffer ? (int) (*env)->GetArrayLength(env, buffer) : -1); str(env, address); END(); }
ONESTRING(BR, nHandleSignalingMessage)
ONESTRING(BR, nHandleControlMessage)
NOARGS(BR, nHandleErrorNotification)
JNIEXPORT void JNICALL BR(nUpdatedRanking)(JNIEnv *env, jclass c, jint game, jint match, jobjectArray data) { BEGIN("nUpdatedRanking"); out("%d, %d, ", game, match); strs(env, data); END(); }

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
JNIEXPORT void JNICALL SH(onInitializationFinished)(JNIEnv *env, jclass c, jboolean ok, jint code, jstring msg) { BEGIN("onInitializationFinished"); out("%s, %d, ", BOOL(ok), code); str(env, msg); END(); }
JNIEXPORT jboolean JNICALL SH(onPurchaseFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jboolean finish, jstring sku, jint requestCode, jstring payload, jobjectArray params)
{
	BEGIN("onPurchaseFinished"); out("%d, %s, ", queryId, BOOL(ok)); str(env, msg); out(", %s, ", BOOL(finish)); str(env, sku);
	out(", %d, ", requestCode); str(env, payload); out(", "); strs(env, params); END();
	return finish;
}
JNIEXPORT void JNICALL SH(onQueryInventoryFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jobjectArray params, jint n)
{ BEGIN("onQueryInventoryFinished"); out("%d, %s, ", queryId, BOOL(ok)); str(env, msg); out(", "); strs(env, params); out(", %d", n); END(); }
JNIEXPORT void JNICALL SH(onConsumeFinished)(JNIEnv *env, jclass c, jint queryId, jboolean ok, jstring msg, jstring sku, jobjectArray params)
{ BEGIN("onConsumeFinished"); out("%d, %s, ", queryId, BOOL(ok)); str(env, msg); out(", "); str(env, sku); out(", "); strs(env, params); END(); }
ONESTRING(SH, setCurrencyCode)
