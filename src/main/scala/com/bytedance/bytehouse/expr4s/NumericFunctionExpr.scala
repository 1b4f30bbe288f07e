package com.bytedance.bytehouse.expr4s

/** A function of `numArgs` numbers whose value is a Double. */
abstract class NumericFunctionExpr(name: String, numArgs: Int) extends FunctionExpr(name, numArgs) {
  final override type ReturnType = Double
}
