/*
 * Turns ClickHouse records into Flink RowData of a fixed row type, using one converter per column.
 * At construction, each field of the row type is mapped to a converter function, so an unsupported
 * column type fails when the instance is built rather than on the first record. Each record is
 * then read by position: field i of the row gets converter i applied to the record's value i. The
 * caller picks the row kind through the insert, delete and update entry points. Array and map
 * columns send their raw elements back through the deconstruct functions, which rewrap them as
 * ClickHouse values before the same per-type converters run.
 */
package com.bytedance.bytehouse.flink.connector.clickhouse.util

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.RowTypeUtils.rowTypeOf
import com.clickhouse.data.value._
import com.clickhouse.data.{ClickHouseRecord, ClickHouseValue => CHValue}
import org.apache.flink.table.data._
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._
import org.apache.flink.types.RowKind

import java.util.{Map => JMap}
import java.{lang => jl, math => jm, time => jt}
import scala.collection.JavaConverters._
import scala.language.existentials

/**
 * Holds no mutable state; rowType must list its fields in the same order as the columns of the
 * records passed in, since values are fetched by index.
 */
final class ClickHouseRowDataConstructor(rowType: RowType) extends Serializable {

  /**
   * Converters return boxed or Flink internal objects such as StringData, TimestampData,
   * DecimalData, ArrayData and MapData, so results can be stored directly into GenericRowData.
   */
  private type CHConverter = CHValue => AnyRef

  private val numFields =
    rowType.getFieldCount

  /**
   * Pairs each field's converter with its position; for example, a row type (INT, STRING) yields
   * Vector((intConverter, 0), (stringConverter, 1)). It is built once, so the type dispatch in
   * constructValue is not repeated per record.
   */
  private val fieldConstructors =
    rowType
      .getFields
      .asScala
      .map(_.getType)
      .map(constructValue)
      .zipWithIndex
      .toVector

  /**
   * tap runs the filling block and hands back the same GenericRowData; every call creates a fresh
   * row, so returned rows are not shared between records.
   */
  def construct(rowKind: RowKind, record: ClickHouseRecord): RowData =
    createRowData(rowKind)
      .tap { rowData =>
        for ((toInternal, i) <- fieldConstructors)
          // getValue is positional, not by name; a null value reference is passed on to the
          // converter, which decides the default.
          setRowField(rowData, i, toInternal(record.getValue(i)))
      }

  private def createRowData(rowKind: RowKind) =
    new GenericRowData(rowKind, numFields)

  private def setRowField(rowData: GenericRowData, i: Int, value: AnyRef): Unit =
    rowData.setField(i, value)

  /**
   * Parameters such as precision, scale, element type, key type and value type are read once here
   * and captured by the returned closure. Nested element, key and value types of ARRAY and MAP are
   * not checked at this point, so an unsupported nested type only throws when the first element is
   * converted.
   */
  private def constructValue(dataType: LogicalType): CHConverter = {

    dataType.getTypeRoot match {
      case BOOLEAN => x => constructBoolean(x)
      case BIGINT => x => constructBigInt(x)
      case INTEGER => x => constructInt(x)
      case SMALLINT => x => constructSmallInt(x)
      case TINYINT => x => constructTinyInt(x)
      case DOUBLE => x => constructDouble(x)
      case FLOAT => x => constructFloat(x)
      case CHAR => x => constructChar(x)
      case VARCHAR => x => constructVarChar(x)
      case BINARY => x => constructBinary(x)
      case VARBINARY => x => constructVarBinary(x)
      case DATE => x => constructDate(x)
      case TIMESTAMP_WITH_TIME_ZONE => x => constructTimestampWithTimeZone(x)
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE => x => constructTimestampWithLocalTimeZone(x)

      case TIME_WITHOUT_TIME_ZONE =>
        val precision = dataType
          .asInstanceOf[TimeType]
          .getPrecision
        x => constructTime(precision)(x)

      case TIMESTAMP_WITHOUT_TIME_ZONE =>
        val precision = dataType
          .asInstanceOf[TimestampType]
          .getPrecision
        x => constructTimestamp(precision)(x)

      case DECIMAL =>
        val typeInfo = dataType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        x => constructDecimal(precision, scale)(x)

      case ARRAY =>
        val elemType = dataType
          .asInstanceOf[ArrayType]
          .getElementType
        x => constructArray(elemType)(x)

      case MAP =>
        val typeInfo = dataType.asInstanceOf[MapType]
        val keyType = typeInfo.getKeyType
        val valueType = typeInfo.getValueType
        x => constructMap(keyType, valueType)(x)

      // Roots not listed above, such as ROW, MULTISET or interval types, throw; because
      // fieldConstructors calls this in the constructor, an unsupported column stops the instance
      // from being built.
      case _ =>
        throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
    }
  }

