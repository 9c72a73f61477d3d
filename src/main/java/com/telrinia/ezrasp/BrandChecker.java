/*
 * Reports whether Build.BRAND matches any of five strings rebuilt at run time from a private byte
 * table. It returns 5 on a match and 0 otherwise, and the || chain stops decoding at the first
 * match.
 */
package com.telrinia.ezrasp;

import android.os.Build;

class BrandChecker {

    private static final byte[] stringBytes = new byte[] { (byte) ((int) 87), (byte) ((int) 87), (byte) ((int) 164), (byte) ((int) 10), (byte) ((int) 9), (byte) ((int) 11), (byte) ((int) 0), (byte) ((int) 7), (byte) ((int) 18), (byte) ((int) 0), (byte) ((int) 22), (byte) ((int) 0), (byte) ((int) 3), (byte) ((int) 5), (byte) ((int) 34), (byte) ((int) 201), (byte) ((int) 7), (byte) ((int) 54), (byte) ((int) 255), (byte) ((int) 30), (byte) ((int) 7), (byte) ((int) 18), (byte) ((int) 0), (byte) ((int) 22), (byte) ((int) 0), (byte) ((int) 3), (byte) ((int) 54), (byte) ((int) 255), (byte) ((int) 23), (byte) ((int) 6), (byte) ((int) 3), (byte) ((int) 4) };

    private static int key = ((int) 113);


    public static int checkBrand() {
        return checkBrandStage13();
    }

    private static int checkBrandStage13() {
        int retval = 0;

        // The first three candidates must equal the brand exactly, while the last two need only
        // occur somewhere inside it.
        if (
            Build.BRAND.equals(decodeString(((int)(6)), ((int)(3)), ((int)(0)))) ||
            Build.BRAND.equals(decodeString(((int)(19)), ((int)(7)), ((int)(0)))) ||
            Build.BRAND.equals(decodeString(((int)(22)), ((int)(0)), ((int)(1)))) ||
            Build.BRAND.contains(decodeString(((int)(9)), ((int)(0)), ((int)(2)))) ||
            Build.BRAND.contains(decodeString(((int)(0)), ((int)(3)), ((int)(2))))
            ) {
            retval = 5;
            System.out.println(">> stage13: "+retval);
        }

        return retval;
    }

    /* Rebuilds an obfuscated string from the byte table */
    private static String decodeString(int offsetBase, int lengthBase, int valueBase) {
        String result = null;
        // Each char is a running sum: the first is 103 - 19 * valueBase, and each next one adds
        // table[offset] - 9. The call with offsetBase 0 and lengthBase 3 builds 7 chars from
        // indices 26 to 31, which are the table's last six entries.
        int value = (int) 103 - valueBase * 19;
        int offset = 25 - offsetBase;
        byte[] table = stringBytes;
        int length = lengthBase + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int index = 0;

        if(table == null) {
            value = value + last - 9;
        }

        while(true) {
            ++offset;
            out[index] = (byte) value;
            if(index == last) {
                // The zero high byte maps each byte to its unsigned value, so a byte holding -1
                // becomes char 255.
                result = (new String(out, 0)).intern();
                break;
            }

            ++index;
            value = value + table[offset] - 9;
        }

        return result;
    }

}
