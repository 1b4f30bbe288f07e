package com.bytedance.bytehouse.flink.connector.jdbc

import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import com.bytedance.bytehouse.jdbc.{JdbcPreparedStatementOctopus, LazyPreparedStatement}
import org.apache.flink.table.data.RowData

import scala.concurrent.duration.Duration

/**
 * Writes batches of rows through a prepared statement of each shard: every row is bound by
 * `rowSerializer` and added to the batch, which is executed as one request.
 *
 * @param timeoutExecuteFlush the query timeout of a batch, whole seconds
 */
class JdbcBatchFlushOperationHandler[T <: RowData](
    opPreparedStmt: JdbcPreparedStatementOctopus[_],
    rowSerializer: RowSerializer,
    timeoutExecuteFlush: Duration
) extends AutoCloseable {

  /**
   * Executes the rows as one batch on the shard `shardIndex`, or on any shard if None (the
   * statement octopus retries and fails over as it does).
   */
  def flush(records: Seq[T], shardIndex: Option[Int]): Unit = {
    val execute = (lazyStmt: LazyPreparedStatement) => lazyStmt.synchronized {
      val stmt = lazyStmt()
      stmt.clearBatch()
      stmt.setQueryTimeout(timeoutExecuteFlush.toSeconds.toInt)
      records.foreach(r => rowSerializer.serialize(r, stmt).addBatch())
      stmt.executeBatch()
      ()
    }
    shardIndex match {
      case Some(i) => opPreparedStmt.arms(i).op(_ => ())(execute)
      case None => opPreparedStmt.op(_ => ())(execute)
    }
  }

  override def close(): Unit = opPreparedStmt.close()
}
