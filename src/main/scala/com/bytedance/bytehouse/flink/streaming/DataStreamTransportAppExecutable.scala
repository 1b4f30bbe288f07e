/*
 * Runs a Flink streaming job in which a subclass supplies argument parsing, a source, a transform
 * and a sink through four self-typed traits. main parses the command line and hands the arguments
 * on to runWith. runWith configures the environment, builds the source, and then acts on the trace
 * mode: it prints the raw source, prints the transformed stream, or transforms the stream and
 * sends it to the sink. It then executes the job. The companion also has helpers that turn
 * command-line strings into lists, options and typed values, treating null or the literal "__nil"
 * as absent.
 */
package com.bytedance.bytehouse.flink.streaming

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.streaming.api.datastream.{DataStream, DataStreamSource}
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.streaming.api.functions.sink.SinkFunction

import scala.concurrent.duration.Duration

// A generic data stream transport job: after the stream source and the stream sink are built,
// the user implements the `transform` method, the actual data-processing rule.
abstract class DataStreamTransportAppExecutable [A <: DataStreamTransportAppExecutable.Arguments, IN, OUT]
    extends DataStreamTransportAppExecutable.ArgumentParserLike[A]
        with DataStreamTransportAppExecutable.StreamSourceLike[A, IN]
        with DataStreamTransportAppExecutable.StreamTransformerLike[A, IN, OUT]
        with DataStreamTransportAppExecutable.SinkLike[A, OUT] {

    final def main(args: Array[String]): Unit =
        parseArguments(args) |> runWith

    /**
     * The arguments set parallelism, checkpointing, the trace mode and the job name; the sink
     * function is only built in NoTrace mode.
     */
    final def runWith(appExecArgs: A): Unit = {
        val env = StreamExecutionEnvironment
            .getExecutionEnvironment
            .setParallelism(appExecArgs.parallelism)
            .disableOperatorChaining

        // Checkpointing is turned on only for a positive interval; zero or a negative value leaves
        // it off.
        if (appExecArgs.checkpointIntervalMs > 0)
            env.enableCheckpointing(appExecArgs.checkpointIntervalMs)

        val sourceStream = constructStreamSource(appExecArgs, env)
        appExecArgs.traceMode match {
            // print stream source if traceMode is TraceSource
            case DataStreamTransportAppExecutable.Arguments.TraceMode.TraceSource =>
                // Printing at parallelism 1 makes one print instance emit all the output;
                // transform is not called in this mode.
                sourceStream.print().setParallelism(1)

            // print transformed stream if traceMode is TraceTransform
            case DataStreamTransportAppExecutable.Arguments.TraceMode.TraceTransform =>
                transform(sourceStream, appExecArgs).print().setParallelism(1)

            // transform and sink stream if traceMode is NoTrace
            case DataStreamTransportAppExecutable.Arguments.TraceMode.NoTrace =>
                // A fixed uid keeps the sink's operator ID stable, so savepoint state can still be
                // mapped to it after the job graph changes.
                transform(sourceStream, appExecArgs).addSink(constructSinkFunction(appExecArgs)).uid("stream-sink")
        }

        // The job name joins the source and sink names, and the [DEBUG] suffix is governed by
        // whether traceMode differs from NoTrace.
        env.execute("Data Steam Transport: " + appExecArgs.sourceName + " -> " + appExecArgs.sinkName + " [DEBUG]".onCondition(appExecArgs.traceMode != DataStreamTransportAppExecutable.Arguments.TraceMode.NoTrace))
    }
}

object DataStreamTransportAppExecutable {
    /**
     * The self type allows this trait to be mixed only into a DataStreamTransportAppExecutable
     * with a matching argument type.
     */
    trait ArgumentParserLike [A <: DataStreamTransportAppExecutable.Arguments] { self: DataStreamTransportAppExecutable[A, _, _] =>
        protected def parseArguments(args: Array[String]): A
    }

    trait StreamSourceLike [A <: DataStreamTransportAppExecutable.Arguments, IN] { self: DataStreamTransportAppExecutable[A, IN, _] =>
        protected def constructStreamSource(args: A, env: StreamExecutionEnvironment): DataStreamSource[IN]
    }

    trait StreamTransformerLike [A <: DataStreamTransportAppExecutable.Arguments, IN, OUT] { self: DataStreamTransportAppExecutable[A, IN, OUT] =>
        protected def transform(sourceStream: DataStreamSource[IN], args: A): DataStream[OUT]
    }

    trait SinkLike [A <: DataStreamTransportAppExecutable.Arguments, OUT] { self: DataStreamTransportAppExecutable[A, _, OUT] =>
        protected def constructSinkFunction(args: A): SinkFunction[OUT]
    }

    /**
     * Being Serializable lets an instance be captured by functions that Flink serializes and ships
     * to its tasks.
     */
    trait Arguments extends Serializable {
        val sourceName: String
        val sinkName: String
        val checkpointIntervalMs: Long
        val parallelism: Int
        /**
         * A subclass overrides this to debug the pipeline; by default the job runs normally.
         */
        val traceMode: Arguments.TraceMode = Arguments.TraceMode.NoTrace
    }

    object Arguments extends Serializable {
        sealed trait TraceMode extends Product with Serializable
        object TraceMode extends Serializable {
            case object NoTrace extends TraceMode
            case object TraceSource extends TraceMode
            case object TraceTransform extends TraceMode
        }

        private val nilIdentifier = "__nil"
        def parseNilableListString(str: String): Array[String] = parseOptionalListString(nilable(str))
        /**
         * A missing value yields an empty array rather than an array holding one empty string.
         */
        def parseOptionalListString(strOpt: Option[String]): Array[String] = strOpt.map(parseListString).getOrElse(Array.empty)
        /**
         * " a , b,c " splits to " a", "b", "c " and trims to "a", "b", "c"; an empty string gives
         * a single empty element.
         */
        def parseListString(str: String): Array[String] = str.split("\\s*,\\s*").map(_.trim)
        /**
         * Option maps null to None, and the sentinel "__nil" is filtered out the same way.
         */
        def nilable(value: String): Option[String] = Option(value).filterNot(_ == nilIdentifier)
        def nilable(value: String, default: String): String = nilable(value).getOrElse(default)
        /**
         * The default overloads only cover absent values; present but malformed text still throws
         * from toBoolean, toInt or toLong.
         */
        def nilableBoolean(value: String): Option[Boolean] = nilable(value).map(_.toBoolean)
        def nilableBoolean(value: String, default: Boolean): Boolean = nilableBoolean(value).getOrElse(default)
        def nilableInt(value: String): Option[Int] = nilable(value).map(_.toInt)
        def nilableInt(value: String, default: Int): Int = nilableInt(value).getOrElse(default)
        def nilableLong(value: String): Option[Long] = nilable(value).map(_.toLong)
        def nilableLong(value: String, default: Long): Long = nilableLong(value).getOrElse(default)
        /**
         * Text such as "10 seconds" parses to a Duration; malformed text throws instead of falling
         * back to the default.
         */
        def nilableDuration(value: String): Option[Duration] = nilable(value).map(Duration(_))
        def nilableDuration(value: String, default: Duration): Duration = nilableDuration(value).getOrElse(default)

    }
}
