/*
 * Backs the Atomic interface for object references with a JDK AtomicReference, passing each call
 * straight through.
 */
package com.bytedance.bytehouse.commons.atomic

/**
 * compareAndSet compares references, as `java.util.concurrent.atomic.AtomicReference` does.
 */
final class AtomicReference[A <: AnyRef](initial: A) extends Atomic[A] {

  private val underlying = new java.util.concurrent.atomic.AtomicReference[A](initial)

  override def get(): A = underlying.get()
  override def set(update: A): Unit = underlying.set(update)
  override def lazySet(update: A): Unit = underlying.lazySet(update)
  /**
   * Succeeds only when the held object is the very one passed as expect; an equal but distinct
   * object fails.
   */
  override def compareAndSet(expect: A, update: A): Boolean = underlying.compareAndSet(expect, update)

}
