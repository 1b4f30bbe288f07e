package com.bytedance.bytehouse.flink.connector.clickhouse.source.reader

import com.clickhouse.data.ClickHouseRecord

/**
 * A record read from a split, kept after its response is closed.
 */
final class RichClickHouseRecord(val record: ClickHouseRecord)
