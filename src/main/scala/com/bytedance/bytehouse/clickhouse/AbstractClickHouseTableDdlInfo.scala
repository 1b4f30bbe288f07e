package com.bytedance.bytehouse.clickhouse

import java.util.Optional

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.commons._
import java.util

import scala.collection.JavaConverters._

/**
 * ClickHouse table DDL information.
 *
 * @param ddl CREATE TABLE DDL statement
 */
abstract class AbstractClickHouseTableDdlInfo(ddl: String) {
  /** CREATE TABLE DDL statement compressed into single line */
  final val singleLineDdl: String = ClickHouseSqlUtils.compact(ddl)

  final override def toString: String = singleLineDdl

  override def hashCode: Int = singleLineDdl.hashCode

  /**
   * Equality and hashCode both use singleLineDdl, so they stay consistent.
   */
  override def equals(obj: scala.Any): Boolean = obj match {
    case r: AbstractClickHouseTableDdlInfo => this.singleLineDdl == r.singleLineDdl
    case _ => false
  }

  /** Extracted clauses of table schema */
  @transient final lazy val allClauses: String = {
    AbstractClickHouseTableDdlInfo.allClausesPattern
      .findFirstMatchIn(singleLineDdl) match {
      case Some(m) => m.group(1)
      case None => throw new IllegalArgumentException("Failed to extract clauses of DDL: " + singleLineDdl)
    }
  }

  // ---------------------------------------------------------------------------------------------------------
  // ENGINE clause: ENGINE = engine(engine_parameters)
  // ---------------------------------------------------------------------------------------------------------
  /**
   * ENGINE clause, ENGINE expression which might contains parameters (e.g. Distributed(cluster, db, tbl, rand())),
   * engine name (e.g. Distributed) and raw literal of engine parameters
   */
  @transient final lazy val (clauseEngine: String, exprEngine: String, engineName: String,
  engineParametersLiteral: String) =
    AbstractClickHouseTableDdlInfo.engineClausePattern.findFirstMatchIn(allClauses) match {
      // Group 3 is null when the engine has no parentheses, so it becomes "". It ends at the ')'
      // followed by the next clause or the end.
      case Some(m) => (m.group(0), m.group(1), m.group(2), Option(m.group(3)).getOrElse(""))
      case None => throw new IllegalArgumentException(
        "Failed to parse the ENGINE clause " +
          "from the extracted table clauses: " + allClauses)
    }

  /** Engine parameters if any */
  @transient final lazy val engineParameters: Array[String] =
    // An empty parameter literal still splits into one empty string, so an engine without
    // parameters gives Array("") rather than an empty array.
    ClickHouseSqlUtils.splitTopLevel(engineParametersLiteral)
      .map(_.removeQuotesIfExists)

  // ---------------------------------------------------------------------------------------------------------
  // SETTINGS clause: SETTINGS key1=value1, key2=value2, ... keyN=valueN
  // ---------------------------------------------------------------------------------------------------------
  /**
   * SETTINGS clause and settings expression which might contains key-value pairs,
   * e.g. key1=value1, key2=value2, ... keyN=valueN; both empty if there is no SETTINGS clause
   */
  @transient final lazy val (clauseSettings: String, exprSettings: String) =
    AbstractClickHouseTableDdlInfo.settingsClausePattern.findFirstMatchIn(allClauses) match {
      case Some(m) => (m.group(0), m.group(1))
      case None => ("", "")
    }

  /** SETTINGS clause in Java Optional[String] type */
  @transient final lazy val optionalClauseSettings: Optional[String] =
    AbstractClickHouseTableDdlInfo.toOptional(clauseSettings)

  /** Settings expression in Java Optional[String] type */
  @transient final lazy val optionalExprSettings: Optional[String] =
    AbstractClickHouseTableDdlInfo.toOptional(exprSettings)

  /** Pairs of settings */
  @transient final lazy val settings: util.Map[String, String] =
    RegexUtils.matchCommaNotWithSingleQuote
      .split(exprSettings).filter(_.nonEmpty).map(s => {
      val tokens = RegexUtils.matchEqualSignNotWithSingleQuote.split(s)
      // Each entry must hold exactly one unquoted '=', otherwise IllegalArgumentException; for a
      // repeated key, toMap keeps the last value.
      require(tokens.length == 2, "Invalid setting: " + s)
      (tokens(0) -> tokens(1).removeQuotesIfExists)
    }).toMap
      .asJava

  /** Keys of settings, e.g. [key1, key2, ..., keyN] */
  @transient final lazy val settingKeys: Array[String] = {
    // Keys come from the map, so their order need not follow the DDL.
    settings.asScala.keys.toArray
  }

  // ---------------------------------------------------------------------------------------------------------
}

object AbstractClickHouseTableDdlInfo {
  /**
   * Null and "" both map to Optional.empty.
   */
  def toOptional(s: String): Optional[String] = Option(s).filter(_.nonEmpty).asJava

  /**
   * Null or empty gives Optional.empty; otherwise elements are comma-joined, e.g. [a, b] gives
   * "a,b".
   */
  def toOptional[T](arr: Array[T]): Optional[String] = Option(arr).filter(_.nonEmpty).map(_.mkString(",")).asJava

  /**
   * Group 1 starts at ENGINE after the closing parenthesis of the columns; a trailing COMMENT
   * '...' and semicolon stay outside it.
   */
  val allClausesPattern = "(?i)\\)\\s*(ENGINE\\s+(?:[^';]+|'.*')+)(?:\\s+COMMENT\\s+'.*')?;?$".r

  /**
   * Only the ENGINE keyword is case-insensitive; the engine name is captured as written.
   */
  val engineClausePattern = ("\\b(?i)ENGINE(?-i)\\s*=\\s*((\\w+)\\b(?:\\((.*?)\\)(?=\\s+(?i:PARTITION|ORDER|PRIMARY|SAMPLE|" +
    "UNIQUE|CLUSTER|TTL|SETTINGS|COMMENT)\\b|\\s*$))?)").r

  val settingsClausePattern = "(?i)\\bSETTINGS(?-i)\\s+(\\w+\\s*=\\s*(?:\\d+|'[^']*')(?:\\s*,\\s*\\w+\\s*=\\s*(?:\\d+|'[^']*'))*)".r
}
