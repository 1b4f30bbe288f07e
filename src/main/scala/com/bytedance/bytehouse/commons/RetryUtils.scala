package com.bytedance.bytehouse.commons

import java.util.concurrent.ThreadLocalRandom

import scala.annotation.tailrec
import scala.concurrent.duration._
import scala.util.Try

import org.apache.logging.log4j.LogManager

/**
 * Runs a block up to a finite number of attempts, sleeping a fixed delay between attempts.
 */
object RetryUtils {
  @transient private lazy val log = LogManager.getLogger(getClass)

  /** Pause between two attempts. */
  final case class FixedDelay(value: FiniteDuration) {
    require(value >= Duration.Zero, s"Negative retry delay: $value")
  }

  /** Total number of attempts, the first included. */
  final case class FiniteAttempt(value: Int) {
    require(value > 0, s"Number of attempts must be positive: [Actual] $value")
  }

  /**
   * Runs `f` until it returns without throwing, at most `attempts.value` times.
   *
   * @return the first success, or the last failure
   */
  def retry[U](delay: FixedDelay, attempts: FiniteAttempt, enableJitter: Boolean)(f: => U): Try[U] =
    retryWith(delay, attempts, enableJitter)(Try(f))

  /**
   * Runs `f` until it gives a Success, at most `attempts.value` times; a throwing `f` counts as a
   * failure. With jitter, each pause is the delay plus a random extra of up to the delay again.
   *
   * @return the first success, or the last failure
   */
  def retryWith[U](delay: FixedDelay, attempts: FiniteAttempt, enableJitter: Boolean)(f: => Try[U]): Try[U] = {
    @tailrec
    def attempt(n: Int): Try[U] = {
      val result = Try(f).flatten
      if (result.isSuccess || n >= attempts.value) result
      else {
        val pause = if (enableJitter) delay.value + jitter(delay.value) else delay.value
        log.warn(s"Attempt $n of ${attempts.value} failed; retrying in $pause", result.failed.get)
        TimeUtils.sleep(pause)
        attempt(n + 1)
      }
    }
    attempt(1)
  }

  private def jitter(upTo: FiniteDuration): FiniteDuration =
    ThreadLocalRandom.current().nextLong(upTo.toMillis + 1).millis

}
