/*
 * Builds one CityHash64 per argument count from 1 to 22 up front. Index 0 is the CityHash64 object
 * and the rest use UTF-8; apply(3) returns allVariants(2), and counts outside 1..22 fail require.
 */
package com.bytedance.bytehouse.clickhouse.functions

import java.nio.charset.StandardCharsets

object CityHash64N {
  val maxNumArgs = 22
  val allVariants: Vector[CityHash64] =
    CityHash64 +: Vector.range(2, maxNumArgs + 1).map(new CityHash64(StandardCharsets.UTF_8, _))

  def apply(numArgs: Int): CityHash64 = {
    require(
      numArgs > 0 && numArgs <= maxNumArgs,
      s"Number of arguments for cityHash64 must be between 1 and $maxNumArgs. Provided setting: $numArgs"
    )
    allVariants(numArgs - 1)
  }
}
