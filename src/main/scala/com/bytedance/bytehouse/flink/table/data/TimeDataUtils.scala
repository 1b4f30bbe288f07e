package com.bytedance.bytehouse.flink.table.data

object TimeDataUtils {

  private val SecondsPerDay = 86400L

  /**
   * Reads a count of 10^-precision^ seconds since 1970-01-01T00:00:00 as Flink's internal TIME:
   * the milliseconds of that day, finer digits dropped. With precision 0, 90061 (a day, an hour,
   * a minute and a second) is 3661000.
   */
  def parseAsUnixEpoch(precision: Int): Long => Int = {
    require(precision >= 0 && precision <= 9, s"Time precision must be between 0 and 9: $precision")
    val unitsPerDay = SecondsPerDay * math.pow(10, precision).toLong
    if (precision <= 3) {
      val millisPerUnit = math.pow(10, 3 - precision).toInt
      x => Math.floorMod(x, unitsPerDay).toInt * millisPerUnit
    } else {
      val unitsPerMilli = math.pow(10, precision - 3).toLong
      x => (Math.floorMod(x, unitsPerDay) / unitsPerMilli).toInt
    }
  }
}
