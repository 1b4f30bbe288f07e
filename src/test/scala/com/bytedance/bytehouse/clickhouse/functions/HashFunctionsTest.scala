/*
 * Checks the Scala hash functions three ways. Known ClickHouse results are compared as unsigned
 * decimals. The n-ary variants are checked for arity rules and for folding their arguments in
 * order. Many argument mixes are compared with the native `CityHash`, `XxHash` and `DtsPartition`
 * functions. It also checks the Spark and Python partition wrappers and `Mod64` on each numeric
 * argument type.
 */
package com.bytedance.bytehouse.clickhouse.functions

import com.bytedance.bytehouse.{CityHash, DtsPartition, XxHash}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import shaded.bytehouse.com.google.common.primitives.{UnsignedInteger, UnsignedLong}

import java.math.BigInteger

class HashFunctionsTest {

  /**
   * `UnsignedLong` prints as an unsigned decimal, so expected values above `Long.MaxValue` can be
   * compared as text.
   */
  private def u(x: UnsignedLong): String = x.toString

  @Test
  def valuesEqualClickHouses(): Unit = {
    // values returned by ClickHouse (its tests and answers); 1, 2, 3 are UInt8 there, Byte here
    assertEquals("11160318154034397263", u(CityHash64.applyToAny("")))
    // `N(2)` takes exactly two arguments, here hashed as strings.
    assertEquals("7110543210925820105", u(CityHash64N(2).applyToAny("1", "2")))
    assertEquals("6561530814298065564", u(CityHash64.applyToAny(11L)))
    // A single null argument still hashes to a fixed value under V2.
    assertEquals("16324913028386710556", u(CityHash64V2.applyToAny(null)))
    assertEquals("17691043854468224118", u(XxHash64.applyToAny("Hello, world!")))
    assertEquals("13728743482242651702", u(XxHash64N(3).applyToAny(1.toByte, 2.toByte, 3.toByte)))
    assertEquals("1162348840373071858", u(XxHash64.applyToAny(-154477L)))
    assertEquals("6662491266811474554", u(XxHash64.applyToAny(1.2684f)))
    assertEquals("12940785793559895259", u(SipHash64N(3).applyToAny(1.toByte, 2.toByte, 3.toByte)))
    // The same bytes as the line above, in another order, give a different SipHash, so argument
    // order matters.
    assertEquals("17926972817233444501", u(SipHash64N(3).applyToAny(1.toByte, 3.toByte, 2.toByte)))
  }

  @Test
  def nAryVariantsCheckArityAndCombineInOrder(): Unit = {
    // The n-ary name is the base name followed by `x` and the arity.
    assertEquals("cityHash64x3", CityHash64N(3).name)
    // An arity of 23 is rejected when the function is constructed.
    assertThrows(classOf[IllegalArgumentException], () => CityHash64N(23))
    assertThrows(classOf[IllegalArgumentException], () => SipHash64N(2).applyToAny("a"))
    // Applying a function with more or fewer arguments than its arity is rejected.
    assertThrows(classOf[IllegalArgumentException], () => XxHash64V2N(2).applyToAny("a", "b", "c"))
    // Boolean arguments are not accepted.
    assertThrows(classOf[IllegalArgumentException], () => CityHash64.applyToAny(true))
    val h = (s: String) => CityHash64.applyToAny(s).longValue()
    // `CityHash64N` folds the per-argument hashes from the left: combine(combine(h(a), h(b)),
    // h(c)).
    assertEquals(CityHash64Impl.combine(CityHash64Impl.combine(h("a"), h("b")), h("c")),
      CityHash64N(3).applyToAny("a", "b", "c").longValue())
    // V2 leaves nulls out; V1 hashes them by position
    assertEquals(XxHash64.applyToAny("a"), XxHash64V2N(3).applyToAny(null, "a", null))
    // V1 keeps a null's position, so (null, a) and (a, null) hash differently.
    assertNotEquals(XxHash64N(2).applyToAny(null, "a"), XxHash64N(2).applyToAny("a", null))
  }

