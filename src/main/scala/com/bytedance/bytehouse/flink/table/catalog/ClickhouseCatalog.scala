/*
 * A read-only Flink catalog over ClickHouse that holds one piece of state, the statement octopus,
 * which `open` creates and `close` drops; every lookup must therefore come between the two. Each
 * lookup goes through `query`, which binds string parameters in order, parses the rows and wraps
 * any failure in a CatalogException. `getTable` reads the column list in position order and maps
 * each type through the companion's `dataTypeOf`. It then attaches options that name the table, so
 * that the connector's factory can build the table's config from them. Partition, function and
 * view lookups answer empty or not found, and statistics are unknown.
 */
package com.bytedance.bytehouse.flink.table.catalog

import com.bytedance.bytehouse.commons.Using
import com.bytedance.bytehouse.flink.connector.clickhouse.{ClickHouseConfig, ClickHouseConfigOptions, ClickHouseDynamicTableFactory, ClickHouseKind}
import com.bytedance.bytehouse.flink.connector.clickhouse.jdbc.{ClickHouseJdbc, ClickHouseJdbcStatementOctopus}
import com.bytedance.bytehouse.flink.connector.clickhouse.shard.ClickHouseShardDiscovery
import com.bytedance.bytehouse.jdbc.LazyStatement
import com.bytedance.bytehouse.jdbc.ResultSetUtils._
import com.clickhouse.data.{ClickHouseColumn, ClickHouseDataType}
import org.apache.flink.configuration.Configuration
import org.apache.flink.table.api.{DataTypes, Schema}
import org.apache.flink.table.catalog._
import org.apache.flink.table.catalog.GenericInMemoryCatalogFactoryOptions.DEFAULT_DATABASE
import org.apache.flink.table.catalog.exceptions._
import org.apache.flink.table.catalog.stats.{CatalogColumnStatistics, CatalogTableStatistics}
import org.apache.flink.table.expressions.Expression
import org.apache.flink.table.types.DataType
import org.apache.logging.log4j.LogManager

import java.util
import java.util.Collections
import scala.collection.JavaConverters._

/**
 * A read-only catalog of a ClickHouse cluster. Databases, tables and their columns are read from
 * the server through shard discovery and the JDBC layer. Each table carries the catalog's options
 * plus its database and table, so reading and writing it goes through the connector's own table
 * factory (the catalog's `connector` option names it). Writes to the catalog itself fail, as in
 * Flink's other read-only catalogs.
 *
 * @param options the catalog's options: those of the connector, plus `type` and `default-database`
 */
