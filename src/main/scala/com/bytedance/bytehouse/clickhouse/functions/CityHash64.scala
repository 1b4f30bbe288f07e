package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.primitives.UnsignedLong

import java.nio.charset.{Charset, StandardCharsets}

/**
 * ClickHouse's cityHash64: strings by CityHash v1.0.2, numbers by intHash64 of their bits,
 * several arguments combined by [[CityHash64Impl.combine]]. A null is hashed as ClickHouse hashes a
 * NULL inside a tuple, so `cityHash64(a, null)` equals ClickHouse's `cityHash64(tuple(a, NULL))`.
 */
class CityHash64(charset: Charset, numArgs: Int) extends AbstractAnyHash64("cityHash64", charset, numArgs) {
  override protected def prepareMultiArgs: Seq[Any] => Seq[Any] = identity
  override protected def nullHash: UnsignedLong = UnsignedLong.fromLongBits(CityHash64Impl.NullHash)
  override protected def hashBytes(bytes: Array[Byte]): Long = CityHash64Impl.cityHash64(bytes, 0, bytes.length)
  override protected def hashNumber(bits: Long, width: Int): Long = CityHash64Impl.intHash64(bits)
  override protected def combine(a: Long, b: Long): Long = CityHash64Impl.combine(a, b)
}

/** The one-argument cityHash64 of UTF-8 strings. */
object CityHash64 extends CityHash64(StandardCharsets.UTF_8, 1)
