package com.bytedance.bytehouse

import scala.concurrent.duration.FiniteDuration

package object commons {

  /**
   * `scala.util.Using`, importable as `commons.Using`.
   */
  val Using: scala.util.Using.type = scala.util.Using

  implicit final class StringOps(private val s: String) extends AnyVal {

    /** True when the string is not null and holds a non-whitespace character. */
    def nonBlank: Boolean = s != null && !s.isBlank

    /** SQL string literal: `it's` gives `'it\'s'`. */
    def singleQuoted: String = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"

    /** SQL identifier: `a` gives `` `a` ``. */
    def backQuoted: String = "`" + s.replace("\\", "\\\\").replace("`", "\\`") + "`"

    /** Replaces the last occurrence of `target`; the string is unchanged if there is none. */
    def replaceLast(target: String, replacement: String): String = s.lastIndexOf(target) match {
      case -1 => s
      case i  => s.substring(0, i) + replacement + s.substring(i + target.length)
    }

    /** The string if `cond` holds, else "". */
    def onCondition(cond: Boolean): String = if (cond) s else ""
  }

  implicit final class JavaDurationOps(private val d: java.time.Duration) extends AnyVal {
    def asScala: FiniteDuration = scala.jdk.javaapi.DurationConverters.toScala(d)
  }

}
