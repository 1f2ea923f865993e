/*
 * smartcardpkcs11: the native half of alvitor.smartcard.pkcs11.nat.
 *
 * Each native method of CryptokiWrapper, CryptokiSlot, CryptokiSession and CryptokiObject calls
 * its Cryptoki function through the function list of the module that loadPKCS11Library opened.
 * Handles travel as Java ints and are zero-extended to CK_ULONG. Every Cryptoki error is thrown as
 * PKCS11Exception with its code; other failures as PKCS11Exception with a message.
 */
#include <dlfcn.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <jni.h>
#include <p11-kit/pkcs11.h>

#define WRAPPER_VERSION "1.0"
#define PKG "alvitor/smartcard/pkcs11/"
#define NAT PKG "nat/"
#define ULONG(i) ((CK_ULONG) (uint32_t) (i))

/* Mechanism parameter layouts of PKCS#11 that the p11-kit header leaves out. */
typedef struct { CK_ULONG effectiveBits; CK_BYTE iv[8]; } RC2_CBC_PARAMS;
typedef struct { CK_ULONG effectiveBits; CK_ULONG macLength; } RC2_MAC_GENERAL_PARAMS;
typedef struct { CK_ULONG wordsize; CK_ULONG rounds; } RC5_PARAMS;
typedef struct { CK_ULONG wordsize; CK_ULONG rounds; CK_BYTE_PTR iv; CK_ULONG ivLen; } RC5_CBC_PARAMS;
typedef struct { CK_ULONG wordsize; CK_ULONG rounds; CK_ULONG macLength; } RC5_MAC_GENERAL_PARAMS;
typedef struct {
  CK_BYTE_PTR initVector; CK_BYTE_PTR password; CK_ULONG passwordLen;
  CK_BYTE_PTR salt; CK_ULONG saltLen; CK_ULONG iteration;
} PBE_PARAMS;

static jclass cException, cWrapper, cSlot, cSession, cObject, cPkcs11Object, cPkcs11Slot, cInfo,
    cSlotInfo, cTokenInfo, cMechInfo, cSessionInfo, cBigInteger, cBoolean, cInteger, cString, cDate,
    cBytes, cRC2, cRC2CBC, cRC2MAC, cRC5, cRC5CBC, cRC5MAC, cPBE;
static jfieldID fFunctionList, fWrapper, fSlotID, fSlot, fSessionID, fSession, fObjectID, fRC2Bits,
    fRC2Iv, fRC2Mac, fRC5Word, fRC5Rounds, fRC5Iv, fRC5Mac, fPBEIter, fPBESalt, fPBEPassword, fPBEIv;
static jmethodID mException, mSlotNew, mSessionNew, mObjectNew, mInfoNew, mSlotInfoNew, mTokenInfoNew,
    mMechInfoNew, mSessionInfoNew, mBigNew, mBigBytes, mBoolNew, mBoolValue, mIntNew, mIntValue,
    mDateNew, mDateYear, mDateMonth, mDateDay;

static jclass globalClass(JNIEnv *env, const char *name)
{
  jclass local = (*env)->FindClass(env, name);
  return local ? (*env)->NewGlobalRef(env, local) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  JNIEnv *env;
  if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK)
    return JNI_ERR;
  if (!(cException = globalClass(env, PKG "PKCS11Exception")) || !(cWrapper = globalClass(env, NAT "CryptokiWrapper"))
      || !(cSlot = globalClass(env, NAT "CryptokiSlot")) || !(cSession = globalClass(env, NAT "CryptokiSession"))
      || !(cObject = globalClass(env, NAT "CryptokiObject")) || !(cPkcs11Object = globalClass(env, PKG "PKCS11Object"))
      || !(cPkcs11Slot = globalClass(env, PKG "PKCS11Slot")) || !(cInfo = globalClass(env, NAT "CryptokiInfo"))
      || !(cSlotInfo = globalClass(env, PKG "PKCS11SlotInfo")) || !(cTokenInfo = globalClass(env, PKG "PKCS11TokenInfo"))
      || !(cMechInfo = globalClass(env, PKG "PKCS11MechanismInfo"))
      || !(cSessionInfo = globalClass(env, PKG "PKCS11SessionInfo"))
      || !(cBigInteger = globalClass(env, "java/math/BigInteger")) || !(cBoolean = globalClass(env, "java/lang/Boolean"))
      || !(cInteger = globalClass(env, "java/lang/Integer")) || !(cString = globalClass(env, "java/lang/String"))
      || !(cDate = globalClass(env, "java/util/Date")) || !(cBytes = globalClass(env, "[B"))
      || !(cRC2 = globalClass(env, PKG "PKCS11MechPar_RC2")) || !(cRC2CBC = globalClass(env, PKG "PKCS11MechPar_RC2_CBC"))
      || !(cRC2MAC = globalClass(env, PKG "PKCS11MechPar_RC2_GENMAC")) || !(cRC5 = globalClass(env, PKG "PKCS11MechPar_RC5"))
      || !(cRC5CBC = globalClass(env, PKG "PKCS11MechPar_RC5_CBC"))
      || !(cRC5MAC = globalClass(env, PKG "PKCS11MechPar_RC5_GENMAC")) || !(cPBE = globalClass(env, PKG "PKCS11MechPar_PBE")))
    return JNI_ERR;
  fFunctionList = (*env)->GetFieldID(env, cWrapper, "functionList", "J");
  fWrapper = (*env)->GetFieldID(env, cSlot, "wrapper", "L" NAT "CryptokiWrapper;");
  fSlotID = (*env)->GetFieldID(env, cSlot, "slotID", "I");
  fSlot = (*env)->GetFieldID(env, cSession, "slot", "L" NAT "CryptokiSlot;");
  fSessionID = (*env)->GetFieldID(env, cSession, "sessionID", "I");
  fSession = (*env)->GetFieldID(env, cObject, "session", "L" NAT "CryptokiSession;");
  fObjectID = (*env)->GetFieldID(env, cObject, "objectID", "I");
  fRC2Bits = (*env)->GetFieldID(env, cRC2, "bits", "I");
  fRC2Iv = (*env)->GetFieldID(env, cRC2CBC, "iv", "[B");
  fRC2Mac = (*env)->GetFieldID(env, cRC2MAC, "macLength", "I");
  fRC5Word = (*env)->GetFieldID(env, cRC5, "wordSize", "I");
  fRC5Rounds = (*env)->GetFieldID(env, cRC5, "rounds", "I");
  fRC5Iv = (*env)->GetFieldID(env, cRC5CBC, "iv", "[B");
  fRC5Mac = (*env)->GetFieldID(env, cRC5MAC, "macLength", "I");
  fPBEIter = (*env)->GetFieldID(env, cPBE, "iterations", "I");
  fPBESalt = (*env)->GetFieldID(env, cPBE, "salt", "[B");
  fPBEPassword = (*env)->GetFieldID(env, cPBE, "password", "[B");
  fPBEIv = (*env)->GetFieldID(env, cPBE, "iv", "[B");
  mException = (*env)->GetMethodID(env, cException, "<init>", "(I)V");
  mSlotNew = (*env)->GetMethodID(env, cSlot, "<init>", "(L" NAT "CryptokiWrapper;I)V");
  mSessionNew = (*env)->GetMethodID(env, cSession, "<init>", "(L" NAT "CryptokiSlot;I)V");
  mObjectNew = (*env)->GetMethodID(env, cObject, "<init>", "(L" NAT "CryptokiSession;I)V");
  mInfoNew = (*env)->GetMethodID(env, cInfo, "<init>",
      "(ILjava/lang/String;ILjava/lang/String;ILjava/lang/String;)V");
  mSlotInfoNew = (*env)->GetMethodID(env, cSlotInfo, "<init>", "(Ljava/lang/String;Ljava/lang/String;III)V");
  mTokenInfoNew = (*env)->GetMethodID(env, cTokenInfo, "<init>",
      "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IIIIIIIIIIIIILjava/lang/String;)V");
  mMechInfoNew = (*env)->GetMethodID(env, cMechInfo, "<init>", "(III)V");
  mSessionInfoNew = (*env)->GetMethodID(env, cSessionInfo, "<init>", "(III)V");
  mBigNew = (*env)->GetMethodID(env, cBigInteger, "<init>", "(I[B)V");
  mBigBytes = (*env)->GetMethodID(env, cBigInteger, "toByteArray", "()[B");
  mBoolNew = (*env)->GetMethodID(env, cBoolean, "<init>", "(Z)V");
  mBoolValue = (*env)->GetMethodID(env, cBoolean, "booleanValue", "()Z");
  mIntNew = (*env)->GetMethodID(env, cInteger, "<init>", "(I)V");
  mIntValue = (*env)->GetMethodID(env, cInteger, "intValue", "()I");
  mDateNew = (*env)->GetMethodID(env, cDate, "<init>", "(III)V");
  mDateYear = (*env)->GetMethodID(env, cDate, "getYear", "()I");
  mDateMonth = (*env)->GetMethodID(env, cDate, "getMonth", "()I");
  mDateDay = (*env)->GetMethodID(env, cDate, "getDate", "()I");
  return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_6;
}

