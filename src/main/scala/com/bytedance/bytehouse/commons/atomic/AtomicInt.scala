/*
 * Implements an atomic Int by passing reads, writes and compare-and-set to a JDK AtomicInteger.
 * The add, increment and decrement traits take their arithmetic from the op methods below.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicInt(initial: Int) extends AtomicNumber[Int]
  with AtomicTransformationAdd[Int]
  with AtomicTransformationIncrement[Int]
  with AtomicTransformationDecrement[Int] {

  private val underlying = new java.util.concurrent.atomic.AtomicInteger(initial)

  override def get(): Int = underlying.get()
  override def set(update: Int): Unit = underlying.set(update)
  override def lazySet(update: Int): Unit = underlying.lazySet(update)
  override def compareAndSet(expect: Int, update: Int): Boolean = underlying.compareAndSet(expect, update)

  /**
   * Int addition wraps on overflow: Int.MaxValue plus 1 gives Int.MinValue.
   */
  override protected def opPlus(a: Int, b: Int): Int = a + b
  override protected def opIncrement(x: Int): Int = x + 1
  override protected def opDecrement(x: Int): Int = x - 1

}
