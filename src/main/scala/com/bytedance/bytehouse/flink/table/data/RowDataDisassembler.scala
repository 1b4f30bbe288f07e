/*
 * Turns a Flink RowData into a DisassembledRowData that holds the row kind and one converted value
 * per field of the given RowType. Each field goes through a two-step function. A type-specific
 * getter from the companion reads the internal value. Then either a stringifier builds text or a
 * raw converter builds a plain Java value. Nested ARRAY and MAP values are stringified
 * recursively. The protected stringify methods are overridable hooks that fix the text format.
 */
package com.bytedance.bytehouse.flink.table.data

import java.sql.{Date, Time, Timestamp}
import java.time.{LocalDate, LocalTime}

import com.bytedance.bytehouse.commons.StringOps
import org.apache.flink.table.data.{ArrayData, DecimalData, MapData, RowData, StringData, TimestampData}
import org.apache.flink.table.types.logical.LogicalTypeRoot._
import org.apache.flink.table.types.logical._
import org.apache.flink.types.RowKind

import scala.collection.JavaConverters._

/**
 * Takes apart the fields of a [[RowData]]: as text (`isToString = true`, the default) or as plain
 * Java values.
 */
class RowDataDisassembler(rowType: RowType) {
  import RowDataDisassembler._

  /**
   * For each field index i, the per-field function array is built from rowType again, and its i-th
   * function is applied to rowData. Result positions therefore match the field order of rowType.
   */
  def disassemble(rowData: RowData, isToString: Boolean = true): DisassembledRowData = DisassembledRowData(
    rowData.getRowKind,
    Array.tabulate(rowType.getFieldCount)(fieldDisassemblers(isToString)(_)(rowData))
  )

  /**
   * Maps a mode flag to one function per field, in field order. Building it with a type that has
   * no getter or converter throws UnsupportedOperationException.
   */
  private val fieldDisassemblers = (isToString: Boolean) =>
    rowType.getFields.asScala
      .map {
        _.getType
      }.zipWithIndex.map {
      case (dataType, i) => disassemblerOf(dataType, i, isToString)
    }.toArray

  /**
   * Resolving the getter and converter here means unsupported top-level types fail when the
   * functions are built, before any row is read.
   */
  private def disassemblerOf(dataType: LogicalType, pos: Int, isToString: Boolean): RowData => Any = {
    val getRowField = rowFieldGetterOf(dataType, pos)
    val processFieldValue =
      if (isToString) stringifierOf(dataType)
      else rawDataOf(dataType)

    // The typed getters cannot read a null field: it gives the null text, or null in raw mode.
    rowData =>
      // A NULL-typed column skips the null check because its getter always returns null, and its
      // converter turns that into the null text.
      if (dataType.getTypeRoot != NULL && rowData.isNullAt(pos)) { if (isToString) stringifyNullValue(null) else null }
      else processFieldValue(getRowField(rowData))
  }

