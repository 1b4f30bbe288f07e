/*
 * Writes values into a string map as trimmed toString text; null values, None or null options, and
 * blank results leave the map unchanged.
 */
package com.bytedance.bytehouse.commons

object PropsUtils {

  def putIfPresent[E](props: java.util.Map[String, String], key: String, opt: Option[E]): Unit = {
    Option(opt).flatten.foreach { x =>
      putIfNonBlank(props, key, x)
    }
  }

  def putIfNonBlank[E](props: java.util.Map[String, String], key: String, value: E): Unit = {
    Option(value)
      .map(_.toString.trim)
      .filterNot(_.isEmpty)
      .foreach { x =>
        props.put(key, x)
      }
  }

}