  /**
   * Works in the reverse direction: it wraps a plain Java object, as found inside an array or map
   * value, back into a ClickHouse value so constructValue can convert it. Only constructArray and
   * constructMap call it.
   */
  private def deconstructValue(dataType: LogicalType): Any => CHValue = {
    dataType.getTypeRoot match {
      case BOOLEAN =>
        x => deconstructBoolean(x)
      case BIGINT =>
        x => deconstructBigInt(x)
      case INTEGER =>
        x => deconstructInt(x)
      case SMALLINT =>
        x => deconstructSmallInt(x)
      case TINYINT =>
        x => deconstructTinyInt(x)
      case DOUBLE =>
        x => deconstructDouble(x)
      case FLOAT =>
        x => deconstructFloat(x)
      case CHAR =>
        x => deconstructChar(x)
      case VARCHAR =>
        x => deconstructVarChar(x)
      case BINARY =>
        x => deconstructBinary(x)
      case VARBINARY =>
        x => deconstructVarBinary(x)
      case DATE =>
        x => deconstructDate(x)
      case TIMESTAMP_WITH_TIME_ZONE =>
        x => deconstructTimestampWithTimeZone(x)
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
        x => deconstructTimestampWithLocalTimeZone(x)

      case TIME_WITHOUT_TIME_ZONE =>
        val precision = dataType
          .asInstanceOf[TimeType]
          .getPrecision
        x => deconstructTime(precision)(x)

      case TIMESTAMP_WITHOUT_TIME_ZONE =>
        val precision = dataType
          .asInstanceOf[TimestampType]
          .getPrecision
        x => deconstructTimestamp(precision)(x)

      case DECIMAL =>
        val typeInfo = dataType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        x => deconstructDecimal(precision, scale)(x)

      case ARRAY =>
        val elemType = dataType
          .asInstanceOf[ArrayType]
          .getElementType
        xs => deconstructArray(elemType)(xs)

      case MAP =>
        val typeInfo = dataType.asInstanceOf[MapType]
        val keyType = typeInfo.getKeyType
        val valueType = typeInfo.getValueType
        value => deconstructMap(keyType, valueType)(value)

      case _ =>
        throw new UnsupportedOperationException(s"Unsupported data type for deconstruct clickhouse object: $dataType")
    }
  }

  /**
   * A null value reference becomes false rather than null, so a missing boolean cannot be told
   * apart from false in the row.
   */
  private def constructBoolean(x: CHValue): jl.Boolean =
    Option(x)
      .exists(_.asBoolean())

  /**
   * Unboxing through asInstanceOf reads a null element as false.
   */
  private def deconstructBoolean(x: Any): CHValue =
    ClickHouseBoolValue.of(x.asInstanceOf[Boolean])

  /**
   * A null value reference becomes 0L; the INT, SMALLINT, TINYINT, DOUBLE and FLOAT converters
   * below use the same null-to-zero default.
   */
  private def constructBigInt(x: CHValue): jl.Long =
    Option(x)
      .map(_.asLong())
      .getOrElse(0L): Long

