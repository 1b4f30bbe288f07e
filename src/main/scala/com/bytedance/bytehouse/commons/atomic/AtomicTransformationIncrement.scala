/*
 * Derives final increment operations from opIncrement through compare-and-set retries;
 * incrementAndGet returns the new value, getAndIncrement the old one.
 */
package com.bytedance.bytehouse.commons.atomic

trait AtomicTransformationIncrement[A] extends AtomicNumber[A] {

  protected def opIncrement(x: A): A

  override final def incrementAndGet(): A = transformAndGet(opIncrement)

  override final def getAndIncrement(): A = getAndTransform(opIncrement)

}
