package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import java.{util => ju}

import org.apache.flink.api.connector.source.{SourceSplit, SplitEnumerator, SplitEnumeratorContext}

import scala.collection.JavaConverters._

/**
 * Cuts a split from the state only when a reader asks for one, and tells a reader that asks when
 * none is left that no more will come.
 */
class LazySplitEnumerator[SplitT <: SourceSplit, StateT <: AbstractBatchSplitEnumeratorState[SplitT]](
  ctx: SplitEnumeratorContext[SplitT],
  state: StateT)
  extends SplitEnumerator[SplitT, StateT] {

  override def start(): Unit = ()

  override def handleSplitRequest(subtaskId: Int, requesterHostname: String): Unit = {
    state.nextSplit() match {
      case Some(split) => ctx.assignSplit(split, subtaskId)
      case None => ctx.signalNoMoreSplits(subtaskId)
    }
  }

  override def addSplitsBack(splits: ju.List[SplitT], subtaskId: Int): Unit = {
    state.addSplitsBack(splits.asScala)
  }

  /**
   * Readers ask for their splits themselves.
   */
  override def addReader(subtaskId: Int): Unit = ()

  override def snapshotState(checkpointId: Long): StateT = state.snapshot().asInstanceOf[StateT]

  override def close(): Unit = ()
}
