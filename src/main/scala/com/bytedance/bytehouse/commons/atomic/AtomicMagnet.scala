package com.bytedance.bytehouse.commons.atomic

/**
 * Makes an [[Atomic]] of the right kind for an initial value; see [[Atomic.apply]].
 */
trait AtomicMagnet[A, B <: Atomic[A]] {
  def apply(): B
}

object AtomicMagnet {

  implicit def AtomicLongMagnet(x: Long): AtomicMagnet[Long, AtomicLong] = () => new AtomicLong(x)

  implicit def AtomicIntMagnet(x: Int): AtomicMagnet[Int, AtomicInt] = () => new AtomicInt(x)

  implicit def AtomicBooleanMagnet(x: Boolean): AtomicMagnet[Boolean, AtomicBoolean] = () => new AtomicBoolean(x)

  implicit def AtomicReferenceMagnet[A <: AnyRef](x: A): AtomicMagnet[A, AtomicReference[A]] =
    () => new AtomicReference(x)

}
