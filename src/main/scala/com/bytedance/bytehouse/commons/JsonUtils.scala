package com.bytedance.bytehouse.commons

import scala.reflect.ClassTag
import scala.util.Try

import shaded.bytehouse.com.fasterxml.jackson.databind.{DeserializationFeature, Module, ObjectMapper}

object JsonUtils {

  /**
   * The relocated jackson-module-scala cannot be compiled against from Scala, so its
   * DefaultScalaModule is looked up by class name.
   */
  private lazy val mapper: ObjectMapper = new ObjectMapper()
    .registerModule(
      Class.forName("shaded.bytehouse.com.fasterxml.jackson.module.scala.DefaultScalaModule$")
        .getField("MODULE$").get(null).asInstanceOf[Module])
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  object Implicits {
    implicit final class Unmarshallable(private val s: String) extends AnyVal {
      /**
       * Parses the JSON into a `T`; case class fields take their names from `@JsonProperty`, and
       * keys that `T` does not name are ignored.
       */
      def unmarshalledAs[T](implicit tag: ClassTag[T]): Try[T] =
        Try(mapper.readValue(s, tag.runtimeClass.asInstanceOf[Class[T]]))
    }
  }

}
