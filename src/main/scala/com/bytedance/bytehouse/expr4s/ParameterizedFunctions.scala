/*
 * Fixed-arity min, max and average over n Double arguments, for n above two, each named by joining
 * the builtin Min, Max or Avg name with n.
 */
package com.bytedance.bytehouse.expr4s

import com.bytedance.bytehouse.commons.Preconditions._
import com.bytedance.bytehouse.expr4s.BuiltinFunctions._

object ParameterizedFunctions {

  class MinN(n: Int) extends NumericFunctionExpr(Min.name + n, n) {
    override def applyToAny(args: Any*): Double =
      // The arity check is passed to checkArgument as a predicate on the whole argument list; each
      // element is then cast to Double.
      checkArgument(args, { x: Seq[Any] => x.length == n })
        .map(_.asInstanceOf[Double])
        .min

    // This runs after the superclass constructor, so the name is built and checked before n is.
    require(n > 2)
  }

  class MaxN(n: Int) extends NumericFunctionExpr(Max.name + n, n) {
    override def applyToAny(args: Any*): Double =
      checkArgument(args, { x: Seq[Any] => x.length == n })
        .map(_.asInstanceOf[Double])
        .max

    require(n > 2)
  }

  class AvgN(n: Int) extends NumericFunctionExpr(Avg.name + n, n) {
    override def applyToAny(args: Any*): Double =
      checkArgument(args, { x: Seq[Any] => x.length == n })
        .map(_.asInstanceOf[Double])
        .sum / n

    require(n > 2)
  }

}
