package com.bytedance.bytehouse.flink.configuration

import org.apache.flink.configuration.{ConfigOption, ConfigOptions}
import org.apache.flink.configuration.ConfigOptions.TypedConfigOptionBuilder

import scala.concurrent.duration.FiniteDuration
import scala.jdk.DurationConverters._

/**
 * Builds Flink [[ConfigOption]]s from Scala values: `None` as default gives an option without a
 * default value, `None` as description leaves Flink's empty description.
 */
object ConfigOptionUtils {

  def stringOption(key: String, default: Option[String], description: Option[String]): ConfigOption[String] =
    build(ConfigOptions.key(key).stringType(), default, description)

  def intOption(key: String, default: Option[Int], description: Option[String]): ConfigOption[Integer] =
    build(ConfigOptions.key(key).intType(), default.map(Int.box), description)

  def longOption(key: String, default: Option[Long], description: Option[String]): ConfigOption[java.lang.Long] =
    build(ConfigOptions.key(key).longType(), default.map(Long.box), description)

  def booleanOption(key: String, default: Option[Boolean], description: Option[String]): ConfigOption[java.lang.Boolean] =
    build(ConfigOptions.key(key).booleanType(), default.map(Boolean.box), description)

  /**
   * Values are written as Flink writes durations, e.g. "30 s" or "500 ms".
   */
  def durationOption(key: String, default: Option[FiniteDuration], description: Option[String]): ConfigOption[java.time.Duration] =
    build(ConfigOptions.key(key).durationType(), default.map(_.toJava), description)

  /**
   * Values are written as Flink writes maps, e.g. "k1:v1,k2:v2".
   */
  def mapOption(key: String, description: Option[String]): ConfigOption[java.util.Map[String, String]] =
    build(ConfigOptions.key(key).mapType(), None, description)

  private def build[T](builder: TypedConfigOptionBuilder[T], default: Option[T], description: Option[String]): ConfigOption[T] = {
    val option = default.fold(builder.noDefaultValue())(builder.defaultValue)
    description.fold(option)(option.withDescription)
  }
}
