/*
 * Tests SyntheticTable.adjusted using Orders, a table of id, note and amount that excludes note.
 * After a serialization round trip, the adjusted table must have dropped note from its fields and
 * primary key, generate id and amount from a seeded Random, and refuse to be adjusted a second
 * time.
 */
package com.bytedance.bytehouse.flink.table.benchmark

import org.apache.flink.table.api.DataTypes._
import org.apache.flink.table.catalog.ResolvedSchema
import org.apache.flink.table.types.DataType
import org.apache.flink.util.InstantiationUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Random

class Orders extends SyntheticTable("orders") {
  @transient lazy val schema: ResolvedSchema =
    ResolvedSchema.physical(Array("id", "note", "amount"), Array[DataType](BIGINT(), STRING(), DOUBLE()))
  val primaryKey: Array[String] = Array("id", "note")
  override protected val excludingColumnNames: Set[String] = Set("note")
  protected def nextRowFields(i: Long)(implicit random: Random): Array[Any] = Array(i, "n" + i, random.nextDouble())
}

class SyntheticTableTest {

  @Test def adjustedDropsExcludedColumns(): Unit = {
    val table = InstantiationUtil.clone(new Orders().adjusted) // a Flink job ships it serialized
    assertEquals("ordersAdjusted", table.name)
    assertEquals(Seq("id", "amount"), table.fieldNames.toSeq)
    assertEquals(Seq("id"), table.primaryKey.toSeq)
    // The note is built as "n" + i without drawing from random, so the amount is the first double
    // of Random(1), and the assertions below rely on that.
    val row = table.nextRow(7)(new Random(1))
    assertEquals(2, row.getArity)
    assertEquals(7L, row.getLong(0))
    assertEquals(new Random(1).nextDouble(), row.getDouble(1))
    assertEquals(7L, table.primaryKeyGetters.head.getFieldOrNull(row))
    // An already adjusted table cannot be adjusted again. Accessing adjusted throws
    // IllegalArgumentException.
    assertThrows(classOf[IllegalArgumentException], () => { table.adjusted; () })
  }
}
