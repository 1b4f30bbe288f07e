package com.bytedance.bytehouse.clickhouse.functions

/**
 * CityHash64 as ClickHouse uses it (CityHash v1.0.2, which differs from CityHash 1.1), and the
 * pieces of ClickHouse's 64-bit hash functions built on it.
 */
object CityHash64Impl {

  /** ClickHouse's hash of a NULL value it hashes (inside a tuple), for every 64-bit hash function. */
  val NullHash: Long = 0xc58ad2da03d9a871L

  /** ClickHouse's hash of no argument at all, e.g. `cityHash64()` or `xxHash64()`. */
  val EmptyHash: Long = 0xe28dbde7fe22e41cL

  private val K0 = 0xc3a5c85c97cb3127L
  private val K1 = 0xb492b66fbe98f273L
  private val K2 = 0x9ae16a3b2f90404fL
  private val K3 = 0xc949d7c7509e6557L

  /** How ClickHouse combines the hashes of two arguments: CityHash's Hash128to64 of (low = a, high = b). */
  def combine(a: Long, b: Long): Long = {
    val mul = 0x9ddfea08eb382d69L
    var x = (a ^ b) * mul
    x ^= x >>> 47
    var y = (b ^ x) * mul
    y ^= y >>> 47
    y * mul
  }

  /** ClickHouse's intHash64 of the 64 bits of an integer (cityHash64 hashes numbers by it). */
  def intHash64(bits: Long): Long = {
    var x = bits ^ 0x4cf2d2baae6da887L
    x ^= x >>> 33
    x *= 0xff51afd7ed558ccdL
    x ^= x >>> 33
    x *= 0xc4ceb9fe1a85ec53L
    x ^ (x >>> 33)
  }

  /** CityHash64 v1.0.2 of `len` bytes from `offset`. */
  def cityHash64(bytes: Array[Byte], offset: Int, len: Int): Long = {
    def f64(i: Int): Long = (0 until 8).foldLeft(0L)((r, k) => r | ((bytes(offset + i + k) & 0xffL) << (8 * k)))
    def f32(i: Int): Long = (0 until 4).foldLeft(0L)((r, k) => r | ((bytes(offset + i + k) & 0xffL) << (8 * k)))
    def rot(v: Long, s: Int): Long = if (s == 0) v else java.lang.Long.rotateRight(v, s)
    def shiftMix(v: Long): Long = v ^ (v >>> 47)
    // WeakHashLen32WithSeeds of the 32 bytes at i
    def weak32(i: Int, seedA: Long, seedB: Long): (Long, Long) = {
      var a = seedA + f64(i)
      var b = rot(seedB + a + f64(i + 24), 21)
      val c = a
      a += f64(i + 8) + f64(i + 16)
      b += rot(a, 44)
      (a + f64(i + 24), b + c)
    }

    if (len > 64) {
      var x = f64(0)
      var y = f64(len - 16) ^ K1
      var z = f64(len - 56) ^ K0
      var v = weak32(len - 64, len, y)
      var w = weak32(len - 32, len * K1, K0)
      z += shiftMix(v._2) * K1
      x = rot(z + x, 39) * K1
      y = rot(y, 33) * K1
      for (i <- 0 until ((len - 1) & ~63) by 64) {
        x = rot(x + y + v._1 + f64(i + 16), 37) * K1
        y = rot(y + v._2 + f64(i + 48), 42) * K1
        x ^= w._2
        y ^= v._1
        z = rot(z ^ w._1, 33)
        v = weak32(i, v._2 * K1, x + w._1)
        w = weak32(i + 32, z + w._2, y)
        val t = z
        z = x
        x = t
      }
      combine(combine(v._1, w._1) + shiftMix(y) * K1 + z, combine(v._2, w._2) + x)
    } else if (len > 32) {
      var z = f64(24)
      var a = f64(0) + (len + f64(len - 16)) * K0
      var b = rot(a + z, 52)
      var c = rot(a, 37)
      a += f64(8)
      c += rot(a, 7)
      a += f64(16)
      val vf = a + z
      val vs = b + rot(a, 31) + c
      a = f64(16) + f64(len - 32)
      z = f64(len - 8)
      b = rot(a + z, 52)
      c = rot(a, 37)
      a += f64(len - 24)
      c += rot(a, 7)
      a += f64(len - 16)
      val wf = a + z
      val ws = b + rot(a, 31) + c
      val r = shiftMix((vf + ws) * K2 + (wf + vs) * K0)
      shiftMix(r * K0 + vs) * K2
    } else if (len > 16) {
      val a = f64(0) * K1
      val b = f64(8)
      val c = f64(len - 8) * K2
      val d = f64(len - 16) * K0
      combine(rot(a - b, 43) + rot(c, 30) + d, a + rot(b ^ K3, 20) - c + len)
    } else if (len > 8) {
      val b = f64(len - 8)
      combine(f64(0), rot(b + len, len)) ^ b
    } else if (len >= 4) {
      combine(len + (f32(0) << 3), f32(len - 4))
    } else if (len > 0) {
      val y = (bytes(offset) & 0xffL) + ((bytes(offset + (len >> 1)) & 0xffL) << 8)
      val z = len + ((bytes(offset + len - 1) & 0xffL) << 2)
      shiftMix(y * K2 ^ z * K3) * K2
    } else K2
  }
}
