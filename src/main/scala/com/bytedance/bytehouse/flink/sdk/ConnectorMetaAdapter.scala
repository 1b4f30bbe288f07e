package com.bytedance.bytehouse.flink.sdk

/**
 * Describes a connector to the outside: its name, the name of this instance of it, and how the
 * external property names map onto the connector's option keys.
 */
abstract class ConnectorMetaAdapter(val name: String) extends Serializable {

  /**
   * The connector's own name unless a subclass names another instance of it.
   */
  val instanceName: String = name

  /**
   * External property name to option key.
   */
  def propNameAdapter: Map[String, String]
}
