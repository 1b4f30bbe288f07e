/*
 * Checks the CE DDL readers and the shard address mapping. A `UNIQUE KEY` clause and an `INTO n
 * BUCKETS` count are picked out of the `CREATE` text. Addresses are remapped first by an exact
 * host:port entry, then by a host-only entry.
 */
package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.commons.net.NetAddress
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.util.Optional

class CeTableDdlInfoTest {
  private val uniqueDdl =
    """CREATE TABLE db.orders_local (`id` UInt64, `region` String, `price` Float64)
      |ENGINE = HaUniqueMergeTree('/clickhouse/db/orders/{shard}', '{replica}')
      |ORDER BY id UNIQUE KEY (id, region) SETTINGS index_granularity = 8192""".stripMargin

  private val distributedDdl =
    "CREATE TABLE db.orders (`id` UInt64) ENGINE = Distributed('c1', 'db', 'orders_local', cityHash64(id)) CLUSTER BY id INTO 8 BUCKETS"

  @Test
  def readsUniqueKeyAndBuckets(): Unit = {
    // The clause is returned as written, including its parenthesised column list.
    assertEquals(Optional.of("UNIQUE KEY (id, region)"), new CeTableDdlInfo(uniqueDdl).optionalClauseUniqueKey)
    assertFalse(new CeTableDdlInfo(distributedDdl).optionalClauseUniqueKey.isPresent)
    assertEquals(8, new CeDistributedTableDdlInfo(distributedDdl).numBuckets)
    // A DDL with no bucket clause reports -1 buckets rather than failing.
    assertEquals(-1, new CeDistributedTableDdlInfo(uniqueDdl).numBuckets)
  }

  @Test
  def mapsAddressByHostPortThenHost(): Unit = {
    val mapping = Map("10.0.0.1:9000" -> "127.0.0.1:19000", "10.0.0.1" -> "127.0.0.2")
    assertEquals(NetAddress("127.0.0.1", 19000), ClickHouseOpsUtils.transformNetAddress(NetAddress("10.0.0.1", 9000), mapping))
    assertEquals(NetAddress("127.0.0.2", 8123), ClickHouseOpsUtils.transformNetAddress(NetAddress("10.0.0.1", 8123), mapping))
    // A host with no entry at all comes back unchanged.
    assertEquals(NetAddress("10.0.0.3", 8123), ClickHouseOpsUtils.transformNetAddress(NetAddress("10.0.0.3", 8123), mapping))
  }
}
