/*
 * Maps a value to a BigInteger hash through DoradoCityHashImpl. applyToAny checks the argument
 * count, then hashes only the first argument, and applyToOne dispatches on its runtime type.
 * Integers of any width, and strings made only of an optional sign and digits, go through
 * numHash64. Other strings are hashed as UTF-8 bytes by cityHash64, and values of any other type
 * are hashed through their toString.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr
import shaded.bytehouse.com.google.common.primitives.{UnsignedInteger, UnsignedLong}

import java.math.BigInteger
import java.nio.charset.StandardCharsets

class DtsPartitionHash(numArgs: Int) extends FunctionExpr("dtspartition", numArgs) {
  override type ReturnType = BigInteger

  override def applyToAny(args: Any*): BigInteger = {
    require(
      args.length == numArgs,
      s"Illegal number of arguments for '$name': [Expected] ${numArgs}', [Actual] ${args.length}"
    )
    applyToOne(args.head)
  }

  private def applyToOne: Any => BigInteger = {
    // null maps to BigInteger.ZERO without any hashing.
    case null                          => BigInteger.ZERO
    case x: UnsignedLong               => apply(x)
    case x: Long                       => apply(x)
    case x: UnsignedInteger            => apply(x)
    case x: Int                        => apply(x)
    case x: Short                      => apply(x)
    case x: Byte                       => apply(x)
    case x: String                     => apply(x)
    case x: Any                        => apply(x.toString)
  }

  def apply(x: String): BigInteger = {
    // Integer strings go through numHash64, so "42" hashes the same as 42L. Any other string is
    // hashed as its UTF-8 bytes.
    if (isConvertibleToBigInteger(x)) {
      DoradoCityHashImpl.numHash64(new BigInteger(x))
    } else {
      val bytes = x.getBytes(StandardCharsets.UTF_8)
      val hash64 = DoradoCityHashImpl.cityHash64(bytes, 0, bytes.length)
      DoradoCityHashImpl.long2UnsignedBigInteger(hash64)
    }
  }

  def apply(x: UnsignedLong): BigInteger = {
    DoradoCityHashImpl.numHash64(x.bigIntegerValue())
  }

  def apply(x: Long): BigInteger = {
    // The Long passes through its decimal string, so -5L becomes BigInteger -5, the same number
    // that the string "-5" yields.
    DoradoCityHashImpl.numHash64(new BigInteger(x.toString))
  }

  def apply(x: UnsignedInteger): BigInteger = {
    DoradoCityHashImpl.numHash64(x.bigIntegerValue())
  }

  /**
   * Int, Short and Byte widen to Long, so 7, 7.toShort and 7L hash alike.
   */
  def apply(x: Int): BigInteger = apply(x.toLong)

  def apply(x: Short): BigInteger = apply(x.toLong)

  def apply(x: Byte): BigInteger = apply(x.toLong)

  private def isConvertibleToBigInteger(input: String): Boolean = {
    if (input == null || input.isEmpty) return false
    // The pattern accepts an optional sign then digits, such as "-3" or "007"; "4.2" or " 42" fail
    // and are hashed as bytes.
    val numericPattern = "^[-+]?\\d+$"
    input.matches(numericPattern) && shaded.bytehouse.org.apache.commons.lang3.math.NumberUtils.isParsable(input)
  }

}

/**
 * The shared instance expects two arguments.
 */
object DtsPartitionHash extends DtsPartitionHash(numArgs = 2)