/* ---- errors ---- */

static void throwRv(JNIEnv *env, CK_RV rv)
{
  jobject e = (*env)->NewObject(env, cException, mException, (jint) rv);
  if (e)
    (*env)->Throw(env, e);
}

static void throwText(JNIEnv *env, const char *text)
{
  (*env)->ThrowNew(env, cException, text);
}

#define CHECK(call, ret) do { CK_RV rv_ = (call); if (rv_ != CKR_OK) { throwRv(env, rv_); return ret; } } while (0)

/* ---- handles ---- */

static CK_FUNCTION_LIST_PTR wrapperList(JNIEnv *env, jobject wrapper)
{
  CK_FUNCTION_LIST_PTR f = wrapper
      ? (CK_FUNCTION_LIST_PTR) (intptr_t) (*env)->GetLongField(env, wrapper, fFunctionList) : NULL;
  if (!f)
    throwText(env, "No PKCS#11 library loaded");
  return f;
}

static CK_FUNCTION_LIST_PTR slotList(JNIEnv *env, jobject slot, CK_SLOT_ID *id)
{
  *id = ULONG((*env)->GetIntField(env, slot, fSlotID));
  return wrapperList(env, (*env)->GetObjectField(env, slot, fWrapper));
}

static CK_FUNCTION_LIST_PTR sessionList(JNIEnv *env, jobject session, CK_SESSION_HANDLE *h)
{
  CK_SLOT_ID id;
  jobject slot = (*env)->GetObjectField(env, session, fSlot);
  if (!slot) {
    throwText(env, "No open session");
    return NULL;
  }
  *h = ULONG((*env)->GetIntField(env, session, fSessionID));
  return slotList(env, slot, &id);
}

static CK_FUNCTION_LIST_PTR objectList(JNIEnv *env, jobject object, CK_SESSION_HANDLE *h, CK_OBJECT_HANDLE *o)
{
  jobject session = (*env)->GetObjectField(env, object, fSession);
  if (!session) {
    throwText(env, "The object belongs to no session");
    return NULL;
  }
  *o = ULONG((*env)->GetIntField(env, object, fObjectID));
  return sessionList(env, session, h);
}

/* A key argument; null gives CK_INVALID_HANDLE and the token's answer. */
static int keyHandle(JNIEnv *env, jobject key, CK_OBJECT_HANDLE *h)
{
  *h = CK_INVALID_HANDLE;
  if (!key)
    return 1;
  if (!(*env)->IsInstanceOf(env, key, cObject)) {
    throwText(env, "The key is not an object of this library");
    return 0;
  }
  *h = ULONG((*env)->GetIntField(env, key, fObjectID));
  return 1;
}

#define SESSION(ret) CK_SESSION_HANDLE h; CK_FUNCTION_LIST_PTR f = sessionList(env, self, &h); if (!f) return ret
#define OBJECT(ret) CK_SESSION_HANDLE h; CK_OBJECT_HANDLE o; \
  CK_FUNCTION_LIST_PTR f = objectList(env, self, &h, &o); if (!f) return ret

static jobject newObject(JNIEnv *env, jobject session, CK_OBJECT_HANDLE o)
{
  return (*env)->NewObject(env, cObject, mObjectNew, session, (jint) o);
}

/* ---- bytes and strings ---- */

/* A copy of array[offset .. offset+length); NULL with an exception pending on a bad range. */
static CK_BYTE_PTR copyIn(JNIEnv *env, jbyteArray array, jint offset, jint length)
{
  CK_BYTE_PTR buffer;
  if (!array || length < 0) {
    throwText(env, "Bad input data");
    return NULL;
  }
  buffer = malloc(length + 1);
  (*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *) buffer);
  if ((*env)->ExceptionCheck(env)) {
    free(buffer);
    return NULL;
  }
  return buffer;
}

static jbyteArray newBytes(JNIEnv *env, const void *data, CK_ULONG length)
{
  jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
  if (array)
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, data);
  return array;
}

/* A blank-padded Cryptoki text field, trimmed. */
static jstring padded(JNIEnv *env, const unsigned char *text, size_t length)
{
  char buffer[65];
  while (length > 0 && (text[length - 1] == ' ' || text[length - 1] == 0))
    length--;
  memcpy(buffer, text, length);
  buffer[length] = 0;
  return (*env)->NewStringUTF(env, buffer);
}

static char *utf(JNIEnv *env, jstring text)
{
  const char *chars;
  char *copy;
  if (!text)
    return NULL;
  chars = (*env)->GetStringUTFChars(env, text, NULL);
  copy = strdup(chars);
  (*env)->ReleaseStringUTFChars(env, text, chars);
  return copy;
}

static jint version(CK_VERSION v)
{
  return (v.major << 8) | v.minor;
}

/* ---- attribute templates: values converted by their Java type ---- */

