package com.bytedance.bytehouse.commons.net

/**
 * A host and a port; its string form is `host:port`.
 */
final case class NetAddress(host: String, port: Int) {

  /** e.g. `http://host:port` */
  def toUrl(scheme: String): String = s"$scheme://$this"

  def schemedBy(scheme: String): SchemedNetAddress = SchemedNetAddress(scheme, this)

  override def toString: String = s"$host:$port"

}
