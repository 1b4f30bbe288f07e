/*
 * Stand-in for the maker's native hash library libbytehouse-hash, which can't be had.
 *
 * One JNI function per native method of com.bytedance.bytehouse.{CityHash, XxHash, IntHash,
 * SparkPartition, DtsPartition, PythonPartition}, computing real hashes of the boxed arguments:
 *  - cityHash64 / xxHash64 / intHash64: ClickHouse's functions of those names. A String is hashed
 *    as its UTF-8 bytes, Long/Integer/Short/Byte as Int64/Int32/Int16/Int8, Double/Float as
 *    Float64/Float32. Several arguments are combined as ClickHouse combines them
 *    (CityHash v1.0.2 Hash128to64). A null is hashed as ClickHouse hashes a NULL value inside a
 *    tuple (NULL_HASH); ClickHouse hashes no argument at all as EMPTY_HASH.
 *  - the V2 variants leave null arguments out (with none left: EMPTY_HASH), as the Scala
 *    CityHash64V2 / XxHash64V2 do.
 *  - dtspartition(x, n) = DtsPartitionHash(x) mod n (see DoradoCityHashImpl.numHash64).
 *  - sparkpartition(x, n) = Spark's hash partitioning: Murmur3 x86_32 with seed 42 as Spark's
 *    Murmur3Hash expression computes it (strings: Spark's hashUnsafeBytes), then pmod n.
 *  - pythonpartition(x, n) = hash(x) % n in Python 3.11+ without hash randomisation
 *    (PYTHONHASHSEED=0): ints modulo 2^61-1, str by SipHash-1-3 with a zero key over the
 *    string's 1/2/4-byte-per-character form, then Python's modulo.
 * Every partition lies in [0, n); n <= 0 throws IllegalArgumentException.
 * Written from the algorithms' specifications; byte order handled explicitly (x86-64 and Arm).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef uint64_t u64;
typedef uint32_t u32;

#define NULL_HASH 0xc58ad2da03d9a871ULL
#define EMPTY_HASH 0xe28dbde7fe22e41cULL

/* ---------- byte access ---------- */

static u64 le64(const uint8_t *p) {
    u64 r = 0;
    for (int i = 7; i >= 0; i--) r = (r << 8) | p[i];
    return r;
}

static u32 le32(const uint8_t *p) {
    return (u32)p[0] | ((u32)p[1] << 8) | ((u32)p[2] << 16) | ((u32)p[3] << 24);
}

static void put_le(uint8_t *p, u64 v, int n) {
    for (int i = 0; i < n; i++) { p[i] = (uint8_t)v; v >>= 8; }
}

/* ---------- CityHash64 v1.0.2 ---------- */

static const u64 k0 = 0xc3a5c85c97cb3127ULL;
static const u64 k1 = 0xb492b66fbe98f273ULL;
static const u64 k2 = 0x9ae16a3b2f90404fULL;
static const u64 k3 = 0xc949d7c7509e6557ULL;

static u64 rot(u64 v, int s) { return s == 0 ? v : (v >> s) | (v << (64 - s)); }
static u64 shift_mix(u64 v) { return v ^ (v >> 47); }

/* Hash128to64 of the 128-bit value (low, high). */
static u64 hash_128_to_64(u64 low, u64 high) {
    const u64 mul = 0x9ddfea08eb382d69ULL;
    u64 a = (low ^ high) * mul;
    a ^= a >> 47;
    u64 b = (high ^ a) * mul;
    b ^= b >> 47;
    return b * mul;
}

static u64 city_len0to16(const uint8_t *s, size_t len) {
    if (len > 8) {
        u64 a = le64(s), b = le64(s + len - 8);
        return hash_128_to_64(a, rot(b + len, (int)len)) ^ b;
    }
    if (len >= 4) {
        u64 a = le32(s);
        return hash_128_to_64(len + (a << 3), le32(s + len - 4));
    }
    if (len > 0) {
        u32 y = (u32)s[0] + ((u32)s[len >> 1] << 8);
        u32 z = (u32)len + ((u32)s[len - 1] << 2);
        return shift_mix(y * k2 ^ z * k3) * k2;
    }
    return k2;
}

static u64 city_len17to32(const uint8_t *s, size_t len) {
    u64 a = le64(s) * k1, b = le64(s + 8);
    u64 c = le64(s + len - 8) * k2, d = le64(s + len - 16) * k0;
    return hash_128_to_64(rot(a - b, 43) + rot(c, 30) + d, a + rot(b ^ k3, 20) - c + len);
}

