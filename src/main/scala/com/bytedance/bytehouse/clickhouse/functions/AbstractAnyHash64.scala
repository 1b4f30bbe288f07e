package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr
import shaded.bytehouse.com.google.common.primitives.{UnsignedInteger, UnsignedLong}

import java.nio.charset.Charset

/**
 * A ClickHouse hash function of any arguments, as ClickHouse computes it: each argument hashed by
 * its type (a String by its bytes in `charset`, a number by the bits of its ClickHouse type:
 * Long Int64, Int Int32, Short Int16, Byte Int8, Double Float64, Float Float32, UnsignedLong
 * UInt64, UnsignedInteger UInt32), the hashes folded left by `combine`. The name gets an "x<N>"
 * suffix when there is more than one argument, as in [[AbstractXxHash64]].
 */
abstract class AbstractAnyHash64(funcName: String, charset: Charset, numArgs: Int)
    extends FunctionExpr(
      name = funcName + Option(numArgs).filter(_ > 1).map(x => s"x$x").getOrElse(""),
      numArgs = numArgs
    ) {
  final override type ReturnType = UnsignedLong

  final override def applyToAny(args: Any*): UnsignedLong = {
    require(
      args.length == numArgs,
      s"Illegal number of arguments for '$name': [Expected] ${numArgs}', [Actual] ${args.length}"
    )
    val hs = (if (args.length == 1) args else prepareMultiArgs(args)).map(hashOne)
    UnsignedLong.fromLongBits(hs.tail.foldLeft(hs.head)(combine))
  }

  protected def prepareMultiArgs: Seq[Any] => Seq[Any]

  protected def nullHash: UnsignedLong

  protected def hashBytes(bytes: Array[Byte]): Long

  /** The hash of a number whose ClickHouse type is `width` bytes wide, given by its zero-extended bits. */
  protected def hashNumber(bits: Long, width: Int): Long

  protected def combine(a: Long, b: Long): Long

  private def hashOne(arg: Any): Long = arg match {
    case null               => nullHash.longValue()
    case x: String          => hashBytes(x.getBytes(charset))
    case x: UnsignedLong    => hashNumber(x.longValue(), 8)
    case x: Long            => hashNumber(x, 8)
    case x: UnsignedInteger => hashNumber(x.intValue() & 0xffffffffL, 4)
    case x: Int             => hashNumber(x & 0xffffffffL, 4)
    case x: Short           => hashNumber(x & 0xffffL, 2)
    case x: Byte            => hashNumber(x & 0xffL, 1)
    case x: Double          => hashNumber(java.lang.Double.doubleToRawLongBits(x), 8)
    case x: Float           => hashNumber(java.lang.Float.floatToRawIntBits(x) & 0xffffffffL, 4)
    case x => throw new IllegalArgumentException(s"Unsupported parameter for $funcName: Value [$x], Class [${x.getClass.getName}]")
  }
}
