/*
 * Tests RowDataConstructor and RowDataDisassembler over a 22-column schema covering the listed
 * Flink types. A row built from plain values is disassembled into SQL literal strings, and also
 * disassembled raw and rebuilt into an equal row. The same is done for an all-null row. A value
 * that does not fit its column must fail with the field named in the message.
 */
package com.bytedance.bytehouse.flink.table.data

import java.time.Duration

import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.DataType
import org.apache.flink.table.types.logical.RowType
import org.apache.flink.types.RowKind
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RowDataConversionTest {

  private val types = Array[DataType](BOOLEAN(), BIGINT(), INT(), SMALLINT(), TINYINT(), DOUBLE(), FLOAT(),
    CHAR(2), STRING(), BINARY(2), BYTES(), DATE(), TIME(0), TIMESTAMP(6), TIMESTAMP_WITH_TIME_ZONE(3),
    TIMESTAMP_LTZ(3), INTERVAL(YEAR(), MONTH()), INTERVAL(DAY(), SECOND(3)), DECIMAL(10, 2), ARRAY(INT()),
    MAP(STRING(), INT()), NULL())
  /**
   * Columns are named c0 to c21 by position in `types`.
   */
  private val schema = ResolvedSchema.physical(types.indices.map("c" + _).toArray, types)
  private val constructor = RowDataConstructor(schema)
  private val disassembler =
    new RowDataDisassembler(schema.toPhysicalRowDataType.getLogicalType.asInstanceOf[RowType])

  @Test def roundTripsEveryType(): Unit = {
    // The values line up with `types` by position. For example, BIGINT gets the Int 1 and INT gets
    // 2L, DOUBLE gets 1.5f and FLOAT gets 2.5. Some worked cases: 1500001L under TIMESTAMP(6) is
    // 1.500001 s past the epoch, bytes 65 and 66 render as 'AB', and "12.345" under DECIMAL(10, 2)
    // becomes 12.35.
    val values = Array[Any](true, 1, 2L, 3, 4, 1.5f, 2.5, "ab", "xyz", "hi", Array[Byte](65, 66), 10, 90061L,
      1500001L, 0L, 1000L, 14, Duration.ofSeconds(2), "12.345", Array(1, 2), Map("a" -> 3), null)
    // The row kind given here must survive disassembly unchanged.
    val row = constructor.construct(RowKind.UPDATE_AFTER, values)
    // DATE 10 is 1970-01-11, TIMESTAMP_LTZ 1000L renders as one second past the epoch in UTC, and
    // INTERVAL DAY TO SECOND Duration.ofSeconds(2) renders as 2000.
    assertEquals(Seq("true", "1", "2", "3", "4", "1.5", "2.5", "'ab'", "'xyz'", "'hi'", "'AB'", "'1970-01-11'",
      "'01:01:01'", "'1970-01-01 00:00:01.500001'", "'1970-01-01 00:00:00.0'", "'1970-01-01T00:00:01Z'", "14",
      "2000", "12.35", "[1, 2]", "{'a':3}", "null"), disassembler.disassemble(row).fields.toSeq)
    // With isToString = false, the fields stay as raw values that rebuild a row equal to the
    // original.
    val raw = disassembler.disassemble(row, isToString = false)
    assertEquals(RowKind.UPDATE_AFTER, raw.rowKind)
    assertEquals(row, constructor.construct(raw.rowKind, raw.fields))

    val nullRow = constructor.construct(RowKind.INSERT, Array.fill[Any](types.length)(null))
    assertEquals(Seq.fill(types.length)("null"), disassembler.disassemble(nullRow).fields.toSeq)
    assertEquals(nullRow, constructor.construct(RowKind.INSERT, disassembler.disassemble(nullRow, false).fields))
  }

  @Test def failsNamingTheField(): Unit = {
    // Column c1 is BIGINT, so the String "x" there must fail, and the message must name c1.
    val e = assertThrows(classOf[RuntimeException], () => { constructor.construct(RowKind.INSERT, Seq(true, "x")); () })
    assertTrue(e.getMessage.contains("Field Name: c1"), e.getMessage)
  }
}