static u64 city_len33to64(const uint8_t *s, size_t len) {
    u64 z = le64(s + 24);
    u64 a = le64(s) + (len + le64(s + len - 16)) * k0;
    u64 b = rot(a + z, 52), c = rot(a, 37);
    a += le64(s + 8);
    c += rot(a, 7);
    a += le64(s + 16);
    u64 vf = a + z, vs = b + rot(a, 31) + c;
    a = le64(s + 16) + le64(s + len - 32);
    z = le64(s + len - 8);
    b = rot(a + z, 52);
    c = rot(a, 37);
    a += le64(s + len - 24);
    c += rot(a, 7);
    a += le64(s + len - 16);
    u64 wf = a + z, ws = b + rot(a, 31) + c;
    u64 r = shift_mix((vf + ws) * k2 + (wf + vs) * k0);
    return shift_mix(r * k0 + vs) * k2;
}

/* WeakHashLen32WithSeeds over s[0..32), seeds a, b; result in out[0] (first), out[1] (second). */
static void weak32(const uint8_t *s, u64 a, u64 b, u64 *out) {
    u64 w = le64(s), x = le64(s + 8), y = le64(s + 16), z = le64(s + 24);
    a += w;
    b = rot(b + a + z, 21);
    u64 c = a;
    a += x;
    a += y;
    b += rot(a, 44);
    out[0] = a + z;
    out[1] = b + c;
}

static u64 city_hash64(const uint8_t *s, size_t len) {
    if (len <= 16) return city_len0to16(s, len);
    if (len <= 32) return city_len17to32(s, len);
    if (len <= 64) return city_len33to64(s, len);
    u64 x = le64(s), y = le64(s + len - 16) ^ k1, z = le64(s + len - 56) ^ k0, t;
    u64 v[2], w[2];
    weak32(s + len - 64, len, y, v);
    weak32(s + len - 32, len * k1, k0, w);
    z += shift_mix(v[1]) * k1;
    x = rot(z + x, 39) * k1;
    y = rot(y, 33) * k1;
    len = (len - 1) & ~(size_t)63;
    do {
        x = rot(x + y + v[0] + le64(s + 16), 37) * k1;
        y = rot(y + v[1] + le64(s + 48), 42) * k1;
        x ^= w[1];
        y ^= v[0];
        z = rot(z ^ w[0], 33);
        weak32(s, v[1] * k1, x + w[0], v);
        weak32(s + 32, z + w[1], y, w);
        t = z; z = x; x = t;
        s += 64;
        len -= 64;
    } while (len != 0);
    return hash_128_to_64(hash_128_to_64(v[0], w[0]) + shift_mix(y) * k1 + z,
                          hash_128_to_64(v[1], w[1]) + x);
}

/* ClickHouse's intHash64 of a 64-bit value (murmur fmix64 after a fixed xor). */
static u64 int_hash64(u64 x) {
    x ^= 0x4CF2D2BAAE6DA887ULL;
    x ^= x >> 33;
    x *= 0xff51afd7ed558ccdULL;
    x ^= x >> 33;
    x *= 0xc4ceb9fe1a85ec53ULL;
    x ^= x >> 33;
    return x;
}

/* ---------- XXH64, seed 0 ---------- */

static const u64 P1 = 0x9E3779B185EBCA87ULL, P2 = 0xC2B2AE3D27D4EB4FULL,
                 P3 = 0x165667B19E3779F9ULL, P4 = 0x85EBCA77C2B2AE63ULL,
                 P5 = 0x27D4EB2F165667C5ULL;

static u64 rotl(u64 v, int s) { return (v << s) | (v >> (64 - s)); }
static u64 xx_round(u64 acc, u64 in) { return rotl(acc + in * P2, 31) * P1; }
static u64 xx_merge(u64 acc, u64 v) { return (acc ^ xx_round(0, v)) * P1 + P4; }

