/*
 * Converts splits to and from JSON bytes under one fixed version, using Circe codecs derived by
 * generic.auto; writing goes through CirceSerdeUtils.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.source.split

import java.io.IOException

import com.bytedance.bytehouse.commons.CirceSerdeUtils
import com.bytedance.bytehouse.commons.CirceSerdeUtils.DeserializationOps
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.io.SimpleFixedVersionedSerializer
import io.circe.generic.auto._

/**
 * [[ClickHouseSourceSplit]] serializer for JSON format
 */
object ClickHouseSplitSerializer extends SimpleFixedVersionedSerializer[ClickHouseSourceSplit] {
  /**
   * The single version tag this serializer reports.
   */
  override val fixedVersion: Int = 1

  override def serialize(obj: ClickHouseSourceSplit): Array[Byte] = {
    CirceSerdeUtils.serialize(obj)
  }

  override protected def deserialize(serialized: Array[Byte]): ClickHouseSourceSplit = {
    // A decode failure is raised as an IOException that keeps the decoder's error x as its cause.
    serialized.deserializedAs[ClickHouseSourceSplit].getOrElseThrow { x =>
      new IOException("Failed to deserialize bytes to ClickHouseSourceSplit instance", x)
    }
  }
}
