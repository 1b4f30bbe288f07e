package com.bytedance.bytehouse.clickhouse

/**
 * Clauses that the SQL builders of [[ClickHouseSqlUtils]] append to a statement.
 */
object ClickHouseSqlClauseUtils {

  /**
   * The settings of a SETTINGS clause, in order. Serializable, since lookup functions keep it.
   */
  final case class SettingsClauseSetting(settings: Seq[ClickHouseSetting[_]]) {

    /**
     * Both sides' settings; a setting of `other` replaces the one of the same name here, e.g.
     * `log_queries = 0, max_threads = 1` ++ `max_threads = 4` gives `log_queries = 0, max_threads = 4`.
     */
    def ++(other: SettingsClauseSetting): SettingsClauseSetting = {
      val overridden = other.settings.map(_.name).toSet
      SettingsClauseSetting(settings.filterNot(s => overridden(s.name)) ++ other.settings)
    }

    /** ` SETTINGS a = 1, b = 0` (with a leading space), or "" when there is no setting */
    def toSqlString: String =
      if (settings.isEmpty) "" else settings.map(_.toSqlString).mkString(" SETTINGS ", ", ", "")
  }

  object SettingsClauseSetting {
    val Nil: SettingsClauseSetting = SettingsClauseSetting(Seq.empty)

    def of(settings: Seq[ClickHouseSetting[_]]): SettingsClauseSetting = SettingsClauseSetting(settings)
  }

  /**
   * The condition of a WHERE clause, an SQL expression written as it is.
   *
   * @param expr e.g. `cluster` = 'c1'
   */
  final case class WhereClauseSetting(expr: String) {
    /** ` WHERE expr` (with a leading space) */
    def toSqlString: String = s" WHERE $expr"
  }

  /**
   * Column names that the clauses of a CREATE TABLE statement name (e.g. "ORDER BY" -> Seq("id")).
   */
  final case class CreateTableClauseSettings(columnNamesByClause: Map[String, Seq[String]]) {

    /** Keeps only the given column names in each clause, and drops a clause left without any. */
    def filterColumnNames(names: Array[String]): CreateTableClauseSettings =
      CreateTableClauseSettings(columnNamesByClause
        .map { case (clause, columns) => clause -> columns.filter(names.contains) }
        .filter { case (_, columns) => columns.nonEmpty })
  }

  object CreateTableClauseSettings {
    /** No clause names any column */
    val default: CreateTableClauseSettings = CreateTableClauseSettings(Map.empty[String, Seq[String]])
  }
}
