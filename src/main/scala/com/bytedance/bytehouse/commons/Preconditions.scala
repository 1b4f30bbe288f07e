package com.bytedance.bytehouse.commons

object Preconditions {

  /**
   * @return `value` if `predicate` holds for it
   * @throws IllegalArgumentException otherwise
   */
  def checkArgument[T](value: T, predicate: T => Boolean): T = {
    require(predicate(value), s"Invalid argument: $value")
    value
  }

  /**
   * @return `s` if it is not null and not blank
   * @throws IllegalArgumentException otherwise
   */
  def checkNonBlank(s: String): String = {
    require(s.nonBlank, s"Blank argument: [${Option(s).map(_.singleQuoted).orNull}]")
    s
  }

}