  /**
   * Accepts unsigned and signed 32- and 64-bit wrappers and widens integers, so Integer 7 becomes
   * a ClickHouseLongValue of 7; any other class is rejected with IllegalArgumentException naming
   * that class.
   */
  private def deconstructBigInt(x: Any): CHValue =
    x match {
      case u: UnsignedLong =>
        ClickHouseLongValue.of(u.longValue())
      case u: UnsignedInteger =>
        ClickHouseLongValue.of(u.longValue())
      case _: jl.Long =>
        ClickHouseLongValue.of(x.asInstanceOf[Long])
      case _: jl.Integer =>
        ClickHouseLongValue.of(x.asInstanceOf[Int].toLong)
      case otherwise =>
        throw new IllegalArgumentException(s"Unsupported type for deconstructBigInt: ${otherwise.getClass}")
    }

  private def constructInt(x: CHValue): Integer =
    Option(x)
      .map(_.asInteger())
      .getOrElse(0): Int

  /**
   * Short and UnsignedShort inputs are widened to int, while Integer passes through as is.
   */
  private def deconstructInt(x: Any): CHValue =
    x match {
      case u: UnsignedShort =>
        ClickHouseIntegerValue.of(u.intValue())
      case _: jl.Integer =>
        ClickHouseIntegerValue.of(x.asInstanceOf[Int])
      case _: jl.Short =>
        ClickHouseIntegerValue.of(x.asInstanceOf[Short].toInt)
      case otherwise =>
        throw new IllegalArgumentException(s"Unsupported type for deconstructInt: ${otherwise.getClass}")
    }

  private def constructSmallInt(x: CHValue): jl.Short =
    Option(x)
      .map(_.asShort())
      .getOrElse(0.toShort): Short

  /**
   * Follows the same widening pattern one size down: Byte and UnsignedByte become short.
   */
  private def deconstructSmallInt(x: Any): CHValue =
    x match {
      case u: UnsignedByte =>
        ClickHouseShortValue.of(u.shortValue())
      case _: jl.Short =>
        ClickHouseShortValue.of(x.asInstanceOf[Short])
      case _: jl.Byte =>
        ClickHouseShortValue.of(x.asInstanceOf[Byte].toShort)
      case otherwise =>
        throw new IllegalArgumentException(s"Unsupported type for deconstructSmallInt: ${otherwise.getClass}")
    }

  private def constructTinyInt(x: CHValue): jl.Byte =
    Option(x)
      .map(_.asByte())
      .getOrElse(0.toByte): Byte

  private def deconstructTinyInt(x: Any): CHValue =
    ClickHouseByteValue.of(x.asInstanceOf[Byte])

  private def constructDouble(x: CHValue): jl.Double =
    Option(x)
      .map(_.asDouble())
      .getOrElse(0D): Double

  private def deconstructDouble(x: Any): CHValue =
    ClickHouseDoubleValue.of(x.asInstanceOf[Double])

  private def constructFloat(x: CHValue): jl.Float =
    Option(x)
      .map(_.asFloat())
      .getOrElse(0F): Float

  private def deconstructFloat(x: Any): CHValue =
    ClickHouseFloatValue.of(x.asInstanceOf[Float])

  private def constructChar(x: CHValue): StringData =
    constructVarChar(x)

  private def deconstructChar(x: Any): CHValue =
    deconstructVarChar(x)

  /**
   * A null value reference becomes an empty string; CHAR shares this path, so neither type yields
   * a null StringData from a null reference.
   */
  private def constructVarChar(x: CHValue): StringData =
    StringData.fromString(
      Option(x)
        .map(_.asString())
        .getOrElse(""))

  private def deconstructVarChar(x: Any): CHValue =
    ClickHouseStringValue.of(x.asInstanceOf[String])

