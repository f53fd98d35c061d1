/*
 * STAND-IN for the terminal's native library SM234 (national crypto, outside code that cannot be
 * had here). It implements the native methods of com.evretec.c.a by handing the work on to
 * OpenSSL's libcrypto: SM3 digests, SM4-ECB without padding (16-byte key, data a multiple of 16)
 * and SM2 signatures r||s (32-byte private key, 64-byte public key X||Y, default user ID).
 * Wrong sizes give null or false.
 */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/ec.h>
#include <openssl/bn.h>
#include <openssl/obj_mac.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

enum { SM2, SM3, SM4, NONE = -1 };

static const char SM2_ID[] = "1234567812345678";
static unsigned char kept_key[64];
static int kept_len = -1;
static int last_alg = NONE;

static unsigned char *bytes(JNIEnv *env, jbyteArray array, int *len) {
    if (array == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, array);
    unsigned char *buf = OPENSSL_malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    return buf;
}

static jbyteArray array(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) buf);
    return out;
}

static int ordinal(JNIEnv *env, jobject alg) {
    if (alg == NULL) return NONE;
    jclass cls = (*env)->GetObjectClass(env, alg);
    return (*env)->CallIntMethod(env, alg, (*env)->GetMethodID(env, cls, "ordinal", "()I"));
}

/* SM3 of data into out (32 bytes). */
static int sm3(const unsigned char *data, int len, unsigned char *out) {
    unsigned int n = 0;
    return EVP_Digest(data, len, out, &n, EVP_sm3(), NULL) == 1 && n == 32;
}

/* SM4-ECB of data into out (len bytes). */
static int sm4(int encrypt, const unsigned char *key, int key_len, const unsigned char *data, int len,
               unsigned char *out) {
    if (key == NULL || key_len != 16 || data == NULL || len == 0 || len % 16 != 0) return 0;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = EVP_CipherInit_ex(ctx, EVP_sm4_ecb(), NULL, key, NULL, encrypt) == 1
                    && EVP_CIPHER_CTX_set_padding(ctx, 0) == 1
                    && EVP_CipherUpdate(ctx, out, &n, data, len) == 1 && n == len;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

/* An SM2 key from a 32-byte private key (its public key derived) or a 64-byte public key X||Y. */
static EVP_PKEY *sm2_key(const unsigned char *key, int key_len) {
    if (key == NULL || (key_len != 32 && key_len != 64)) return NULL;
    unsigned char pub[65];
    pub[0] = 0x04;
    BIGNUM *priv = NULL;
    if (key_len == 32) {
        EC_GROUP *group = EC_GROUP_new_by_curve_name(NID_sm2);
        EC_POINT *point = EC_POINT_new(group);
        priv = BN_bin2bn(key, 32, NULL);
        int ok = EC_POINT_mul(group, point, priv, NULL, NULL, NULL) == 1
                 && EC_POINT_point2oct(group, point, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL) == 65;
        EC_POINT_free(point);
        EC_GROUP_free(group);
        if (!ok) {
            BN_free(priv);
            return NULL;
        }
    } else {
        memcpy(pub + 1, key, 64);
    }
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
    OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, pub, 65);
    if (priv != NULL) OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, priv);
    OSSL_PARAM *params = OSSL_PARAM_BLD_to_param(bld);
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    EVP_PKEY *pkey = NULL;
    if (EVP_PKEY_fromdata_init(ctx) != 1
        || EVP_PKEY_fromdata(ctx, &pkey, priv != NULL ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) != 1) {
        pkey = NULL;
    }
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_free(priv);
    return pkey;
}

/* A digest context for SM2 with SM3 and the default user ID. */
static EVP_MD_CTX *sm2_ctx(EVP_PKEY *pkey) {
    EVP_MD_CTX *mctx = EVP_MD_CTX_new();
    EVP_PKEY_CTX *pctx = EVP_PKEY_CTX_new(pkey, NULL);
    EVP_PKEY_CTX_set1_id(pctx, SM2_ID, strlen(SM2_ID));
    EVP_MD_CTX_set_pkey_ctx(mctx, pctx);
    return mctx;
}

