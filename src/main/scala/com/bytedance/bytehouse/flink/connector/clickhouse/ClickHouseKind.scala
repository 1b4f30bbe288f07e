/*
 * Tells which server kind a name denotes by case-insensitive word-bounded regex matching, trying
 * ByteHouse CE before plain ClickHouse.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse

import com.bytedance.bytehouse.commons.Implicits.RegexOps

import scala.util.matching.Regex

sealed abstract class ClickHouseKind(val name: String) extends Product with Serializable {
    protected val pattern: Regex

    /**
     * Returning an Option lets kinds chain with orElse.
     */
    final def apply(s: String): Option[ClickHouseKind] = {
        if (pattern.matches(s)) Some(this) else None
    }
}

object ClickHouseKind extends Serializable {
    def forName(name: String): Option[ClickHouseKind] = {
        // For example, "ByteHouse_CE" gives ByteHouseCe, "CLICKHOUSE" gives ClickHouse, and a name
        // matching neither gives None.
        ByteHouseCe(name) orElse ClickHouse(name)
    }

    case object ByteHouseCe extends ClickHouseKind("bytehouse-ce") {
        /**
         * Accepts a space, underscore or hyphen between ByteHouse and CE.
         */
        override val pattern: Regex = "(?i)\\bByteHouse[ _-]CE\\b".r
    }

    case object ClickHouse extends ClickHouseKind("clickhouse") {
        override val pattern: Regex = "(?i)\\bClickHouse\\b".r
    }
}
