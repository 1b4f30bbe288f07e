/*
 * Base for Flink record emitters: each fetched element is converted, collected, and then handed to
 * subclasses so they can update the split state.
 */
package com.bytedance.bytehouse.flink.api.connector.source.reader

import org.apache.flink.api.connector.source.SourceOutput
import org.apache.flink.connector.base.source.reader.RecordEmitter

/**
 * Emits each element as what toOutput makes of it, then calls onRecordEmitted.
 */
abstract class AbstractRecordEmitter[E, T, SplitStateT] extends RecordEmitter[E, T, SplitStateT] {

  protected def toOutput(element: E): T

  protected def onRecordEmitted(element: E, splitState: SplitStateT): Unit

  /**
   * The record is collected before onRecordEmitted runs, so split state moves on only after
   * output; if toOutput throws, neither step happens.
   */
  override def emitRecord(element: E, output: SourceOutput[T], splitState: SplitStateT): Unit = {
    output.collect(toOutput(element))
    onRecordEmitted(element, splitState)
  }
}
