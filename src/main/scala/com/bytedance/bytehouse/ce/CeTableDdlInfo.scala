package com.bytedance.bytehouse.ce

import com.bytedance.bytehouse.clickhouse.AbstractClickHouseTableDdlInfo

import java.util.Optional

/**
 * DDL information of a ByteHouse CE table, which may declare a UNIQUE KEY.
 *
 * @param ddl CREATE TABLE DDL statement
 */
final class CeTableDdlInfo(ddl: String) extends AbstractClickHouseTableDdlInfo(ddl) {

  /** UNIQUE KEY clause, e.g. UNIQUE KEY (id, name); empty if the table has none */
  @transient lazy val optionalClauseUniqueKey: Optional[String] =
    AbstractClickHouseTableDdlInfo.toOptional(
      CeTableDdlInfo.uniqueKeyClausePattern.findFirstIn(allClauses).orNull)
}

object CeTableDdlInfo {
  /** The clause runs up to the next clause keyword or the end */
  val uniqueKeyClausePattern =
    ("(?i)\\bUNIQUE\\s+KEY\\s+.+?(?=\\s+(?:PARTITION\\s+BY|ORDER\\s+BY|PRIMARY\\s+KEY|SAMPLE\\s+BY|" +
      "CLUSTER\\s+BY|TTL|SETTINGS|COMMENT)\\b|$)").r
}
