package com.bytedance.bytehouse.flink.connector.clickhouse.jdbc

import com.bytedance.bytehouse.flink.table.jdbc.RowSerializer
import org.apache.flink.table.data.{ArrayData, DecimalData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{ArrayType, DecimalType, LocalZonedTimestampType, LogicalType, TimestampType}
import org.apache.flink.table.types.logical.LogicalTypeRoot._

import java.sql.{PreparedStatement, Timestamp, Types}
import java.time.{Instant, LocalDate, LocalDateTime, ZoneOffset}
import scala.concurrent.duration.Duration

/**
 * Binds the fields of a row, in order, to the parameters 1..n of a prepared statement, each as
 * the JDBC value its Flink type stands for.
 *
 * @param timestampOffset the offset from UTC of TIMESTAMP (zone-less) values; None reads them in
 *                        the JVM's time zone
 */
abstract class AbstractClickHouseRowSerializer(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    timestampOffset: Option[Duration]
) extends RowSerializer {
  import AbstractClickHouseRowSerializer._

  require(fieldNames.length == fieldTypes.length,
    s"Mismatching numbers of field names (${fieldNames.length}) and field types (${fieldTypes.length})")

  /**
   * Whether DATE values are clamped into ClickHouse's Date range and TIMESTAMP values into its
   * DateTime range, instead of overflowing there.
   */
  protected val clampDateAndDateTime: Boolean

  /**
   * The value an array parameter is set to, from its elements as Java objects.
   */
  protected def serializeArray(elemTypeName: String, arrObj: Array[AnyRef]): AnyRef

  /**
   * The setter of each field, with the field's index. Lazy, as it reads what subclasses define.
   */
  protected lazy val serializers: IndexedSeq[(ToExternal, Int)] =
    fieldTypes.toIndexedSeq.map(t => toExternalOf(t.getLogicalType)).zipWithIndex

  override def serialize(rowData: RowData, preparedStmt: PreparedStatement): PreparedStatement = {
    for ((toExternal, i) <- serializers) serialize(rowData, i, preparedStmt, i + 1, toExternal)
    preparedStmt
  }

  /**
   * Sets parameter `paramIndex` (1-based) to field `fieldIndex` of the row, or to NULL.
   */
  protected def serialize(rowData: RowData, fieldIndex: Int, stmt: PreparedStatement, paramIndex: Int,
                          toExternal: ToExternal): Unit =
    if (rowData.isNullAt(fieldIndex)) stmt.setNull(paramIndex, Types.NULL)
    else toExternal(rowData, fieldIndex, stmt, paramIndex)

  private def toExternalOf(t: LogicalType): ToExternal = t.getTypeRoot match {
    case BOOLEAN => (r, i, s, p) => s.setBoolean(p, r.getBoolean(i))
    case TINYINT => (r, i, s, p) => s.setByte(p, r.getByte(i))
    case SMALLINT => (r, i, s, p) => s.setShort(p, r.getShort(i))
    case INTEGER => (r, i, s, p) => s.setInt(p, r.getInt(i))
    case BIGINT => (r, i, s, p) => s.setLong(p, r.getLong(i))
    case FLOAT => (r, i, s, p) => s.setFloat(p, r.getFloat(i))
    case DOUBLE => (r, i, s, p) => s.setDouble(p, r.getDouble(i))
    case CHAR | VARCHAR => (r, i, s, p) => s.setString(p, r.getString(i).toString)
    case BINARY | VARBINARY => (r, i, s, p) => s.setBytes(p, r.getBinary(i))
    case DECIMAL =>
      val d = t.asInstanceOf[DecimalType]
      (r, i, s, p) => s.setBigDecimal(p, r.getDecimal(i, d.getPrecision, d.getScale).toBigDecimal)
    case DATE =>
      (r, i, s, p) => s.setObject(p, LocalDate.ofEpochDay(clampedIf(clampDateAndDateTime, r.getInt(i).toLong, MaxDateDays)))
    case TIMESTAMP_WITHOUT_TIME_ZONE =>
      val precision = t.asInstanceOf[TimestampType].getPrecision
      (r, i, s, p) => s.setTimestamp(p, timestampOf(instantOf(r.getTimestamp(i, precision).toLocalDateTime)))
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      val precision = t.asInstanceOf[LocalZonedTimestampType].getPrecision
      (r, i, s, p) => s.setTimestamp(p, timestampOf(r.getTimestamp(i, precision).toInstant))
    case ARRAY =>
      val elemType = t.asInstanceOf[ArrayType].getElementType
      val getter = ArrayData.createElementGetter(elemType)
      (r, i, s, p) => {
        val arr = r.getArray(i)
        s.setObject(p, serializeArray(elemType.asSummaryString(), Array.tabulate(arr.size())(j => javaValueOf(getter.getElementOrNull(arr, j)))))
      }
    case _ => throw new UnsupportedOperationException(s"Unsupported type of field: $t")
  }

  private def instantOf(dateTime: LocalDateTime): Instant = timestampOffset match {
    case Some(offset) => dateTime.toInstant(ZoneOffset.ofTotalSeconds(offset.toSeconds.toInt))
    case None => Timestamp.valueOf(dateTime).toInstant
  }

  private def timestampOf(instant: Instant): Timestamp =
    if (clampDateAndDateTime && (instant.getEpochSecond < 0 || instant.getEpochSecond > MaxDateTimeSeconds))
      Timestamp.from(Instant.ofEpochSecond(clampedIf(clamp = true, instant.getEpochSecond, MaxDateTimeSeconds)))
    else Timestamp.from(instant)
}

object AbstractClickHouseRowSerializer {

  /**
   * Sets a parameter (4th argument) of a statement to a field (2nd argument) of a row.
   */
  type ToExternal = (RowData, Int, PreparedStatement, Int) => Unit

  /** The last day of ClickHouse's Date, 2149-06-06, in days since 1970-01-01 */
  final val MaxDateDays: Long = 65535L

  /** The last second of ClickHouse's DateTime, 2106-02-07 06:28:15 UTC */
  final val MaxDateTimeSeconds: Long = 4294967295L

  private def clampedIf(clamp: Boolean, value: Long, max: Long): Long =
    if (clamp) math.max(0L, math.min(value, max)) else value

  /**
   * An element of Flink's internal data as the Java object JDBC takes.
   */
  private[jdbc] def javaValueOf(value: Any): AnyRef = value match {
    case s: StringData => s.toString
    case d: DecimalData => d.toBigDecimal
    case t: TimestampData => t.toLocalDateTime
    case other => other.asInstanceOf[AnyRef]
  }
}
