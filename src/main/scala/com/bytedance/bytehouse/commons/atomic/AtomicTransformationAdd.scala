/*
 * Derives both add operations from opPlus through compare-and-set retry loops; addAndGet returns
 * the new value, getAndAdd the old one.
 */
package com.bytedance.bytehouse.commons.atomic

trait AtomicTransformationAdd[A] extends AtomicNumber[A] {

  protected def opPlus(a: A, b: A): A

  override def addAndGet(delta: A): A = transformAndGet(opPlus(_, delta))

  override def getAndAdd(delta: A): A = getAndTransform(opPlus(_, delta))

}
