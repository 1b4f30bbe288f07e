/*
 * Implements an atomic Long by passing reads, writes and compare-and-set to a JDK AtomicLong. The
 * add, increment and decrement traits take their arithmetic from the op methods below.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicLong(initial: Long) extends AtomicNumber[Long]
  with AtomicTransformationAdd[Long]
  with AtomicTransformationIncrement[Long]
  with AtomicTransformationDecrement[Long] {

  private val underlying = new java.util.concurrent.atomic.AtomicLong(initial)

  override def get(): Long = underlying.get()
  override def set(update: Long): Unit = underlying.set(update)
  override def lazySet(update: Long): Unit = underlying.lazySet(update)
  override def compareAndSet(expect: Long, update: Long): Boolean = underlying.compareAndSet(expect, update)

  /**
   * Long addition wraps on overflow: Long.MaxValue plus 1 gives Long.MinValue.
   */
  override protected def opPlus(a: Long, b: Long): Long = a + b
  override protected def opIncrement(x: Long): Long = x + 1
  override protected def opDecrement(x: Long): Long = x - 1

}
