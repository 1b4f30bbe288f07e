package com.bytedance.bytehouse.commons

object ChainingOps {

  /** `tap` and `pipe`, as `scala.util.chaining._` gives them. */
  implicit def scalaUtilChainingOps[A](a: A): scala.util.ChainingOps[A] = new scala.util.ChainingOps(a)

  implicit final class PipeOperator[A](private val a: A) extends AnyVal {
    /** `a |> f` is `f(a)`. */
    def |>[B](f: A => B): B = f(a)
  }

}
