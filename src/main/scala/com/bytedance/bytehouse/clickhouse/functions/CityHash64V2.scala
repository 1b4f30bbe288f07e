package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.primitives.UnsignedLong

import java.nio.charset.{Charset, StandardCharsets}

/**
 * cityHash64V2 differs from [[CityHash64]] only in null arguments: they are left out, so the value
 * is ClickHouse's cityHash64 of the other arguments (`cityHash64V2(a, null)` = `cityHash64(a)`),
 * and with no argument left it is ClickHouse's `cityHash64()`.
 */
class CityHash64V2(charset: Charset, numArgs: Int) extends AbstractAnyHash64("cityHash64V2", charset, numArgs) {
  override protected def prepareMultiArgs: Seq[Any] => Seq[Any] =
    args => Some(args.filter(_ != null)).filter(_.nonEmpty).getOrElse(Seq(null))
  override protected def nullHash: UnsignedLong = UnsignedLong.fromLongBits(CityHash64Impl.EmptyHash)
  override protected def hashBytes(bytes: Array[Byte]): Long = CityHash64Impl.cityHash64(bytes, 0, bytes.length)
  override protected def hashNumber(bits: Long, width: Int): Long = CityHash64Impl.intHash64(bits)
  override protected def combine(a: Long, b: Long): Long = CityHash64Impl.combine(a, b)
}

/** The one-argument cityHash64V2 of UTF-8 strings. */
object CityHash64V2 extends CityHash64V2(StandardCharsets.UTF_8, 1)