  /**
   * Returns a function from an internal Flink value to text. The cast inside each case must match
   * the value type produced by rowFieldGetterOf for the same root.
   */
  private def stringifierOf(dataType: LogicalType): Any => String = dataType.getTypeRoot match {
    case NULL => stringifyNullValue
    case BOOLEAN => x => stringifyBooleanValue(x.asInstanceOf[Boolean])
    case BIGINT => x => stringifyLongValue(x.asInstanceOf[Long])
    case INTEGER => x => stringifyIntValue(x.asInstanceOf[Int])
    case SMALLINT => x => stringifyShortValue(x.asInstanceOf[Short])
    case TINYINT => x => stringifyByteValue(x.asInstanceOf[Byte])
    case DOUBLE => x => stringifyDoubleValue(x.asInstanceOf[Double])
    case FLOAT => x => stringifyFloatValue(x.asInstanceOf[Float])
    case CHAR | VARCHAR => x => stringifyStringValue(x.asInstanceOf[StringData].toString)
    case BINARY | VARBINARY => x => stringifyBytesValue(x.asInstanceOf[Array[Byte]])
    case INTERVAL_YEAR_MONTH => x => stringifyIntValue(x.asInstanceOf[Int])
    case INTERVAL_DAY_TIME => x => stringifyLongValue(x.asInstanceOf[Long])
    // DATE is stored as days since the epoch. For example, 0 becomes 1970-01-01, which is then
    // quoted as a string.
    case DATE => x => stringifyDateValue(Date.valueOf(LocalDate.ofEpochDay(x.asInstanceOf[Int])))
    // TIME is stored as milliseconds of the day. It is widened to Long before scaling to
    // nanoseconds, because 86399999 × 1000000 would overflow an Int. For example, 3600000 becomes
    // 01:00:00.
    case TIME_WITHOUT_TIME_ZONE => x => stringifyTimeValue(Time.valueOf(LocalTime.ofNanoOfDay(x.asInstanceOf[Int] * 1000000L)))
    case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_TIME_ZONE =>
      x => stringifyTimestampValue(x.asInstanceOf[TimestampData].toTimestamp)
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      x => stringifyInstantValue(x.asInstanceOf[TimestampData].toInstant)
    case DECIMAL => x => stringifyDecimalValue(x.asInstanceOf[DecimalData].toBigDecimal)
    case ARRAY =>
      x =>
        val arr = x.asInstanceOf[ArrayData]
        val elemType = dataType.asInstanceOf[ArrayType].getElementType
        val elemGetter = ArrayData.createElementGetter(elemType)
        // getElementOrNull returns null for null elements, and that null is passed to the element
        // stringifier.
        val getElem = elemGetter.getElementOrNull(arr, _: Int)
        // The element stringifier is resolved inside the value function. An unsupported element
        // type therefore throws only when a non-null array is stringified.
        val stringifyElem = stringifierOf(elemType)
        // An INT array holding 1 and 2 becomes [1, 2].
        stringifyArrayValue(Array.tabulate(arr.size)(getElem).map(stringifyElem))

    case MAP =>
      x =>
        val aMap = x.asInstanceOf[MapData]
        val typeInfo = dataType.asInstanceOf[MapType]
        val keyType = typeInfo.getKeyType
        // Keys and values sit in two parallel arrays, and index i of each forms one entry.
        val keys = aMap.keyArray
        val keyGetter = ArrayData.createElementGetter(keyType)
        val getKey = keyGetter.getElementOrNull(keys, _: Int)
        val stringifyKey = stringifierOf(keyType)
        val valType = typeInfo.getValueType
        val values = aMap.valueArray
        val valueGetter = ArrayData.createElementGetter(valType)
        val getValue = valueGetter.getElementOrNull(values, _: Int)
        val stringifyValue = stringifierOf(valType)
        // A map from INT 1 to INT 2 becomes {1:2}. Entry order follows the key array.
        stringifyMapEntriesValue(Seq.tabulate(aMap.size)(i => {
          stringifyKey(getKey(i)) -> stringifyValue(getValue(i))
        }))

    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
  }

  /**
   * Raw mode converts scalars to Java types, but it hands back ARRAY and MAP as Flink ArrayData
   * and MapData without converting their elements.
   */
  private def rawDataOf(dataType: LogicalType): Any => Any = dataType.getTypeRoot match {
    // A NULL-typed column yields the null text even in raw mode, because its getter always returns
    // null.
    case NULL => stringifyNullValue
    case BOOLEAN => _.asInstanceOf[Boolean]
    case BIGINT => _.asInstanceOf[Long]
    case INTEGER => _.asInstanceOf[Int]
    case SMALLINT => _.asInstanceOf[Short]
    case TINYINT => _.asInstanceOf[Byte]
    case DOUBLE => _.asInstanceOf[Double]
    case FLOAT => _.asInstanceOf[Float]
    case CHAR | VARCHAR => _.asInstanceOf[StringData].toString
    case BINARY | VARBINARY => _.asInstanceOf[Array[Byte]]
    case INTERVAL_YEAR_MONTH => x => x.asInstanceOf[Int]
    case INTERVAL_DAY_TIME => x => x.asInstanceOf[Long]
    case DATE => x => Date.valueOf(LocalDate.ofEpochDay(x.asInstanceOf[Int]))
    case TIME_WITHOUT_TIME_ZONE => x => Time.valueOf(LocalTime.ofNanoOfDay(x.asInstanceOf[Int] * 1000000L))
    case TIMESTAMP_WITHOUT_TIME_ZONE | TIMESTAMP_WITH_TIME_ZONE => _.asInstanceOf[TimestampData].toTimestamp
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE => _.asInstanceOf[TimestampData].toInstant
    case DECIMAL => x => x.asInstanceOf[DecimalData].toBigDecimal
    case ARRAY => _.asInstanceOf[ArrayData]
    case MAP => _.asInstanceOf[MapData]

    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
  }

