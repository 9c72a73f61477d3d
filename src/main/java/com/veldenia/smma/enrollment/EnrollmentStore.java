/*
 * A Parcelable holder for an enrollment template's raw bytes, which are always read and replaced
 * whole.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcelable;

/** Holds the bytes of an enrollment template. */
public interface EnrollmentStore extends Parcelable {
    byte[] getBytes();

    void setBytes(byte[] bytes);
}
