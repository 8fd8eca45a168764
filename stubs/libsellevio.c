/*
 * Stand-in for libsellevio, the game engine's native library, which is not in this repo. It runs no
 * game: each native method that SellevioRenderer calls logs its call with its arguments through
 * android.util.Log under the tag "Sellevio". SellevioRunApplication returns true until the back key
 * (key code 4, action 1) has come since the last SellevioInitApplication, then false: the game asking
 * to quit. SellevioUpdateFrame returns its message unchanged.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define SELLEVIO(name) JNICALL Java_com_sellevio_android_SellevioRenderer_##name

static volatile int s_quit = 0;

static void Log(JNIEnv *env, const char *format, ...)
{
  char message[2048];
  va_list args;
  va_start(args, format);
  vsnprintf(message, sizeof(message), format, args);
  va_end(args);

  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "Sellevio"), (*env)->NewStringUTF(env, message));
}

JNIEXPORT void SELLEVIO(SellevioInitApplication)(JNIEnv *env, jobject self, jint width, jint height, jstring apk_path, jstring save_path, jstring temp_path, jboolean needs_accelerometer)
{
  const char *apk = (*env)->GetStringUTFChars(env, apk_path, NULL);
  const char *save = (*env)->GetStringUTFChars(env, save_path, NULL);
  const char *temp = (*env)->GetStringUTFChars(env, temp_path, NULL);
  s_quit = 0;
  Log(env, "InitApplication %d %d %s %s %s %s", width, height, apk, save, temp, needs_accelerometer ? "true" : "false");
  (*env)->ReleaseStringUTFChars(env, apk_path, apk);
  (*env)->ReleaseStringUTFChars(env, save_path, save);
  (*env)->ReleaseStringUTFChars(env, temp_path, temp);
}

JNIEXPORT void SELLEVIO(SellevioCloseApplication)(JNIEnv *env, jobject self)
{
  Log(env, "CloseApplication");
}

JNIEXPORT void SELLEVIO(SellevioUpdateResolution)(JNIEnv *env, jobject self, jint width, jint height)
{
  Log(env, "UpdateResolution %d %d", width, height);
}

JNIEXPORT jboolean SELLEVIO(SellevioRunApplication)(JNIEnv *env, jobject self)
{
  Log(env, "RunApplication");
  return s_quit ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void SELLEVIO(SellevioPauseApplication)(JNIEnv *env, jobject self, jboolean paused)
{
  Log(env, "PauseApplication %s", paused ? "true" : "false");
}

JNIEXPORT void SELLEVIO(SellevioGraphicDeviceLost)(JNIEnv *env, jobject self)
{
  Log(env, "GraphicDeviceLost");
}

JNIEXPORT jstring SELLEVIO(SellevioUpdateFrame)(JNIEnv *env, jobject self, jstring message)
{
  const char *text = (*env)->GetStringUTFChars(env, message, NULL);
  Log(env, "UpdateFrame %s", text);
  (*env)->ReleaseStringUTFChars(env, message, text);
  return message;
}

JNIEXPORT void SELLEVIO(SellevioAddKeyEvent)(JNIEnv *env, jobject self, jint action, jint key_code)
{
  if (key_code == 4 && action == 1)
    s_quit = 1;
  Log(env, "AddKeyEvent %d %d", action, key_code);
}

JNIEXPORT void SELLEVIO(SellevioAddTouchEvent)(JNIEnv *env, jobject self, jint action, jint index, jint x, jint y)
{
  Log(env, "AddTouchEvent %d %d %d %d", action, index, x, y);
}

JNIEXPORT void SELLEVIO(SellevioSetAccelerometerValues)(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
  Log(env, "SetAccelerometerValues %g %g %g", x, y, z);
}

JNIEXPORT void SELLEVIO(SellevioPurchaseNotification)(JNIEnv *env, jobject self, jint id, jstring item_name)
{
  const char *item = (*env)->GetStringUTFChars(env, item_name, NULL);
  Log(env, "PurchaseNotification %d %s", id, item);
  (*env)->ReleaseStringUTFChars(env, item_name, item);
}

JNIEXPORT void SELLEVIO(SellevioRestoreNotification)(JNIEnv *env, jobject self, jint id)
{
  Log(env, "RestoreNotification %d", id);
}
