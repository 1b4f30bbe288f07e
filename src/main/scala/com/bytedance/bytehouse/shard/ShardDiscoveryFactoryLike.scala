package com.bytedance.bytehouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress
import org.apache.logging.log4j.{Level, LogManager}

/** Looks the shard addresses up through the discovery strategy that its config names. */
trait ShardDiscoveryFactoryLike extends Serializable {
  @transient private lazy val log = LogManager.getLogger(getClass)

  /** The level the retrieved addresses are logged at. */
  val logLevel: Level

  protected def strategy: ShardDiscoveryLike

  def retrieveUrls(): Seq[SchemedNetAddress] = {
    val urls = strategy.lookUp()
    log.log(logLevel, s"Shard URLs retrieved (${urls.size}): ${urls.mkString(", ")}")
    urls
  }
}
