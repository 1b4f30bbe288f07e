package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.primitives.UnsignedLong

/**
 * xxHash64V2 differs from [[XxHash64]] (seed 0) only in null arguments: they are left out, so the
 * value is ClickHouse's xxHash64 of the other arguments (`xxHash64V2(a, null)` = `xxHash64(a)`),
 * and with no argument left it is ClickHouse's `xxHash64()`.
 */
class XxHash64V2(numArgs: Int) extends AbstractXxHash64("xxHash64V2", 0, numArgs) {
  override protected def prepareMultiArgs: Seq[Any] => Seq[Any] =
    args => Some(args.filter(_ != null)).filter(_.nonEmpty).getOrElse(Seq(null))
  override protected def nullHash: UnsignedLong = UnsignedLong.fromLongBits(CityHash64Impl.EmptyHash)
}

/** The one-argument xxHash64V2. */
object XxHash64V2 extends XxHash64V2(numArgs = 1)
