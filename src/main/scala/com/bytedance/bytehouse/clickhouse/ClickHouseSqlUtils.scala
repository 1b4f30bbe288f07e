package com.bytedance.bytehouse.clickhouse

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.{SettingsClauseSetting, WhereClauseSetting}
import com.bytedance.bytehouse.commons.StringOps

import scala.collection.mutable.ArrayBuffer

/**
 * SQL texts of ClickHouse statements, and readings of a CREATE TABLE DDL. Identifiers are
 * back-quoted. Statements that are prepared take their row values and keys as `?` parameters;
 * statements run as they are carry their values as quoted literals.
 */
object ClickHouseSqlUtils {

  /** Column names and the `?` placeholders of an INSERT, e.g. ("`a`, `b`", "?, ?") */
  final case class PreparedColumnNames(columns: String, placeholders: String)

  /** The DDL in one line: runs of whitespace become one space, with none at either end */
  def compact(ddl: String): String = ddl.trim.replaceAll("\\s+", " ")

  /** e.g. SHOW CREATE TABLE `db`.`t` */
  def sqlShowCreateTable(database: String, tableName: String): String =
    s"SHOW CREATE TABLE ${database.backQuoted}.${tableName.backQuoted}"

  /** The number of shards of a cluster, e.g. SELECT count(DISTINCT `shard_num`) FROM `system`.`clusters` WHERE `cluster` = 'c1' */
  def sqlCountDistinctShards(clusterName: String): String =
    s"SELECT count(DISTINCT ${"shard_num".backQuoted}) FROM ${"system".backQuoted}.${"clusters".backQuoted}" +
      s" WHERE ${"cluster".backQuoted} = ${clusterName.singleQuoted}"

  /** The 1-based position of a column in its table, in a column named `position` */
  def sqlGetColumnIndex(database: String, tableName: String, columnName: String): String =
    sqlSelect("position")("system", "columns", WhereClauseSetting(
      Seq("database" -> database, "table" -> tableName, "name" -> columnName)
        .map { case (col, value) => s"${col.backQuoted} = ${value.singleQuoted}" }
        .mkString(" AND ")))

  /**
   * One split of a table scan: the rows [startOffset, startOffset + splitSize) in `orderBy` order.
   *
   * @param orderBy         ORDER BY expression, e.g. "id" or "id, ts"
   * @param filterCondition SQL condition the rows must meet, if any
   */
  def sqlScanTable(tableName: String, orderBy: String, filterCondition: Option[String],
                   startOffset: Long, splitSize: Long): String =
    s"SELECT * FROM ${tableName.backQuoted}${whereClauseOf(filterCondition)} ORDER BY $orderBy LIMIT $splitSize OFFSET $startOffset"

  /** e.g. SELECT count() FROM `t` WHERE (id > 1) */
  def sqlGetTableRecordCount(tableName: String, filterCondition: Option[String]): String =
    s"SELECT count() FROM ${tableName.backQuoted}${whereClauseOf(filterCondition)}"

  private def whereClauseOf(filterCondition: Option[String]): String =
    filterCondition.filter(_.nonBlank).map(c => WhereClauseSetting(s"($c)").toSqlString).getOrElse("")

  /**
   * A prepared INSERT in OSS ClickHouse syntax, e.g. INSERT INTO `t` (`a`, `b`) SETTINGS log_queries = 1 VALUES (?, ?)
   */
  def sqlInsertWithSettings(tableName: String, fieldNames: Array[String],
                            settings: Seq[ClickHouseSetting[_]]): String =
    sqlInsert(tableName, fieldNames, quoteIdentifier = true, settings)

  /** A prepared INSERT of the given columns, the settings before VALUES */
  private[clickhouse] def sqlInsert(tableName: String, columnNames: Seq[String], quoteIdentifier: Boolean,
                                    settings: Seq[ClickHouseSetting[_]]): String = {
    require(tableName.nonBlank, "Blank table name")
    require(columnNames.nonEmpty && columnNames.forall(_.nonBlank), s"Invalid column names: ${columnNames.mkString(", ")}")
    val quote: String => String = if (quoteIdentifier) _.backQuoted else identity
    val columns = columnNames.map(quote).mkString(", ")
    val placeholders = columnNames.map(_ => "?").mkString(", ")
    s"INSERT INTO ${quote(tableName)} ($columns)${SettingsClauseSetting.of(settings).toSqlString} VALUES ($placeholders)"
  }