  @Test
  def scalaAndNativeHashesAgree(): Unit = {
    // The prefixes of this 130-character text, at every length from 0 to 130, compare the Scala
    // and native hashes across many input lengths.
    val text = (0 until 130).map(i => ('a' + i * 7 % 26).toChar).mkString
    val samples: Seq[Seq[AnyRef]] = (0 to 130).map(n => Seq(text.take(n))) ++ Seq(
      Seq("hello", Long.box(42L)), Seq(null, "中国人"), Seq("x", null), Seq(null), Seq(null, null),
      Seq(Int.box(-1), Short.box(-2), Byte.box(-3), Long.box(Long.MinValue)), Seq(Double.box(-0.5), Float.box(1.25f)))
    for (args <- samples) {
      val n = args.size
      // Each sample's own arity selects the `N` variant, and the argument list is the failure
      // message.
      assertEquals(CityHash.cityHash64(args: _*), CityHash64N(n).applyToAny(args: _*).longValue(), args.toString)
      assertEquals(CityHash.cityHash64V2(args: _*), CityHash64V2N(n).applyToAny(args: _*).longValue(), args.toString)
      assertEquals(XxHash.xxHash64(args: _*), XxHash64N(n).applyToAny(args: _*).longValue(), args.toString)
      assertEquals(XxHash.xxHash64V2(args: _*), XxHash64V2N(n).applyToAny(args: _*).longValue(), args.toString)
    }
  }

  @Test
  def dtsPartitionHashesNumbersAsIntegersAndAgreesWithNative(): Unit = {
    // The numeric string "11" hashes as the integer 11, and the returned hash is not yet reduced
    // by the 400 partitions.
    assertEquals(new BigInteger("6561530814298065564"), DtsPartitionHash.applyToAny("11", 400)) // cityHash64(11)
    assertEquals(DtsPartitionHash.applyToAny(-111L, 0), DtsPartitionHash.applyToAny("-111", 0))
    // A string holding the largest unsigned 64-bit value hashes the same as
    // `UnsignedLong.MAX_VALUE`.
    assertEquals(DtsPartitionHash.applyToAny(UnsignedLong.MAX_VALUE, 0), DtsPartitionHash.applyToAny("18446744073709551615", 0))
    // A leading plus sign makes the string hash as text rather than as a number.
    assertEquals(CityHash64.applyToAny("+111").bigIntegerValue(), DtsPartitionHash.applyToAny("+111", 0))
    // A double hashes as the text "3.5".
    assertEquals(CityHash64.applyToAny("3.5").bigIntegerValue(), DtsPartitionHash.applyToAny(3.5, 0))
    // A null gives zero.
    assertEquals(BigInteger.ZERO, DtsPartitionHash.applyToAny(null, 0))
    val samples = Seq("abc", "中国人", "-0", "9223372036854775808", "-9223372036854775809", "340282366920938463463374607431768211455",
      "340282366920938463463374607431768211457", "-340282366920938463463374607431768211457", "1" * 80,
      Long.box(Long.MinValue), Int.box(-7), Double.box(3.5), null)
    for (x <- samples)
      // The native function returns the partition, so the Scala hash is reduced mod 400 before
      // comparing.
      assertEquals(DtsPartition.dtspartition(x, 400), DtsPartitionHash.applyToAny(x, 400).mod(BigInteger.valueOf(400)).longValue(), s"$x")
  }

  @Test
  def partitionWrappersCallTheNativeFunctions(): Unit = {
    assertEquals(356L, SparkPartitionHash.applyToAny("abc", "400")) // Spark's pmod(hash('abc'), 400)
    // The non-integral count 400.9 still gives the result for 400 partitions.
    assertEquals(85L, PythonPartitionHash.applyToAny(-111L, 400.9)) // Python's hash('-111') % 400
    // Calling without a partition count is rejected.
    assertThrows(classOf[IllegalArgumentException], () => SparkPartitionHash.applyToAny("abc"))
  }

  @Test
  def mod64OfEachArgumentType(): Unit = {
    val mod = new Mod64(64)
    // Results are never negative: -1 and -65 give 63 rather than -1, the unsigned maxima give 63,
    // -3.7 gives 61 (as -3) and 129.9f gives 1 (as 129).
    val cases = Seq[(Any, Int)](BigInteger.valueOf(-1) -> 63, BigInt(-65) -> 63, UnsignedLong.MAX_VALUE -> 63, -1L -> 63,
      UnsignedInteger.MAX_VALUE -> 63, -65 -> 63, -3.7 -> 61, 129.9f -> 1, "a" -> 33)
    for ((x, expected) <- cases) assertEquals(expected, mod.applyToAny(x), s"$x")
    // Booleans are rejected, as in the hash functions.
    assertThrows(classOf[IllegalArgumentException], () => mod.applyToAny(true))
  }
}
