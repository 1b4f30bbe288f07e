package com.bytedance.bytehouse.commons

import java.nio.charset.StandardCharsets.UTF_8

import scala.util.Try

import io.circe.{Decoder, Encoder}

/**
 * Objects to and from UTF-8 JSON bytes with circe codecs.
 */
object CirceSerdeUtils {

  def serialize[T: Encoder](obj: T): Array[Byte] = Encoder[T].apply(obj).noSpaces.getBytes(UTF_8)

  implicit final class DeserializationOps(private val bytes: Array[Byte]) extends AnyVal {
    def deserializedAs[T: Decoder]: Try[T] = io.circe.parser.decode[T](new String(bytes, UTF_8)).toTry
  }

}
