package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.expr4s.FunctionExpr
import shaded.bytehouse.com.google.common.primitives._

import java.math.BigInteger

/**
  * modulo 64 function
  *
  * @param divisor divisor of modulo
  */
class Mod64(divisor: Int) extends FunctionExpr("mod64") {

  override type ReturnType = Int

  /**
   * Only the first argument is used, and any extra ones are ignored. Strings are reduced by their
   * Java hashCode, so equal strings always land in the same bucket.
   */
  override def applyToAny(args: Any*): Int = args(0) match {
    case bigInteger: BigInteger =>
      apply(bigInteger)
    case bigInt: BigInt =>
      apply(bigInt)
    case ulong: UnsignedLong =>
      apply(ulong)
    case long: Long =>
      apply(long)
    case uint: UnsignedInteger =>
      apply(uint)
    case int: Int =>
      apply(int)
    case dbl: Double =>
      apply(dbl)
    case flt: Float =>
      apply(flt)
    case str: String =>
      apply(str.hashCode)
    case arg =>
      throw new IllegalArgumentException(
        s"Unable to perform modulo on value '$arg' due to its class being unsupported: ${arg.getClass.getName}"
      )
  }

  /**
    * Apply modulo 64 on java's BigInteger
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: BigInteger): Int = {
    // BigInteger.mod never returns a negative value, so intValue cannot overflow here.
    x.mod(javaBigIntDivisor).intValue
  }

  /**
    * Apply modulo 64 on scala's BigInt
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: BigInt): Int = {
    x.mod(bigIntDivisor).intValue
  }

  /**
    * Apply modulo 64 on guava's UnsignedLong
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: UnsignedLong): Int = {
    x.mod(unsignedLongDivisor).intValue
  }

  /**
    * Apply modulo 64 on signed 64 bit integer
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: Long): Int = {
    // floorMod keeps the result in [0, divisor) for a positive divisor. For example, floorMod(-1,
    // 64) = 63, where % would give -1.
    Math.floorMod(x, longDivisor).toInt
  }

  /**
    * Apply modulo 64 on guava's UnsignedInteger
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: UnsignedInteger): Int = {
    x.mod(unsignedIntDivisor).intValue
  }

  /**
    * Apply modulo 64 on signed 32 bit integer
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: Int): Int = {
    Math.floorMod(x, divisor)
  }

  /**
    * Apply modulo 64 on double
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: Double): Int = {
    // toLong truncates toward zero and maps NaN to 0. For example, -3.7 becomes -3, which gives 61
    // with divisor 64.
    apply(x.toLong)
  }

  /**
    * Apply modulo 64 on float
    *
    * @param x value
    * @return modulo 64 of that value
    */
  def apply(x: Float): Int = {
    apply(x.toLong)
  }

  /**
   * These are lazy, so each divisor form is built on first use of its overload. A negative divisor
   * therefore fails only when the UnsignedLong or UnsignedInteger overload is first called.
   */
  private lazy val longDivisor = divisor.toLong
  private lazy val javaBigIntDivisor = BigInteger.valueOf(divisor)
  private lazy val bigIntDivisor = BigInt(divisor)
  private lazy val unsignedLongDivisor = UnsignedLong.valueOf(divisor)
  private lazy val unsignedIntDivisor = UnsignedInteger.valueOf(divisor)
}
