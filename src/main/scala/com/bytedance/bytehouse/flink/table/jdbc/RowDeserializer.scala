/*
 * Turns each row of a JDBC ResultSet into Flink's internal RowData, following a RowType given at
 * construction. On construction, one converter per column is built by deserializerOf and paired
 * with its zero-based field index. deserialize(resultSet) then reads every column, writes SQL null
 * straight into the row, and throws a RuntimeException when a converter returns a Failure.
 * Interval, array and map converters call the two-argument deserialize on every value; that method
 * repeats the same type match and recurses into array elements.
 */
package com.bytedance.bytehouse.flink.table.jdbc

import com.bytedance.bytehouse.commons.ChainingOps._
import com.bytedance.bytehouse.commons.Implicits._
import com.bytedance.bytehouse.flink.table.jdbc.RowDeserializer.RowFieldDeserializationLike
import org.apache.flink.table.data._
import org.apache.flink.table.types.logical._

import java.sql
import java.sql.ResultSet
import java.time.{LocalDate, LocalDateTime}
import scala.runtime.ScalaRunTime
import scala.util.{Failure, Success, Try}

class RowDeserializer(rowType: RowType) {
  def deserialize(resultSet: ResultSet): RowData = {
    // The row is sized from the RowType, and each field is filled by position, so the query's
    // columns must come in the same order as the RowType's fields.
    new GenericRowData(rowType.getFieldCount).tap { rowData =>
      deserializers foreach { case (toInternal, i) =>
        // JDBC columns count from 1, so field 0 reads column 1; Option turns a driver null into
        // None, so converters never receive null from this path.
        Option(resultSet.getObject(i + 1)) match {
          case None =>
            rowData.setField(i, null)
          case Some(value) =>
            toInternal.deserialize(value) match {
              case Success(value) =>
                rowData.setField(i, value)
              case Failure(ex) =>
                // The message carries the raw driver value, and the Failure's exception is kept as
                // the cause.
                throw new RuntimeException(s"Failed to deserialize value: ${value}", ex)
            }
        }
      }
    }
  }

  /**
   * The array position equals the field position, and the index travels with each converter so the
   * loop above needs no separate counter.
   */
  private val deserializers: Array[(RowFieldDeserializationLike, Int)] = {
    import scala.collection.JavaConverters._
    rowType.getFields.asScala
      .map(_.getType)
      .map(deserializerOf)
      .zipWithIndex
      .toArray
  }

