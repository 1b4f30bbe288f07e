package com.bytedance.bytehouse.clickhouse.functions

import shaded.bytehouse.com.google.common.hash.Hashing
import shaded.bytehouse.com.google.common.primitives.UnsignedLong

import java.nio.{ByteBuffer, ByteOrder}
import java.nio.charset.{Charset, StandardCharsets}

/**
 * ClickHouse's sipHash64: SipHash-2-4 with a zero key over a string's bytes or a number's
 * little-endian bytes; two hashes are combined by sipHash64 of their 16 little-endian bytes. A null
 * is hashed as ClickHouse hashes a NULL inside a tuple.
 */
class SipHash64(charset: Charset = StandardCharsets.UTF_8, numArgs: Int = 1)
    extends AbstractAnyHash64("sipHash64", charset, numArgs) {
  private val sip = Hashing.sipHash24(0L, 0L)

  override protected def prepareMultiArgs: Seq[Any] => Seq[Any] = identity
  override protected def nullHash: UnsignedLong = UnsignedLong.fromLongBits(CityHash64Impl.NullHash)
  override protected def hashBytes(bytes: Array[Byte]): Long = sip.hashBytes(bytes).asLong()

  override protected def hashNumber(bits: Long, width: Int): Long =
    sip.hashBytes(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bits).array(), 0, width).asLong()

  override protected def combine(a: Long, b: Long): Long = sip.newHasher().putLong(a).putLong(b).hash().asLong()
}

/** The one-argument sipHash64 of UTF-8 strings. */
object SipHash64 extends SipHash64(StandardCharsets.UTF_8, 1)
