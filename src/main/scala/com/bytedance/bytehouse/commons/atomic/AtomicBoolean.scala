/*
 * Backs the Atomic[Boolean] interface with a JDK AtomicBoolean, passing each call straight
 * through.
 */
package com.bytedance.bytehouse.commons.atomic

final class AtomicBoolean(initial: Boolean) extends Atomic[Boolean] {

  private val underlying = new java.util.concurrent.atomic.AtomicBoolean(initial)

  override def get(): Boolean = underlying.get()
  override def set(update: Boolean): Unit = underlying.set(update)
  override def lazySet(update: Boolean): Unit = underlying.lazySet(update)
  /**
   * Sets update only if the current value equals expect, and returns whether it did.
   */
  override def compareAndSet(expect: Boolean, update: Boolean): Boolean = underlying.compareAndSet(expect, update)

}
