package com.bytedance.bytehouse.commons.atomic

import scala.annotation.tailrec
import scala.util.{Failure, Try}

object Atomic {

  /**
   * Construct [[Atomic]] references.
   *
   * @note [[AtomicMagnet]] pattern is used to suppress type erasure
   */
  def apply[A, B <: Atomic[A]](magnet: AtomicMagnet[A, B]): B = magnet()

}

/**
 * `Atomic[A]` is a reference to a value of type `A` that can be updated atomically
 *
 * Any non-linear behaviors (e.g. non-termination, exception, etc) of the update function
 * passed into any methods of this API is discarded, and will lead to unspecified behavior.
 *
 * @note One may look into the implementation of [[AtomicNumber]] to
 *       learn how to implement high-order functions like [[transformAndGet]] with [[compareAndSet]].
 *
 * @note The Java equivalents in JDK to [[Atomic]]s are [[java.util.concurrent.atomic.AtomicReference]]s
 *       and [[java.util.concurrent.atomic.AtomicReferenceFieldUpdater]]s.
 *
 */
trait Atomic[A] extends Serializable {

  /**
   * Equivalent to a volatile read of a {{{var: A}}}
   */
  def get(): A

  /**
   * Lets `a()` read the value.
   */
  final def apply(): A = get()

  /**
   * Equivalent to a volatile write of a {{{var: A}}}
   */
  def set(update: A): Unit

  /**
   * Lets `a := v` write the value.
   */
  final def :=(value: A): Unit = set(value)

  /**
   * Equivalent to an ordered write of a {{{var: A}}} that provides weaker guarantees than a volatile write
   */
  def lazySet(update: A): Unit

  /**
   * Compare the current value of a {{{var: A}}} with [[expect]]. If equal, replace it with [[update]].
   *
   * @return if replacement succeeded
   */
  def compareAndSet(expect: A, update: A): Boolean

  /**
   * '''(A -> (U, A)) -> U'''
   *
   * Returns the extracted value by applying [[f]] to the current value of a {{{var: A}}}, and updating it.
   *
   * This method is the most generalized function to manipulate this reference cell,
   * and can be used to implement all the other methods of [[Atomic]].
   *
   * [[f]] should '''NOT''' be a computational or IO intensive task. It should be as pure as possible.
   * [[f]] will be called more than once and more than one value are allocated during when high contention happens.
   *
   * @return the extracted [[U]] value if the update succeeded
   */
  @tailrec
  final def transformAndExtract[U](f: A => (U, A)): U = {
    val before       = get()
    val (ret, after) = f(before)
    // The update only lands if no other writer changed the value since the read; otherwise it
    // re-reads and calls f again. So f may run several times, and its side effects repeat.
    if (compareAndSet(before, after)) ret else transformAndExtract(f)
  }

  /**
   * Alias method for [[transform]].
   * @note This method has different return value from [[transform]]
   *
   * '''(A -> A) -> A'''
   *
   * Returns the new value by applying [[f]] to the current value of a {{{var: A}}}, and updating it.
   *
   * @return the new value of this [[var: A]] after applying [[f]]
   *
   * @see [[transform]]
   */
  @tailrec
  final def transformAndGet(f: A => A): A = {
    val before = get()
    val after  = f(before)
    if (compareAndSet(before, after)) after else transformAndGet(f)
  }

  /**
   * '''(A -> A) -> A'''
   *
   * Applies [[f]] to the current value of a {{{var: A}}}, updates it, and returns the old value.
   *
   * @return the old value of this [[var: A]] before applying [[f]]
   */
  @tailrec
  final def getAndTransform(f: A => A): A = {
    val before = get()
    val after  = f(before)
    if (compareAndSet(before, after)) before else getAndTransform(f)
  }

  final def transform(f: A => A): Unit = transformAndGet(f)

  /**
   * Execute a [[f]] over the current value of a {{{var: A}}} atomically without changing it.
   *
   * @note Generally, `A` should be immutable.
   *       If its mutable, please '''AVOID''' mutating it in [[f]].
   */
  final def foreach[T](f: A => T): T = {
    // This placeholder is always replaced, because transform calls f at least once.
    var ret: Try[T] = Failure(new Exception("No execution"))
    transform { x =>
      // Returning x unchanged makes the CAS a check that nothing changed during f. A retry
      // overwrites ret, so ret holds the result of the attempt that succeeded. An exception from f
      // is captured here and rethrown only after the loop.
      ret = Try(f(x)); x
    }
    ret.get
  }

  /**
   * Alias method for [[getAndTransform]].
   *
   * @return the old value before updating it to [[update]].
   */
  def getAndSet(update: A): A = getAndTransform(_ => update)

  /**
   * Reads the current value; a null value makes this throw NullPointerException.
   */
  final override def toString(): String = get().toString()

}
