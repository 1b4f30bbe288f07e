/*
 * Converts ClickHouseSplitEnumeratorState to and from bytes through circe codecs derived
 * automatically from the state's fields, so adding, renaming or retyping a field changes the
 * encoded form.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.enumerator

import java.io.IOException

import io.circe.generic.auto._

import com.bytedance.bytehouse.commons.CirceSerdeUtils
import com.bytedance.bytehouse.commons.CirceSerdeUtils._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.io.SimpleFixedVersionedSerializer

object ClickHouseSplitEnumeratorStateSerializer extends SimpleFixedVersionedSerializer[ClickHouseSplitEnumeratorState] {
  override val fixedVersion = 0

  override def serialize(obj: ClickHouseSplitEnumeratorState): Array[Byte] = CirceSerdeUtils.serialize(obj)

  /**
   * A failed decode is rethrown as an IOException that keeps the underlying decoding error as its
   * cause.
   */
  override protected def deserialize(serialized: Array[Byte]): ClickHouseSplitEnumeratorState =
    serialized
      .deserializedAs[ClickHouseSplitEnumeratorState]
      .getOrElseThrow(e => new IOException("Failed to deserialize bytes to ClickHouseSplitEnumeratorState instance", e))
}
