/* Stand-in for Windows CryptoAPI: the native library "mscapi" that com.ibm.sslite.nat.MSCAPI loads
 * (libmscapi.so). Each entry the token calls hands its arguments on to the same-named static method of
 * com.ibm.sslite.nat.MSCAPIStore (stubs/src/main/java), which keeps the stores and keys; an exception
 * thrown there reaches the caller. */
#include <jni.h>

static jclass target(JNIEnv *env, const char *name, const char *sig, jmethodID *m)
{
  jclass c = (*env)->FindClass(env, "com/ibm/sslite/nat/MSCAPIStore");
  *m = c ? (*env)->GetStaticMethodID(env, c, name, sig) : NULL;
  return *m ? c : NULL;
}

#define FN(ret, name, ...) JNIEXPORT ret JNICALL Java_com_ibm_sslite_nat_MSCAPI_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define CALL(Kind, name, sig, ...) \
  { jmethodID m; jclass c = target(env, #name, sig, &m); \
    return c ? (*env)->CallStatic##Kind##Method(env, c, m, ##__VA_ARGS__) : 0; }
#define CALLV(name, sig, ...) \
  { jmethodID m; jclass c = target(env, #name, sig, &m); \
    if (c) (*env)->CallStaticVoidMethod(env, c, m, ##__VA_ARGS__); }
#define S "Ljava/lang/String;"

FN(jbyteArray, queryCertsFromCSPs, jint store, jobjectArray csps)
  CALL(Object, queryCertsFromCSPs, "(I[" S ")[B", store, csps)

FN(jbyteArray, queryKeyPairs)
  CALL(Object, queryKeyPairs, "()[B")

FN(jbyteArray, queryKeyPairsFromCSPs, jobjectArray csps)
  CALL(Object, queryKeyPairsFromCSPs, "([" S ")[B", csps)

FN(jbyteArray, queryProvidersByType, jint type)
  CALL(Object, queryProvidersByType, "(I)[B", type)

FN(jint, getProviderType, jstring csp)
  CALL(Int, getProviderType, "(" S ")I", csp)

FN(jbyteArray, addCertToStore, jbyteArray cert, jstring csp, jstring container, jint keySpec, jstring label,
   jint store)
  CALL(Object, addCertToStore, "([B" S S "I" S "I)[B", cert, csp, container, keySpec, label, store)

FN(void, setFriendlyName, jstring label, jbyteArray id0, jbyteArray id1, jint store)
  CALLV(setFriendlyName, "(" S "[B[BI)V", label, id0, id1, store)

FN(void, setFlags, jbyteArray flags, jbyteArray id0, jbyteArray id1, jint store)
  CALLV(setFlags, "([B[B[BI)V", flags, id0, id1, store)

FN(void, deleteCertFromStore, jbyteArray id0, jbyteArray id1, jint store)
  CALLV(deleteCertFromStore, "([B[BI)V", id0, id1, store)

FN(void, deleteKeyPair, jstring csp, jstring container)
  CALLV(deleteKeyPair, "(" S S ")V", csp, container)

FN(void, importKeyPair, jstring csp, jstring container, jint keySpec, jbyteArray n, jint bits, jint e,
   jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv)
  CALLV(importKeyPair, "(" S S "I[BII[B[B[B[B[B[B)V", csp, container, keySpec, n, bits, e, d, p, q, dp, dq, qinv)

FN(void, importKeyPairPwd, jstring csp, jstring container, jint keySpec, jbyteArray n, jint bits, jint e,
   jbyteArray d, jbyteArray p, jbyteArray q, jbyteArray dp, jbyteArray dq, jbyteArray qinv, jbyteArray pwd)
  CALLV(importKeyPairPwd, "(" S S "I[BII[B[B[B[B[B[B[B)V", csp, container, keySpec, n, bits, e, d, p, q, dp, dq,
        qinv, pwd)

FN(jbyteArray, generateKeyPairEx, jstring csp, jstring container, jint keySpec, jint bits, jboolean exportable)
  CALL(Object, generateKeyPairEx, "(" S S "IIZ)[B", csp, container, keySpec, bits, exportable)

FN(jbyteArray, sign, jstring csp, jstring container, jint keySpec, jbyteArray hash, jint len, jint algId)
  CALL(Object, sign, "(" S S "I[BII)[B", csp, container, keySpec, hash, len, algId)

FN(jbyteArray, verifyAndSign, jstring csp, jstring container, jint keySpec, jbyteArray hash, jint len,
   jint algId, jbyteArray pwd)
  CALL(Object, verifyAndSign, "(" S S "I[BII[B)[B", csp, container, keySpec, hash, len, algId, pwd)

FN(jbyteArray, getPrivateKey, jstring csp, jstring container, jint keySpec, jbyteArray pwd)
  CALL(Object, getPrivateKey, "(" S S "I[B)[B", csp, container, keySpec, pwd)

FN(jbyteArray, generateRandom, jstring csp, jint n)
  CALL(Object, generateRandom, "(" S "I)[B", csp, n)

FN(jint, getDLLVersion)
  CALL(Int, getDLLVersion, "()I")
