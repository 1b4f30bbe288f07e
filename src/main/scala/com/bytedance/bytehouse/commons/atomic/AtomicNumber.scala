package com.bytedance.bytehouse.commons.atomic

/**
 * An [[Atomic]] number with atomic arithmetic.
 */
trait AtomicNumber[A] extends Atomic[A] {

  def addAndGet(delta: A): A

  def getAndAdd(delta: A): A

  def incrementAndGet(): A

  def getAndIncrement(): A

  def decrementAndGet(): A

  def getAndDecrement(): A

}
