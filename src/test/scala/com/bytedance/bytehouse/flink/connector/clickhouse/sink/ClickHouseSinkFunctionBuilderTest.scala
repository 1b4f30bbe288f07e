/*
 * Tests the sink function built by ClickHouseSinkFunctionBuilder.Insert against StandInServer
 * clusters started by SinkTestSupport.withCluster. It covers flushing on batch size versus on
 * checkpoint, the SKIP and FAIL row-validation modes, and retrying a flush that fails. Each test
 * creates its target table through query, runs a parallelism-1 Flink job, then reads the table
 * back. The batch-size test gets its measurements out of the running job through the companion's
 * JVM-wide observedCounts queue, which CountingSource fills from inside its task.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.sink

import com.bytedance.bytehouse.flink.connector.clickhouse.api.java.ClickHouseSinkFunctionBuilder
import com.bytedance.bytehouse.flink.connector.clickhouse.sink.SinkTestSupport._
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment
import org.apache.flink.streaming.api.functions.source.SourceFunction
import org.apache.flink.table.api.DataTypes
import org.apache.flink.table.catalog.{Column, ResolvedSchema}
import org.apache.flink.runtime.client.JobExecutionException
import org.apache.flink.table.data.{GenericRowData, RowData, StringData}
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo
import org.apache.flink.table.types.logical.{BigIntType, RowType, VarCharType}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import stubs.clickhouse.StandInServer

import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import scala.collection.JavaConverters._

class ClickHouseSinkFunctionBuilderTest {
  import ClickHouseSinkFunctionBuilderTest._

  /**
   * Base builder shared by every test: cluster c1, database default, table t, one BIGINT column
   * id, and shard discovery via API_CLUSTERS at the given server's port. Tests chain further
   * options onto it, including replacing the schema.
   */
  private def builder(server: StandInServer) = new ClickHouseSinkFunctionBuilder.Insert("c1", "default", "t")
    .withSchema(ResolvedSchema.of(Column.physical("id", DataTypes.BIGINT())))
    .withShardDiscovery("API_CLUSTERS", "127.0.0.1", server.port)

  /**
   * The flush interval of one hour never elapses during the test, so only two things can trigger a
   * flush: reaching 100 buffered rows, or a checkpoint. With 150 rows, the first count is 100 (one
   * full batch), and the second is 150 once a checkpoint flushes the remaining 50.
   */
  @Test def flushesOnBatchSizeAndOnCheckpoint(): Unit = withCluster(1) { s =>
    query(s(0), "CREATE TABLE t (id Int64) ENGINE = MergeTree ORDER BY id")
    // A checkpoint every 200 ms flushes the 50 leftover rows soon after CountingSource releases
    // the checkpoint lock.
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1).enableCheckpointing(200)
    env.addSource(new CountingSource(s(0).port), rowType)
      .addSink(builder(s(0)).withFlushBatchSize(100).withFlushInterval(Duration.ofHours(1)).build())
    env.execute()
    assertEquals(Seq(100, 150), observedCounts.asScala.toSeq)
  }

  /**
   * The schema makes id NOT NULL and name VARCHAR(3). Under SKIP, (null, "x") and (3, "abcdef")
   * are dropped and only 1,abc is written. Under FAIL, a six-character name fails the job, and
   * execute reports this as JobExecutionException.
   */
  @Test def validatesRowsAsTheModeSays(): Unit = withCluster(1) { s =>
    query(s(0), "CREATE TABLE t (id Int64, name String) ENGINE = MergeTree ORDER BY id")
    val schema = ResolvedSchema.of(Column.physical("id", DataTypes.BIGINT().notNull()), Column.physical("name", DataTypes.VARCHAR(3)))
    def run(mode: String, rows: (java.lang.Long, String)*): Unit = {
      val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
      // RowType.of builds nullable columns, so the source type accepts the null id. Catching it is
      // left to the sink's validation against `schema`.
      env.fromData(InternalTypeInfo.of(RowType.of(new BigIntType(), new VarCharType(3))),
          rows.map { case (id, name) => GenericRowData.of(id, StringData.fromString(name)): RowData }: _*)
        .addSink(builder(s(0)).withSchema(schema).withSinkDataValidationMode(mode).build())
      env.execute()
    }
    run("SKIP", (1L, "abc"), (null, "x"), (3L, "abcdef"))
    assertEquals(Seq("1,abc"), query(s(0), "SELECT id, name FROM t"))
    assertThrows(classOf[JobExecutionException], () => run("FAIL", (4L, "abcdef")))
  }

  /**
   * Ten retries one second apart give the sink a window of about ten seconds, which covers the
   * six-second delay before t exists. All three rows must land once the table appears.
   */
  @Test def retriesAFailedFlush(): Unit = withCluster(1) { s =>
    // The table appears only after the first flush attempt (with the statement's own retries) failed
    val creator = new Thread(() => { Thread.sleep(6000); query(s(0), "CREATE TABLE t (id Int64) ENGINE = MergeTree ORDER BY id") })
    creator.start()
    val env = StreamExecutionEnvironment.getExecutionEnvironment.setParallelism(1)
    env.fromData(rowType, (1 to 3).map(i => GenericRowData.of(Long.box(i)): RowData): _*)
      .addSink(builder(s(0)).withFlushMaxRetries(10, Duration.ofSeconds(1)).build())
    env.execute()
    // Joining makes sure the creator thread has finished before the assertion runs and before
    // withCluster closes the servers.
    creator.join()
    assertEquals(Seq("1", "2", "3"), query(s(0), "SELECT id FROM t ORDER BY id"))
  }
}

object ClickHouseSinkFunctionBuilderTest {
  /**
   * A single nullable BIGINT row type, matching the one-column schema of the base builder.
   */
  val rowType: InternalTypeInfo[RowData] = InternalTypeInfo.of(RowType.of(new BigIntType()))
  /**
   * Lives in the companion object so the source instance, which the job serializes into its task,
   * writes to the same queue the test reads. Only flushesOnBatchSizeAndOnCheckpoint adds to it.
   */
  val observedCounts = new ConcurrentLinkedQueue[Int]

  /**
   * Emits 150 rows holding the checkpoint lock, so that no checkpoint flushes them, and records the
   * row count of the table once the first batch of 100 is in; then, released, the count once a
   * checkpoint has flushed the other 50.
   */
  final class CountingSource(port: Int) extends SourceFunction[RowData] {
    /**
     * Polls SELECT count() every 50 ms until the count reaches atLeast or 30 seconds (30e9 ns)
     * have passed. It returns the last count seen, so a flush that never happens shows up as a
     * smaller number in the assertion instead of a hang.
     */
    private def countOnce(atLeast: Int): Int = {
      val deadline = System.nanoTime() + 30e9.toLong
      Iterator.continually { Thread.sleep(50); query(port, "SELECT count() FROM t").head.toInt }
        .find(n => n >= atLeast || System.nanoTime() > deadline).get
    }

    override def run(ctx: SourceFunction.SourceContext[RowData]): Unit = {
      // While the lock is held no checkpoint can run, so the only way rows reach the table is the
      // batch-size flush. Of the 150 rows, 100 are flushed and 50 stay buffered while the first
      // count is taken.
      ctx.getCheckpointLock.synchronized {
        (1 to 150).foreach(i => ctx.collect(GenericRowData.of(Long.box(i))))
        observedCounts.add(countOnce(100))
      }
      // Once the lock is released, the next checkpoint flushes the remaining 50 rows. Returning
      // from run then ends the source and the job.
      observedCounts.add(countOnce(150))
    }

    override def cancel(): Unit = () // it ends by itself
  }
}
