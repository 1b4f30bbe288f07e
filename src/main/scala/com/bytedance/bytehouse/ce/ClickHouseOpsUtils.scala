package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.commons.net.NetAddress

object ClickHouseOpsUtils {

  /**
   * Rewrites an address through a mapping whose keys are `host:port` or `host` (the former tried
   * first) and whose values are `host:port` or `host` (keeping the port). An address without a key
   * stays as it is. E.g. with Map("10.0.0.1" -> "127.0.0.1:18123"), 10.0.0.1:8123 becomes 127.0.0.1:18123.
   */
  def transformNetAddress(address: NetAddress, addressMapping: Map[String, String]): NetAddress =
    addressMapping.get(s"${address.host}:${address.port}")
      .orElse(addressMapping.get(address.host))
      .map(_.trim)
      .map { mapped =>
        mapped.lastIndexOf(':') match {
          case -1 => new NetAddress(mapped, address.port)
          case i => new NetAddress(mapped.substring(0, i), mapped.substring(i + 1).toInt)
        }
      }
      .getOrElse(address)
}