  /**
   * A null value reference becomes a zero-length array; VARBINARY uses the same path.
   */
  private def constructBinary(x: CHValue): Array[Byte] =
    Option(x)
      .map(_.asBinary())
      .getOrElse(Array.emptyByteArray)

  private def deconstructBinary(x: Any): CHValue = ???

  private def constructVarBinary(x: CHValue): Array[Byte] =
    constructBinary(x)

  private def deconstructVarBinary(x: Any): CHValue = ???

  /**
   * Unlike the numeric converters, the temporal and decimal converters return null for a null
   * value, so those fields can be null in the row.
   */
  private def constructTime(precision: Int)(x: CHValue): jt.LocalTime =
    Option(x)
      .map(_.asTime(precision))
      .orNull

  private def deconstructTime(precision: Int)(x: Any): CHValue = ???

  /**
   * Flink's internal DATE is an int count of days since the epoch, so the value is read through
   * asInteger; null becomes 0.
   */
  private def constructDate(x: CHValue): Integer =
    constructInt(x)

  /**
   * Accepts either a LocalDate or an already numeric Integer; any other class throws
   * IllegalArgumentException.
   */
  private def deconstructDate(x: Any): CHValue =
    x match {
      case d: jt.LocalDate =>
        ClickHouseDateValue.of(d)
      case _: Integer =>
        ClickHouseDateValue.of(x.asInstanceOf[Int])
      case otherwise =>
        throw new IllegalArgumentException(s"Unsupported type for deconstructDate: ${otherwise.getClass}")
    }

  /**
   * The inner Option also guards against a null result from asDateTime, so either kind of null
   * yields a null field; precision goes to the ClickHouse value's own conversion.
   */
  private def constructTimestamp(precision: Int)(x: CHValue): TimestampData =
    Option(x)
      .flatMap(v => Option(v.asDateTime(precision)))
      .map(TimestampData.fromLocalDateTime)
      .orNull

  /**
   * The raw element must be a LocalDateTime, and the JVM's default time zone is attached to the
   * resulting value.
   */
  private def deconstructTimestamp(precision: Int)(x: Any): CHValue =
    ClickHouseDateTimeValue.of(
      x.asInstanceOf[jt.LocalDateTime],
      precision,
      java.util.TimeZone.getDefault)

  /**
   * The zone is dropped after conversion and the wall-clock time in the value's own zone is kept,
   * so 10:00 at +02:00 is stored as 10:00, not as 08:00.
   */
  private def constructTimestampWithTimeZone(x: CHValue): TimestampData =
    Option(x)
      .flatMap(v => Option(v.asZonedDateTime()))
      .map(_.toLocalDateTime)
      .map(TimestampData.fromLocalDateTime)
      .orNull

  private def deconstructTimestampWithTimeZone(x: Any): CHValue = ???

  /**
   * Flink keeps a local-time-zone timestamp as an instant, so the value's own zone is applied.
   */
  private def constructTimestampWithLocalTimeZone(x: CHValue): TimestampData =
    Option(x)
      .flatMap(v => Option(v.asInstant()))
      .map(TimestampData.fromInstant)
      .orNull

  private def deconstructTimestampWithLocalTimeZone(x: Any): CHValue = ???

  /**
   * Reads the value with the column's scale, then DecimalData.fromBigDecimal checks precision; a
   * value needing more digits, such as 1234.56 for DECIMAL(5, 2), makes it return null, which
   * orNull passes through as a null field.
   */
  private def constructDecimal(precision: Int, scale: Int)(x: CHValue): DecimalData =
    Option(x)
      .flatMap(v => Option(v.asBigDecimal(scale)))
      .map(DecimalData.fromBigDecimal(_, precision, scale))
      .orNull

