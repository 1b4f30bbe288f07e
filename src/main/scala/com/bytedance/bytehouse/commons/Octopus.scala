package com.bytedance.bytehouse.commons

import scala.concurrent.duration._

import com.bytedance.bytehouse.commons.RetryUtils.{FiniteAttempt, FixedDelay}

/**
 * Arms and default retry settings of [[OctopusLike]].
 */
object Octopus {

  /**
   * Works on one muscle slot of its octopus: retries there and regenerates the muscles as
   * [[OctopusLike#opArm]] does.
   */
  final class Arm[A <: AnyRef](idx: Int, octopus: OctopusLike[A]) extends CallByLambdaOperable0[A] {
    override def op[U](init: A => Unit)(f: A => U): U = octopus.opArm(idx)(init)(f)
  }

  val defaultOpRetryDelay: FixedDelay = FixedDelay(100.millis)
  val defaultOpAttempts: FiniteAttempt = FiniteAttempt(3)
  val defaultRebornDelay: FixedDelay = FixedDelay(1.second)
  val defaultRebornAttempts: FiniteAttempt = FiniteAttempt(3)

}