  /**
   * Resolves the converter once per column so each row skips the type match. ARRAY, MAP and the
   * intervals still go through deserialize(value, dataType).
   */
  protected def deserializerOf(dataType: LogicalType): RowFieldDeserializationLike = {
    dataType.getTypeRoot match {
      // These types pass through the as conversion from Implicits without any change of
      // representation.
      case LogicalTypeRoot.BOOLEAN | LogicalTypeRoot.BIGINT | LogicalTypeRoot.INTEGER | LogicalTypeRoot.DOUBLE | LogicalTypeRoot.FLOAT =>
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as }
      case LogicalTypeRoot.SMALLINT =>
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x match {
          // toShort wraps out-of-range Ints instead of failing, so 40000 becomes -25536; any
          // non-Int value goes through as unchanged.
          case x: Int => Try(x.toShort).flatMap(_.as)
          case x      => x.as
        }}
      case LogicalTypeRoot.TINYINT =>
        // A Byte (ClickHouse's Int8) is kept; an Int wraps, so 200 becomes -56.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[Byte].orElse(x.as[Int].map(_.toByte)).flatMap(_.as) }
      case LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR =>
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[String].map(StringData.fromString) }
      case LogicalTypeRoot.BINARY | LogicalTypeRoot.VARBINARY =>
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as }
      case LogicalTypeRoot.DECIMAL =>
        // Precision and scale are read once here and captured by the converter, so each row skips
        // the cast to DecimalType.
        val typeInfo = dataType.asInstanceOf[DecimalType]
        val precision = typeInfo.getPrecision
        val scale = typeInfo.getScale
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.asBigDecimal.map(_.bigDecimal).map { d =>
          // Flink's DecimalData.fromBigDecimal returns null when the value needs more digits than
          // the precision allows, and that null is stored as the field value.
          DecimalData.fromBigDecimal(d, precision, scale)
        }}
      case LogicalTypeRoot.DATE =>
        // Flink stores DATE as days since 1970-01-01, so 1970-01-11 becomes 10. clickhouse-jdbc gives
        // java.time values (LocalDate, LocalDateTime) where other drivers give java.sql ones.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[sql.Date].map(_.toLocalDate).orElse(x.as[LocalDate]).map(_.toEpochDay.toInt).flatMap(_.as) }
      case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE =>
        // Only a java.sql.Time is tried here; unlike DATE and TIMESTAMP, no java.time fallback
        // exists.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[sql.Time].map(_.toLocalTime.toMillisOfDay).flatMap(_.as) }
      case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE | LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE =>
        // A java.sql.Timestamp is tried first and a LocalDateTime second; both paths keep the
        // wall-clock fields as given.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[sql.Timestamp].map(TimestampData.fromTimestamp).orElse(x.as[LocalDateTime].map(TimestampData.fromLocalDateTime)) }
      case LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
        // Going through Instant keeps the absolute point in time, while fromTimestamp keeps the
        // wall-clock fields. A LocalDateTime (clickhouse-jdbc) is read as the driver's getTimestamp reads it.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = x.as[sql.Timestamp].orElse(x.as[LocalDateTime].map(sql.Timestamp.valueOf)).map(_.toInstant).map(TimestampData.fromInstant) }
      case LogicalTypeRoot.INTERVAL_YEAR_MONTH | LogicalTypeRoot.INTERVAL_DAY_TIME =>
        // Intervals need the per-call conversion that picks Int or Long, so this converter calls
        // the two-argument method with the captured type.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = RowDeserializer.this.deserialize(x, dataType) }
      case LogicalTypeRoot.ARRAY | LogicalTypeRoot.MAP =>
        // Arrays recurse with their element type and maps are wrapped, so both reuse the
        // two-argument method rather than a prebuilt converter.
        new RowFieldDeserializationLike { def deserialize(x: Any): Try[AnyRef] = RowDeserializer.this.deserialize(x, dataType) }
      case LogicalTypeRoot.NULL =>
        // A NULL-typed column yields null whatever the driver returns.
        new RowFieldDeserializationLike { def deserialize(ignored: Any): Try[AnyRef] = Success(null) }
      case _ =>
        // The Failure only surfaces when a non-null value arrives, and then it becomes the
        // RuntimeException above.
        new RowFieldDeserializationLike { def deserialize(ignored: Any): Try[AnyRef] = Failure(new UnsupportedOperationException(s"Unsupported data type: ${dataType}")) }
    }
  }

  /**
   * Per-call form of the same conversions as deserializerOf, case for case; array elements come
   * through here with their element type, so a change to one match must be mirrored in the other.
   */
  def deserialize(value: Any, dataType: LogicalType): Try[AnyRef] = dataType.getTypeRoot match {
    case LogicalTypeRoot.BOOLEAN | LogicalTypeRoot.BIGINT | LogicalTypeRoot.INTEGER | LogicalTypeRoot.DOUBLE | LogicalTypeRoot.FLOAT =>
      value.as
    case LogicalTypeRoot.SMALLINT => value match {
      case x: Int => Try(x.toShort).flatMap(_.as)
      case x      => x.as
    }
    case LogicalTypeRoot.TINYINT =>
      value.as[Byte].orElse(value.as[Int].map(_.toByte)).flatMap(_.as)
    case LogicalTypeRoot.CHAR | LogicalTypeRoot.VARCHAR =>
      value.as[String].map(StringData.fromString)
    case LogicalTypeRoot.BINARY | LogicalTypeRoot.VARBINARY =>
      value.as
    case LogicalTypeRoot.DECIMAL =>
      val typeInfo = dataType.asInstanceOf[DecimalType]
      val precision = typeInfo.getPrecision
      val scale = typeInfo.getScale
      value.asBigDecimal.map(_.bigDecimal).map { d =>
        DecimalData.fromBigDecimal(d, precision, scale)
      }
    case LogicalTypeRoot.DATE =>
      value.as[sql.Date].map(_.toLocalDate).orElse(value.as[LocalDate]).map(_.toEpochDay.toInt).flatMap(_.as)
    case LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE =>
      value.as[sql.Time].map(_.toLocalTime.toMillisOfDay).flatMap(_.as)
    case LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE | LogicalTypeRoot.TIMESTAMP_WITH_TIME_ZONE =>
      value.as[sql.Timestamp].map(TimestampData.fromTimestamp).orElse(value.as[LocalDateTime].map(TimestampData.fromLocalDateTime))
    case LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE =>
      value.as[sql.Timestamp].orElse(value.as[LocalDateTime].map(sql.Timestamp.valueOf)).map(_.toInstant).map(TimestampData.fromInstant)
    case LogicalTypeRoot.INTERVAL_YEAR_MONTH | LogicalTypeRoot.INTERVAL_DAY_TIME =>
      // Flink keeps YEAR_MONTH as an Int and DAY_TIME as a Long.
      value.asBigDecimal.map(d => if (dataType.getTypeRoot == LogicalTypeRoot.INTERVAL_YEAR_MONTH) Int.box(d.toInt) else Long.box(d.toLong))
    case LogicalTypeRoot.ARRAY =>
      val typeInfo = dataType.asInstanceOf[ArrayType]
      val elemType = typeInfo.getElementType
      // Each element is converted recursively with the element type.
      // clickhouse-jdbc gives a plain Java array, often of primitives (int[]), instead of a java.sql.Array.
      value.as[java.sql.Array].map(_.getArray).orElse(Success(value))
        .flatMap(xs => Try(ScalaRunTime.toObjectArray(xs.asInstanceOf[AnyRef])))
        .map { xs => xs.map { x => deserialize(x, elemType) } }
        // collect the element results, failing on the first element that failed
        .flatMap { tries =>
          // The fold starts from a Success of an empty array and appends each element; once acc is
          // a Failure, later flatMaps are skipped, so [Success(1), Failure(e), Success(3)] gives
          // Failure(e).
          tries.foldLeft(Try(Array.empty[AnyRef])) { case (acc, x) =>
            acc.flatMap { xs =>
              x.map { y =>
                xs :+ y
              }
            }
          }
        }
        .map(xs => new GenericArrayData(xs))
    case LogicalTypeRoot.MAP =>
      // Only a java.util.HashMap is accepted, and its keys and values go into GenericMapData as
      // the driver gave them, with no per-type conversion.
      value.as[java.util.HashMap[_, _]].map(new GenericMapData(_))
    case LogicalTypeRoot.NULL =>
      Success(null)
    case _ =>
      Failure(new UnsupportedOperationException(s"Unsupported data type: ${dataType}"))
  }
}

object RowDeserializer {
  /**
   * One column's converter: it receives a non-null driver value and returns a Try, leaving the
   * row-level caller to decide how to report failure.
   */
  trait RowFieldDeserializationLike {
    def deserialize(value: Any): Try[AnyRef]
  }
}
