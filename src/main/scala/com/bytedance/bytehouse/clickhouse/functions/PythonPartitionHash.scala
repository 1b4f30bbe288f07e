package com.bytedance.bytehouse.clickhouse.functions
import com.bytedance.bytehouse.expr4s.FunctionExpr

/** PythonPartition hash function. */
class PythonPartitionHash(numArgs: Int) extends FunctionExpr("pythonpartition", numArgs) {
  override type ReturnType = Long

  /** Calculate PythonPartition of given values.
    */
  override def applyToAny(args: Any*): Long = {
    // The arity must match exactly, even though only the first two arguments are read.
    require(
      args.length == numArgs,
      s"Illegal number of arguments for '$name': [Expected] ${numArgs}', [Actual] ${args.length}"
    )
    // The second argument is parsed as a Double and truncated, so "3.9" becomes 3. Non-numeric
    // text throws NumberFormatException.
    com.bytedance.bytehouse.PythonPartition.pythonpartition(args(0).toString, args(1).toString.toDouble.toLong)
  }
}

/** Default variant of PythonPartition that takes two arguments. */
object PythonPartitionHash extends PythonPartitionHash(2)