  def prepareSqlColumnName(fieldNames: Array[String]): PreparedColumnNames =
    PreparedColumnNames(fieldNames.map(_.backQuoted).mkString(", "), fieldNames.map(_ => "?").mkString(", "))

  /**
   * A prepared lookup, the key values as parameters in `keyNames` order, e.g.
   * SELECT `a`, `b` FROM `t` WHERE `a` = ? SETTINGS max_threads = 1
   */
  def sqlLookupWithSettings(tableName: String, fieldNames: Array[String], keyNames: Array[String],
                            settings: SettingsClauseSetting): String = {
    require(keyNames.nonEmpty, "Missing lookup keys")
    val where = WhereClauseSetting(keyNames.map(k => s"${k.backQuoted} = ?").mkString(" AND "))
    s"SELECT ${fieldNames.map(_.backQuoted).mkString(", ")} FROM ${tableName.backQuoted}${where.toSqlString}${settings.toSqlString}"
  }

  /**
   * e.g. SELECT * FROM `system`.`clusters` WHERE `cluster` = 'c1'
   *
   * @param columnNames columns to select; all when none is given
   */
  def sqlSelect(columnNames: String*)(database: String, tableName: String, where: WhereClauseSetting): String = {
    val columns = if (columnNames.isEmpty) "*" else columnNames.map(_.backQuoted).mkString(", ")
    s"SELECT $columns FROM ${database.backQuoted}.${tableName.backQuoted}${where.toSqlString}"
  }

  // ---------------------------------------------------------------------------------------------------------
  // Readings of a CREATE TABLE DDL
  // ---------------------------------------------------------------------------------------------------------
  /**
   * Sharding expression of a Distributed table, its engine's fourth parameter, e.g.
   * cityHash64(bitAnd(event_id, 15)) for ENGINE = Distributed(cluster, db, table, cityHash64(bitAnd(event_id, 15))).
   * None for another engine or a Distributed engine without it.
   */
  def resolvedShardingExpression(ddl: String): Option[String] = {
    val ddlInfo = new AbstractClickHouseTableDdlInfo(ddl) {}
    if (ddlInfo.engineName == "Distributed") ddlInfo.engineParameters.lift(3).filter(_.nonEmpty) else None
  }

  /**
   * Columns the sharding expression reads, comma-joined, e.g. event_id for cityHash64(bitAnd(event_id, 15));
   * None when it reads none (e.g. rand()).
   */
  def resolvedShardingKey(ddl: String): Option[String] =
    resolvedShardingExpression(ddl)
      .map(expr => columnReferencePattern.findAllMatchIn(quotedStringPattern.replaceAllIn(expr, "''"))
        .map(m => Option(m.group(1)).getOrElse(m.group(2))).toSeq.distinct.mkString(","))
      .filter(_.nonEmpty)

  /** The value of the table setting common_table_mode, if the DDL sets it */
  def captureCommonTableMode(ddl: String): Option[Int] =
    commonTableModePattern.findFirstMatchIn(ddl).map(_.group(1).toInt)

  /**
   * Splits a parameter list at its top-level commas: those outside parentheses, brackets and
   * quotes. Each part is trimmed; "" gives Array("").
   */
  private[clickhouse] def splitTopLevel(literal: String): Array[String] = {
    val parts = ArrayBuffer.empty[String]
    val current = new StringBuilder
    var depth = 0
    var quote: Option[Char] = None
    var escaped = false
    literal.foreach { c =>
      quote match {
        case Some(q) =>
          if (escaped) escaped = false
          else if (c == '\\') escaped = true
          else if (c == q) quote = None
        case None => c match {
          case '\'' | '`' | '"' => quote = Some(c)
          case '(' | '[' => depth += 1
          case ')' | ']' => depth -= 1
          case _ =>
        }
      }
      if (c == ',' && quote.isEmpty && depth == 0) {
        parts += current.toString.trim
        current.clear()
      } else current += c
    }
    (parts += current.toString.trim).toArray
  }

  /** A back-quoted name (group 1) or a bare name not followed by '(' (group 2), i.e. not a function */
  private val columnReferencePattern = "`([^`]+)`|\\b([A-Za-z_]\\w*)\\b(?!\\s*\\()".r

  private val quotedStringPattern = "'(?:[^'\\\\]|\\\\.)*'".r

  private val commonTableModePattern = "(?i)\\bcommon_table_mode\\s*=\\s*'?(\\d+)'?".r
}
