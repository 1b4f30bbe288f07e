/*
 * Tests RoaringBitmapUtils.toBigDecimalArray. Bitmap values come out in ascending unsigned order,
 * so -1 becomes 4294967295 (2^32 − 1) and sorts last, after 1 and 5. A null bitmap gives an empty
 * array.
 */
package com.bytedance.bytehouse.util

import java.math.BigDecimal

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.roaringbitmap.RoaringBitmap

class RoaringBitmapUtilsTest {

  @Test def valuesComeOutUnsignedAndNullGivesEmpty(): Unit = {
    val values = RoaringBitmapUtils.toBigDecimalArray(RoaringBitmap.bitmapOf(5, -1, 1))
    assertArrayEquals(Array[AnyRef](new BigDecimal(1), new BigDecimal(5), new BigDecimal(4294967295L)), values.map(x => x: AnyRef))
    assertEquals(0, RoaringBitmapUtils.toBigDecimalArray(null).length)
  }

}
