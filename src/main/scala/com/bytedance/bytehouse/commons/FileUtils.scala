package com.bytedance.bytehouse.commons

import java.io.{BufferedWriter, File, FileOutputStream, FileWriter}
import java.net.URI
import scala.util.Try
import scala.io.Source

/**
 * Read methods return a Try and run their function while the file is open. Write methods throw
 * their failures instead.
 */
object FileUtils {

  /**
   * @param path path to file
   * @return the file wrapped in a Try
   */
  def open(path: String): Try[File] = Try(new File(path))

  /**
   * @param file a File
   */
  final implicit class RichFile(private val file: File) extends AnyVal {

    /**
     * General method to open the given file as a `scala.io.Source`.
     *
     * @param f the operation to perform on the opened source to get a result of type T
     * @tparam T the return type of the passed function `f`
     * @return the result of the function application wrapped in a Success(:T), or a Failure(:IOException)
     */
    def asSource[T](f: Source => T): Try[T] = Using(Source.fromFile(file)) { src => f(src) }

    /**
     * General method to open the given file as an `Iterator[String]`.
     *
     * @param f the operation to perform on the iterator of the lines of opened file to get a result of type T
     * @tparam T the return type of the passed function `f`
     * @return the result of the function application wrapped in a Success(:T), or a Failure(:IOException)
     */
    def scan[T](f: Iterator[String] => T): Try[T] = asSource[T](src => f(src.getLines()))

    /**
     * General method to scan the given file as an Sequence of elements `T`.
     *
     * @param f the operation to perform on the iterator of the lines of opened file to get an IterableOnce of type T
     * @tparam T the return type of the passed function `f`
     * @return the result of the function application wrapped in a Success(:Seq[T]), or a Failure(:IOException)
     */
    def scanToSeq[T](f: Iterator[String] => IterableOnce[T]): Try[Seq[T]] =
      // The list is built inside asSource so that every line is read before the source is closed.
      // Returning the lazy iterator instead would leave it reading from a closed source.
      asSource(src => f(src.getLines()).toList)

    /** Reads the file as a string. */
    def readText(): Try[String] = asSource(_.mkString)

    /** Reads the file as a list of lines. */
    def readLines(): Try[Seq[String]] = scan(_.toList)

    /** Reads the lines from the file starting from index `from` as a list of lines. */
    def readLines(from: Int): Try[Seq[String]] = scanToSeq(_.drop(from))

    /** Reads the lines from the file as a list of lines starting from which line didn't satisfying the condition */
    def readLines(skipHeadWhile: String => Boolean): Try[Seq[String]] =
      // Only the leading run of matching lines is dropped, and later matches are kept. With lines
      // "#a", "x", "#b" and startsWith("#"), the result is "x", "#b".
      scanToSeq(_.dropWhile(skipHeadWhile))

    /** Reads the first n lines from the file as a list of lines */
    def readNLines(n: Int): Try[Seq[String]] = scanToSeq(_.take(n))

    /** Reads n lines from the lines[from:from+n] from the file as a list of lines */
    def readNLines(n: Int, from: Int): Try[Seq[String]] = scanToSeq(_.slice(from, from + n))

    /** Reads the first n lines after skipping the leading lines that satisfy the condition, as a list of lines */
    def readNLines(n: Int, skipHeadWhile: String => Boolean): Try[Seq[String]] =
      // Skipping stops at the first line that fails skipHeadWhile, and n is counted from that
      // line. With n = 2, lines "#a", "x", "y", "z" and startsWith("#"), the result is "x", "y".
      scanToSeq(_.dropWhile(skipHeadWhile).take(n))

    /** Reads the first lines from the file as a list of lines that satisfy the condition */
    def readLinesWhile(p: String => Boolean): Try[Seq[String]] = scanToSeq(_.takeWhile(p))

    /** Reads lines from the file starting from index `from` as a list of lines that satisfy the condition */
    def readLinesWhile(p: String => Boolean, from: Int): Try[Seq[String]] = scanToSeq(_.drop(from).takeWhile(p))

    /** Reads lines from the lines starting from which line not satisfies the condition as a list of lines that satisfy the condition */
    def readLinesWhile(p: String => Boolean, skipHeadWhile: String => Boolean): Try[Seq[String]] =
      // Reading starts at the first line that fails skipHeadWhile and ends just before the first
      // later line that fails p.
      scanToSeq(_.dropWhile(skipHeadWhile).takeWhile(p))

    /**
     * @see [[scala.collection.Iterator#aggregate]]
     */
    def aggregateLines[T](z: => T)(seqop: (T, String) => T, combop: (T, T) => T): Try[T] =
      scan(_.aggregate(z)(seqop, combop))

    /**
     * @see [[scala.collection.Iterator#collect]]
     */
    def collectLines[T](pf: PartialFunction[String, T]): Try[Seq[T]] = scanToSeq(_.collect(pf))

    /**
     * @see [[scala.collection.Iterator#collectFirst]]
     */
    def collectFirstLine[T](pf: PartialFunction[String, T]): Try[Option[T]] = scan(_.collectFirst(pf))

    /**
     * @see [[scala.collection.Iterator#count]]
     */
    def countLines(p: String => Boolean): Try[Int] = scan(_.count(p))

    /**
     * @see [[scala.collection.Iterator#map]]
     */
    def mapLines[T](f: String => T): Try[Seq[T]] = scanToSeq(_.map(f))

    /**
     * @see [[scala.collection.Iterator#flatMap]]
     */
    def flatMapLines[T](f: String => IterableOnce[T]): Try[Seq[T]] = scanToSeq(_.flatMap(f))

    /**
     * @see [[scala.collection.Iterator#fold]]
     */
    def foldLines(z: String)(op: (String, String) => String): Try[String] = scan(_.fold(z)(op))

    /**
     * @see [[scala.collection.Iterator#foldLeft]]
     */
    def foldLeftLines[T](z: T)(op: (T, String) => T): Try[T] = scan(_.foldLeft(z)(op))

    /**
     * @see [[scala.collection.Iterator#foldRight]]
     */
    def foldRightLines[T](z: T)(op: (String, T) => T): Try[T] = scan(_.foldRight(z)(op))

    /**
     * @see [[scala.collection.Iterator#forall]]
     */
    def forallLines(p: String => Boolean): Try[Boolean] = scan(_.forall(p))

    /**
     * @see [[scala.collection.Iterator#foreach]]
     */
    def foreachLine[U](f: String => U): Unit = scan(_.foreach(f)).get

    /**
     * Executes `f` on every non-blank line of the input file.
     * A shortcut for `foreachLine(line => if (line.nonBlank) f(line))`.
     */
    def foreachNonBlankLine[U](f: String => U): Unit =
      // foreachLine calls get on the Try, so an I/O failure is rethrown to the caller instead of
      // being returned.
      foreachLine { line => if (line.nonBlank) f(line) }

    /**
     * @see [[scala.collection.Iterator#indexOf]]
     */
    def lineIndexOf(line: String): Try[Int] = scan(_.indexOf(line))

    /**
     * @see [[scala.collection.Iterator#indexOf]]
     */
    def lineIndexOf(line: String, from: Int): Try[Int] = scan(_.indexOf(line, from))

    /**
     * @see [[scala.collection.Iterator#indexWhere]]
     */
    def lineIndexWhere(p: String => Boolean): Try[Int] = scan(_.indexWhere(p))

    /**
     * @see [[scala.collection.Iterator#indexWhere]]
     */
    def lineIndexWhere(p: String => Boolean, from: Int): Try[Int] = scan(_.indexWhere(p, from))

    /**
     * @see [[scala.collection.Iterator#isEmpty]]
     */
    def isEmpty: Try[Boolean] = scan(_.isEmpty)

    /** Tests whether the file has at least one line. */
    def nonEmpty: Try[Boolean] = scan(_.nonEmpty)

    /**
     * @see [[scala.collection.Iterator#reduce]]
     */
    def reduceLines(op: (String, String) => String): Try[String] = scan(_.reduce(op))

    /**
     * @see [[scala.collection.Iterator#reduceOption]]
     */
    def reduceLinesOption(op: (String, String) => String): Try[Option[String]] = scan(_.reduceOption(op))

    /**
     * @see [[scala.collection.Iterator#size]]
     */
    def numberOfLines: Try[Int] = scan(_.size)

    /** Returns the number of characters read from this file. */
    def numberOfBytes: Try[Int] = asSource(_.size)

    /**
     * @see [[scala.collection.Iterator#contains]]
     */
    def containsLine(line: String): Try[Boolean] = scan(_.contains(line))

    /**
     * @see [[scala.collection.Iterator#exists]]
     */
    def existsLine(p: String => Boolean): Try[Boolean] = scan(_.exists(p))

    /**
     * @see [[scala.collection.Iterator#filter]]
     */
    def filterLines(p: String => Boolean): Try[Seq[String]] = scanToSeq(_.filter(p))

    /**
     * @see [[scala.collection.Iterator#filterNot]]
     */
    def filterNotLines(p: String => Boolean): Try[Seq[String]] = scanToSeq(_.filterNot(p))

    /**
     * @see [[scala.collection.Iterator#find]]
     */
    def findLine(p: String => Boolean): Try[Option[String]] = scan(_.find(p))

    /**
     * Execute the block of code `f` with a newly created FileOutputStream on this file,
     * and ensure the stream is closed upon return of `f`.
     */
    def asOutputStream(f: FileOutputStream => Unit): Unit = Using.resource(new FileOutputStream(file)) { out =>
      // The one-argument FileOutputStream constructor truncates an existing file. Failures are
      // thrown, not wrapped in a Try.
      f(out)
    }

    /**
     * flush bytes into `file`
     */
    def write(bytes: Array[Byte]): Unit = asOutputStream(_.write(bytes))

    /**
     * Execute the block of code `f` with a newly created BufferedWriter on this file, appending if `isAppend`,
     * and ensure the writer is closed upon return of `f`.
     */
    def asBufferedWriter(isAppend: Boolean)(f: BufferedWriter => Unit): Unit =
      // When isAppend is false, an existing file is truncated. Closing the BufferedWriter flushes
      // its buffer and closes the FileWriter beneath it.
      Using.resource(new BufferedWriter(new FileWriter(file,isAppend))){ writer =>
        f(writer)
      }

  }

  /**
   * Unlike the RichFile read methods, this throws rather than returning a Try.
   */
  final implicit class FileOps(private val file: File) extends AnyVal {

    /**
     * Lists all files directly in a directory.
     *
     * @return list of file's path.
     */
    def listFilePathsInDirectory: Seq[String] = {
      // The directory check comes first, so a plain file or a missing path is rejected with a
      // message naming the path.
      if (file.isDirectory) {
        // Paths are absolute and only direct children are listed. File.listFiles gives no
        // guaranteed order.
        file.listFiles().map(_.getAbsolutePath)
      } else {
        throw new IllegalArgumentException(s"$file is not a directory")
      }
    }

  }

  final implicit class FileUriOps(private val uri: URI) extends AnyVal {

    /**
     * new File(URI) accepts only an absolute, hierarchical file URI and throws
     * IllegalArgumentException otherwise. Only direct children that are directories are kept, with
     * no recursion.
     */
    def listDirectories: Seq[File] = Option(new File(uri).listFiles()).getOrElse(Array.empty[File]).filter(_.isDirectory)

  }

}
