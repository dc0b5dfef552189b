/* libtsefile: block I/O on the TSE stick's files for expo.modules.postse.NativeBlockFile. */
#include <jni.h>
#include <stdio.h>
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define BLOCK_SIZE 512

static void throwIo(JNIEnv *env, const char *path, int error) {
  jclass cls = (*env)->FindClass(env, "java/io/IOException");
  if (cls == NULL) return;
  char message[512];
  snprintf(message, sizeof message, "%s: %s", path, strerror(error));
  (*env)->ThrowNew(env, cls, message);
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_postse_NativeBlockFile_nativeReadAt(
    JNIEnv *env, jclass cls, jstring jpath, jlong blockIndex, jint count) {
  (void) cls;
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  if (path == NULL) return NULL;
  jbyteArray result = NULL;
  size_t length = (size_t) count * BLOCK_SIZE;
  unsigned char *buffer = calloc(length ? length : 1, 1);
  int fd = open(path, O_RDONLY);
  if (fd < 0) {
    throwIo(env, path, errno);
  } else {
    size_t done = 0;
    /* Bytes past the end of the file read as zero. */
    while (done < length) {
      ssize_t n = pread(fd, buffer + done, length - done, (off_t) blockIndex * BLOCK_SIZE + (off_t) done);
      if (n < 0 && errno == EINTR) continue;
      if (n < 0) { throwIo(env, path, errno); break; }
      if (n == 0) { done = length; break; }
      done += (size_t) n;
    }
    close(fd);
    if (!(*env)->ExceptionCheck(env)) {
      result = (*env)->NewByteArray(env, (jsize) length);
      if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (const jbyte *) buffer);
    }
  }
  free(buffer);
  (*env)->ReleaseStringUTFChars(env, jpath, path);
  return result;
}

JNIEXPORT void JNICALL Java_expo_modules_postse_NativeBlockFile_nativeWriteAt(
    JNIEnv *env, jclass cls, jstring jpath, jlong blockIndex, jbyteArray data) {
  (void) cls;
  const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
  if (path == NULL) return;
  jsize length = (*env)->GetArrayLength(env, data);
  jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
  int fd = open(path, O_WRONLY);
  if (fd < 0) {
    throwIo(env, path, errno);
  } else {
    jsize done = 0;
    while (done < length) {
      ssize_t n = pwrite(fd, bytes + done, (size_t) (length - done), (off_t) blockIndex * BLOCK_SIZE + done);
      if (n < 0 && errno == EINTR) continue;
      if (n < 0) { throwIo(env, path, errno); break; }
      done += (jsize) n;
    }
    if (!(*env)->ExceptionCheck(env) && fsync(fd) != 0) throwIo(env, path, errno);
    close(fd);
  }
  (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
  (*env)->ReleaseStringUTFChars(env, jpath, path);
}
