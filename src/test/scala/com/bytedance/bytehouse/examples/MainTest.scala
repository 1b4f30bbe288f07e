/*
 * Tests the examples' Main output, and the native hash and partition functions against values
 * computed by ClickHouse, Spark and Python. The first test captures standard output by swapping
 * System.out, restores it in finally so later tests print normally, and then parses the captured
 * lines.
 */
package com.bytedance.bytehouse.examples

import com.bytedance.bytehouse.{CityHash, IntHash, PythonPartition, SparkPartition, XxHash}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.{ByteArrayOutputStream, PrintStream}

class MainTest {

  @Test
  def mainPrintsCityHashAndPartitionTablesWithin400(): Unit = {
    val buffer = new ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(new PrintStream(buffer, true, "UTF-8"))
    try {
      Main.main(Array("hello", "42"))
      Main.testXxHash64(Array("hello", "42"))
    } finally System.setOut(stdout)
    val lines = buffer.toString("UTF-8").linesIterator.toSeq
    // The first printed line must be the hex CityHash64 of the string "hello" with the boxed Long
    // 42.
    assertEquals(s"CityHash64: 0x${java.lang.Long.toHexString(CityHash.cityHash64("hello", Long.box(42L)))}", lines.head)
    // Lines made only of an optionally negative integer are partition numbers: 17 + 17 + 22 = 56
    // of them, each in [0, 400).
    val partitions = lines.filter(_.matches("-?\\d+")).map(_.toLong)
    assertEquals(17 + 17 + 22, partitions.size)
    assertTrue(partitions.forall(p => p >= 0 && p < 400), partitions.toString)
    assertEquals(6, lines.count(_.startsWith("xxHash64")))
  }

  @Test
  def nativeFunctionsGiveKnownValues(): Unit = {
    // ClickHouse: cityHash64(''), cityHash64('1', '2'), cityHash64(11) = intHash64(11), xxHash64('Hello, world!')
    assertEquals("11160318154034397263", java.lang.Long.toUnsignedString(CityHash.cityHash64("")))
    assertEquals("7110543210925820105", java.lang.Long.toUnsignedString(CityHash.cityHash64("1", "2")))
    // cityHash64 of a single integer equals intHash64 of it, so both lines expect the same
    // unsigned value.
    assertEquals("6561530814298065564", java.lang.Long.toUnsignedString(CityHash.cityHash64(Long.box(11L))))
    assertEquals("6561530814298065564", java.lang.Long.toUnsignedString(IntHash.intHash64(Long.box(11L))))
    assertEquals("17691043854468224118", java.lang.Long.toUnsignedString(XxHash.xxHash64("Hello, world!")))
    // Spark 3.5 pmod(hash(x), 400); Python 3.11 with PYTHONHASHSEED=0: hash(x) % 400
    assertEquals(356L, SparkPartition.sparkpartition("abc", 400))
    assertEquals(229L, SparkPartition.sparkpartition(Long.box(-111L), 400))
    assertEquals(12L, PythonPartition.pythonpartition("中国人", 400))
    assertEquals(289L, PythonPartition.pythonpartition(Long.box(-111L), 400))
    // A modulus of 0 must raise IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => SparkPartition.sparkpartition("abc", 0))
  }
}
