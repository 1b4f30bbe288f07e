package com.bytedance.bytehouse.clickhouse.functions

import scala.collection.immutable

/** N-Ary variants of xxHash64V2 function.
  */
object XxHash64V2N {

  /** Maximum possible value of N argument */
  val maxNumArgs: Int = 22

  /**
   * Index 0 holds XxHash64V2 and indices 1 to 21 hold N = 2 to 22. Each call for the same N
   * therefore returns the same shared instance.
   */
  val allVariants: immutable.Vector[XxHash64V2] =
    XxHash64V2 +: Vector.range(2, maxNumArgs + 1).map(x => new XxHash64V2(numArgs = x))

  /** Returns a NAry variant of xxHash64V2 function with given input of N columns.
    *
    * @param numArgs number of input columns
    * @return consistent instance of xxHash64V2 function for N columns input
    */
  def apply(numArgs: Int): XxHash64V2 = {
    require(
      numArgs > 0 && numArgs <= maxNumArgs,
      s"Number of arguments for xxHash64V2 must be between 1 and $maxNumArgs. Provided setting: $numArgs"
    )
    allVariants(numArgs - 1)
  }
}
