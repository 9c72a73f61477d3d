/*
 * Reports whether Build.MANUFACTURER matches any of six strings rebuilt at run time from a private
 * byte table. It returns 5 on a match and 0 otherwise, and the || chain stops decoding at the
 * first match.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class ManufacturerChecker {

    private static final byte[] stringBytes = new byte[] { ((byte)(20)), ((byte)(27)), ((byte)(142)), ((byte)(140)), ((byte)(9)), ((byte)(1)), ((byte)(14)), ((byte)(255)), ((byte)(245)), ((byte)(18)), ((byte)(253)), ((byte)(4)), ((byte)(21)), ((byte)(18)), ((byte)(253)), ((byte)(34)), ((byte)(19)), ((byte)(236)), ((byte)(1)), ((byte)(255)), ((byte)(22)), ((byte)(8)), ((byte)(5)), ((byte)(21)), ((byte)(4)), ((byte)(11)), ((byte)(221)), ((byte)(20)), ((byte)(245)), ((byte)(17)), ((byte)(13)), ((byte)(7)), ((byte)(9)), ((byte)(2)), ((byte)(19)) };
    private static int key = ((int)144);



    public static int checkManufacturer() {
        return checkManufacturerStage12();
    }

    private static int checkManufacturerStage12() {
        int retval = 0;

        // The first two candidates must equal the manufacturer exactly, while the other four need
        // only occur somewhere inside it.
        if (
            Build.MANUFACTURER.equals(decodeString(((int)(4)), ((int)(25)), ((int)(0)))) ||
            Build.MANUFACTURER.equals(decodeString(((int)(7)), ((int)(13)), ((int)(46))))
            || Build.MANUFACTURER.contains(decodeString(((int)(1)), ((int)(22)), ((int)(52))))
            || Build.MANUFACTURER.contains(decodeString(((int)(0)), ((int)(2)), ((int)(40))))
            || Build.MANUFACTURER.contains(decodeString(((int)(0)), ((int)(0)), ((int)(7))))
            || Build.MANUFACTURER.contains(decodeString(((int)(7)), ((int)(4)), ((int)(33))))
            ) {
            retval = 5;
            System.out.println(">> stage12: "+retval);
        }
        return retval;
    }

    /* Rebuilds an obfuscated string from the byte table */
    private static String decodeString(int lengthBase, int offsetBase, int valueBase) {
        String result = null;

        int length = lengthBase + 3;
        int offset = offsetBase + 4;
        // The first char is 117 - valueBase, and each next one subtracts table[offset] - 10.
        // Passing lengthBase 4 and offsetBase 25 builds 7 chars from indices 29 to 34, which are
        // the table's last six entries.
        int value = (int)(byte)117 - valueBase;
        byte[] table = stringBytes;
        byte[] out = new byte[length];
        int last = length - 1;
        int index = 0;

        if(table == null) {
            value = offset++ - last + 10;
        }

        while(true) {
            out[index] = (byte)value;
            if(index == last) {
                result = (new String(out, 0)).intern();
                break;
            }

            ++index;
            // Table entries are signed bytes, so an entry written as 236 is -20 and raises the
            // running value by 30.
            byte delta = table[offset];
            ++offset;
            value = value - delta + 10;
        }

        return result;
    }
}
