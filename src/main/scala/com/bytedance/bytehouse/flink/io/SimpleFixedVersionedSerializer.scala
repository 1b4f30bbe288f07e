package com.bytedance.bytehouse.flink.io

import java.io.IOException

import org.apache.flink.core.io.SimpleVersionedSerializer

/**
 * A serializer that writes one version only and refuses to read any other.
 */
trait SimpleFixedVersionedSerializer[T] extends SimpleVersionedSerializer[T] {

  val fixedVersion: Int

  override def getVersion: Int = fixedVersion

  protected def deserialize(serialized: Array[Byte]): T

  override def deserialize(version: Int, serialized: Array[Byte]): T = {
    if (version != fixedVersion) {
      throw new IOException(s"Unsupported serialization version: $version, expected $fixedVersion")
    }
    deserialize(serialized)
  }
}
