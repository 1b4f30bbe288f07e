/*
 * Command-line smoke test that feeds fixed and user-supplied inputs to the native hash and
 * partition functions and prints what they return. main runs the CityHash test first, which reads
 * two arguments, then three partition tests that ignore args and use hardcoded values with 400
 * partitions. Each partition test walks matching groups: ASCII strings of growing length,
 * multi-byte text, longs that need more than 32 bits, and numeric strings too large for a long.
 * Hashes print as unsigned hexadecimal and partitions as signed decimal. No result is checked; the
 * output is for reading.
 */
package com.bytedance.bytehouse.examples;

import com.bytedance.bytehouse.CityHash;
import com.bytedance.bytehouse.DtsPartition;
import com.bytedance.bytehouse.IntHash;
import com.bytedance.bytehouse.PythonPartition;
import com.bytedance.bytehouse.SparkPartition;
import com.bytedance.bytehouse.XxHash;

public class Main {

    /**
     * args[0] stays a String while args[1] is parsed and autoboxed to Long, so the native side
     * receives two differently typed objects; fewer than two arguments throws
     * ArrayIndexOutOfBoundsException and a non-numeric second one throws NumberFormatException.
     */
    public static void testCityHash64(String[] args) {
        long hash = CityHash.cityHash64(args[0], Long.parseLong(args[1]));
        // Long.toHexString treats the hash as unsigned, so a result of -1 prints as
        // 0xffffffffffffffff with no minus sign.
        System.out.println("CityHash64: 0x" + Long.toHexString(hash));
    }

    public static void testIntHash64(String[] args) {
        // The argument is passed as the raw String, not parsed, so "42" is hashed as text; only
        // args[0] is required.
        long hash = IntHash.intHash64(args[0]);
        System.out.println("IntHash64: 0x" + Long.toHexString(hash));
    }

