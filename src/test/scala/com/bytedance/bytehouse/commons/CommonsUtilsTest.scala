/*
 * Checks the common helpers: file writing, appending and line reading with head skipping;
 * exponential backoff that doubles to a cap and can be reset or jittered; and property puts that
 * keep only present, non-blank values, trimmed.
 */
package com.bytedance.bytehouse.commons

import java.io.FileNotFoundException
import java.nio.file.Files

import scala.concurrent.duration._
import scala.util.Success

import com.bytedance.bytehouse.commons.FileUtils._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CommonsUtilsTest {

  @Test def fileUtilsWritesAppendsAndReads(): Unit = {
    val f = Files.createTempFile("commons", ".txt").toFile
    try {
      f.write("#head\nx\n\n".getBytes)
      f.asBufferedWriter(isAppend = true)(_.write("#b\ny\n"))
      // Only the leading `#` line is skipped, so the later `#b` and the blank middle line remain.
      // The trailing newline adds no empty line.
      assertEquals(Success(Seq("x", "", "#b", "y")), f.readLines(skipHeadWhile = (_: String).startsWith("#")))
      val nonBlank = Seq.newBuilder[String]
      f.foreachNonBlankLine(nonBlank += _)
      // Non-blank iteration keeps the `#` lines but drops the blank one.
      assertEquals(Seq("#head", "x", "#b", "y"), nonBlank.result())
      f.asBufferedWriter(isAppend = false)(_.write("only"))
      assertEquals(Success("only"), f.readText())
    } finally f.delete()
    // Reading a deleted file returns a `Failure` of `FileNotFoundException` instead of throwing.
    assertTrue(f.readLines().failed.get.isInstanceOf[FileNotFoundException])
  }

  @Test def exponentialBackoffDoublesUpToTheCapUntilReset(): Unit = {
    val b = ExponentialBackoff.precise(100.millis, 1.second)
    // Delays double 100, 200, 400, 800, then stay at the 1000 ms cap.
    assertEquals(Seq(100L, 200L, 400L, 800L, 1000L, 1000L), Seq.fill(6)(b.nextMillis()))
    b.reset()
    assertEquals(100L, b.nextMillis())
    // An initial delay above the cap is cut to the cap.
    assertEquals(1000L, ExponentialBackoff.precise(2.seconds, 1.second).nextMillis())
    val jittered = new ExponentialBackoff(100.millis, 10.seconds)
    // Without `precise`, each of the first three delays is its doubled base plus a jitter under 75
    // ms.
    assertTrue(Seq.fill(3)(jittered.nextMillis()).zip(Seq(100L, 200L, 400L)).forall { case (t, base) => t >= base && t < base + 75 })
  }

  @Test def propsUtilsPutsOnlyPresentNonBlankValuesTrimmed(): Unit = {
    val props = new java.util.HashMap[String, String]()
    PropsUtils.putIfPresent(props, "a", Some("  x "))
    PropsUtils.putIfPresent(props, "b", None)
    PropsUtils.putIfPresent(props, "c", null)
    PropsUtils.putIfNonBlank(props, "d", "   ")
    PropsUtils.putIfNonBlank(props, "e", 7)
    // The present value is trimmed; None, null and the blank string are skipped; and the number 7
    // is stored as "7".
    assertEquals(java.util.Map.of("a", "x", "e", "7"), props)
  }

}
