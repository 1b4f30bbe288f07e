package com.bytedance.bytehouse.commons

import java.io.FileNotFoundException
import java.nio.file.Files
import java.time.LocalTime

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

import com.bytedance.bytehouse.commons.CirceSerdeUtils.DeserializationOps
import com.bytedance.bytehouse.commons.FileUtils._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons.JsonUtils.Implicits.Unmarshallable
import com.bytedance.bytehouse.commons.Properties.PropertiesType
import io.circe.generic.auto._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import shaded.bytehouse.com.fasterxml.jackson.annotation.JsonProperty

final case class NodesJson(@JsonProperty("node_list") nodeList: Seq[Map[String, Any]])
final case class ResponseJson(@JsonProperty("data") data: NodesJson)
final case class SplitLike(startOffset: Long, splitSize: Long)

class CommonsUtilsTest {

  @Test def fileUtilsWritesAppendsAndReads(): Unit = {
    val f = Files.createTempFile("commons", ".txt").toFile
    try {
      f.write("#head\nx\n\n".getBytes)
      f.asBufferedWriter(isAppend = true)(_.write("#b\ny\n"))
      assertEquals(Success(Seq("x", "", "#b", "y")), f.readLines(skipHeadWhile = (_: String).startsWith("#")))
      val nonBlank = Seq.newBuilder[String]
      f.foreachNonBlankLine(nonBlank += _)
      assertEquals(Seq("#head", "x", "#b", "y"), nonBlank.result())
      f.asBufferedWriter(isAppend = false)(_.write("only"))
      assertEquals(Success("only"), f.readText())
    } finally f.delete()
    assertTrue(f.readLines().failed.get.isInstanceOf[FileNotFoundException])
  }

  @Test def exponentialBackoffDoublesUpToTheCapUntilReset(): Unit = {
    val b = ExponentialBackoff.precise(100.millis, 1.second)
    assertEquals(Seq(100L, 200L, 400L, 800L, 1000L, 1000L), Seq.fill(6)(b.nextMillis()))
    b.reset()
    assertEquals(100L, b.nextMillis())
    assertEquals(1000L, ExponentialBackoff.precise(2.seconds, 1.second).nextMillis())
    val jittered = new ExponentialBackoff(100.millis, 10.seconds)
    assertTrue(Seq.fill(3)(jittered.nextMillis()).zip(Seq(100L, 200L, 400L)).forall { case (t, base) => t >= base && t < base + 75 })
  }

  @Test def propsUtilsPutsOnlyPresentNonBlankValuesTrimmed(): Unit = {
    val props = new java.util.HashMap[String, String]()
    PropsUtils.putIfPresent(props, "a", Some("  x "))
    PropsUtils.putIfPresent(props, "b", None)
    PropsUtils.putIfPresent(props, "c", null)
    PropsUtils.putIfNonBlank(props, "d", "   ")
    PropsUtils.putIfNonBlank(props, "e", 7)
    assertEquals(java.util.Map.of("a", "x", "e", "7"), props)
  }

  @Test def retryRunsUpToTheAttemptsAndKeepsTheLastFailure(): Unit = {
    import RetryUtils._
    var calls = 0
    val ok = retry(FixedDelay(10.millis), FiniteAttempt(3), enableJitter = true) {
      calls += 1
      if (calls < 3) throw new IllegalStateException(s"fail $calls") else calls
    }
    assertEquals((Success(3), 3), (ok, calls))
    calls = 0
    val failed = retryWith(FixedDelay(Duration.Zero), FiniteAttempt(2), enableJitter = false) {
      calls += 1; Failure(new IllegalStateException(s"fail $calls"))
    }
    assertEquals((Some("fail 2"), 2), (failed.failed.toOption.map(_.getMessage), calls))
    assertThrows(classOf[IllegalArgumentException], () => FiniteAttempt(0))
  }

  @Test def mergeStringValueJoinsTheKeyAndUnitesTheRest(): Unit = {
    val merged = PropertiesType.mergeStringValue("s",
      PropertiesType("s" -> "a=1", "x" -> 1), PropertiesType("x" -> 2, "y" -> true), PropertiesType("s" -> "b=2"))
    assertEquals(PropertiesType("s" -> "a=1,b=2", "x" -> 2, "y" -> true), merged)
    assertEquals(PropertiesType("x" -> 1), PropertiesType.mergeStringValue("s", PropertiesType("x" -> 1, "s" -> " ")))
  }

  @Test def checkedCastsBoxPrimitivesAndFailOnOtherTypes(): Unit = {
    val boxed: Any = java.lang.Integer.valueOf(5)
    assertEquals(Success(5), boxed.as[Int])
    val asRef: Try[AnyRef] = (5: Short).as
    assertEquals(Success(java.lang.Short.valueOf(5.toShort)), asRef)
    assertTrue(boxed.as[String].failed.get.isInstanceOf[ClassCastException])
    assertEquals(Success(BigDecimal("1.50")), new java.math.BigDecimal("1.50").asBigDecimal)
    assertEquals(Success(BigDecimal(7)), 7L.asBigDecimal)
    assertTrue(true.asBigDecimal.isFailure)
    assertEquals(1500, LocalTime.of(0, 0, 1, 500000000).toMillisOfDay)
  }

  @Test def quotingEscapesAndUnquotes(): Unit = {
    assertEquals("""'it\'s a\\b'""", """it's a\b""".singleQuoted)
    assertEquals("`t`", "t".backQuoted)
    assertEquals("db.t_local_x", "db.t_local_x_local".replaceLast("_local", ""))
    assertEquals(Seq("c", "a,b", "rand()"),
      RegexUtils.matchCommaNotWithSingleQuote.split("'c' , 'a,b',rand()").map(_.removeQuotesIfExists).toSeq)
    assertEquals(Seq("k", "'v=1'"), RegexUtils.matchEqualSignNotWithSingleQuote.split("k = 'v=1'").toSeq)
  }

  @Test def jsonUsesJsonPropertyNamesAndIgnoresUnknownKeys(): Unit = {
    val json = """{"code":0,"data":{"node_list":[{"shard_num":2,"host_address":"h","port":9000}]}}"""
    val node = json.unmarshalledAs[ResponseJson].get.data.nodeList.head
    assertEquals((2, "h"), (node("shard_num").asInstanceOf[Int], node("host_address").asInstanceOf[String]))
    assertTrue("""{"data":""".unmarshalledAs[ResponseJson].isFailure)
  }

  @Test def circeBytesRoundTripAndFailAsTry(): Unit = {
    val bytes = CirceSerdeUtils.serialize(SplitLike(10L, 5L))
    assertEquals(Success(SplitLike(10L, 5L)), bytes.deserializedAs[SplitLike])
    assertTrue("{}".getBytes.deserializedAs[SplitLike].isFailure)
  }

}
