/*
 * Builds one CityHash64V2 per argument count from 1 to 22 up front. Index 0 is the CityHash64V2
 * object and the rest use UTF-8; apply(n) returns allVariants(n - 1) and rejects counts outside
 * 1..22.
 */
package com.bytedance.bytehouse.clickhouse.functions

import java.nio.charset.StandardCharsets

object CityHash64V2N {
  val maxNumArgs = 22
  val allVariants: Vector[CityHash64V2] =
    CityHash64V2 +: Vector.range(2, maxNumArgs + 1).map(new CityHash64V2(StandardCharsets.UTF_8, _))

  def apply(numArgs: Int): CityHash64V2 = {
    require(
      numArgs > 0 && numArgs <= maxNumArgs,
      s"Number of arguments for cityHash64V2 must be between 1 and $maxNumArgs. Provided setting: $numArgs"
    )
    allVariants(numArgs - 1)
  }
}