static u64 xx_hash64(const uint8_t *p, size_t len) {
    const uint8_t *end = p + len;
    u64 h;
    if (len >= 32) {
        u64 v1 = P1 + P2, v2 = P2, v3 = 0, v4 = 0 - P1;
        do {
            v1 = xx_round(v1, le64(p));
            v2 = xx_round(v2, le64(p + 8));
            v3 = xx_round(v3, le64(p + 16));
            v4 = xx_round(v4, le64(p + 24));
            p += 32;
        } while (p + 32 <= end);
        h = rotl(v1, 1) + rotl(v2, 7) + rotl(v3, 12) + rotl(v4, 18);
        h = xx_merge(h, v1); h = xx_merge(h, v2); h = xx_merge(h, v3); h = xx_merge(h, v4);
    } else {
        h = P5;
    }
    h += len;
    for (; p + 8 <= end; p += 8) h = rotl(h ^ xx_round(0, le64(p)), 27) * P1 + P4;
    if (p + 4 <= end) { h = rotl(h ^ (le32(p) * P1), 23) * P2 + P3; p += 4; }
    for (; p < end; p++) h = rotl(h ^ (*p * P5), 11) * P1;
    h ^= h >> 33; h *= P2; h ^= h >> 29; h *= P3; h ^= h >> 32;
    return h;
}

/* ---------- SipHash-1-3 (Python 3.11+'s str hash; key 0 without randomisation) ---------- */

#define SIPROUND do { \
    v0 += v1; v1 = rotl(v1, 13); v1 ^= v0; v0 = rotl(v0, 32); \
    v2 += v3; v3 = rotl(v3, 16); v3 ^= v2; \
    v0 += v3; v3 = rotl(v3, 21); v3 ^= v0; \
    v2 += v1; v1 = rotl(v1, 17); v1 ^= v2; v2 = rotl(v2, 32); } while (0)

static u64 siphash13(const uint8_t *p, size_t len) {
    u64 v0 = 0x736f6d6570736575ULL, v1 = 0x646f72616e646f6dULL,
        v2 = 0x6c7967656e657261ULL, v3 = 0x7465646279746573ULL;
    u64 b = (u64)len << 56, m;
    size_t i = 0;
    for (; i + 8 <= len; i += 8) { m = le64(p + i); v3 ^= m; SIPROUND; v0 ^= m; }
    for (int j = 0; i + j < len; j++) b |= (u64)p[i + j] << (8 * j);
    v3 ^= b; SIPROUND; v0 ^= b;
    v2 ^= 0xff; SIPROUND; SIPROUND; SIPROUND;
    return v0 ^ v1 ^ v2 ^ v3;
}

/* ---------- Spark's Murmur3 x86_32 ---------- */

static u32 rotl32(u32 v, int s) { return (v << s) | (v >> (32 - s)); }
static u32 mix_k1(u32 k) { k *= 0xcc9e2d51u; k = rotl32(k, 15); return k * 0x1b873593u; }
static u32 mix_h1(u32 h, u32 k) { h ^= k; h = rotl32(h, 13); return h * 5 + 0xe6546b64u; }
static u32 fmix32(u32 h, u32 len) {
    h ^= len; h ^= h >> 16; h *= 0x85ebca6bu; h ^= h >> 13; h *= 0xc2b2ae35u; h ^= h >> 16;
    return h;
}
static u32 spark_hash_int(u32 v, u32 seed) { return fmix32(mix_h1(seed, mix_k1(v)), 4); }
static u32 spark_hash_long(u64 v, u32 seed) {
    return fmix32(mix_h1(mix_h1(seed, mix_k1((u32)v)), mix_k1((u32)(v >> 32))), 8);
}
/* Spark's hashUnsafeBytes: 4-byte words, then each remaining byte (sign-extended) as a word. */
static u32 spark_hash_bytes(const uint8_t *p, size_t len, u32 seed) {
    size_t aligned = len - len % 4, i;
    u32 h = seed;
    for (i = 0; i < aligned; i += 4) h = mix_h1(h, mix_k1(le32(p + i)));
    for (; i < len; i++) h = mix_h1(h, mix_k1((u32)(int32_t)(int8_t)p[i]));
    return fmix32(h, (u32)len);
}

/* ---------- JNI helpers ---------- */

enum kind { K_NULL, K_STRING, K_LONG, K_INT, K_SHORT, K_BYTE, K_DOUBLE, K_FLOAT, K_OTHER };

static int is_a(JNIEnv *env, jobject o, const char *cls) {
    jclass c = (*env)->FindClass(env, cls);
    int r = c != NULL && (*env)->IsInstanceOf(env, o, c);
    if (c != NULL) (*env)->DeleteLocalRef(env, c);
    return r;
}