static int toValue(JNIEnv *env, jobject value, CK_ATTRIBUTE *a)
{
  a->pValue = NULL;
  a->ulValueLen = 0;
  if (!value)
    return 1;
  if ((*env)->IsInstanceOf(env, value, cBoolean)) {
    CK_BBOOL *b = malloc(sizeof(CK_BBOOL));
    *b = (*env)->CallBooleanMethod(env, value, mBoolValue) ? CK_TRUE : CK_FALSE;
    a->pValue = b;
    a->ulValueLen = sizeof(CK_BBOOL);
  } else if ((*env)->IsInstanceOf(env, value, cInteger)) {
    CK_ULONG *u = malloc(sizeof(CK_ULONG));
    *u = ULONG((*env)->CallIntMethod(env, value, mIntValue));
    a->pValue = u;
    a->ulValueLen = sizeof(CK_ULONG);
  } else if ((*env)->IsInstanceOf(env, value, cString)) {
    a->pValue = utf(env, value);
    a->ulValueLen = strlen(a->pValue);
  } else if ((*env)->IsInstanceOf(env, value, cBytes) || (*env)->IsInstanceOf(env, value, cBigInteger)) {
    jbyteArray bytes = (*env)->IsInstanceOf(env, value, cBytes)
        ? value : (*env)->CallObjectMethod(env, value, mBigBytes);
    jsize length = (*env)->GetArrayLength(env, bytes), skip = 0;
    CK_BYTE_PTR data = copyIn(env, bytes, 0, length);
    /* a BigInteger is given as its unsigned magnitude */
    if (bytes != value && length > 1 && data[0] == 0)
      skip = 1;
    memmove(data, data + skip, length - skip);
    a->pValue = data;
    a->ulValueLen = length - skip;
  } else if ((*env)->IsInstanceOf(env, value, cDate)) {
    CK_DATE *d = malloc(sizeof(CK_DATE));
    char text[40];
    snprintf(text, sizeof text, "%04d%02d%02d", (*env)->CallIntMethod(env, value, mDateYear) + 1900,
        (*env)->CallIntMethod(env, value, mDateMonth) + 1, (*env)->CallIntMethod(env, value, mDateDay));
    memcpy(d->year, text, 4);
    memcpy(d->month, text + 4, 2);
    memcpy(d->day, text + 6, 2);
    a->pValue = d;
    a->ulValueLen = sizeof(CK_DATE);
  } else {
    throwRv(env, CKR_ATTRIBUTE_VALUE_INVALID);
    return 0;
  }
  return !(*env)->ExceptionCheck(env);
}

typedef struct { CK_ATTRIBUTE_PTR attributes; CK_ULONG count; } Template;

static void freeTemplate(Template *t)
{
  CK_ULONG i;
  for (i = 0; i < t->count; i++)
    free(t->attributes[i].pValue);
  free(t->attributes);
}

/* types and values side by side; null types give an empty template. */
static int toTemplate(JNIEnv *env, jintArray types, jobjectArray values, Template *t)
{
  jsize n = types ? (*env)->GetArrayLength(env, types) : 0, i;
  jint *codes;
  t->count = 0;
  t->attributes = calloc(n + 1, sizeof(CK_ATTRIBUTE));
  if (n == 0)
    return 1;
  if (!values || (*env)->GetArrayLength(env, values) < n) {
    throwRv(env, CKR_ARGUMENTS_BAD);
    free(t->attributes);
    return 0;
  }
  codes = (*env)->GetIntArrayElements(env, types, NULL);
  for (i = 0; i < n; i++) {
    jobject value = (*env)->GetObjectArrayElement(env, values, i);
    t->attributes[i].type = ULONG(codes[i]);
    t->count++;
    if (!toValue(env, value, &t->attributes[i])) {
      (*env)->ReleaseIntArrayElements(env, types, codes, JNI_ABORT);
      freeTemplate(t);
      return 0;
    }
    (*env)->DeleteLocalRef(env, value);
  }
  (*env)->ReleaseIntArrayElements(env, types, codes, JNI_ABORT);
  return 1;
}

/* ---- mechanisms ---- */

typedef struct { CK_MECHANISM mechanism; void *buffers[3]; jbyteArray pbeIv; } Mechanism;

static void *bytesOf(JNIEnv *env, jobject holder, jfieldID field, CK_ULONG *length)
{
  jbyteArray array = (*env)->GetObjectField(env, holder, field);
  jsize n = array ? (*env)->GetArrayLength(env, array) : 0;
  *length = n;
  return array ? copyIn(env, array, 0, n) : calloc(1, 1);
}

static int toMechanism(JNIEnv *env, jint type, jobject param, Mechanism *m)
{
  void *p = NULL;
  CK_ULONG length = 0, n;
  memset(m, 0, sizeof *m);
  m->mechanism.mechanism = ULONG(type);
  if (!param)
    return 1;
  if ((*env)->IsInstanceOf(env, param, cBytes) || (*env)->IsInstanceOf(env, param, cBigInteger)
      || (*env)->IsInstanceOf(env, param, cInteger)) {
    CK_ATTRIBUTE a;
    if (!toValue(env, param, &a))
      return 0;
    p = a.pValue;
    length = a.ulValueLen;
  } else if ((*env)->IsInstanceOf(env, param, cObject)) {
    CK_OBJECT_HANDLE *handle = malloc(sizeof *handle);
    keyHandle(env, param, handle);
    p = handle;
    length = sizeof *handle;
  } else if ((*env)->IsInstanceOf(env, param, cRC2CBC)) {
    RC2_CBC_PARAMS *r = calloc(1, sizeof *r);
    void *iv = bytesOf(env, param, fRC2Iv, &n);
    r->effectiveBits = ULONG((*env)->GetIntField(env, param, fRC2Bits));
    memcpy(r->iv, iv, n < 8 ? n : 8);
    free(iv);
    p = r;
    length = sizeof *r;
  } else if ((*env)->IsInstanceOf(env, param, cRC2MAC)) {
    RC2_MAC_GENERAL_PARAMS *r = malloc(sizeof *r);
    r->effectiveBits = ULONG((*env)->GetIntField(env, param, fRC2Bits));
    r->macLength = ULONG((*env)->GetIntField(env, param, fRC2Mac));
    p = r;
    length = sizeof *r;
  } else if ((*env)->IsInstanceOf(env, param, cRC2)) {
    CK_ULONG *bits = malloc(sizeof *bits);
    *bits = ULONG((*env)->GetIntField(env, param, fRC2Bits));
    p = bits;
    length = sizeof *bits;
  } else if ((*env)->IsInstanceOf(env, param, cRC5CBC)) {
    RC5_CBC_PARAMS *r = malloc(sizeof *r);
    r->wordsize = ULONG((*env)->GetIntField(env, param, fRC5Word));
    r->rounds = ULONG((*env)->GetIntField(env, param, fRC5Rounds));
    r->iv = m->buffers[1] = bytesOf(env, param, fRC5Iv, &r->ivLen);
    p = r;
    length = sizeof *r;
  } else if ((*env)->IsInstanceOf(env, param, cRC5MAC)) {
    RC5_MAC_GENERAL_PARAMS *r = malloc(sizeof *r);
    r->wordsize = ULONG((*env)->GetIntField(env, param, fRC5Word));
    r->rounds = ULONG((*env)->GetIntField(env, param, fRC5Rounds));
    r->macLength = ULONG((*env)->GetIntField(env, param, fRC5Mac));
    p = r;
    length = sizeof *r;
  } else if ((*env)->IsInstanceOf(env, param, cRC5)) {
    RC5_PARAMS *r = malloc(sizeof *r);
    r->wordsize = ULONG((*env)->GetIntField(env, param, fRC5Word));
    r->rounds = ULONG((*env)->GetIntField(env, param, fRC5Rounds));
    p = r;
    length = sizeof *r;
  } else if ((*env)->IsInstanceOf(env, param, cPBE)) {
    PBE_PARAMS *r = malloc(sizeof *r);
    r->password = m->buffers[1] = bytesOf(env, param, fPBEPassword, &r->passwordLen);
    r->salt = m->buffers[2] = bytesOf(env, param, fPBESalt, &r->saltLen);
    r->iteration = ULONG((*env)->GetIntField(env, param, fPBEIter));
    r->initVector = calloc(1, 16);
    m->pbeIv = (*env)->GetObjectField(env, param, fPBEIv);
    p = r;
    length = sizeof *r;
  } else {
    throwRv(env, CKR_MECHANISM_PARAM_INVALID);
    return 0;
  }
  m->buffers[0] = p;
  m->mechanism.pParameter = p;
  m->mechanism.ulParameterLen = length;
  return !(*env)->ExceptionCheck(env);
}

