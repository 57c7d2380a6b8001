/*
 * Stand-in for the game's native engine (libgame.so): it keeps the game's resources and
 * implements the natives of com.evsara.apphelper.SNSGameHelper. Resource types: 1 coin, 2 gem
 * (leaf), 3 exp, 4 level, 101-103 boosters, 104 collection items, 105 machine keys.
 * getGameData writes them as "type:count,..." and setGameData reads such a string back; null
 * starts a new game.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const int types[] = { 1, 2, 3, 4, 101, 102, 103, 104, 105 };
#define TYPE_COUNT ((int)(sizeof(types) / sizeof(types[0])))
static int counts[TYPE_COUNT];

static int slot_of(int type)
{
	for (int i = 0; i < TYPE_COUNT; i++) {
		if (types[i] == type)
			return i;
	}
	return -1;
}

static void new_game(void)
{
	memset(counts, 0, sizeof(counts));
	counts[slot_of(1)] = 1000;
	counts[slot_of(4)] = 1;
}

JNIEXPORT jstring JNICALL
Java_com_evsara_apphelper_SNSGameHelper_getGameData(JNIEnv *env, jobject self)
{
	char buf[TYPE_COUNT * 24];
	int len = 0;
	for (int i = 0; i < TYPE_COUNT; i++)
		len += snprintf(buf + len, sizeof(buf) - len, "%s%d:%d", i ? "," : "", types[i], counts[i]);
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL
Java_com_evsara_apphelper_SNSGameHelper_setGameData(JNIEnv *env, jobject self, jstring data)
{
	if (data == NULL) {
		new_game();
		return JNI_TRUE;
	}
	const char *text = (*env)->GetStringUTFChars(env, data, NULL);
	if (text == NULL)
		return JNI_FALSE;
	int loaded[TYPE_COUNT] = { 0 };
	const char *p = text;
	jboolean ok = JNI_TRUE;
	while (*p) {
		int type, count, used;
		if (sscanf(p, "%d:%d%n", &type, &count, &used) != 2 || slot_of(type) < 0) {
			ok = JNI_FALSE;
			break;
		}
		loaded[slot_of(type)] = count;
		p += used;
		if (*p == ',')
			p++;
		else if (*p) {
			ok = JNI_FALSE;
			break;
		}
	}
	(*env)->ReleaseStringUTFChars(env, data, text);
	if (ok)
		memcpy(counts, loaded, sizeof(counts));
	return ok;
}

JNIEXPORT jint JNICALL
Java_com_evsara_apphelper_SNSGameHelper_addGameResourceNative(JNIEnv *env, jobject self, jint type, jint count)
{
	int slot = slot_of(type);
	if (slot < 0)
		return 0;
	counts[slot] += count;
	return counts[slot];
}

JNIEXPORT jint JNICALL
Java_com_evsara_apphelper_SNSGameHelper_getGameResourceNative(JNIEnv *env, jobject self, jint type)
{
	int slot = slot_of(type);
	return slot < 0 ? 0 : counts[slot];
}

JNIEXPORT void JNICALL
Java_com_evsara_apphelper_SNSGameHelper_onDestroyNative(JNIEnv *env, jobject self)
{
	memset(counts, 0, sizeof(counts));
}
