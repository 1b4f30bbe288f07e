package com.bytedance.bytehouse.commons

/**
 * Something that lends a resource of type `A` to a function: `op(init)(f)` runs `init` and then
 * `f` on the resource and returns what `f` returns.
 */
trait CallByLambdaOperable0[A] extends Serializable {

  def op[U](init: A => Unit)(f: A => U): U

  /**
   * Same as `op(init)(f)`, in one argument list. The implicit only keeps the erased signature
   * apart from the curried one.
   */
  final def op[U](init: A => Unit, f: A => U)(implicit d: DummyImplicit): U = op(init)(f)

}