static enum kind kind_of(JNIEnv *env, jobject o) {
    if (o == NULL) return K_NULL;
    if (is_a(env, o, "java/lang/String")) return K_STRING;
    if (is_a(env, o, "java/lang/Long")) return K_LONG;
    if (is_a(env, o, "java/lang/Integer")) return K_INT;
    if (is_a(env, o, "java/lang/Short")) return K_SHORT;
    if (is_a(env, o, "java/lang/Byte")) return K_BYTE;
    if (is_a(env, o, "java/lang/Double")) return K_DOUBLE;
    if (is_a(env, o, "java/lang/Float")) return K_FLOAT;
    return K_OTHER;
}

static jmethodID number_method(JNIEnv *env, const char *name, const char *sig) {
    jclass c = (*env)->FindClass(env, "java/lang/Number");
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return m;
}

static jlong long_of(JNIEnv *env, jobject o) {
    return (*env)->CallLongMethod(env, o, number_method(env, "longValue", "()J"));
}

static void throw_iae(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/IllegalArgumentException");
    if (c != NULL) (*env)->ThrowNew(env, c, msg);
}

/* The UTF-8 bytes of a String, malloc'ed (caller frees); NULL with an exception pending on error. */
static uint8_t *utf8_of(JNIEnv *env, jobject str, size_t *len) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, str, get_bytes, cs);
    if ((*env)->ExceptionCheck(env)) return NULL;
    *len = (size_t)(*env)->GetArrayLength(env, arr);
    uint8_t *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, (jsize)*len, (jbyte *)buf);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, sc);
    return buf;
}

static const char *UNSUPPORTED = "Unsupported argument type: only String, Long, Integer, Short, Byte, Double, Float and null";

/* The hash of one argument as cityHash64 (city != 0) or xxHash64 hashes it; 0 if an exception is pending. */
static u64 hash_one(JNIEnv *env, jobject o, int city) {
    uint8_t b[8];
    int n;
    u64 bits;
    switch (kind_of(env, o)) {
    case K_NULL: return NULL_HASH;
    case K_STRING: {
        size_t len;
        uint8_t *s = utf8_of(env, o, &len);
        if (s == NULL) return 0;
        u64 h = city ? city_hash64(s, len) : xx_hash64(s, len);
        free(s);
        return h;
    }
    case K_LONG: bits = (u64)long_of(env, o); n = 8; break;
    case K_INT: bits = (u32)long_of(env, o); n = 4; break;
    case K_SHORT: bits = (uint16_t)long_of(env, o); n = 2; break;
    case K_BYTE: bits = (uint8_t)long_of(env, o); n = 1; break;
    case K_DOUBLE: {
        double d = (*env)->CallDoubleMethod(env, o, number_method(env, "doubleValue", "()D"));
        memcpy(&bits, &d, 8); n = 8; break;
    }
    case K_FLOAT: {
        float f = (*env)->CallFloatMethod(env, o, number_method(env, "floatValue", "()F"));
        u32 fb;
        memcpy(&fb, &f, 4); bits = fb; n = 4; break;
    }
    default: throw_iae(env, UNSUPPORTED); return 0;
    }
    /* ClickHouse: cityHash64 hashes a number by intHash64 of its zero-extended bits, xxHash64 its bytes. */
    if (city) return int_hash64(bits);
    put_le(b, bits, n);
    return xx_hash64(b, (size_t)n);
}

/* Hashes each argument and folds the hashes with Hash128to64; v2 leaves nulls out. */
static jlong hash_args(JNIEnv *env, jobjectArray args, int city, int v2) {
    if (args == NULL) return (jlong)(v2 ? EMPTY_HASH : NULL_HASH); /* a lone null literal arrives as a null array */
    jsize n = (*env)->GetArrayLength(env, args);
    u64 acc = EMPTY_HASH;
    int first = 1;
    for (jsize i = 0; i < n; i++) {
        jobject o = (*env)->GetObjectArrayElement(env, args, i);
        if (v2 && o == NULL) continue;
        u64 h = hash_one(env, o, city);
        if ((*env)->ExceptionCheck(env)) return 0;
        acc = first ? h : hash_128_to_64(acc, h);
        first = 0;
        if (o != NULL) (*env)->DeleteLocalRef(env, o);
    }
    return (jlong)acc;
}

JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_CityHash_cityHash64(JNIEnv *env, jclass c, jobjectArray a) {
    return hash_args(env, a, 1, 0);
}
JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_CityHash_cityHash64V2(JNIEnv *env, jclass c, jobjectArray a) {
    return hash_args(env, a, 1, 1);
}
JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_XxHash_xxHash64(JNIEnv *env, jclass c, jobjectArray a) {
    return hash_args(env, a, 0, 0);
}
JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_XxHash_xxHash64V2(JNIEnv *env, jclass c, jobjectArray a) {
    return hash_args(env, a, 0, 1);
}

/*
 * ClickHouse's intHash64(x): an integer converted to UInt64 (sign-extended). A String is taken as
 * ClickHouse's reinterpretAsUInt64(s): its first 8 UTF-8 bytes, little-endian, zero-padded.
 */
JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_IntHash_intHash64(JNIEnv *env, jclass c, jobject o) {
    switch (kind_of(env, o)) {
    case K_NULL: return (jlong)NULL_HASH;
    case K_LONG: case K_INT: case K_SHORT: case K_BYTE: return (jlong)int_hash64((u64)long_of(env, o));
    case K_STRING: {
        size_t len;
        uint8_t *s = utf8_of(env, o, &len), b[8] = {0};
        if (s == NULL) return 0;
        memcpy(b, s, len < 8 ? len : 8);
        free(s);
        return (jlong)int_hash64(le64(b));
    }
    default: throw_iae(env, "intHash64 takes an integer (Long, Integer, Short, Byte), a String or null"); return 0;
    }
}

