package com.bytedance.bytehouse.flink.api.connector.source.reader

import java.{util => ju}

import org.apache.flink.api.connector.source.SourceSplit
import org.apache.flink.connector.base.source.reader.RecordsBySplits
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds
import org.apache.flink.connector.base.source.reader.splitreader.{SplitReader, SplitsAddition, SplitsChange}

/**
 * Reads the assigned splits one at a time: each fetch returns all records of one split and marks
 * it finished.
 */
abstract class AbstractSplitReader[E, SplitT <: SourceSplit] extends SplitReader[E, SplitT] {

  private val splits = new ju.ArrayDeque[SplitT]()

  protected def processSplit(split: SplitT): ju.Collection[E]

  override def fetch(): RecordsWithSplitIds[E] = {
    val records = new RecordsBySplits.Builder[E]
    Option(splits.poll()).foreach { split =>
      records.addAll(split, processSplit(split))
      records.addFinishedSplit(split.splitId())
    }
    records.build()
  }

  override def handleSplitsChanges(splitsChanges: SplitsChange[SplitT]): Unit = splitsChanges match {
    case addition: SplitsAddition[SplitT @unchecked] => splits.addAll(addition.splits())
    case other => throw new UnsupportedOperationException(s"Unsupported splits change: $other")
  }

  /**
   * A fetch reads one split and does not wait, so there is nothing to wake.
   */
  override def wakeUp(): Unit = ()
}
