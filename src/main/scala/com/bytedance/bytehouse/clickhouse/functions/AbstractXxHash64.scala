/*
 * Hashes values into unsigned 64-bit xxHash results with a fixed seed. applyToAny checks the
 * argument count, then sends each value through applyToOne. applyToOne picks a typed apply
 * overload by runtime type, and every overload ends in hashFunc and toReturnType. With several
 * arguments, the subclass's prepareMultiArgs reshapes them first, then each is hashed and the
 * hashes are folded into one value. Subclasses supply nullHash and prepareMultiArgs.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr
import shaded.bytehouse.com.google.common.primitives.{UnsignedInteger, UnsignedLong}
import shaded.bytehouse.net.openhft.hashing.LongHashFunction

import java.nio.charset.StandardCharsets

/**
 * The name gains "x" plus the count only when there is more than one argument: funcName "f" with
 * numArgs 3 gives "fx3", with 1 gives "f".
 */
abstract class AbstractXxHash64(funcName: String, seed: Long, numArgs: Int)
    extends FunctionExpr(
      name = funcName + Option(numArgs).filter(_ > 1).map(x => s"x$x").getOrElse(""),
      numArgs = numArgs
    ) {
  final override type ReturnType = UnsignedLong
  private val hashFunc = LongHashFunction.xx(seed)

  final override def applyToAny(args: Any*): UnsignedLong = {
    require(
      args.length == numArgs,
      s"Illegal number of arguments for '$name': [Expected] ${numArgs}', [Actual] ${args.length}"
    )
    if (args.length == 1) {
      applyToOne(args.head)
    } else {
      val hs = prepareMultiArgs(args).map(applyToOne).map(_.longValue())
      // The first hash seeds the fold, and each later hash is combined with CityHash64Impl.combine
      // in argument order; the signed result bits are wrapped back as unsigned.
      UnsignedLong.fromLongBits(hs.tail.foldLeft(hs.head)(CityHash64Impl.combine))
    }
  }

  protected def prepareMultiArgs: Seq[Any] => Seq[Any]

  private def applyToOne: Any => UnsignedLong = {
    // null must be matched first, since the type patterns below never match null.
    case null                             => nullHash
    case x: String                        => apply(x)
    case x: UnsignedLong                  => apply(x)
    case x: Long                          => apply(x)
    case x: UnsignedInteger               => apply(x)
    case x: Int                           => apply(x)
    case x: Short                         => apply(x)
    case x: Byte                          => apply(x)
    case x: Double                        => apply(x)
    case x: Float                         => apply(x)
    case x: Any => throw new RuntimeException(s"Unsupported parameter for xxHash64: Value [$x], Class [${x.getClass.getName}]")
  }

  protected def nullHash: UnsignedLong
  /** A string is hashed as its UTF-8 bytes, as ClickHouse stores it. */
  final def apply(x: String): UnsignedLong = toReturnType(hashFunc.hashBytes(x.getBytes(StandardCharsets.UTF_8)))

  /**
   * Only the bits are hashed, so an UnsignedLong hashes the same as the signed Long with the same
   * bits.
   */
  final def apply(x: UnsignedLong): UnsignedLong = apply(x.longValue())

  final def apply(x: Long): UnsignedLong = toReturnType(hashFunc.hashLong(x))

  final def apply(x: UnsignedInteger): UnsignedLong = apply(x.intValue())

  final def apply(x: Int): UnsignedLong = toReturnType(hashFunc.hashInt(x))

  final def apply(x: Short): UnsignedLong = toReturnType(hashFunc.hashShort(x))

  final def apply(x: Byte): UnsignedLong = toReturnType(hashFunc.hashByte(x))

  /**
   * Raw bit patterns are hashed, so 0.0 and -0.0 differ, and a Double hashes like the Long with
   * the same bits.
   */
  final def apply(x: Double): UnsignedLong = apply(java.lang.Double.doubleToRawLongBits(x))

  final def apply(x: Float): UnsignedLong = apply(java.lang.Float.floatToRawIntBits(x))

  private def toReturnType(hashCode: Long): UnsignedLong = UnsignedLong.fromLongBits(hashCode)

}
