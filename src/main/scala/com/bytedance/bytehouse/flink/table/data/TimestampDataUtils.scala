package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.data.TimestampData

import scala.util.Try

object TimestampDataUtils {

  /**
   * Reads a count of 10^-precision^ seconds since 1970-01-01T00:00:00 as a timestamp: with
   * precision 3, 1500 is 1970-01-01 00:00:01.5. Fails when the count overflows in milliseconds.
   */
  def parseAsUnixEpoch(precision: Int): Long => Try[TimestampData] = {
    require(precision >= 0 && precision <= 9, s"Timestamp precision must be between 0 and 9: $precision")
    if (precision <= 3) {
      val millisPerUnit = math.pow(10, 3 - precision).toLong
      x => Try(TimestampData.fromEpochMillis(Math.multiplyExact(x, millisPerUnit)))
    } else {
      val unitsPerMilli = math.pow(10, precision - 3).toLong
      val nanosPerUnit = math.pow(10, 9 - precision).toInt
      x => Try(TimestampData.fromEpochMillis(
        Math.floorDiv(x, unitsPerMilli), (Math.floorMod(x, unitsPerMilli) * nanosPerUnit).toInt))
    }
  }
}
