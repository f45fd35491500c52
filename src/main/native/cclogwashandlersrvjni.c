/*
 * cclogwashandlersrvjni: the shared-memory ring queue of the log handler server.
 *
 * The queue is the POSIX shared-memory object "/" + ipcID. Its header holds three 64-bit
 * integers in the machine's byte order: the ring size (bytes 0-7), the read offset, moved by
 * the server (8-15), and the write offset, moved by the clients (16-23). The ring follows at
 * byte 24. Offsets are read and written with acquire/release ordering and taken modulo the
 * ring size; equal offsets mean an empty ring.
 */
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <unistd.h>
#include "com_ibm_cclog_washandler_server_CCgWHDataService.h"

#define HEADER_SIZE 24

typedef struct {
    char name[256];     /* "/" + ipcID */
    int64_t *header;    /* start of the mapping: size, read offset, write offset */
    size_t mapSize;     /* header and ring */
    int64_t size;       /* ring size */
} IpcQueue;

#define QUEUE(handle) ((IpcQueue *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcCreate
  (JNIEnv *env, jobject self, jstring id, jlong bufferSize)
{
    IpcQueue *q;
    const char *cid;
    int fd;
    void *base;

    if (id == NULL || bufferSize <= 0) return 0;
    q = calloc(1, sizeof(IpcQueue));
    if (q == NULL) return 0;
    cid = (*env)->GetStringUTFChars(env, id, NULL);
    if (cid == NULL || cid[0] == '\0' || strchr(cid, '/') != NULL || strlen(cid) + 2 > sizeof(q->name)) {
        if (cid != NULL) (*env)->ReleaseStringUTFChars(env, id, cid);
        free(q);
        return 0;
    }
    q->name[0] = '/';
    strcpy(q->name + 1, cid);
    (*env)->ReleaseStringUTFChars(env, id, cid);

    q->size = bufferSize;
    q->mapSize = HEADER_SIZE + (size_t) bufferSize;
    fd = shm_open(q->name, O_CREAT | O_RDWR, 0666);
    if (fd < 0) {
        free(q);
        return 0;
    }
    if (ftruncate(fd, (off_t) q->mapSize) != 0
            || (base = mmap(NULL, q->mapSize, PROT_READ | PROT_WRITE, MAP_SHARED, fd, 0)) == MAP_FAILED) {
        close(fd);
        shm_unlink(q->name);
        free(q);
        return 0;
    }
    close(fd);
    q->header = base;
    __atomic_store_n(&q->header[1], 0, __ATOMIC_RELEASE);
    __atomic_store_n(&q->header[2], 0, __ATOMIC_RELEASE);
    __atomic_store_n(&q->header[0], q->size, __ATOMIC_RELEASE);
    return (jlong) (intptr_t) q;
}

JNIEXPORT void JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcDestroy
  (JNIEnv *env, jobject self, jlong handle)
{
    IpcQueue *q = QUEUE(handle);
    if (q == NULL) return;
    munmap(q->header, q->mapSize);
    shm_unlink(q->name);
    free(q);
}

JNIEXPORT jlong JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcGetSize
  (JNIEnv *env, jobject self, jlong handle)
{
    return QUEUE(handle)->size;
}

JNIEXPORT jobject JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcGetBuffer
  (JNIEnv *env, jobject self, jlong handle)
{
    IpcQueue *q = QUEUE(handle);
    return (*env)->NewDirectByteBuffer(env, (char *) q->header + HEADER_SIZE, q->size);
}

/* The offsets are header[1] (read) and header[2] (write). */
static jlong loadOffset(jlong handle, int field)
{
    IpcQueue *q = QUEUE(handle);
    return __atomic_load_n(&q->header[field], __ATOMIC_ACQUIRE) % q->size;
}

static void storeOffset(jlong handle, int field, jlong offset)
{
    IpcQueue *q = QUEUE(handle);
    __atomic_store_n(&q->header[field], offset % q->size, __ATOMIC_RELEASE);
}

JNIEXPORT jlong JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcGetReadOffset
  (JNIEnv *env, jobject self, jlong handle)
{
    return loadOffset(handle, 1);
}

JNIEXPORT void JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcSetReadOffset
  (JNIEnv *env, jobject self, jlong handle, jlong offset)
{
    storeOffset(handle, 1, offset);
}

JNIEXPORT jlong JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcGetWriteOffset
  (JNIEnv *env, jobject self, jlong handle)
{
    return loadOffset(handle, 2);
}

JNIEXPORT void JNICALL Java_com_ibm_cclog_washandler_server_CCgWHDataService_ipcSetWriteOffset
  (JNIEnv *env, jobject self, jlong handle, jlong offset)
{
    storeOffset(handle, 2, offset);
}
