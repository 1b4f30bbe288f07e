package com.bytedance.bytehouse.commons

import scala.util.matching.Regex

object RegexUtils {

  /** A comma, with the spaces around it, that is outside single quotes: splits `a, 'b,c'` into `a` and `'b,c'`. */
  val matchCommaNotWithSingleQuote: Regex = "\\s*,\\s*(?=(?:[^']*'[^']*')*[^']*$)".r

  /** An equal sign, with the spaces around it, that is outside single quotes. */
  val matchEqualSignNotWithSingleQuote: Regex = "\\s*=\\s*(?=(?:[^']*'[^']*')*[^']*$)".r

}
