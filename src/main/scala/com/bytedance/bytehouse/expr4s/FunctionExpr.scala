/*
 * Abstract base for named functions that evaluate untyped arguments through applyToAny;
 * construction fails unless the name looks like an identifier.
 */
package com.bytedance.bytehouse.expr4s

abstract class FunctionExpr(val name: String, val numArgs: Int = 1) {
  import FunctionExpr._

  type ReturnType

  require(isValidFunctionName(name), s"Invalid function name: $name")

  def applyToAny(args: Any*): ReturnType
}

object FunctionExpr {

  private def isValidFunctionName(name: String): Boolean =
    // The name is trimmed before checking, so " max " passes; null, blank or digit-first names
    // fail.
    Option(name).map(_.trim).filter(_.nonEmpty).filter {
      s =>
        s.head.isLetter || s.head == '_'
    }.exists(_.tail.forall(x => x.isLetterOrDigit || x == '_'))
}