static void sm2_ctx_free(EVP_MD_CTX *mctx) {
    EVP_PKEY_CTX_free(EVP_MD_CTX_get_pkey_ctx(mctx));
    EVP_MD_CTX_free(mctx);
}

/* The SM2 signature r||s (64 bytes) of data. */
static int sm2_sign(const unsigned char *key, int key_len, const unsigned char *data, int len, unsigned char *out) {
    EVP_PKEY *pkey = key_len == 32 ? sm2_key(key, key_len) : NULL;
    if (pkey == NULL || data == NULL) {
        EVP_PKEY_free(pkey);
        return 0;
    }
    EVP_MD_CTX *mctx = sm2_ctx(pkey);
    unsigned char der[128];
    size_t der_len = sizeof(der);
    int ok = EVP_DigestSignInit(mctx, NULL, EVP_sm3(), NULL, pkey) == 1
             && EVP_DigestSign(mctx, der, &der_len, data, len) == 1;
    if (ok) {
        const unsigned char *p = der;
        ECDSA_SIG *sig = d2i_ECDSA_SIG(NULL, &p, der_len);
        ok = sig != NULL && BN_bn2binpad(ECDSA_SIG_get0_r(sig), out, 32) == 32
             && BN_bn2binpad(ECDSA_SIG_get0_s(sig), out + 32, 32) == 32;
        ECDSA_SIG_free(sig);
    }
    sm2_ctx_free(mctx);
    EVP_PKEY_free(pkey);
    return ok;
}

static int sm2_verify(const unsigned char *key, int key_len, const unsigned char *data, int len,
                      const unsigned char *sign, int sign_len) {
    EVP_PKEY *pkey = key_len == 64 ? sm2_key(key, key_len) : NULL;
    if (pkey == NULL || data == NULL || sign == NULL || sign_len != 64) {
        EVP_PKEY_free(pkey);
        return 0;
    }
    ECDSA_SIG *sig = ECDSA_SIG_new();
    ECDSA_SIG_set0(sig, BN_bin2bn(sign, 32, NULL), BN_bin2bn(sign + 32, 32, NULL));
    unsigned char *der = NULL;
    int der_len = i2d_ECDSA_SIG(sig, &der);
    EVP_MD_CTX *mctx = sm2_ctx(pkey);
    int ok = der_len > 0 && EVP_DigestVerifyInit(mctx, NULL, EVP_sm3(), NULL, pkey) == 1
             && EVP_DigestVerify(mctx, der, der_len, data, len) == 1;
    sm2_ctx_free(mctx);
    OPENSSL_free(der);
    ECDSA_SIG_free(sig);
    EVP_PKEY_free(pkey);
    return ok;
}

/* Runs alg on data with key: SM3 digest, SM4 encryption or SM2 signature. */
static jbyteArray run(JNIEnv *env, int alg, jbyteArray data_array, const unsigned char *key, int key_len) {
    int len = 0;
    unsigned char *data = bytes(env, data_array, &len);
    if (data == NULL || alg == NONE) {
        OPENSSL_free(data);
        return NULL;
    }
    unsigned char *out = OPENSSL_malloc(len + 64);
    int out_len = alg == SM4 ? len : alg == SM3 ? 32 : 64;
    int ok = alg == SM3 ? sm3(data, len, out)
             : alg == SM4 ? sm4(1, key, key_len, data, len, out)
             : sm2_sign(key, key_len, data, len, out);
    last_alg = alg;
    jbyteArray result = ok ? array(env, out, out_len) : NULL;
    OPENSSL_free(out);
    OPENSSL_free(data);
    return result;
}

