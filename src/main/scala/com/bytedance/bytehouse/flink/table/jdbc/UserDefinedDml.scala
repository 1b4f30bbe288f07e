package com.bytedance.bytehouse.flink.table.jdbc

/**
 * A DML statement given by the user, written with `?` parameters for the row's fields in order,
 * that a sink runs instead of the statement it would generate.
 */
final case class UserDefinedDml(sql: String)