  /**
   * Every null field, both top-level and nested, goes through this hook in text mode.
   */
  protected def stringifyNullValue: Any => String = _ => "null"

  protected def stringifyBooleanValue(isTrue: Boolean): String = isTrue.toString

  protected def stringifyLongValue(x: Long): String = x.toString

  protected def stringifyIntValue(x: Int): String = x.toString

  protected def stringifyShortValue(x: Short): String = x.toString

  protected def stringifyByteValue(x: Byte): String = x.toString

  protected def stringifyDoubleValue(x: Double): String = x.toString

  protected def stringifyFloatValue(x: Float): String = x.toString

  protected def stringifyStringValue(x: String): String = x.singleQuoted

  /**
   * Each byte is widened to a char one by one, with no charset decoding, and the result is then
   * quoted like a string.
   */
  protected def stringifyBytesValue(xs: Array[Byte]): String = stringifyStringValue(xs.map(_.toChar).mkString)

  protected def stringifyDateValue(x: Date): String = stringifyStringValue(x.toString)

  protected def stringifyTimeValue(x: Time): String = stringifyStringValue(x.toString)

  protected def stringifyTimestampValue(x: Timestamp): String = stringifyStringValue(x.toString)

  protected def stringifyInstantValue(x: java.time.Instant): String = stringifyStringValue(x.toString)

  /**
   * The decimal is left unquoted. BigDecimal.toString may use exponent notation for some scales.
   */
  protected def stringifyDecimalValue(x: java.math.BigDecimal): String = x.toString

  protected def stringifyArrayValue(xs: Array[String]): String = xs.mkString("[", ", ", "]")

  protected def stringifyMapEntriesValue(xs: Seq[(String, String)]): String = xs.map { case (k, v) => k + ":" + v }.mkString("{", ", ", "}")

}

object RowDataDisassembler {

  /**
   * fields is indexed like the RowType fields. Each element is text in string mode, or a Java
   * value or null in raw mode.
   */
  final case class DisassembledRowData(rowKind: RowKind, fields: Array[Any])

  /**
   * Chooses the typed RowData accessor for a column. The getter assumes the field is not null,
   * which disassemblerOf checks before calling it. DATE, TIME and INTERVAL_YEAR_MONTH are read as
   * Int, and INTERVAL_DAY_TIME is read as Long.
   */
  def rowFieldGetterOf(dataType: LogicalType, pos: Int): RowData => Any = dataType.getTypeRoot match {
    case NULL => _ => null
    case BOOLEAN => _.getBoolean(pos)
    case BIGINT => _.getLong(pos)
    case INTEGER => _.getInt(pos)
    case SMALLINT => _.getShort(pos)
    case TINYINT => _.getByte(pos)
    case DOUBLE => _.getDouble(pos)
    case FLOAT => _.getFloat(pos)
    case CHAR | VARCHAR => _.getString(pos)
    case BINARY | VARBINARY => _.getBinary(pos)
    case DATE => _.getInt(pos)
    case TIME_WITHOUT_TIME_ZONE => _.getInt(pos)
    case INTERVAL_YEAR_MONTH => _.getInt(pos)
    case INTERVAL_DAY_TIME => _.getLong(pos)
    case ARRAY => _.getArray(pos)
    case MAP => _.getMap(pos)
    case DECIMAL =>
      // getDecimal needs the declared precision and scale to decode the stored value, so they are
      // read once from the type, not for each row.
      val typeInfo = dataType.asInstanceOf[DecimalType]
      val precision = typeInfo.getPrecision
      val scale = typeInfo.getScale
      _.getDecimal(pos, precision, scale)
    case TIMESTAMP_WITHOUT_TIME_ZONE =>
      // Each timestamp variant carries its precision on a different LogicalType subclass, so the
      // cast must match the root.
      val precision = dataType.asInstanceOf[TimestampType].getPrecision
      _.getTimestamp(pos, precision)
    case TIMESTAMP_WITH_TIME_ZONE =>
      val precision = dataType.asInstanceOf[ZonedTimestampType].getPrecision
      _.getTimestamp(pos, precision)
    case TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      val precision = dataType.asInstanceOf[LocalZonedTimestampType].getPrecision
      _.getTimestamp(pos, precision)

    case _ => throw new UnsupportedOperationException(s"Unsupported data type: $dataType")
  }

}
