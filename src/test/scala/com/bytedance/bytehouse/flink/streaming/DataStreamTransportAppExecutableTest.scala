/*
 * Tests DataStreamTransportAppExecutable through SquareApp, which fills in its template methods:
 * argument parsing, a source emitting 1 to 3, a map to "sq" plus the square, and a collecting
 * sink. Run with tracing off, the squared strings reach CollectSink. Run with TraceSource, the
 * source values are printed to stdout and nothing reaches the sink. CollectSink writes to a queue
 * in its companion object, so the test can read what the job's sink instances collected and must
 * clear it before each run.
 */
package com.bytedance.bytehouse.flink.streaming

import java.io.{ByteArrayOutputStream, PrintStream}
import java.lang.{Long => JLong}
import java.util.concurrent.ConcurrentLinkedQueue

import com.bytedance.bytehouse.flink.streaming.DataStreamTransportAppExecutable.Arguments
import com.bytedance.bytehouse.flink.streaming.DataStreamTransportAppExecutable.Arguments.TraceMode
import org.apache.flink.api.common.functions.MapFunction
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSource}
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.streaming.api.functions.sink.SinkFunction
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

final case class SquareArgs(override val traceMode: TraceMode) extends Arguments {
  val sourceName = "sequence"
  val sinkName = "collect"
  val checkpointIntervalMs = 0L
  /**
   * With a parallelism of 2, neither the sink nor stdout has a fixed order, so the test sorts
   * before comparing.
   */
  val parallelism = 2
}

class CollectSink extends SinkFunction[String] {
  override def invoke(value: String, context: SinkFunction.Context): Unit = CollectSink.values.add(value)
}

object CollectSink {
  val values = new ConcurrentLinkedQueue[String]()
}

object SquareApp extends DataStreamTransportAppExecutable[SquareArgs, JLong, String] {
  protected def parseArguments(args: Array[String]): SquareArgs =
    // The first argument decides tracing, with false as the default passed to nilableBoolean. The
    // test expects "__nil" to leave tracing off and "true" to turn on TraceSource.
    SquareArgs(if (Arguments.nilableBoolean(args(0), false)) TraceMode.TraceSource else TraceMode.NoTrace)

  protected def constructStreamSource(args: SquareArgs, env: StreamExecutionEnvironment): DataStreamSource[JLong] =
    env.fromSequence(1, 3)

  protected def transform(sourceStream: DataStreamSource[JLong], args: SquareArgs): DataStream[String] =
    // Scala unboxes x for the product, so 3 maps to "sq9".
    sourceStream.map(new MapFunction[JLong, String] { def map(x: JLong): String = "sq" + x * x })

  protected def constructSinkFunction(args: SquareArgs): SinkFunction[String] = new CollectSink
}

class DataStreamTransportAppExecutableTest {

  @Test def sinksTransformedOrPrintsSource(): Unit = {
    CollectSink.values.clear()
    SquareApp.main(Array("__nil"))
    assertEquals(Seq("sq1", "sq4", "sq9"), CollectSink.values.asScala.toSeq.sorted)

    CollectSink.values.clear()
    val out = new ByteArrayOutputStream()
    val stdout = System.out
    // Autoflush PrintStream so every printed line reaches the buffer. The finally block restores
    // the real stdout even if main throws.
    System.setOut(new PrintStream(out, true))
    try SquareApp.main(Array("true")) finally System.setOut(stdout)
    assertEquals(Seq("1", "2", "3"), out.toString.linesIterator.toSeq.sorted)
    // In TraceSource mode the transformed values must not reach the sink at all.
    assertTrue(CollectSink.values.isEmpty)
  }
}