/* Frees the parameter; a PBE initialisation vector is an output, copied back to the Java object. */
static void freeMechanism(JNIEnv *env, Mechanism *m)
{
  int i;
  if (m->pbeIv) {
    PBE_PARAMS *r = m->buffers[0];
    jsize n = (*env)->GetArrayLength(env, m->pbeIv);
    if (!(*env)->ExceptionCheck(env))
      (*env)->SetByteArrayRegion(env, m->pbeIv, 0, n < 8 ? n : 8, (jbyte *) r->initVector);
    free(r->initVector);
  }
  for (i = 0; i < 3; i++)
    free(m->buffers[i]);
}

/* ---- CryptokiWrapper ---- */

/* Initialisations per module, so that finalizing one wrapper leaves the others working. Wrappers
 * are finalized on the collector's thread, so the counts change under a lock. */
static struct { CK_FUNCTION_LIST_PTR list; int count; } modules[16];
static pthread_mutex_t modulesLock = PTHREAD_MUTEX_INITIALIZER;

static int *moduleCount(CK_FUNCTION_LIST_PTR f)
{
  int i;
  for (i = 0; i < 16; i++)
    if (modules[i].list == f || (!modules[i].list && (modules[i].list = f)))
      return &modules[i].count;
  return &modules[15].count;
}

