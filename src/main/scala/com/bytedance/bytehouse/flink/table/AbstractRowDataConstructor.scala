/*
 * Builds a Flink RowData of type R from an ordered iterable of input values of type A, following a
 * given RowType. When an instance is created, one converter function per field is derived from the
 * field's logical type. construct walks the input in order, maps each position to a field index,
 * and stores either null or the converted value through setRowField. Subclasses supply row
 * creation, the null test, the per-type extraction, and the splitting of arrays and maps; array
 * elements and map values recurse through constructValue. Conversion errors are rethrown with the
 * field index and name attached.
 */
package com.bytedance.bytehouse.flink.table

import java.lang.{Boolean => JBoolean, Byte => JByte, Double => JDouble, Float => JFloat, Integer => JInteger, Long => JLong, Short => JShort, String => JString}
import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.flink.table.data.{TimeDataUtils, TimestampDataUtils}
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._
import org.apache.flink.types.RowKind

import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.control.NonFatal

abstract class AbstractRowDataConstructor[A, K, R <: RowData](
    rowType: RowType
) extends Serializable {

  /**
   * Transient and lazy, so it is rebuilt on first use after deserialization rather than shipped.
   * If two fields share a name, toMap keeps the later index.
   */
  @transient
  final protected lazy val fieldNameToIndex: Map[String, Int] = rowType.getFields.asScala
    .map(_.getName)
    .zipWithIndex
    .toMap

  /**
   * Built eagerly, so a row type with an unsupported field type fails when the instance is created
   * rather than on the first row. It is indexed by field position.
   */
  private val fieldConstructors = rowType
      .getFields.asScala
      .map(_.getType)
      .map(constructValue(_))
      .toVector

  final def construct(rowKind: RowKind, data: Iterable[A]): R = createRowData(rowKind, rowType.getFieldCount).tap { rowData =>
    // Starts at -1 so the first input value gets position 0; with the default getFieldIndex,
    // inputs a, b, c fill fields 0, 1, 2.
    var i = -1
    data.foreach { x =>
      i = i + 1
      // When None is returned, the value is skipped but the position counter has still advanced,
      // so later values keep their input positions.
      getFieldIndex(i, x).foreach { fieldIdx =>
        // The null test runs before any converter, so converters never see values flagged as null,
        // and a null is stored even for an index the converters could not handle.
        val fieldValue = if (isFieldValueNull(x)) {
          null
        } else {
          try {
            fieldConstructors(fieldIdx)(x)
          } catch {
            case NonFatal(e) =>
              // A subclass index can fall outside the converter vector; the failed lookup lands
              // here, and these bounds checks keep the message from doing a second out-of-range
              // name lookup.
              val fieldNameInfo = if (fieldIdx < 0) {
                "OUT OF BOUND: < 0"
              } else if (fieldIdx < rowType.getFieldCount) {
                "Field Name: " + rowType.getFieldNames.get(fieldIdx)
              } else {
                "OUT OF BOUND: >= " + rowType.getFieldCount
              }
              throw new RuntimeException("Failed to construct field at index " + fieldIdx + " (" + fieldNameInfo + ")", e)
          }
        }
        setRowField(rowData, fieldIdx, fieldValue)
      }
    }
  }

  /** Maps the position of an input value to its field index; None skips the value. */
  protected def getFieldIndex(i: Int, x: A): Option[Int] = Some(i)

  protected def isFieldValueNull(x: A): Boolean

  protected def createRowData(rowKind: RowKind, numFields: Int): R

  protected def setRowField(rowData: R, i: Int, value: AnyRef): Unit

  /**
   * Type details such as precision, scale and element types are read once here, so each returned
   * function does no further type inspection per value. Roots not matched below, such as ROW,
   * throw at once.
   */
  final protected def constructValue(dataType: LogicalType): A => AnyRef = {
    dataType.getTypeRoot match {
      case NULL => constructNull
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
      case TIME_WITHOUT_TIME_ZONE =>
        val precision = dataType.asInstanceOf[TimeType].getPrecision
        val parseUnixTime = parseUnixTimeFunction(precision)
        x => constructTime(parseUnixTime)(x)
      case TIMESTAMP_WITHOUT_TIME_ZONE =>
        val precision = dataType.asInstanceOf[TimestampType].getPrecision
        val parseUnixTime = TimestampDataUtils.parseAsUnixEpoch(precision)
        x => constructTimestamp(parseUnixTime)(x)
      case TIMESTAMP_WITH_TIME_ZONE => x => constructTimestampWithTimeZone(x)
      case TIMESTAMP_WITH_LOCAL_TIME_ZONE => x => constructTimestampWithLocalTimeZone(x)
      case INTERVAL_YEAR_MONTH => x => constructIntervalYearMonth(x)
      case INTERVAL_DAY_TIME => x => constructIntervalDayTime(x)
      case DECIMAL =>
        val t = dataType.asInstanceOf[DecimalType]
        val precision = t.getPrecision
        val scale = t.getScale
        x => constructDecimal(precision, scale)(x)
      case ARRAY =>
        val elemType = dataType.asInstanceOf[ArrayType].getElementType
        xs => constructArray(elemType)(xs)
      case MAP =>
        val t = dataType.asInstanceOf[MapType]
        val keyType = t.getKeyType
        val valueType = t.getValueType
        xs => constructMap(keyType, valueType)(xs)
      case _ => throw new UnsupportedOperationException("Unsupported data type: " + dataType )
    }
  }

  /**
   * Overridable hook for the TIME parser; by default it delegates to TimeDataUtils with the
   * declared precision.
   */
  protected def parseUnixTimeFunction(precision: Int): Long => Any = TimeDataUtils.parseAsUnixEpoch(precision)

  protected def constructNull: A => AnyRef = _ => null

  protected def constructBoolean(x: A): JBoolean

  protected def constructBigInt(x: A): JLong

  protected def constructInt(x: A): JInteger

  protected def constructSmallInt(x: A): JShort

  protected def constructTinyInt(x: A): JByte

  protected def constructDouble(x: A): JDouble

  protected def constructFloat(x: A): JFloat

  private def constructChar(x: A): StringData = StringData.fromString(getFixedChar(x))

  /**
   * By default CHAR values are read exactly like VARCHAR, with no padding to the declared length.
   */
  protected def getFixedChar(x: A): JString = getVarChar(x)

  private def constructVarChar(x: A): StringData  = StringData.fromString(getVarChar(x))

  protected def getVarChar(x: A): JString

  protected def constructBinary(x: A): Array[Byte] = constructVarBinary(x)

  protected def constructVarBinary(x: A): Array[Byte]

  protected def constructDate(x: A): JInteger

  protected def constructTime(parseUnix: Long => Any)(x: A): JInteger

  protected def constructTimestamp(parseUnix: Long => Try[TimestampData])(x: A): TimestampData

  protected def constructTimestampWithTimeZone(x: A): TimestampData

  protected def constructTimestampWithLocalTimeZone(x: A): TimestampData = constructTimestampWithTimeZone(x)

  /** Year-month interval */
  protected def constructIntervalYearMonth(x: A): JInteger = constructInt(x)

  protected def constructIntervalDayTime(x: A): JLong

  private def constructDecimal(precision: Int, scale: Int)(x: A): DecimalData =
    DecimalData.fromBigDecimal(getBigDecimal(x, scale).bigDecimal, precision, scale)

  protected def getBigDecimal(x: A, scale: Int): BigDecimal

  private def constructArray(elemType: LogicalType)(xs: A): ArrayData = {
    getArrayElements(xs) match {
      case Left(arrayData) => arrayData
      // Each element goes straight to the element converter without the isFieldValueNull check, so
      // the element converter receives null-flagged elements as they are.
      case Right(elements) => elements
        .map(constructValue(elemType))
        .foldLeft[Array[AnyRef]](Array.empty)(_ :+ _)
        .pipe(new GenericArrayData(_))
    }
  }

  protected def getArrayElements(xs: A): Either[ArrayData, Iterable[A]]

  private def constructMap(keyType: LogicalType, valueType: LogicalType)(xs: A): MapData = {
    getMapEntries(xs) match {
      case Left(mapData) => mapData
      // Keys go through the subclass's constructMapKey and values through constructValue. If two
      // entries convert to equal keys, toMap keeps the later one, so entries (a, 1) and (a, 2)
      // yield a single entry a -> 2.
      case Right(data) => data
        .map {
          case (k, v) =>
            constructMapKey(keyType)(k) -> constructValue(valueType)(v)
        }
        .toMap
        .asJava
        .pipe(new GenericMapData(_))
    }
  }

  protected def getMapEntries(xs: A): Either[MapData, Iterable[(K, A)]]

  protected def constructMapKey(keyType: LogicalType)(x: K): AnyRef
}
