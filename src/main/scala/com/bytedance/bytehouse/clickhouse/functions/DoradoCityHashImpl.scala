package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.primitives.UnsignedLong

import java.math.BigInteger

/** The hashing that [[DtsPartitionHash]] rests on: ClickHouse's cityHash64 of strings and integers. */
object DoradoCityHashImpl {

  /** CityHash64 v1.0.2 of `len` bytes from `offset`, as ClickHouse's cityHash64 hashes a string. */
  def cityHash64(bytes: Array[Byte], offset: Int, len: Int): Long = CityHash64Impl.cityHash64(bytes, offset, len)

  /** The unsigned value of the 64 bits of `x`. */
  def long2UnsignedBigInteger(x: Long): BigInteger = UnsignedLong.fromLongBits(x).bigIntegerValue()

  /**
   * An integer of any size hashed as ClickHouse's cityHash64 hashes it in the narrowest integer type
   * that holds it: within Int64 or UInt64 by intHash64 of its 64 bits, a wider one (Int128/UInt128,
   * Int256/UInt256, then 64, 128, ... bytes) by CityHash64 of its little-endian two's complement.
   *
   * @return the hash as an unsigned 64-bit value
   */
  def numHash64(x: BigInteger): BigInteger = {
    val width = Iterator.iterate(8)(w => if (w == 8) 16 else w * 2)
      .find(w => if (x.signum < 0) x.bitLength < w * 8 else x.bitLength <= w * 8).get
    val hash =
      if (width == 8) CityHash64Impl.intHash64(x.longValue)
      else {
        val bytes = Array.fill[Byte](width)(if (x.signum < 0) -1 else 0)
        x.toByteArray.reverseIterator.take(width).zipWithIndex.foreach { case (b, i) => bytes(i) = b }
        CityHash64Impl.cityHash64(bytes, 0, width)
      }
    long2UnsignedBigInteger(hash)
  }
}
