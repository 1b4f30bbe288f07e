package com.bytedance.bytehouse.shard

import com.bytedance.bytehouse.commons.net.SchemedNetAddress

/** A way of finding the address of each shard of a cluster. */
trait ShardDiscoveryLike extends Serializable {
  def lookUp(): Seq[SchemedNetAddress]
}
