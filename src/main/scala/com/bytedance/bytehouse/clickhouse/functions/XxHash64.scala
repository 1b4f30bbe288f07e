package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.primitives.UnsignedLong

/**
 * xxHash64: XXH64 with `seed` (seed 0 is ClickHouse's xxHash64). A null is hashed as
 * ClickHouse hashes a NULL inside a tuple, so `xxHash64(a, null)` equals ClickHouse's
 * `xxHash64(tuple(a, NULL))`.
 */
class XxHash64(seed: Long, numArgs: Int) extends AbstractXxHash64("xxHash64", seed, numArgs) {
  override protected def prepareMultiArgs: Seq[Any] => Seq[Any] = identity
  override protected def nullHash: UnsignedLong = UnsignedLong.fromLongBits(CityHash64Impl.NullHash)
}

/** The one-argument xxHash64 with seed 0, as ClickHouse's. */
object XxHash64 extends XxHash64(0, 1)
