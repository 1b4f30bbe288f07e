/*
 * Builds one XxHash64 per argument count from 1 to 22 up front, passing 0 as the first argument.
 * apply(n) returns entry n - 1 and rejects other n.
 */
package com.bytedance.bytehouse.clickhouse.functions

object XxHash64N {
  val maxNumArgs = 22
  val allVariants: Vector[XxHash64] = XxHash64 +: Vector.range(2, maxNumArgs + 1).map(new XxHash64(0, _))

  def apply(numArgs: Int): XxHash64 = {
    require(
      numArgs > 0 && numArgs <= maxNumArgs,
      s"Number of arguments for xxHash64 must be between 1 and $maxNumArgs. Provided setting: $numArgs"
    )
    allVariants(numArgs - 1)
  }
}
