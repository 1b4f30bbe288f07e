package com.bytedance.bytehouse.commons.net

/**
 * An address with its scheme, optionally reached through a gateway.
 *
 * @param gatewayAddress the proxy that forwards to `address`, if any
 */
final case class SchemedNetAddress(
  scheme: String,
  address: NetAddress,
  gatewayAddress: Option[NetAddress] = None
) {

  /** The gateway under the same scheme. */
  def schemedProxy: Option[SchemedNetAddress] = gatewayAddress.map(SchemedNetAddress(scheme, _))

  override def toString: String = address.toUrl(scheme) + gatewayAddress.fold("")(g => s" via $g")

}