static int check_partitions(JNIEnv *env, jlong n) {
    if (n > 0) return 1;
    throw_iae(env, "numPartitions must be positive");
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_SparkPartition_sparkpartition(JNIEnv *env, jclass c, jobject o, jlong n) {
    if (!check_partitions(env, n)) return 0;
    const u32 seed = 42;
    int32_t h;
    switch (kind_of(env, o)) {
    case K_NULL: h = (int32_t)seed; break; /* Spark leaves the seed as it is for a null */
    case K_LONG: h = (int32_t)spark_hash_long((u64)long_of(env, o), seed); break;
    case K_INT: case K_SHORT: case K_BYTE: h = (int32_t)spark_hash_int((u32)long_of(env, o), seed); break;
    case K_STRING: {
        size_t len;
        uint8_t *s = utf8_of(env, o, &len);
        if (s == NULL) return 0;
        h = (int32_t)spark_hash_bytes(s, len, seed);
        free(s);
        break;
    }
    default: throw_iae(env, "sparkpartition takes a String, Long, Integer, Short, Byte or null"); return 0;
    }
    jlong r = (jlong)h % n;
    return r < 0 ? r + n : r;
}

/* Python's hash of an int that fits in 64 bits: sign * (|v| mod 2^61-1), -1 becomes -2. */
static int64_t python_int_hash(int64_t v) {
    const u64 modulus = (1ULL << 61) - 1;
    u64 mag = v < 0 ? 0 - (u64)v : (u64)v;
    int64_t h = (int64_t)(mag % modulus);
    if (v < 0) h = -h;
    return h == -1 ? -2 : h;
}

/* Python's hash of a str: SipHash-1-3 over 1, 2 or 4 bytes per code point (the narrowest that fits). */
static int64_t python_str_hash(JNIEnv *env, jstring s) {
    jsize n = (*env)->GetStringLength(env, s);
    if (n == 0) return 0;
    jchar *u = malloc(sizeof(jchar) * (size_t)n);
    u32 *cp = malloc(sizeof(u32) * (size_t)n), max = 0;
    size_t count = 0;
    (*env)->GetStringRegion(env, s, 0, n, u);
    for (jsize i = 0; i < n; i++) {
        u32 ch = u[i];
        if (ch >= 0xD800 && ch < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000) {
            ch = 0x10000 + ((ch - 0xD800) << 10) + (u[i + 1] - 0xDC00);
            i++;
        }
        cp[count++] = ch;
        if (ch > max) max = ch;
    }
    int width = max < 0x100 ? 1 : max < 0x10000 ? 2 : 4;
    uint8_t *bytes = malloc(count * (size_t)width);
    for (size_t i = 0; i < count; i++) put_le(bytes + i * width, cp[i], width);
    int64_t h = (int64_t)siphash13(bytes, count * (size_t)width);
    free(u); free(cp); free(bytes);
    return h == -1 ? -2 : h;
}

JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_PythonPartition_pythonpartition(JNIEnv *env, jclass c, jobject o, jlong n) {
    if (!check_partitions(env, n)) return 0;
    int64_t h;
    switch (kind_of(env, o)) {
    case K_LONG: case K_INT: case K_SHORT: case K_BYTE: h = python_int_hash(long_of(env, o)); break;
    case K_STRING: h = python_str_hash(env, (jstring)o); break;
    default: throw_iae(env, "pythonpartition takes a String, Long, Integer, Short or Byte"); return 0;
    }
    jlong r = h % n; /* Python's modulo takes the sign of the divisor */
    return r < 0 ? r + n : r;
}

/*
 * DoradoCityHashImpl.numHash64: an integer hashed as ClickHouse's cityHash64 hashes it in the
 * narrowest type that holds it: within 64 bits (Int64 or UInt64) intHash64 of the 64 bits,
 * wider ones CityHash64 of their 16, 32, 64, ... byte little-endian two's complement.
 * mag holds |x| little-endian in nbytes bytes (it is modified).
 */
static u64 num_hash64(uint8_t *mag, size_t nbytes, int negative) {
    if (negative) /* x = ~(|x| - 1) in two's complement */
        for (size_t i = 0; i < nbytes; i++) if (mag[i]-- != 0) break;
    size_t bits = 0, width = 8;
    for (size_t i = nbytes; i-- > 0;)
        if (mag[i]) { bits = i * 8; for (unsigned b = mag[i]; b; b >>= 1) bits++; break; }
    while (negative ? bits >= width * 8 : bits > width * 8) width = width == 8 ? 16 : width * 2;
    uint8_t *tc = calloc(width, 1);
    memcpy(tc, mag, nbytes < width ? nbytes : width);
    if (negative) for (size_t i = 0; i < width; i++) tc[i] = (uint8_t)~tc[i];
    u64 h = width == 8 ? int_hash64(le64(tc)) : city_hash64(tc, width);
    free(tc);
    return h;
}

/* DtsPartitionHash's test for an integer string: -?[0-9]+ (its number parser refuses a leading '+') */
static int is_integer_string(const uint8_t *s, size_t len) {
    size_t i = (len > 0 && s[0] == '-') ? 1 : 0;
    if (i == len) return 0;
    for (; i < len; i++) if (s[i] < '0' || s[i] > '9') return 0;
    return 1;
}

JNIEXPORT jlong JNICALL Java_com_bytedance_bytehouse_DtsPartition_dtspartition(JNIEnv *env, jclass c, jobject o, jlong n) {
    if (!check_partitions(env, n)) return 0;
    u64 h;
    enum kind k = kind_of(env, o);
    if (k == K_NULL) return 0; /* DtsPartitionHash maps null to zero */
    if (k == K_LONG || k == K_INT || k == K_SHORT || k == K_BYTE) {
        jlong v = long_of(env, o);
        uint8_t mag[8];
        put_le(mag, v < 0 ? 0 - (u64)v : (u64)v, 8);
        h = num_hash64(mag, 8, v < 0);
    } else {
        /* any other value is hashed through its string form, as DtsPartitionHash does */
        jobject str = o;
        if (k != K_STRING) {
            jclass oc = (*env)->FindClass(env, "java/lang/Object");
            str = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, oc, "toString", "()Ljava/lang/String;"));
            if ((*env)->ExceptionCheck(env)) return 0;
        }
        size_t len;
        uint8_t *s = utf8_of(env, str, &len);
        if (s == NULL) return 0;
        if (is_integer_string(s, len)) {
            /* decimal digits to a little-endian magnitude: mag = mag * 10 + digit */
            size_t start = s[0] == '-' ? 1 : 0, nbytes = len / 2 + 2;
            uint8_t *mag = calloc(nbytes, 1);
            for (size_t i = start; i < len; i++) {
                unsigned carry = s[i] - '0';
                for (size_t j = 0; j < nbytes; j++) { unsigned v = mag[j] * 10u + carry; mag[j] = (uint8_t)v; carry = v >> 8; }
            }
            int zero = 1;
            for (size_t j = 0; j < nbytes; j++) if (mag[j]) zero = 0;
            h = num_hash64(mag, nbytes, s[0] == '-' && !zero);
            free(mag);
        } else {
            h = city_hash64(s, len);
        }
        free(s);
    }
    return (jlong)(h % (u64)n);
}
