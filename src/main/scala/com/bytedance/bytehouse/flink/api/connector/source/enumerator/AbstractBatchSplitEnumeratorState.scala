package com.bytedance.bytehouse.flink.api.connector.source.enumerator

import org.apache.flink.api.connector.source.SourceSplit

import scala.collection.mutable

/**
 * The splits not handed out yet: records from startOffset up to totalRecords, cut into splits of at
 * most maxSplitSize records, and before them any split a failed reader gave back.
 */
abstract class AbstractBatchSplitEnumeratorState[SplitT <: SourceSplit](
  totalRecords: Long,
  maxSplitSize: Long,
  startOffset: Long) {

  require(maxSplitSize > 0, s"Max split size must be positive: [Actual] $maxSplitSize")

  private var nextOffset = startOffset

  private val returnedSplits = mutable.Queue.empty[SplitT]

  protected def createSplit(offset: Long, length: Long): SplitT

  /**
   * The same state starting at the given offset, which is what a checkpoint keeps.
   */
  protected def withStartOffset(offset: Long): AbstractBatchSplitEnumeratorState[SplitT]

  /**
   * The next split, or None when every record has been handed out.
   */
  def nextSplit(): Option[SplitT] = {
    if (returnedSplits.nonEmpty) {
      Some(returnedSplits.dequeue())
    } else if (nextOffset < totalRecords) {
      val split = createSplit(nextOffset, math.min(maxSplitSize, totalRecords - nextOffset))
      nextOffset += maxSplitSize
      Some(split)
    } else {
      None
    }
  }

  def addSplitsBack(splits: Iterable[SplitT]): Unit = {
    returnedSplits ++= splits
  }

  /**
   * Splits given back and not handed out again are not in the snapshot.
   */
  def snapshot(): AbstractBatchSplitEnumeratorState[SplitT] = {
    withStartOffset(nextOffset)
  }
}
