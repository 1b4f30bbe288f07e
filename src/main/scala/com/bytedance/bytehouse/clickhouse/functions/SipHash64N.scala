package com.bytedance.bytehouse.clickhouse.functions

import scala.collection.immutable

/** N-Ary variants of sipHash64 function.
  */
object SipHash64N {

  /** Maximum possible value of N argument */
  val maxNumArgs: Int = 22

  /**
   * Index 0 holds SipHash64 and indices 1 to 21 hold N = 2 to 22, so the variant for N sits at N -
   * 1. Callers share these instances.
   */
  val allVariants: immutable.Vector[SipHash64] =
    SipHash64 +: Vector.range(2, maxNumArgs + 1).map(x => new SipHash64(numArgs = x))

  /** Returns a NAry variant of sipHash64 function with given input of N columns.
    *
    * @param numArgs number of input columns
    * @return consistent instance of sipHash64 function for N columns input
    */
  def apply(numArgs: Int): SipHash64 = {
    require(
      numArgs > 0 && numArgs <= maxNumArgs,
      s"Number of arguments for sipHash64 must be between 1 and $maxNumArgs. Provided setting: $numArgs"
    )
    allVariants(numArgs - 1)
  }
}
