package com.bytedance.bytehouse.commons

import scala.concurrent.duration.{Duration, FiniteDuration, _}
import scala.util.Random

import com.bytedance.bytehouse.commons.atomic.Atomic

/**
 * Holding logic supporting exponential backoff. The sequence of backoff time in milliseconds is
 * defined as: {{{
 * t[i] = init * 2^i + random(0, jitterUpperBound)    if t[i] < max
 * t[i] = max                                         if t[i] >= max
 *
 * where
 *   t[i] is the i-th backoff time with t[0] being `nextMillis()` immediately after `reset()`
 * }}}
 * @note [[ExponentialBackoff#init]] must be finite and positive. [[ExponentialBackoff#max]] must be
 *       finite and positive. [[ExponentialBackoff#jitterUpperBound]] must be finite and
 *       non-negative.
 * @param init The initial backoff time
 * @param max The maximum backoff time
 * @param jitterUpperBound The upper bound for jitter added to exponentiation
 */
final class ExponentialBackoff(init: Duration, max: Duration, jitterUpperBound: Duration) extends Serializable {

  require(init.isFinite, "Infinite initial value for exponential backoff is not allowed")
  private val initMs = init.toMillis
  require(initMs > 0, s"Invalid initial value for exponential backoff: $init")

  require(max.isFinite, "Infinite maximum value for exponential backoff is not allowed")
  private val maxMs = max.toMillis
  require(maxMs > 0, s"Invalid maximum value for exponential backoff: $max")

  require(jitterUpperBound.isFinite, "Infinite jitter upper bound for exponential backoff is not allowed")
  private[this] val jitterUpperBoundMs = jitterUpperBound.toMillis
  require(jitterUpperBoundMs >= 0, s"Invalid jitter upper bound for exponential backoff: $jitterUpperBound")

  private val getJitterMs =
    // A zero bound gets a constant zero, so the random draw only ever sees a positive bound.
    if (jitterUpperBoundMs > 0) () => Random.nextLong(jitterUpperBoundMs)
    else () => 0L

  private val invocationCount = Atomic(0)
  /**
   * When init already reaches max, the very first call returns max.
   */
  private var isMaximized = initMs >= maxMs

  def this(init: Duration, max: Duration) {
    // Default jitter bound is three quarters of init; init 200ms gives jitter below 150ms.
    this(init, max, init * 0.75)
  }

  def reset(): Unit = {
    invocationCount := 0
    isMaximized = initMs >= maxMs
  }

  /**
   * Peeks what the next backoff time in milliseconds would approximately be.
   *
   * This is particularly useful when trying to log what the backoff time was, after
   * it has been computed.
   */
  def peekNextApproximateMills(): Long = {
    // The count is not advanced and jitter is drawn afresh, so the value only approximates the
    // next call's.
    getBackoffMillis(invocationCount())
  }

  def nextMillis(): Long = {
    val exponent = invocationCount.getAndIncrement()
    getBackoffMillis(exponent)
  }

  private def getBackoffMillis(exponent: Int): Long = {
    if (isMaximized) maxMs
    else {
      // Doubles per call before jitter; with init 100ms and exponent 3 this is 800ms plus up to
      // the jitter bound.
      val millis = (initMs << exponent) + getJitterMs()
      if (millis < maxMs) millis
      else {
        // Once the cap is hit, every later call returns max without recomputing, until reset().
        isMaximized = true
        maxMs
      }
    }
  }

  def peekNextApproximateDuration: FiniteDuration = peekNextApproximateMills().millis
  def nextDuration(): FiniteDuration = nextMillis().millis
}

object ExponentialBackoff extends Serializable {

  /**
   * With no jitter, the sequence is exact doubling up to max.
   */
  def precise(init: Duration, max: Duration): ExponentialBackoff = new ExponentialBackoff(init, max, Duration.Zero)
}