  /**
   * Longs become BigDecimal with scale 0, so 42L becomes 42; a BigDecimal is wrapped unchanged.
   */
  private def deconstructDecimal(precision: Int, scale: Int)(x: Any): CHValue =
    x match {
      case u: UnsignedLong =>
        ClickHouseBigDecimalValue.of(jm.BigDecimal.valueOf(u.longValue()))
      case _: jl.Long =>
        ClickHouseBigDecimalValue.of(jm.BigDecimal.valueOf(x.asInstanceOf[Long]))
      case d: jm.BigDecimal =>
        ClickHouseBigDecimalValue.of(d)
      case otherwise =>
        throw new IllegalArgumentException(s"Unsupported type for deconstructDecimal: ${otherwise.getClass}")
    }

  // Each raw element is wrapped as a ClickHouse value first, then converted to Flink's internal form.
  private def constructArray(elemType: LogicalType)(xs: CHValue): ArrayData =
    // asArray yields raw Java elements, and both converter functions are looked up again for every
    // element. The fold appends into a new Array[AnyRef] so GenericArrayData receives object
    // elements. An empty array never reaches the element-type dispatch.
    xs.asArray()
      .map(elem => constructValue(elemType)(deconstructValue(elemType)(elem)))
      .foldLeft(Array.empty[AnyRef])(_ :+ _)
      .pipe(new GenericArrayData(_))

  /**
   * Expects the raw element to be an array of objects; each entry is only cast to AnyRef, so
   * nested arrays keep their inner elements unconverted.
   */
  private def deconstructArray(elemType: LogicalType)(xs: Any): CHValue = {
    ClickHouseArrayValue.of(xs
      .asInstanceOf[Array[Any]]
      .map(_.asInstanceOf[AnyRef]))
  }

  /**
   * The cast assumes the value is a ClickHouseMapValue; any other value kind fails with
   * ClassCastException.
   */
  private def constructMap(keyType: LogicalType, valueType: LogicalType)(xs: CHValue): MapData =
    xs.asInstanceOf[ClickHouseMapValue]
      .asMap()
      .asScala
      .map {
        case (k, v) =>
          // Keys and values take the same wrap-then-convert round trip as array elements; because
          // the result is a map, converted keys that compare equal collapse into a single entry.
          val key = constructValue(keyType)(deconstructValue(keyType)(k))
          val value = constructValue(valueType)(deconstructValue(valueType)(v))
          key -> value
      }
      .asJava
      .pipe(new GenericMapData(_))

  /**
   * The default conversion classes of the key and value types tell ClickHouseMapValue which Java
   * classes the entries have, for example Integer for INT keys.
   */
  private def deconstructMap(keyType: LogicalType, valueType: LogicalType)(value: Any): CHValue = ClickHouseMapValue.of(
      value.asInstanceOf[JMap[_, _]],
      keyType.getDefaultConversion,
      valueType.getDefaultConversion)

  /**
   * Each of these four entry points only fixes the row kind; the field values are converted
   * identically in all of them.
   */
  def constructInsert(record: ClickHouseRecord): RowData =
    construct(RowKind.INSERT, record)

  def constructDelete(record: ClickHouseRecord): RowData =
    construct(RowKind.DELETE, record)

  def constructUpdateBefore(record: ClickHouseRecord): RowData =
    construct(RowKind.UPDATE_BEFORE, record)

  def constructUpdateAfter(record: ClickHouseRecord): RowData =
    construct(RowKind.UPDATE_AFTER, record)
}

object ClickHouseRowDataConstructor extends Serializable {

  /**
   * rowTypeOf combines names and types into the RowType whose field order becomes the column order
   * read from records.
   */
  def apply(fieldNames: Array[String], fieldTypes: Array[DataType]): ClickHouseRowDataConstructor =
    rowTypeOf(fieldNames, fieldTypes)
      .pipe(new ClickHouseRowDataConstructor(_))

  def apply(fieldTypes: Array[DataType]): ClickHouseRowDataConstructor =
    // Generates positional names, so three types get the names _c0, _c1 and _c2.
    apply(fieldTypes.indices.map("_c" + _).toArray, fieldTypes)
}
