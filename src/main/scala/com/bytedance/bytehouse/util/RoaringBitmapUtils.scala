package com.bytedance.bytehouse.util

import org.roaringbitmap.RoaringBitmap

import java.math.BigDecimal

object RoaringBitmapUtils {
  /**
   * Converts a RoaringBitmap to an array of BigDecimal objects.
   *
   * @param bitmap The RoaringBitmap to convert. Can be null.
   * @return An array of BigDecimal objects representing the values in the bitmap,
   *         or an empty array if the bitmap is null or empty.
   */
  def toBigDecimalArray(bitmap: RoaringBitmap): Array[BigDecimal] = {
    Option(bitmap).fold(Array.empty[BigDecimal]) { bm =>
      // Bitmap values are unsigned 32-bit, so toUnsignedLong below turns -1 into 4294967295
      // instead of a negative BigDecimal.
      val intIterator = bm.getIntIterator
      // Wrapping the Java IntIterator as a Scala Iterator allows map and toArray.
      new Iterator[Int] {
        override def hasNext(): Boolean = intIterator.hasNext
        override def next(): Int = intIterator.next
      }
        .map(n => new BigDecimal(java.lang.Integer.toUnsignedLong(n)))
        .toArray
    }
  }
}
