package com.bytedance.bytehouse.flink.table.data

import java.lang.{Boolean => JBoolean, Byte => JByte, Double => JDouble, Float => JFloat, Integer => JInteger, Long => JLong, Short => JShort}
import java.nio.charset.StandardCharsets.UTF_8
import java.sql.{Date, Time, Timestamp}
import java.time.{Duration, Instant, LocalDate, LocalDateTime, LocalTime}

import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.table.AbstractRowDataConstructor
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical.{LogicalType, RowType}
import org.apache.flink.types.RowKind

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Builds a [[GenericRowData]] from plain values, one per field in schema order: any
 * java.lang.Number for numeric fields (narrowed or widened to the field type), strings, byte
 * arrays, epoch numbers or java.time / java.sql values for dates and times, decimals, arrays and
 * collections, maps, and Flink's internal data as RowDataDisassembler gives it back. A null value
 * gives a null field; a value that does not fit its field fails the row.
 */
final class RowDataConstructor(rowType: RowType)
  extends AbstractRowDataConstructor[Any, Any, GenericRowData](rowType) {

  override protected def isFieldValueNull(x: Any): Boolean = x == null

  override protected def createRowData(rowKind: RowKind, numFields: Int): GenericRowData =
    new GenericRowData(rowKind, numFields)

  override protected def setRowField(rowData: GenericRowData, i: Int, value: AnyRef): Unit =
    rowData.setField(i, value)

  override protected def constructBoolean(x: Any): JBoolean = x.asInstanceOf[JBoolean]

  override protected def constructBigInt(x: Any): JLong = x.asInstanceOf[Number].longValue

  override protected def constructInt(x: Any): JInteger = x.asInstanceOf[Number].intValue

  override protected def constructSmallInt(x: Any): JShort = x.asInstanceOf[Number].shortValue

  override protected def constructTinyInt(x: Any): JByte = x.asInstanceOf[Number].byteValue

  override protected def constructDouble(x: Any): JDouble = x.asInstanceOf[Number].doubleValue

  override protected def constructFloat(x: Any): JFloat = x.asInstanceOf[Number].floatValue

  override protected def getVarChar(x: Any): String = x.toString

  override protected def constructVarBinary(x: Any): Array[Byte] = x match {
    case s: String => s.getBytes(UTF_8)
    case bytes => bytes.asInstanceOf[Array[Byte]]
  }

  /** Epoch days, as Flink stores DATE. */
  override protected def constructDate(x: Any): JInteger = x match {
    case d: LocalDate => d.toEpochDay.toInt
    case d: Date => d.toLocalDate.toEpochDay.toInt
    case days => constructInt(days)
  }

  /** Milliseconds of the day, as Flink stores TIME; numbers go through parseUnix. */
  override protected def constructTime(parseUnix: Long => Any)(x: Any): JInteger = x match {
    case t: LocalTime => t.toMillisOfDay
    case t: Time => constructTime(parseUnix)(t.toLocalTime)
    case epoch => parseUnix(constructBigInt(epoch)).asInstanceOf[JInteger]
  }

  override protected def constructTimestamp(parseUnix: Long => Try[TimestampData])(x: Any): TimestampData = x match {
    case epoch: Number => parseUnix(epoch.longValue).get
    case t => timestampOf(t)
  }

  /** Numbers are epoch milliseconds. */
  override protected def constructTimestampWithTimeZone(x: Any): TimestampData = x match {
    case epochMillis: Number => TimestampData.fromEpochMillis(epochMillis.longValue)
    case t => timestampOf(t)
  }

  private def timestampOf(x: Any): TimestampData = x match {
    case t: TimestampData => t
    case t: LocalDateTime => TimestampData.fromLocalDateTime(t)
    case t: Timestamp => TimestampData.fromTimestamp(t)
    case t => TimestampData.fromInstant(t.asInstanceOf[Instant])
  }

  /** Milliseconds, as Flink stores INTERVAL DAY TO SECOND. */
  override protected def constructIntervalDayTime(x: Any): JLong = x match {
    case d: Duration => d.toMillis
    case millis => constructBigInt(millis)
  }

  override protected def getBigDecimal(x: Any, scale: Int): BigDecimal = x match {
    case d: DecimalData => BigDecimal(d.toBigDecimal)
    case d => d.asBigDecimal.get
  }

  override protected def getArrayElements(xs: Any): Either[ArrayData, Iterable[Any]] = xs match {
    case a: ArrayData => Left(a)
    case a: Array[_] => Right(a.toSeq)
    case a: java.lang.Iterable[_] => Right(a.asScala)
    case a => Right(a.asInstanceOf[Iterable[Any]])
  }

  override protected def getMapEntries(xs: Any): Either[MapData, Iterable[(Any, Any)]] = xs match {
    case m: MapData => Left(m)
    case m: java.util.Map[_, _] => Right(m.asScala)
    case m => Right(m.asInstanceOf[collection.Map[Any, Any]])
  }

  override protected def constructMapKey(keyType: LogicalType)(x: Any): AnyRef =
    constructValue(keyType)(x)
}

object RowDataConstructor {

  /** Fields are the schema's physical columns. */
  def apply(schema: ResolvedSchema): RowDataConstructor =
    new RowDataConstructor(schema.toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType])
}