    /**
     * Every call passes 400, widened from int to the long parameter, and the dts and python tests
     * repeat these groups so outputs can be lined up.
     */
    public static void testSparkPartition() {
        System.out.println("-- Test sparkpartition");
        // Groups are named by character-length band: "abc" has 3 characters and falls in 0-4,
        // "abcabc" has 6 and falls in 5-7.
        System.out.println("-- 0-4");
        System.out.println(SparkPartition.sparkpartition("abc", 400));
        // The same digits appear later as 111L, so text and integer handling of one value can be
        // compared.
        System.out.println(SparkPartition.sparkpartition("111", 400));
        System.out.println(SparkPartition.sparkpartition("-111", 400));
        System.out.println("-- 5-7");
        System.out.println(SparkPartition.sparkpartition("abcabc", 400));
        System.out.println("-- 8-16");
        System.out.println(SparkPartition.sparkpartition("abcabcabc", 400));
        System.out.println(SparkPartition.sparkpartition("e43970221139c", 400));
        System.out.println("-- 17-32");
        System.out.println(SparkPartition.sparkpartition("abcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 33-64");
        System.out.println(SparkPartition.sparkpartition("abcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 64+");
        System.out.println(SparkPartition.sparkpartition("abcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- CN");
        // Each of these characters takes more than one byte in UTF-8, so byte length and character
        // count differ.
        System.out.println(SparkPartition.sparkpartition("中国人", 400));
        System.out.println(SparkPartition.sparkpartition("中国人中国人中国人中国人中国人中国人中国人中国人中国人中国人", 400));
        System.out.println("-- Int");
        // Long literals are autoboxed to Long, so this group passes a numeric object instead of a
        // String.
        System.out.println(SparkPartition.sparkpartition(111L, 400));
        System.out.println(SparkPartition.sparkpartition(-111L, 400));
        // (1L<<32)+1 is 4294967297, one past the unsigned 32-bit range, so only the full long
        // holds it; the next line is its negation.
        System.out.println(SparkPartition.sparkpartition((1L<<32)+1, 400));
        System.out.println(SparkPartition.sparkpartition(-((1L<<32)+1), 400));
        System.out.println("-- BigInt");
        // This 39-digit value exceeds Long.MAX_VALUE, which has 19 digits, so it can only be
        // passed as a String.
        System.out.println(SparkPartition.sparkpartition("340282366920938463463374607431768211457", 400));
        System.out.println(SparkPartition.sparkpartition("-340282366920938463463374607431768211457", 400));

    }

    public static void testDtsPartition() {
        System.out.println("-- Test dtspartition");
        System.out.println("-- 0-4");
        System.out.println(DtsPartition.dtspartition("abc", 400));
        System.out.println(DtsPartition.dtspartition("111", 400));
        System.out.println(DtsPartition.dtspartition("-111", 400));
        System.out.println("-- 5-7");
        System.out.println(DtsPartition.dtspartition("abcabc", 400));
        System.out.println("-- 8-16");
        System.out.println(DtsPartition.dtspartition("abcabcabc", 400));
        System.out.println(DtsPartition.dtspartition("e43970221139c", 400));
        System.out.println("-- 17-32");
        System.out.println(DtsPartition.dtspartition("abcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 33-64");
        System.out.println(DtsPartition.dtspartition("abcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 64+");
        System.out.println(DtsPartition.dtspartition("abcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- CN");
        System.out.println(DtsPartition.dtspartition("中国人", 400));
        System.out.println(DtsPartition.dtspartition("中国人中国人中国人中国人中国人中国人中国人中国人中国人中国人", 400));
        System.out.println("-- Int");
        System.out.println(DtsPartition.dtspartition(111L, 400));
        System.out.println(DtsPartition.dtspartition(-111L, 400));
        System.out.println(DtsPartition.dtspartition((1L<<32)+1, 400));
        System.out.println(DtsPartition.dtspartition(-((1L<<32)+1), 400));
        System.out.println("-- BigInt");
        System.out.println(DtsPartition.dtspartition("340282366920938463463374607431768211457", 400));
        System.out.println(DtsPartition.dtspartition("-340282366920938463463374607431768211457", 400));
    }

    public static void testPythonPartition() {
        System.out.println("-- Test pythonpartition");
        System.out.println("-- 0-4");
        // Only this test adds the empty string and an explicit plus sign, so "+111" can be
        // compared with "111".
        System.out.println(PythonPartition.pythonpartition("", 400));
        System.out.println(PythonPartition.pythonpartition("abc", 400));
        System.out.println(PythonPartition.pythonpartition("111", 400));
        System.out.println(PythonPartition.pythonpartition("+111",400));
        System.out.println(PythonPartition.pythonpartition("-111", 400));
        System.out.println("-- 5-7");
        System.out.println(PythonPartition.pythonpartition("abcabc", 400));
        System.out.println("-- 8-16");
        System.out.println(PythonPartition.pythonpartition("abcabcabc", 400));
        System.out.println(PythonPartition.pythonpartition("e43970221139c", 400));
        System.out.println("-- 17-32");
        System.out.println(PythonPartition.pythonpartition("abcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 33-64");
        System.out.println(PythonPartition.pythonpartition("abcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- 64+");
        System.out.println(PythonPartition.pythonpartition("abcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabcabc", 400));
        System.out.println("-- CN");
        System.out.println(PythonPartition.pythonpartition("中国人", 400));
        // This line repeats the text nine times, where the other two tests use ten.
        System.out.println(PythonPartition.pythonpartition("中国人中国人中国人中国人中国人中国人中国人中国人中国人", 400));
        System.out.println("-- Int");
        System.out.println(PythonPartition.pythonpartition(111L, 400));
        System.out.println(PythonPartition.pythonpartition(-111L, 400));
        System.out.println(PythonPartition.pythonpartition((1L<<32)+1, 400));
        System.out.println(PythonPartition.pythonpartition(-((1L<<32)+1), 400));
        System.out.println("-- BigInt");
        System.out.println(PythonPartition.pythonpartition("340282366920938463463374607431768211457", 400));
        System.out.println(PythonPartition.pythonpartition("-340282366920938463463374607431768211457", 400));
        // The last group adds a hex-like string and two digit strings; 2911897336 exceeds the
        // signed 32-bit maximum of 2147483647, while 136342249 fits.
        System.out.println("-- Casey");
        System.out.println(PythonPartition.pythonpartition("63434e277e7e7bf2d36478a096d4e9223c4217cf", 400));
        System.out.println(PythonPartition.pythonpartition("136342249", 400));
        System.out.println(PythonPartition.pythonpartition("2911897336", 400));
    }

    /**
     * Reads the same two arguments as testCityHash64, hashes them with both variants, then repeats
     * with a null placed last and then first.
     */
    public static void testXxHash64(String[] args) {
        long hash = XxHash.xxHash64(args[0], Long.parseLong(args[1]));
        System.out.println("xxHash64: 0x" + Long.toHexString(hash));
        hash = XxHash.xxHash64V2(args[0], Long.parseLong(args[1]));
        System.out.println("xxHash64V2: 0x" + Long.toHexString(hash));
        // With two arguments Java builds new Object[]{args[0], null}, so the native side gets an
        // array holding a null element rather than a null array.
        hash = XxHash.xxHash64(args[0], null);
        System.out.println("xxHash64 tail null: 0x" + Long.toHexString(hash));
        hash = XxHash.xxHash64V2(args[0], null);
        System.out.println("xxHash64V2 tail null: 0x" + Long.toHexString(hash));
        hash = XxHash.xxHash64(null, args[0]);
        System.out.println("xxHash64 first null: 0x" + Long.toHexString(hash));
        hash = XxHash.xxHash64V2(null, args[0]);
        System.out.println("xxHash64V2 first null: 0x" + Long.toHexString(hash));
    }

    /**
     * Needs at least two arguments, e.g. abc 42, where 42 is parsed to a long for the CityHash
     * call.
     */
    public static void main(String[] args) {
        testCityHash64(args);
        testSparkPartition();
        testDtsPartition();
        testPythonPartition();
    }
}
