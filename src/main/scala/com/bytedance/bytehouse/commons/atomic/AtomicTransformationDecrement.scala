/*
 * Derives final decrement operations from opDecrement through compare-and-set retries;
 * decrementAndGet returns the new value, getAndDecrement the old one.
 */
package com.bytedance.bytehouse.commons.atomic

trait AtomicTransformationDecrement[A] extends AtomicNumber[A] {

  protected def opDecrement(x: A): A

  override final def decrementAndGet(): A = transformAndGet(opDecrement)

  override final def getAndDecrement(): A = getAndTransform(opDecrement)

}
