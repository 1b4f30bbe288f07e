package com.bytedance.bytehouse.flink.sdk

import com.bytedance.bytehouse.flink.sdk.MetaAdapter.MappingEntry
import org.apache.flink.configuration.ConfigOption

object FlinkMetaAdapter {

  /**
   * Maps an external property name onto the key of a Flink option.
   */
  def mapping(externalName: String, option: ConfigOption[_]): MappingEntry =
    MappingEntry(externalName, option.key())
}
