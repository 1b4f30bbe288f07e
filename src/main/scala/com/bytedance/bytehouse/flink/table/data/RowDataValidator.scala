package com.bytedance.bytehouse.flink.table.data

import org.apache.flink.table.data.{RowData, StringData}
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.{BinaryType, CharType, LogicalType, VarBinaryType, VarCharType}
import org.apache.logging.log4j.LogManager

/**
 * Checks that each field of a row fits its type: no null in a NOT NULL field, no string or byte
 * string longer than its CHAR/VARCHAR/BINARY/VARBINARY length.
 *
 * @param throwExceptionUponInvalid whether an invalid row throws rather than being reported invalid
 * @param logInvalidFieldValue      whether the log of an invalid field shows its value
 */
class RowDataValidator(
    fieldNames: Array[String],
    fieldTypes: Array[DataType],
    throwExceptionUponInvalid: Boolean,
    logInvalidFieldValue: Boolean
) extends Serializable {
  require(fieldNames.length == fieldTypes.length,
    s"Mismatching numbers of field names (${fieldNames.length}) and field types (${fieldTypes.length})")

  @transient private lazy val log = LogManager.getLogger(getClass)

  private val getters = fieldTypes.indices.map(i => RowData.createFieldGetter(fieldTypes(i).getLogicalType, i))

  /**
   * @return whether every field of the row is valid; an invalid row is logged, and throws
   *         IllegalArgumentException if so configured
   */
  def validate(row: RowData): Boolean = {
    val problems = fieldNames.indices.flatMap { i =>
      // A getter of a NOT NULL type reads no null, so nulls are looked for first
      val value = if (row.isNullAt(i)) null else getters(i).getFieldOrNull(row)
      problemOf(fieldTypes(i).getLogicalType, value).map { problem =>
        s"${fieldNames(i)}: $problem" + (if (logInvalidFieldValue) s" [value: $value]" else "")
      }
    }
    if (problems.nonEmpty) {
      val message = s"Invalid row (${row.getRowKind.shortString}): ${problems.mkString("; ")}"
      if (throwExceptionUponInvalid) throw new IllegalArgumentException(message)
      log.warn(message)
    }
    problems.isEmpty
  }

  private def problemOf(t: LogicalType, value: Any): Option[String] = (t, value) match {
    case (_, null) => Option.when(!t.isNullable)(s"null in a field of type $t")
    case (c: CharType, s: StringData) => tooLong(t, s.toString.codePointCount(0, s.toString.length), c.getLength)
    case (c: VarCharType, s: StringData) => tooLong(t, s.toString.codePointCount(0, s.toString.length), c.getLength)
    case (b: BinaryType, bytes: Array[Byte]) => tooLong(t, bytes.length, b.getLength)
    case (b: VarBinaryType, bytes: Array[Byte]) => tooLong(t, bytes.length, b.getLength)
    case _ => None
  }

  private def tooLong(t: LogicalType, length: Int, maxLength: Int): Option[String] =
    Option.when(length > maxLength)(s"length $length exceeds $maxLength of type $t")
}

object RowDataValidator {

  /**
   * What a sink does with the rows it is given, by the name of its data validation mode.
   */
  sealed abstract class ValidationMode(val name: String) extends Product with Serializable

  object ValidationMode {

    /** Rows are written unchecked. */
    case object NoValidation extends ValidationMode("NONE")

    /** Invalid rows are logged and not written. */
    case object SkipInvalid extends ValidationMode("SKIP")

    /** An invalid row fails the sink. */
    case object FailOnInvalid extends ValidationMode("FAIL")

    private lazy val modeNames: Map[String, ValidationMode] =
      Seq(NoValidation, SkipInvalid, FailOnInvalid).map(m => m.name -> m).toMap

    /**
     * Matching ignores case.
     */
    def forName(name: String): Option[ValidationMode] = modeNames.get(name.toUpperCase())
  }
}
