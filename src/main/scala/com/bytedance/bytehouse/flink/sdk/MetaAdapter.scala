package com.bytedance.bytehouse.flink.sdk

object MetaAdapter {

  /**
   * One property known outside under `externalName` and inside under `internalName`.
   */
  final case class MappingEntry(externalName: String, internalName: String) {
    def fromExternalToInternal: (String, String) = externalName -> internalName
  }
}
