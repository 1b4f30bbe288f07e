/*
 * Defines an abstract source of synthetic Flink rows. Subclasses supply the schema, the primary
 * key and the raw field values for each row index. nextRow turns those values into RowData through
 * a RowDataConstructor that is built lazily from the schema. Name, type and key-getter arrays are
 * also computed from the schema on first access. adjusted produces a table that drops
 * excludingColumnNames from the schema, key, create-table settings and every generated row, while
 * still calling the original nextRowFields to make the values.
 */
package com.bytedance.bytehouse.flink.table.benchmark

import com.bytedance.bytehouse.clickhouse.ClickHouseSqlClauseUtils.CreateTableClauseSettings
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.data._
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data.RowData
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{LogicalType, LogicalTypeRoot, RowType}
import org.apache.flink.types.RowKind

import java.time.LocalDate
import scala.collection.JavaConverters._
import scala.util.Random

abstract class SyntheticTable(val name: String) extends Serializable {

  def schema: ResolvedSchema

  def primaryKey: Array[String]

  val createTableClauseSettings: CreateTableClauseSettings =
    CreateTableClauseSettings.default

  protected val excludingColumnNames: Set[String] = Set.empty

  /**
   * Lazy, so schema is read when the first row is built rather than during construction, when a
   * subclass's val may still be unset.
   */
  protected lazy val rowDataConstructor: RowDataConstructor =
    RowDataConstructor(schema)

  final def nextRow(i: Long)(implicit random: Random): RowData =
    nextRow(i, RowKind.INSERT)

  final def nextRow
  (i: Long, rowKind: RowKind)
  (implicit random: Random)
  : RowData = {
    rowDataConstructor.construct(rowKind, nextRowFields(i))
  }

  protected def nextRowFields(i: Long)(implicit random: Random): Array[Any]

  lazy val fieldNames: Array[String] =
    schema.getColumnNames.asScala.toArray

  lazy val fieldTypes: Array[DataType] =
    schema.getColumnDataTypes.asScala.toArray

  lazy val logicalFieldTypes: Array[LogicalType] =
    fieldTypes.map(_.getLogicalType)

  lazy val rowType: RowType =
    RowType.of(logicalFieldTypes, fieldNames)

  /**
   * Each getter reads a key column at its position in fieldNames. For example, key Array("id")
   * over fields (ts, id) gives one getter at index 1. An empty key or an unknown column name
   * throws on first access.
   */
  lazy val primaryKeyGetters: Array[RowData.FieldGetter] = {
    if (primaryKey.isEmpty) {
      throw new UnsupportedOperationException(s"Table '$name' contains no primary key")
    } else
      primaryKey map { primaryKeyFieldName =>
        val i = fieldNames indexOf primaryKeyFieldName
        if (i < 0) throw new IllegalStateException(
          s"Primary key '$primaryKeyFieldName' is not found in table '$name' schema ${fieldNames mkString("{", ", ", "}")}"
        )
        RowData.createFieldGetter(logicalFieldTypes(i), i)
      }
  }

  final def columnNamesByTypeRoot(typeRoots: LogicalTypeRoot*): Set[String] = {
    columnNamesByTypeRoot(typeRoots.toSet)
  }

  /**
   * Matches on each column's type root. For fields (a INT, b VARCHAR, c INT) and roots {INTEGER},
   * the result is Set(a, c), so column order is lost.
   */
  final def columnNamesByTypeRoot(typeRoots: Set[LogicalTypeRoot]): Set[String] =
    fieldTypes
      .map(_.getLogicalType.getTypeRoot)
      .zipWithIndex
      .filter {
        case (typeRoot, _) => typeRoots(typeRoot)
      }
      .map {
        case (_, index) => index
      }
      .map(fieldNames)
      .toSet

  final def adjusted: SyntheticTable =
    adjusted(s"${ this.name }Adjusted")

  /**
   * The require throws IllegalArgumentException when nothing is marked for exclusion.
   */
  final def adjusted(newName: String): SyntheticTable = {
    require(excludingColumnNames.nonEmpty,
      s"Synthetic table '$name' is not adjustable: No column is set for exclusion")
    // Indices keep the original column order. For fields (id, x, y) with x excluded, the indices
    // are [0, 2].
    val includingColumnIndices: Array[Int] =
      fieldNames
        .zipWithIndex
        .filterNot {
          case (colName, _) => excludingColumnNames(colName)
        }
        .map {
          case (_, index) => index
        }
    val includingColumnNames =
      includingColumnIndices.map(fieldNames)
    val includingColumnTypes =
      includingColumnIndices.map(fieldTypes)
    val adjustedPrimaryKey =
      primaryKey filterNot excludingColumnNames
    val adjustedCreateTableClauseSettings =
      createTableClauseSettings filterColumnNames includingColumnNames

    // Keeps only the values of the included columns
    def nextAdjustedRowFields(i: Long)(implicit random: Random): Array[Any] =
      // The full original row is generated and then projected by index, so [7, "a", 3.0] becomes
      // [7, 3.0] for indices [0, 2].
      nextRowFields(i) pipe { includingColumnIndices.map(_) }

    new SyntheticTable(newName) {

      // Transient, so after deserialization it is rebuilt from the column names and types on first
      // access (ResolvedSchema itself is not serializable).
      @transient override lazy val schema: ResolvedSchema =
        ResolvedSchema.physical(includingColumnNames, includingColumnTypes)

      override val primaryKey: Array[String] =
        adjustedPrimaryKey

      override val createTableClauseSettings: CreateTableClauseSettings =
        adjustedCreateTableClauseSettings

      override def nextRowFields(i: Long)(implicit random: Random): Array[Any] =
        nextAdjustedRowFields(i)
    }
  }
}

object SyntheticTable extends Serializable {
  /**
   * Evaluated once, when the object is first initialized, from the system clock in the default
   * time zone.
   */
  val randomDateLimit: LocalDate = LocalDate.now
}
