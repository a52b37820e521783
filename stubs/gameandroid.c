/*
 * Stand-in for libgameandroid, the game's engine: a plain replacement that
 * lets the Java shell run, not the game. Each frame is filled with one colour,
 * the first made from the resource bytes given to init(), changed by every key
 * that it takes; it takes every key but BACK.
 */
#include <jni.h>

#define KEYCODE_BACK 4

static jint colour;
static jint size;

JNIEXPORT void JNICALL Java_com_crystal_pvza_GameView_init(JNIEnv *env,
		jclass cls, jbyteArray resource, jint width, jint height)
{
	jsize len = (*env)->GetArrayLength(env, resource);
	jbyte *bytes = (*env)->GetByteArrayElements(env, resource, NULL);
	colour = 0;
	for (jsize i = 0; i < len; i++)
		colour ^= (bytes[i] & 0xff) << (8 * (2 - i % 3));
	(*env)->ReleaseByteArrayElements(env, resource, bytes, JNI_ABORT);
	size = width * height;
}

JNIEXPORT void JNICALL Java_com_crystal_pvza_GameView_render(JNIEnv *env,
		jclass cls, jintArray pixels)
{
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	for (jint i = 0; i < size; i++)
		p[i] = (jint) 0xff000000 | colour;
	(*env)->ReleaseIntArrayElements(env, pixels, p, 0);
}

JNIEXPORT jboolean JNICALL Java_com_crystal_pvza_GameView_key(JNIEnv *env,
		jclass cls, jint keyCode, jboolean down)
{
	if (keyCode == KEYCODE_BACK)
		return JNI_FALSE;
	colour = (colour * 31 + keyCode) & 0xffffff;
	return JNI_TRUE;
}