static jbyteArray keyed(JNIEnv *env, int alg, int encrypt, jbyteArray key_array, jbyteArray data_array) {
    int key_len = 0;
    unsigned char *key = bytes(env, key_array, &key_len);
    jbyteArray result = NULL;
    if (encrypt) {
        result = run(env, alg, data_array, key, key_len);
    } else {
        int len = 0;
        unsigned char *data = bytes(env, data_array, &len);
        unsigned char *out = OPENSSL_malloc(len + 1);
        last_alg = SM4;
        if (sm4(0, key, key_len, data, len, out)) result = array(env, out, len);
        OPENSSL_free(out);
        OPENSSL_free(data);
    }
    OPENSSL_free(key);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_evretec_c_a_a__(JNIEnv *env, jobject self) {
    static const char *names[] = {"SM2", "SM3", "SM4"};
    if (last_alg == NONE) return NULL;
    jclass cls = (*env)->FindClass(env, "com/evretec/c/b");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, names[last_alg], "Lcom/evretec/c/b;");
    return (*env)->GetStaticObjectField(env, cls, field);
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_a__Lcom_evretec_c_b_2_3B(JNIEnv *env, jobject self, jobject alg,
                                                                          jbyteArray data) {
    return run(env, ordinal(env, alg), data, kept_len < 0 ? NULL : kept_key, kept_len < 0 ? 0 : kept_len);
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_b__Lcom_evretec_c_b_2_3B(JNIEnv *env, jobject self, jobject alg,
                                                                          jbyteArray data) {
    if (ordinal(env, alg) != SM4 || kept_len < 0) return NULL;
    jbyteArray key = array(env, kept_key, kept_len);
    return keyed(env, SM4, 0, key, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_a__Lcom_evretec_c_b_2_3B_3B(JNIEnv *env, jobject self, jobject alg,
                                                                             jbyteArray data, jbyteArray key) {
    return keyed(env, ordinal(env, alg), 1, key, data);
}

JNIEXPORT jboolean JNICALL Java_com_evretec_c_a_a__Lcom_evretec_c_b_2_3B_3B_3B(JNIEnv *env, jobject self,
                                                                              jobject alg, jbyteArray data_array,
                                                                              jbyteArray key_array,
                                                                              jbyteArray sign_array) {
    int kind = ordinal(env, alg), len = 0, key_len = 0, sign_len = 0, ok = 0;
    unsigned char *data = bytes(env, data_array, &len);
    unsigned char *key = bytes(env, key_array, &key_len);
    unsigned char *sign = bytes(env, sign_array, &sign_len);
    if (kind == SM2) {
        ok = sm2_verify(key, key_len, data, len, sign, sign_len);
    } else if (data != NULL && sign != NULL) {
        unsigned char *out = OPENSSL_malloc(len + 32);
        ok = kind == SM3 ? sm3(data, len, out) && sign_len == 32 && memcmp(out, sign, 32) == 0
                         : sm4(1, key, key_len, data, len, out) && sign_len == len && memcmp(out, sign, len) == 0;
        OPENSSL_free(out);
    }
    if (kind != NONE) last_alg = kind;
    OPENSSL_free(data);
    OPENSSL_free(key);
    OPENSSL_free(sign);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evretec_c_a_a_15(JNIEnv *env, jobject self) {
    kept_len = -1;
    last_alg = NONE;
}

JNIEXPORT void JNICALL Java_com_evretec_c_a_a___3B(JNIEnv *env, jobject self, jbyteArray key) {
    int len = key == NULL ? -1 : (*env)->GetArrayLength(env, key);
    if (len < 0 || len > (int) sizeof(kept_key)) return;
    (*env)->GetByteArrayRegion(env, key, 0, len, (jbyte *) kept_key);
    kept_len = len;
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_a_16(JNIEnv *env, jobject self, jbyteArray data) {
    return run(env, SM3, data, NULL, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_a___3B_3B(JNIEnv *env, jobject self, jbyteArray key,
                                                           jbyteArray data) {
    return keyed(env, SM4, 1, key, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_evretec_c_a_b___3B_3B(JNIEnv *env, jobject self, jbyteArray key,
                                                           jbyteArray data) {
    return keyed(env, SM4, 0, key, data);
}