JNIEXPORT jlong JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_loadPKCS11Library(JNIEnv *env, jclass c,
    jstring path)
{
  char *name = utf(env, path), *withSo;
  void *module;
  CK_C_GetFunctionList get;
  CK_FUNCTION_LIST_PTR f = NULL;
  if (!name) {
    throwText(env, "No PKCS#11 library name");
    return 0;
  }
  module = dlopen(name, RTLD_NOW);
  if (!module) {
    /* The caller cuts the extension off, as the Windows loader adds ".dll" */
    withSo = malloc(strlen(name) + 4);
    sprintf(withSo, "%s.so", name);
    module = dlopen(withSo, RTLD_NOW);
    free(withSo);
  }
  if (!module) {
    char message[512];
    snprintf(message, sizeof message, "Cannot load the PKCS#11 library %s: %s", name, dlerror());
    free(name);
    throwText(env, message);
    return 0;
  }
  free(name);
  get = (CK_C_GetFunctionList) dlsym(module, "C_GetFunctionList");
  if (!get) {
    throwText(env, "Not a PKCS#11 library: no C_GetFunctionList");
    return 0;
  }
  CHECK(get(&f), 0);
  return (jlong) (intptr_t) f;
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_libInitialize(JNIEnv *env, jobject self)
{
  CK_C_INITIALIZE_ARGS args;
  CK_FUNCTION_LIST_PTR f = wrapperList(env, self);
  CK_RV rv;
  if (!f)
    return;
  memset(&args, 0, sizeof args);
  args.flags = CKF_OS_LOCKING_OK;
  pthread_mutex_lock(&modulesLock);
  rv = f->C_Initialize(&args);
  if (rv == CKR_OK || rv == CKR_CRYPTOKI_ALREADY_INITIALIZED)
    (*moduleCount(f))++;
  pthread_mutex_unlock(&modulesLock);
  if (rv != CKR_OK)
    throwRv(env, rv);
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_libFinalize(JNIEnv *env, jobject self)
{
  CK_FUNCTION_LIST_PTR f = wrapperList(env, self);
  int *count;
  CK_RV rv = CKR_OK;
  if (!f)
    return;
  pthread_mutex_lock(&modulesLock);
  count = moduleCount(f);
  if (*count > 0 && --*count == 0)
    rv = f->C_Finalize(NULL);
  pthread_mutex_unlock(&modulesLock);
  CHECK(rv, );
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_getInfo(JNIEnv *env, jobject self)
{
  CK_INFO info;
  CK_FUNCTION_LIST_PTR f = wrapperList(env, self);
  if (!f)
    return NULL;
  CHECK(f->C_GetInfo(&info), NULL);
  return (*env)->NewObject(env, cInfo, mInfoNew, version(info.cryptokiVersion),
      padded(env, info.manufacturerID, 32), (jint) info.flags, padded(env, info.libraryDescription, 32),
      version(info.libraryVersion), (*env)->NewStringUTF(env, WRAPPER_VERSION));
}

JNIEXPORT jobjectArray JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_getSlotList(JNIEnv *env,
    jobject self, jboolean present)
{
  CK_ULONG n = 0, i;
  CK_SLOT_ID *ids;
  jobjectArray slots;
  CK_FUNCTION_LIST_PTR f = wrapperList(env, self);
  if (!f)
    return NULL;
  CHECK(f->C_GetSlotList(present ? CK_TRUE : CK_FALSE, NULL, &n), NULL);
  ids = calloc(n + 1, sizeof(CK_SLOT_ID));
  {
    CK_RV rv = f->C_GetSlotList(present ? CK_TRUE : CK_FALSE, ids, &n);
    if (rv != CKR_OK) {
      free(ids);
      throwRv(env, rv);
      return NULL;
    }
  }
  slots = (*env)->NewObjectArray(env, (jsize) n, cPkcs11Slot, NULL);
  for (i = 0; slots && i < n; i++)
    (*env)->SetObjectArrayElement(env, slots, (jsize) i, (*env)->NewObject(env, cSlot, mSlotNew, self, (jint) ids[i]));
  free(ids);
  return slots;
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiWrapper_waitForSlotEvent(JNIEnv *env,
    jobject self, jboolean block)
{
  CK_SLOT_ID id;
  CK_RV rv;
  CK_FUNCTION_LIST_PTR f = wrapperList(env, self);
  if (!f)
    return NULL;
  rv = f->C_WaitForSlotEvent(block ? 0 : CKF_DONT_BLOCK, &id, NULL);
  if (rv == CKR_NO_EVENT)
    return NULL;
  CHECK(rv, NULL);
  return (*env)->NewObject(env, cSlot, mSlotNew, self, (jint) id);
}

/* ---- CryptokiSlot ---- */

#define SLOT(ret) CK_SLOT_ID id; CK_FUNCTION_LIST_PTR f = slotList(env, self, &id); if (!f) return ret

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_getInfo(JNIEnv *env, jobject self)
{
  CK_SLOT_INFO info;
  SLOT(NULL);
  CHECK(f->C_GetSlotInfo(id, &info), NULL);
  return (*env)->NewObject(env, cSlotInfo, mSlotInfoNew, padded(env, info.slotDescription, 64),
      padded(env, info.manufacturerID, 32), (jint) info.flags, version(info.hardwareVersion),
      version(info.firmwareVersion));
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_getTokenInfo(JNIEnv *env, jobject self)
{
  CK_TOKEN_INFO t;
  SLOT(NULL);
  CHECK(f->C_GetTokenInfo(id, &t), NULL);
  return (*env)->NewObject(env, cTokenInfo, mTokenInfoNew, padded(env, t.label, 32),
      padded(env, t.manufacturerID, 32), padded(env, t.model, 16), padded(env, t.serialNumber, 16),
      (jint) t.flags, (jint) t.ulMaxSessionCount, (jint) t.ulSessionCount, (jint) t.ulMaxRwSessionCount,
      (jint) t.ulRwSessionCount, (jint) t.ulMaxPinLen, (jint) t.ulMinPinLen, (jint) t.ulTotalPublicMemory,
      (jint) t.ulFreePublicMemory, (jint) t.ulTotalPrivateMemory, (jint) t.ulFreePrivateMemory,
      version(t.hardwareVersion), version(t.firmwareVersion),
      (t.flags & CKF_CLOCK_ON_TOKEN) ? padded(env, t.utcTime, 16) : NULL);
}

JNIEXPORT jintArray JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_getMechanismList(JNIEnv *env, jobject self)
{
  CK_ULONG n = 0, i;
  CK_MECHANISM_TYPE *types;
  jint *codes;
  jintArray result;
  CK_RV rv;
  SLOT(NULL);
  CHECK(f->C_GetMechanismList(id, NULL, &n), NULL);
  types = calloc(n + 1, sizeof(CK_MECHANISM_TYPE));
  rv = f->C_GetMechanismList(id, types, &n);
  if (rv != CKR_OK) {
    free(types);
    throwRv(env, rv);
    return NULL;
  }
  codes = calloc(n + 1, sizeof(jint));
  for (i = 0; i < n; i++)
    codes[i] = (jint) types[i];
  result = (*env)->NewIntArray(env, (jsize) n);
  if (result)
    (*env)->SetIntArrayRegion(env, result, 0, (jsize) n, codes);
  free(types);
  free(codes);
  return result;
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_getMechanismInfo(JNIEnv *env, jobject self,
    jint mechanism)
{
  CK_MECHANISM_INFO info;
  SLOT(NULL);
  CHECK(f->C_GetMechanismInfo(id, ULONG(mechanism), &info), NULL);
  return (*env)->NewObject(env, cMechInfo, mMechInfoNew, (jint) info.ulMinKeySize, (jint) info.ulMaxKeySize,
      (jint) info.flags);
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_initToken(JNIEnv *env, jobject self,
    jstring soPin, jstring label)
{
  unsigned char name[32];
  char *pin, *text;
  CK_RV rv;
  SLOT();
  pin = utf(env, soPin);
  text = utf(env, label);
  memset(name, ' ', sizeof name);
  if (text)
    memcpy(name, text, strlen(text) < 32 ? strlen(text) : 32);
  rv = f->C_InitToken(id, (CK_UTF8CHAR_PTR) pin, pin ? strlen(pin) : 0, name);
  free(pin);
  free(text);
  CHECK(rv, );
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_openSession(JNIEnv *env, jobject self,
    jint flags, jobject notifyable, jobject application)
{
  CK_SESSION_HANDLE h;
  SLOT(NULL);
  CHECK(f->C_OpenSession(id, ULONG(flags), NULL, NULL, &h), NULL);
  return (*env)->NewObject(env, cSession, mSessionNew, self, (jint) h);
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSlot_closeAllSessions(JNIEnv *env, jobject self)
{
  SLOT();
  CHECK(f->C_CloseAllSessions(id), );
}

/* ---- CryptokiSession: session management ---- */

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_close(JNIEnv *env, jobject self)
{
  SESSION();
  CHECK(f->C_CloseSession(h), );
}

JNIEXPORT jobject JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_getInfo(JNIEnv *env, jobject self)
{
  CK_SESSION_INFO info;
  SESSION(NULL);
  CHECK(f->C_GetSessionInfo(h, &info), NULL);
  return (*env)->NewObject(env, cSessionInfo, mSessionInfoNew, (jint) info.state, (jint) info.flags,
      (jint) info.ulDeviceError);
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_login(JNIEnv *env, jobject self,
    jboolean user, jstring pin)
{
  char *text;
  CK_RV rv;
  SESSION();
  text = utf(env, pin);
  rv = f->C_Login(h, user ? CKU_USER : CKU_SO, (CK_UTF8CHAR_PTR) text, text ? strlen(text) : 0);
  free(text);
  CHECK(rv, );
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_logout(JNIEnv *env, jobject self)
{
  SESSION();
  CHECK(f->C_Logout(h), );
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_initPIN(JNIEnv *env, jobject self,
    jstring pin)
{
  char *text;
  CK_RV rv;
  SESSION();
  text = utf(env, pin);
  rv = f->C_InitPIN(h, (CK_UTF8CHAR_PTR) text, text ? strlen(text) : 0);
  free(text);
  CHECK(rv, );
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_setPIN(JNIEnv *env, jobject self,
    jstring oldPin, jstring newPin)
{
  char *oldText, *newText;
  CK_RV rv;
  SESSION();
  oldText = utf(env, oldPin);
  newText = utf(env, newPin);
  rv = f->C_SetPIN(h, (CK_UTF8CHAR_PTR) oldText, oldText ? strlen(oldText) : 0, (CK_UTF8CHAR_PTR) newText,
      newText ? strlen(newText) : 0);
  free(oldText);
  free(newText);
  CHECK(rv, );
}

JNIEXPORT jbyteArray JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_getOperationState(JNIEnv *env,
    jobject self)
{
  CK_ULONG n = 0;
  CK_BYTE_PTR state;
  jbyteArray result;
  CK_RV rv;
  SESSION(NULL);
  CHECK(f->C_GetOperationState(h, NULL, &n), NULL);
  state = malloc(n + 1);
  rv = f->C_GetOperationState(h, state, &n);
  result = rv == CKR_OK ? newBytes(env, state, n) : NULL;
  free(state);
  CHECK(rv, NULL);
  return result;
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_setOperationState(JNIEnv *env,
    jobject self, jbyteArray state, jobject encryptionKey, jobject authenticationKey)
{
  CK_OBJECT_HANDLE encryption, authentication;
  CK_BYTE_PTR data;
  CK_RV rv;
  jsize n;
  SESSION();
  if (!keyHandle(env, encryptionKey, &encryption) || !keyHandle(env, authenticationKey, &authentication))
    return;
  n = state ? (*env)->GetArrayLength(env, state) : 0;
  if (!(data = copyIn(env, state, 0, n)))
    return;
  rv = f->C_SetOperationState(h, data, n, encryption, authentication);
  free(data);
  CHECK(rv, );
}

JNIEXPORT jboolean JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_getFunctionStatus(JNIEnv *env,
    jobject self)
{
  SESSION(JNI_FALSE);
  CHECK(f->C_GetFunctionStatus(h), JNI_FALSE);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_cancelFunction(JNIEnv *env, jobject self)
{
  SESSION();
  CHECK(f->C_CancelFunction(h), );
}

/* ---- CryptokiSession: operations on data ---- */

typedef CK_RV (*InitFunction)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);
typedef CK_RV (*InOutFunction)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*FinalFunction)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*InFunction)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG);

/* Room in out from outOffset; -1 with an exception pending for a bad buffer. */
static jsize outCapacity(JNIEnv *env, jbyteArray out, jint outOffset)
{
  jsize length = out ? (*env)->GetArrayLength(env, out) : 0;
  if (!out || outOffset < 0 || outOffset > length) {
    throwText(env, "Bad output buffer");
    return -1;
  }
  return length - outOffset;
}

/* An ...Init call with a mechanism and a key. */
static void initOperation(JNIEnv *env, jobject self, size_t function, jint mechanism, jobject param, jobject key)
{
  Mechanism m;
  CK_OBJECT_HANDLE k;
  CK_RV rv;
  SESSION();
  if (!keyHandle(env, key, &k) || !toMechanism(env, mechanism, param, &m))
    return;
  rv = (*(InitFunction *) ((char *) f + function))(h, &m.mechanism, k);
  freeMechanism(env, &m);
  CHECK(rv, );
}

/* in[offset .. offset+length) in, the result into out from outOffset; returns its length. */
static jint inOut(JNIEnv *env, jobject self, size_t function, jbyteArray in, jint offset, jint length,
    jbyteArray out, jint outOffset)
{
  CK_BYTE_PTR data, result;
  CK_ULONG n;
  CK_RV rv;
  jsize capacity;
  SESSION(0);
  if ((capacity = outCapacity(env, out, outOffset)) < 0)
    return 0;
  if (!(data = copyIn(env, in, offset, length)))
    return 0;
  n = capacity;
  result = malloc(n + 1);
  rv = (*(InOutFunction *) ((char *) f + function))(h, data, length, result, &n);
  if (rv == CKR_OK)
    (*env)->SetByteArrayRegion(env, out, outOffset, (jsize) n, (jbyte *) result);
  free(data);
  free(result);
  CHECK(rv, 0);
  return (jint) n;
}

static jint finalOut(JNIEnv *env, jobject self, size_t function, jbyteArray out, jint outOffset)
{
  CK_BYTE_PTR result;
  CK_ULONG n;
  CK_RV rv;
  jsize capacity;
  SESSION(0);
  if ((capacity = outCapacity(env, out, outOffset)) < 0)
    return 0;
  n = capacity;
  result = malloc(n + 1);
  rv = (*(FinalFunction *) ((char *) f + function))(h, result, &n);
  if (rv == CKR_OK)
    (*env)->SetByteArrayRegion(env, out, outOffset, (jsize) n, (jbyte *) result);
  free(result);
  CHECK(rv, 0);
  return (jint) n;
}

static void inOnly(JNIEnv *env, jobject self, size_t function, jbyteArray in, jint offset, jint length)
{
  CK_BYTE_PTR data;
  CK_RV rv;
  SESSION();
  if (!(data = copyIn(env, in, offset, length)))
    return;
  rv = (*(InFunction *) ((char *) f + function))(h, data, length);
  free(data);
  CHECK(rv, );
}

#define OFFSET(name) offsetof(CK_FUNCTION_LIST, name)
#define NATIVE(name) Java_alvitor_smartcard_pkcs11_nat_CryptokiSession_##name
#define INIT(name, function) \
  JNIEXPORT void JNICALL NATIVE(name)(JNIEnv *env, jobject self, jint mechanism, jobject param, jobject key) \
  { initOperation(env, self, OFFSET(function), mechanism, param, key); }
#define IN_OUT(name, function) \
  JNIEXPORT jint JNICALL NATIVE(name)(JNIEnv *env, jobject self, jbyteArray in, jint offset, jint length, \
      jbyteArray out, jint outOffset) \
  { return inOut(env, self, OFFSET(function), in, offset, length, out, outOffset); }
#define FINAL(name, function) \
  JNIEXPORT jint JNICALL NATIVE(name)(JNIEnv *env, jobject self, jbyteArray out, jint outOffset) \
  { return finalOut(env, self, OFFSET(function), out, outOffset); }
#define IN(name, function) \
  JNIEXPORT void JNICALL NATIVE(name)(JNIEnv *env, jobject self, jbyteArray in, jint offset, jint length) \
  { inOnly(env, self, OFFSET(function), in, offset, length); }

INIT(encryptInit, C_EncryptInit)
INIT(decryptInit, C_DecryptInit)
INIT(signInit, C_SignInit)
INIT(signRecoverInit, C_SignRecoverInit)
INIT(verifyInit, C_VerifyInit)
INIT(verifyRecoverInit, C_VerifyRecoverInit)
IN_OUT(encrypt, C_Encrypt)
IN_OUT(encryptUpdate, C_EncryptUpdate)
IN_OUT(decrypt, C_Decrypt)
IN_OUT(decryptUpdate, C_DecryptUpdate)
IN_OUT(digest, C_Digest)
IN_OUT(sign, C_Sign)
IN_OUT(signRecover, C_SignRecover)
IN_OUT(verifyRecover, C_VerifyRecover)
IN_OUT(digestEncryptUpdate, C_DigestEncryptUpdate)
IN_OUT(decryptDigestUpdate, C_DecryptDigestUpdate)
IN_OUT(signEncryptUpdate, C_SignEncryptUpdate)
IN_OUT(decryptVerifyUpdate, C_DecryptVerifyUpdate)
FINAL(encryptFinal, C_EncryptFinal)
FINAL(decryptFinal, C_DecryptFinal)
FINAL(digestFinal, C_DigestFinal)
FINAL(signFinal, C_SignFinal)
IN(digestUpdate, C_DigestUpdate)
IN(signUpdate, C_SignUpdate)
IN(verifyUpdate, C_VerifyUpdate)
IN(seedRandom, C_SeedRandom)

JNIEXPORT void JNICALL NATIVE(digestInit)(JNIEnv *env, jobject self, jint mechanism, jobject param)
{
  Mechanism m;
  CK_RV rv;
  SESSION();
  if (!toMechanism(env, mechanism, param, &m))
    return;
  rv = f->C_DigestInit(h, &m.mechanism);
  freeMechanism(env, &m);
  CHECK(rv, );
}

JNIEXPORT void JNICALL NATIVE(digestKey)(JNIEnv *env, jobject self, jobject key)
{
  CK_OBJECT_HANDLE k;
  SESSION();
  if (!keyHandle(env, key, &k))
    return;
  CHECK(f->C_DigestKey(h, k), );
}

/* C_Verify and C_VerifyFinal: a signature that does not match gives false. */
static jboolean verified(JNIEnv *env, CK_RV rv)
{
  if (rv == CKR_SIGNATURE_INVALID)
    return JNI_FALSE;
  CHECK(rv, JNI_FALSE);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL NATIVE(verify)(JNIEnv *env, jobject self, jbyteArray in, jint offset, jint length,
    jbyteArray signature, jint signatureOffset, jint signatureLength)
{
  CK_BYTE_PTR data, sig;
  CK_RV rv;
  SESSION(JNI_FALSE);
  if (!(data = copyIn(env, in, offset, length)))
    return JNI_FALSE;
  if (!(sig = copyIn(env, signature, signatureOffset, signatureLength))) {
    free(data);
    return JNI_FALSE;
  }
  rv = f->C_Verify(h, data, length, sig, signatureLength);
  free(data);
  free(sig);
  return verified(env, rv);
}

JNIEXPORT jboolean JNICALL NATIVE(verifyFinal)(JNIEnv *env, jobject self, jbyteArray signature,
    jint signatureOffset, jint signatureLength)
{
  CK_BYTE_PTR sig;
  CK_RV rv;
  SESSION(JNI_FALSE);
  if (!(sig = copyIn(env, signature, signatureOffset, signatureLength)))
    return JNI_FALSE;
  rv = f->C_VerifyFinal(h, sig, signatureLength);
  free(sig);
  return verified(env, rv);
}

JNIEXPORT void JNICALL NATIVE(generateRandom)(JNIEnv *env, jobject self, jbyteArray buffer, jint offset, jint length)
{
  CK_BYTE_PTR data;
  CK_RV rv;
  SESSION();
  if (!(data = copyIn(env, buffer, offset, length)))
    return;
  rv = f->C_GenerateRandom(h, data, length);
  if (rv == CKR_OK)
    (*env)->SetByteArrayRegion(env, buffer, offset, length, (jbyte *) data);
  free(data);
  CHECK(rv, );
}

/* ---- CryptokiSession: objects and keys ---- */

JNIEXPORT jobject JNICALL NATIVE(createObject)(JNIEnv *env, jobject self, jintArray types, jobjectArray values)
{
  Template t;
  CK_OBJECT_HANDLE o;
  CK_RV rv;
  SESSION(NULL);
  if (!toTemplate(env, types, values, &t))
    return NULL;
  rv = f->C_CreateObject(h, t.attributes, t.count, &o);
  freeTemplate(&t);
  CHECK(rv, NULL);
  return newObject(env, self, o);
}

JNIEXPORT void JNICALL NATIVE(findObjectsInit)(JNIEnv *env, jobject self, jintArray types, jobjectArray values)
{
  Template t;
  CK_RV rv;
  SESSION();
  if (!toTemplate(env, types, values, &t))
    return;
  rv = f->C_FindObjectsInit(h, t.attributes, t.count);
  freeTemplate(&t);
  CHECK(rv, );
}

JNIEXPORT jobject JNICALL NATIVE(findObject)(JNIEnv *env, jobject self)
{
  CK_OBJECT_HANDLE o;
  CK_ULONG n = 0;
  SESSION(NULL);
  CHECK(f->C_FindObjects(h, &o, 1, &n), NULL);
  return n == 0 ? NULL : newObject(env, self, o);
}

JNIEXPORT void JNICALL NATIVE(findObjectsFinal)(JNIEnv *env, jobject self)
{
  SESSION();
  CHECK(f->C_FindObjectsFinal(h), );
}

JNIEXPORT jobject JNICALL NATIVE(generateKey)(JNIEnv *env, jobject self, jint mechanism, jobject param,
    jintArray types, jobjectArray values)
{
  Mechanism m;
  Template t;
  CK_OBJECT_HANDLE o;
  CK_RV rv;
  SESSION(NULL);
  if (!toMechanism(env, mechanism, param, &m))
    return NULL;
  if (!toTemplate(env, types, values, &t)) {
    freeMechanism(env, &m);
    return NULL;
  }
  rv = f->C_GenerateKey(h, &m.mechanism, t.attributes, t.count, &o);
  freeTemplate(&t);
  freeMechanism(env, &m);
  CHECK(rv, NULL);
  return newObject(env, self, o);
}

/* Returns {public key, private key}. */
JNIEXPORT jobjectArray JNICALL NATIVE(generateKeyPair)(JNIEnv *env, jobject self, jint mechanism, jobject param,
    jintArray publicTypes, jobjectArray publicValues, jintArray privateTypes, jobjectArray privateValues)
{
  Mechanism m;
  Template pub, priv;
  CK_OBJECT_HANDLE publicKey, privateKey;
  jobjectArray pair;
  CK_RV rv;
  SESSION(NULL);
  if (!toMechanism(env, mechanism, param, &m))
    return NULL;
  if (!toTemplate(env, publicTypes, publicValues, &pub)) {
    freeMechanism(env, &m);
    return NULL;
  }
  if (!toTemplate(env, privateTypes, privateValues, &priv)) {
    freeTemplate(&pub);
    freeMechanism(env, &m);
    return NULL;
  }
  rv = f->C_GenerateKeyPair(h, &m.mechanism, pub.attributes, pub.count, priv.attributes, priv.count,
      &publicKey, &privateKey);
  freeTemplate(&pub);
  freeTemplate(&priv);
  freeMechanism(env, &m);
  CHECK(rv, NULL);
  pair = (*env)->NewObjectArray(env, 2, cPkcs11Object, NULL);
  if (pair) {
    (*env)->SetObjectArrayElement(env, pair, 0, newObject(env, self, publicKey));
    (*env)->SetObjectArrayElement(env, pair, 1, newObject(env, self, privateKey));
  }
  return pair;
}

JNIEXPORT jint JNICALL NATIVE(wrapKey)(JNIEnv *env, jobject self, jint mechanism, jobject param,
    jobject wrappingKey, jobject key, jbyteArray out, jint outOffset)
{
  Mechanism m;
  CK_OBJECT_HANDLE wrapping, wrapped;
  CK_BYTE_PTR result;
  CK_ULONG n;
  CK_RV rv;
  jsize capacity;
  SESSION(0);
  if (!keyHandle(env, wrappingKey, &wrapping) || !keyHandle(env, key, &wrapped))
    return 0;
  if ((capacity = outCapacity(env, out, outOffset)) < 0)
    return 0;
  if (!toMechanism(env, mechanism, param, &m))
    return 0;
  n = capacity;
  result = malloc(n + 1);
  rv = f->C_WrapKey(h, &m.mechanism, wrapping, wrapped, result, &n);
  if (rv == CKR_OK)
    (*env)->SetByteArrayRegion(env, out, outOffset, (jsize) n, (jbyte *) result);
  free(result);
  freeMechanism(env, &m);
  CHECK(rv, 0);
  return (jint) n;
}

JNIEXPORT jobject JNICALL NATIVE(unwrapKey)(JNIEnv *env, jobject self, jint mechanism, jobject param,
    jobject unwrappingKey, jbyteArray wrapped, jint offset, jint length, jintArray types, jobjectArray values)
{
  Mechanism m;
  Template t;
  CK_OBJECT_HANDLE unwrapping, o;
  CK_BYTE_PTR data;
  CK_RV rv;
  SESSION(NULL);
  if (!keyHandle(env, unwrappingKey, &unwrapping) || !(data = copyIn(env, wrapped, offset, length)))
    return NULL;
  if (!toMechanism(env, mechanism, param, &m)) {
    free(data);
    return NULL;
  }
  if (!toTemplate(env, types, values, &t)) {
    free(data);
    freeMechanism(env, &m);
    return NULL;
  }
  rv = f->C_UnwrapKey(h, &m.mechanism, unwrapping, data, length, t.attributes, t.count, &o);
  free(data);
  freeTemplate(&t);
  freeMechanism(env, &m);
  CHECK(rv, NULL);
  return newObject(env, self, o);
}

JNIEXPORT jobject JNICALL NATIVE(deriveKey)(JNIEnv *env, jobject self, jint mechanism, jobject param,
    jobject baseKey, jintArray types, jobjectArray values)
{
  Mechanism m;
  Template t;
  CK_OBJECT_HANDLE base, o;
  CK_RV rv;
  SESSION(NULL);
  if (!keyHandle(env, baseKey, &base) || !toMechanism(env, mechanism, param, &m))
    return NULL;
  if (!toTemplate(env, types, values, &t)) {
    freeMechanism(env, &m);
    return NULL;
  }
  rv = f->C_DeriveKey(h, &m.mechanism, base, t.attributes, t.count, &o);
  freeTemplate(&t);
  freeMechanism(env, &m);
  CHECK(rv, NULL);
  return newObject(env, self, o);
}

/* ---- CryptokiObject ---- */

#define OBJECT_NATIVE(name) Java_alvitor_smartcard_pkcs11_nat_CryptokiObject_##name

JNIEXPORT jobject JNICALL OBJECT_NATIVE(copy)(JNIEnv *env, jobject self, jintArray types, jobjectArray values)
{
  Template t;
  CK_OBJECT_HANDLE copy;
  CK_RV rv;
  OBJECT(NULL);
  if (!toTemplate(env, types, values, &t))
    return NULL;
  rv = f->C_CopyObject(h, o, t.attributes, t.count, &copy);
  freeTemplate(&t);
  CHECK(rv, NULL);
  return newObject(env, (*env)->GetObjectField(env, self, fSession), copy);
}

JNIEXPORT void JNICALL OBJECT_NATIVE(destroy)(JNIEnv *env, jobject self)
{
  OBJECT();
  CHECK(f->C_DestroyObject(h, o), );
}

JNIEXPORT jint JNICALL OBJECT_NATIVE(size)(JNIEnv *env, jobject self)
{
  CK_ULONG n;
  OBJECT(0);
  CHECK(f->C_GetObjectSize(h, o, &n), 0);
  return (jint) n;
}

/* Reads one attribute into a->pValue (allocated); 0 with an exception pending on failure. */
static int readAttribute(JNIEnv *env, jobject self, jint type, CK_ATTRIBUTE *a)
{
  CK_RV rv;
  OBJECT(0);
  a->type = ULONG(type);
  a->pValue = NULL;
  a->ulValueLen = 0;
  CHECK(f->C_GetAttributeValue(h, o, a, 1), 0);
  if (a->ulValueLen == CK_UNAVAILABLE_INFORMATION) {
    throwRv(env, CKR_ATTRIBUTE_TYPE_INVALID);
    return 0;
  }
  a->pValue = calloc(1, a->ulValueLen + 1);
  rv = f->C_GetAttributeValue(h, o, a, 1);
  if (rv != CKR_OK) {
    free(a->pValue);
    throwRv(env, rv);
    return 0;
  }
  return 1;
}

static jobject dateOf(JNIEnv *env, CK_ATTRIBUTE *a)
{
  char year[5] = {0}, month[3] = {0}, day[3] = {0};
  CK_DATE *d = a->pValue;
  if (a->ulValueLen < sizeof(CK_DATE))
    return NULL;
  memcpy(year, d->year, 4);
  memcpy(month, d->month, 2);
  memcpy(day, d->day, 2);
  return (*env)->NewObject(env, cDate, mDateNew, atoi(year) - 1900, atoi(month) - 1, atoi(day));
}

static jobject bigIntegerOf(JNIEnv *env, CK_ATTRIBUTE *a)
{
  jbyteArray magnitude;
  if (a->ulValueLen == 0)
    return NULL;
  magnitude = newBytes(env, a->pValue, a->ulValueLen);
  return magnitude ? (*env)->NewObject(env, cBigInteger, mBigNew, 1, magnitude) : NULL;
}

static jstring stringOf(JNIEnv *env, CK_ATTRIBUTE *a)
{
  return (*env)->NewStringUTF(env, a->pValue);
}

#define GETTER(name, jtype, fail, expression) \
  JNIEXPORT jtype JNICALL OBJECT_NATIVE(name)(JNIEnv *env, jobject self, jint type) \
  { \
    CK_ATTRIBUTE a; \
    jtype result; \
    if (!readAttribute(env, self, type, &a)) \
      return fail; \
    result = (expression); \
    free(a.pValue); \
    return result; \
  }

GETTER(getIntAttributeValue, jint, 0, a.ulValueLen >= sizeof(CK_ULONG) ? (jint) *(CK_ULONG *) a.pValue : 0)
GETTER(getBoolAttributeValue, jboolean, JNI_FALSE, a.ulValueLen > 0 && *(CK_BBOOL *) a.pValue ? JNI_TRUE : JNI_FALSE)
GETTER(getStringAttributeValue, jstring, NULL, stringOf(env, &a))
GETTER(getByteArrayAttributeValue, jbyteArray, NULL, newBytes(env, a.pValue, a.ulValueLen))
GETTER(getBigIntegerAttributeValue, jobject, NULL, bigIntegerOf(env, &a))
GETTER(getDateAttributeValue, jobject, NULL, dateOf(env, &a))

/* The Java type of an attribute's value, for the generic getter. */
static jobject valueOf(JNIEnv *env, CK_ATTRIBUTE *a)
{
  switch (a->type) {
  case CKA_TOKEN: case CKA_PRIVATE: case CKA_MODIFIABLE: case CKA_TRUSTED: case CKA_SENSITIVE:
  case CKA_ENCRYPT: case CKA_DECRYPT: case CKA_WRAP: case CKA_UNWRAP: case CKA_SIGN: case CKA_SIGN_RECOVER:
  case CKA_VERIFY: case CKA_VERIFY_RECOVER: case CKA_DERIVE: case CKA_EXTRACTABLE: case CKA_LOCAL:
  case CKA_NEVER_EXTRACTABLE: case CKA_ALWAYS_SENSITIVE:
    return (*env)->NewObject(env, cBoolean, mBoolNew, a->ulValueLen > 0 && *(CK_BBOOL *) a->pValue);
  case CKA_CLASS: case CKA_CERTIFICATE_TYPE: case CKA_KEY_TYPE: case CKA_MODULUS_BITS: case CKA_VALUE_BITS:
  case CKA_VALUE_LEN:
    return (*env)->NewObject(env, cInteger, mIntNew, a->ulValueLen >= sizeof(CK_ULONG) ? (jint) *(CK_ULONG *) a->pValue : 0);
  case CKA_LABEL: case CKA_APPLICATION:
    return stringOf(env, a);
  case CKA_START_DATE: case CKA_END_DATE:
    return dateOf(env, a);
  case CKA_MODULUS: case CKA_PUBLIC_EXPONENT: case CKA_PRIVATE_EXPONENT: case CKA_PRIME_1: case CKA_PRIME_2:
  case CKA_EXPONENT_1: case CKA_EXPONENT_2: case CKA_COEFFICIENT: case CKA_PRIME: case CKA_SUBPRIME: case CKA_BASE:
    return bigIntegerOf(env, a);
  default:
    return newBytes(env, a->pValue, a->ulValueLen);
  }
}

GETTER(getAttributeValue, jobject, NULL, valueOf(env, &a))

static void setTemplate(JNIEnv *env, jobject self, Template *t)
{
  CK_RV rv;
  OBJECT();
  rv = f->C_SetAttributeValue(h, o, t->attributes, t->count);
  freeTemplate(t);
  CHECK(rv, );
}

JNIEXPORT void JNICALL OBJECT_NATIVE(setAttributeValues)(JNIEnv *env, jobject self, jintArray types,
    jobjectArray values)
{
  Template t;
  if (toTemplate(env, types, values, &t))
    setTemplate(env, self, &t);
}

/* One attribute: type and its value, already encoded. */
static void setOne(JNIEnv *env, jobject self, jint type, void *value, CK_ULONG length)
{
  Template t;
  t.count = 1;
  t.attributes = calloc(1, sizeof(CK_ATTRIBUTE));
  t.attributes[0].type = ULONG(type);
  t.attributes[0].pValue = value;
  t.attributes[0].ulValueLen = length;
  setTemplate(env, self, &t);
}

JNIEXPORT void JNICALL OBJECT_NATIVE(setAttributeValue)(JNIEnv *env, jobject self, jint type, jobject value)
{
  CK_ATTRIBUTE a;
  if (toValue(env, value, &a))
    setOne(env, self, type, a.pValue, a.ulValueLen);
}

JNIEXPORT void JNICALL OBJECT_NATIVE(setIntAttributeValue)(JNIEnv *env, jobject self, jint type, jint value)
{
  CK_ULONG *u = malloc(sizeof(CK_ULONG));
  *u = ULONG(value);
  setOne(env, self, type, u, sizeof(CK_ULONG));
}

JNIEXPORT void JNICALL OBJECT_NATIVE(setBoolAttributeValue)(JNIEnv *env, jobject self, jint type, jboolean value)
{
  CK_BBOOL *b = malloc(sizeof(CK_BBOOL));
  *b = value ? CK_TRUE : CK_FALSE;
  setOne(env, self, type, b, sizeof(CK_BBOOL));
}