class ClickhouseCatalog(name: String, defaultDatabase: String, options: util.Map[String, String])
  extends AbstractCatalog(name, defaultDatabase) {

  /**
   * Transient and lazy, so a deserialized catalog builds its logger again on first use instead of
   * carrying one.
   */
  @transient private lazy val log = LogManager.getLogger(getClass)

  /**
   * A parser of the `name` column, shared by every lookup that lists or tests names (SHOW
   * DATABASES and the system.databases and system.tables queries).
   */
  private val nameColumn = ValueStringParsers.SingleColumn("name")

  /** The connector's config of the catalog: its options in the default database, with no table. */
  private lazy val config: ClickHouseConfig = {
    // The `connector` option picks the ClickHouse kind. Because `config` is lazy, an unknown
    // connector name fails with IllegalArgumentException at the first use, which is `open`.
    val connector = options.get(ClickHouseConfigOptions.CONNECTOR.key)
    val kind = ClickHouseKind.forName(connector).getOrElse(throw new IllegalArgumentException(s"No ClickHouse kind of connector $connector"))
    // Built from the options of the default database with no table name, since the catalog itself
    // reads no single table.
    ClickHouseDynamicTableFactory.configOf(Configuration.fromMap(tableOptions(defaultDatabase, None)), kind)
  }

  /**
   * None before `open` and after `close`; `query` refuses to run while it is None.
   */
  private var statement: Option[ClickHouseJdbcStatementOctopus] = None

  override def open(): Unit = {
    val discovery = new ClickHouseShardDiscovery(config)
    // The shard discovery's URL lookup is passed as a function, not as a fixed list of URLs.
    statement = Some(new ClickHouseJdbcStatementOctopus(None, discovery.retrieveUrls _, ClickHouseJdbc.Config.by(config)))
  }

  override def close(): Unit = {
    // Resetting to None after closing means that a second `close` closes nothing.
    statement.foreach(_.close())
    statement = None
  }

  /** The rows that `sql` returns, with `params` bound in order, parsed by `parser`. */
  private def query[T](parser: ResultSetParser[T])(sql: String, params: String*): Seq[T] = {
    // Thrown outside the `try`, so this CatalogException is not wrapped a second time.
    val octopus = statement.getOrElse(throw new CatalogException(s"Catalog $getName is not open"))
    try {
      octopus.op(_ => (), { (stmt: LazyStatement) =>
        // A new PreparedStatement is made on the lent statement's connection. `Using.resource`
        // closes it and its ResultSet even when parsing fails, while the lent statement stays
        // open.
        Using.resource(stmt().getConnection.prepareStatement(sql)) { ps =>
          // JDBC parameters are 1-based: params ("db1", "t1") bind to positions 1 and 2, both as
          // strings.
          for ((p, i) <- params.zipWithIndex) ps.setString(i + 1, p)
          Using.resource(ps.executeQuery())(_.parsedBy(parser))
        }
      })
    } catch {
      // Any failure, parse errors included, becomes a CatalogException that names the SQL and
      // keeps the cause.
      case ex: Exception => throw new CatalogException(s"Failed to run [$sql] in catalog $getName", ex)
    }
  }

  /** The catalog's options without its own keys, plus the table's database and name. */
  private def tableOptions(database: String, table: Option[String]): util.Map[String, String] = {
    // Copied, so that the catalog's own options map is never changed.
    val result = new util.HashMap[String, String](options)
    // The catalog-only keys `type` and `default-database` are dropped, so a table's options hold
    // only connector options plus its database and table.
    result.remove(CommonCatalogOptions.CATALOG_TYPE.key)
    result.remove(DEFAULT_DATABASE.key)
    result.put(ClickHouseConfigOptions.DATABASE.key, database)
    table.foreach(result.put(ClickHouseConfigOptions.TABLE_NAME.key, _))
    result
  }

  // ------------------------------------------------------------------ databases

  override def listDatabases(): util.List[String] = query(nameColumn)("SHOW DATABASES").asJava

  override def getDatabase(databaseName: String): CatalogDatabase =
    // The database has no properties and a null comment.
    if (databaseExists(databaseName)) new CatalogDatabaseImpl(Collections.emptyMap(), null)
    else throw new DatabaseNotExistException(getName, databaseName)

  override def databaseExists(databaseName: String): Boolean =
    // Matches the database name exactly through a bound parameter; a missing database yields no
    // rows.
    query(nameColumn)("SELECT name FROM system.databases WHERE name = ?", databaseName).nonEmpty

  override def createDatabase(name: String, database: CatalogDatabase, ignoreIfExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def dropDatabase(name: String, ignoreIfNotExists: Boolean, cascade: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterDatabase(name: String, newDatabase: CatalogDatabase, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  // ------------------------------------------------------------------ tables

  override def listTables(databaseName: String): util.List[String] = {
    // Checked first, so that a missing database throws DatabaseNotExistException instead of
    // returning an empty list.
    if (!databaseExists(databaseName)) throw new DatabaseNotExistException(getName, databaseName)
    query(nameColumn)("SELECT name FROM system.tables WHERE database = ?", databaseName).asJava
  }

  /**
   * Views are never listed; every ClickHouse object is offered through `listTables`.
   */
  override def listViews(databaseName: String): util.List[String] = Collections.emptyList()

  override def getTable(tablePath: ObjectPath): CatalogBaseTable = {
    val (db, table) = (tablePath.getDatabaseName, tablePath.getObjectName)
    // Ordered by position, so the schema keeps the server's column order.
    val columns = query(KeyValueColumns("name" -> "type"))(
      "SELECT name, type FROM system.columns WHERE database = ? AND table = ? ORDER BY position", db, table)
    // A table with no rows in system.columns, including one that does not exist, throws
    // TableNotExistException.
    if (columns.isEmpty) throw new TableNotExistException(getName, tablePath)
    // An unsupported column type throws UnsupportedOperationException from `dataTypeOf`; because
    // this happens outside `query`, it is not wrapped in a CatalogException.
    val schema = columns.foldLeft(Schema.newBuilder()) { case (builder, (column, columnType)) =>
      builder.column(column, ClickhouseCatalog.dataTypeOf(columnType))
    }.build()
    log.info(s"Table $tablePath of catalog $getName: $schema")
    // These options point the connector's table factory at this database and table.
    CatalogTable.newBuilder().schema(schema).options(tableOptions(db, Some(table))).build()
  }

  override def tableExists(tablePath: ObjectPath): Boolean =
    // Looks only at system.tables, so it can be true for a table that `getTable` rejects for
    // having no columns.
    query(nameColumn)("SELECT name FROM system.tables WHERE database = ? AND name = ?",
      tablePath.getDatabaseName, tablePath.getObjectName).nonEmpty

  /**
   * Every DDL method throws UnsupportedOperationException whatever its `ignoreIf...` flag.
   */
  override def dropTable(tablePath: ObjectPath, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def renameTable(tablePath: ObjectPath, newTableName: String, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def createTable(tablePath: ObjectPath, table: CatalogBaseTable, ignoreIfExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterTable(tablePath: ObjectPath, newTable: CatalogBaseTable, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  // ------------------------------------------------------------------ partitions

  override def listPartitions(tablePath: ObjectPath): util.List[CatalogPartitionSpec] = Collections.emptyList()

  /**
   * No partitions are exposed: every listing is empty, `getPartition` always throws and
   * `partitionExists` is false.
   */
  override def listPartitions(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec): util.List[CatalogPartitionSpec] =
    Collections.emptyList()

  override def listPartitionsByFilter(tablePath: ObjectPath, filters: util.List[Expression]): util.List[CatalogPartitionSpec] =
    Collections.emptyList()

  override def getPartition(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec): CatalogPartition =
    throw new PartitionNotExistException(getName, tablePath, partitionSpec)

  override def partitionExists(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec): Boolean = false

  override def createPartition(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec, partition: CatalogPartition,
                               ignoreIfExists: Boolean): Unit = throw new UnsupportedOperationException

  override def dropPartition(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterPartition(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec, newPartition: CatalogPartition,
                              ignoreIfNotExists: Boolean): Unit = throw new UnsupportedOperationException

  // ------------------------------------------------------------------ functions

  override def listFunctions(dbName: String): util.List[String] = Collections.emptyList()

  /**
   * No functions are exposed, so every function path is reported as not found.
   */
  override def getFunction(functionPath: ObjectPath): CatalogFunction =
    throw new FunctionNotExistException(getName, functionPath)

  override def functionExists(functionPath: ObjectPath): Boolean = false

  override def createFunction(functionPath: ObjectPath, function: CatalogFunction, ignoreIfExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterFunction(functionPath: ObjectPath, newFunction: CatalogFunction, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def dropFunction(functionPath: ObjectPath, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  // ------------------------------------------------------------------ statistics

  override def getTableStatistics(tablePath: ObjectPath): CatalogTableStatistics = CatalogTableStatistics.UNKNOWN

  /**
   * Unknown statistics leave the planner with no table or column figures from this catalog.
   */
  override def getTableColumnStatistics(tablePath: ObjectPath): CatalogColumnStatistics = CatalogColumnStatistics.UNKNOWN

  override def getPartitionStatistics(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec): CatalogTableStatistics =
    CatalogTableStatistics.UNKNOWN

  override def getPartitionColumnStatistics(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec): CatalogColumnStatistics =
    CatalogColumnStatistics.UNKNOWN

  override def alterTableStatistics(tablePath: ObjectPath, tableStatistics: CatalogTableStatistics, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterTableColumnStatistics(tablePath: ObjectPath, columnStatistics: CatalogColumnStatistics,
                                          ignoreIfNotExists: Boolean): Unit = throw new UnsupportedOperationException

  override def alterPartitionStatistics(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec,
                                        partitionStatistics: CatalogTableStatistics, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException

  override def alterPartitionColumnStatistics(tablePath: ObjectPath, partitionSpec: CatalogPartitionSpec,
                                              columnStatistics: CatalogColumnStatistics, ignoreIfNotExists: Boolean): Unit =
    throw new UnsupportedOperationException
}

object ClickhouseCatalog {

  /**
   * The Flink type of a ClickHouse column type, kept to the types the connector's row conversions
   * support. A column is nullable only if its ClickHouse type is Nullable.
   */
  private[bytehouse] def dataTypeOf(clickHouseType: String): DataType = dataTypeOf(ClickHouseColumn.of("", clickHouseType))

  /**
   * Unsigned types widen by one step, because their ranges overflow the signed type of the same
   * width. For example, UInt8's 255 exceeds TINYINT's 127, so UInt8 maps to SMALLINT. UInt64's
   * largest value has 20 digits, hence DECIMAL(20, 0).
   */
  private def dataTypeOf(column: ClickHouseColumn): DataType = {
    import ClickHouseDataType._
    val dataType = column.getDataType match {
      case Bool => DataTypes.BOOLEAN()
      case Int8 => DataTypes.TINYINT()
      case UInt8 | Int16 => DataTypes.SMALLINT()
      case UInt16 | Int32 => DataTypes.INT()
      case UInt32 | Int64 => DataTypes.BIGINT()
      case UInt64 => DataTypes.DECIMAL(20, 0)
      case Float32 => DataTypes.FLOAT()
      case Float64 => DataTypes.DOUBLE()
      // Precision and scale come from the parsed type, so Decimal(10, 2) maps to DECIMAL(10, 2).
      case Decimal | Decimal32 | Decimal64 | Decimal128 => DataTypes.DECIMAL(column.getPrecision, column.getScale)
      // Enum values and UUIDs are all exposed as strings.
      case ClickHouseDataType.String | FixedString | Enum8 | Enum16 | UUID => DataTypes.STRING()
      case Date | Date32 => DataTypes.DATE()
      // DateTime counts whole seconds, so it maps to TIMESTAMP(0). DateTime64(3) keeps its scale
      // and maps to TIMESTAMP(3).
      case DateTime | DateTime32 => DataTypes.TIMESTAMP(0)
      case DateTime64 => DataTypes.TIMESTAMP(column.getScale)
      // The element type is mapped recursively, so Array(Nullable(Int32)) gives an ARRAY NOT NULL
      // of nullable INT.
      case Array => DataTypes.ARRAY(dataTypeOf(column.getNestedColumns.get(0)))
      case Map => DataTypes.MAP(dataTypeOf(column.getKeyInfo), dataTypeOf(column.getValueInfo))
      // Other types, such as Tuple, fail the whole table.
      case other => throw new UnsupportedOperationException(s"Unsupported ClickHouse type: $other")
    }
    // For example, Nullable(String) gives a nullable STRING, while String gives STRING NOT NULL.
    if (column.isNullable) dataType.nullable() else dataType.notNull()
  }
}
