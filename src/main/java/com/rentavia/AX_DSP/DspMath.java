/*
 * Converts between floating-point values and signed fixed-point integers whose fraction width is
 * shared static state, 24 bits unless SetDataFormat changes it. Two toFix overloads ignore that
 * setting: one takes an explicit bit count, and the other builds an int from four little-endian
 * bytes.
 */
package com.rentavia.AX_DSP;

public class DspMath {

    private static int FIXED_POINT = 24;
    private static long ONE = (1L << FIXED_POINT);

    /**
     * Changes the format for every later call to mul, intVal, doubleVal, floatVal and
     * toFix(double) in the process.
     */
    public static void SetDataFormat(int fixedPoint){
        FIXED_POINT = fixedPoint;
        ONE = (1L << FIXED_POINT);
    }

    public static int mul(int a, int b) {
        // The product is widened to long before the shift, so the intermediate value cannot
        // overflow an int.
        return (int) (((long) a * b) >> FIXED_POINT);
    }

    public static int toFix(double a) {
        return (int) (a * ONE);
    }

    /**
     * Reads only bytes 0 to 3; for example {0x00, 0x00, 0xA8, 0x00} gives 0x00A80000.
     */
    public static int toFix(byte[] gainParamData){
        int result = 0x00000000;
        result |= (gainParamData[3] & 0xFF); // data[3]
        result <<= 8;
        result |= (gainParamData[2] & 0xFF); // data[2]
        result <<= 8;
        result |= (gainParamData[1] & 0xFF); // data[1]
        result <<= 8;
        result |= (gainParamData[0] & 0xFF); // data[0]
        return result;
    }

    public static int intVal(int a) {
        // This is an arithmetic shift, so negative values round toward negative infinity.
        return a >> FIXED_POINT;
    }

    public static double doubleVal(int a) {
        return (double) a / (double) ONE;
    }

    public static float floatVal(int a) {
        return (float) a / (float) ONE;
    }

    public static int toFix(double a, long fixedPointBits) {
        long ONE = (1L << fixedPointBits);
        return (int) (a * ONE);
    }

    static class fixed32 {

        int msw;
        int lsw;

        fixed32(double f) {
            // Scales by 2^30, then splits the result: msw keeps the bits above bit 16, and lsw is
            // the low 16 bits halved. For example, 0.5 gives msw 0x2000 and lsw 0.
            f *= (1 << 30);
            long bits = (long) f;

            msw = (int) (bits >> 16);
            lsw = (int) ((bits & 0xFFFF) >> 1);
        }

        int GetMsb() {
            return msw;
        }

        int GetLsb() {
            return lsw;
        }
    }

}
