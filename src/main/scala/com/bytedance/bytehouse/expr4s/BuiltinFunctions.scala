package com.bytedance.bytehouse.expr4s

/** Names of the built-in functions that the parameterized functions are named after. */
object BuiltinFunctions {

  sealed abstract class BuiltinFunction(val name: String)

  case object Min extends BuiltinFunction("min")

  case object Max extends BuiltinFunction("max")

  case object Avg extends BuiltinFunction("avg")
}
