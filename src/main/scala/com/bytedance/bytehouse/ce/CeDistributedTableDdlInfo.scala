package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo

/**
 * DDL information of a ByteHouse CE distributed table, which may be bucketed by a
 * CLUSTER BY expr INTO n BUCKETS clause.
 *
 * @param ddl CREATE TABLE DDL statement
 */
final class CeDistributedTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl) {

  /** Number of buckets, -1 if the table is not bucketed */
  @transient lazy val numBuckets: Int =
    CeDistributedTableDdlInfo.bucketsClausePattern.findFirstMatchIn(allClauses)
      .map(_.group(1).toInt)
      .getOrElse(-1)
}

object CeDistributedTableDdlInfo {
  val bucketsClausePattern = "(?i)\\bCLUSTER\\s+BY\\s+.+?\\s+INTO\\s+(\\d+)\\s+BUCKETS\\b".r
}
