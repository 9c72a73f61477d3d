/*
 * Holds enrollment data as a byte array and carries it across Parcel boundaries. The parcel starts
 * with an int flag that says whether the bytes follow inline or pass through DataCache. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package com.veldenia.smma.enrollment;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.DataCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteEnrollmentStore
  implements EnrollmentStore
{

  Logger logger = LoggerFactory.getLogger( getClass() );

  protected boolean parcelToDataCache = false;

  protected byte[] bytes;

  public
  ByteEnrollmentStore( byte[] bytes )
  {
    this( bytes,
          false );
  }

  public
  ByteEnrollmentStore( byte[] bytes,
                       boolean useDataCache )
  {
    this.bytes = bytes;
    this.parcelToDataCache = useDataCache;
  }

  public
  ByteEnrollmentStore()
  {
    // Starts with an empty array rather than null, so toString can read its length.
    this( new byte[0] );
  }

  @Override
  public
  byte[] getBytes()
  {
    return this.bytes;
  }

  @Override
  public
  void setBytes( byte[] bytes )
  {
    this.bytes = bytes;
  }

  public
  void delete()
  {
    // After delete the store is empty but not null, so toString still reports byte[0].
    this.bytes = new byte[0];
  }

  public
  String toString()
  {
    return "byte[" + this.bytes.length + "]{...}";
  }

  @Override
  public
  int describeContents()
  {
    return 0;
  }

  public
  ByteEnrollmentStore( Parcel in )
  {
    // Reads the flag that writeToParcel writes first; a nonzero value means the bytes were stored
    // through DataCache.
    this.parcelToDataCache = ( in.readInt() != 0 );

    if ( this.parcelToDataCache )
    {
      this.bytes = (byte[]) DataCache.getParcelField( in );
    }
    else
    {
      this.bytes = in.createByteArray();
    }
  }

  @Override
  public
  void writeToParcel( Parcel dest,
                      int flags )
  {
    dest.writeInt( this.parcelToDataCache
                   ? 1
                   : 0 );

    if ( this.parcelToDataCache )
    {
      DataCache.putParcelField( dest,
                                this.bytes );
    }
    else
    {
      // The inline path writes a length-prefixed array that createByteArray reads back in the
      // Parcel constructor.
      dest.writeByteArray( this.bytes );
    }
  }

  /**
   * Android finds CREATOR by name to rebuild instances from a Parcel.
   */
  public static final Parcelable.Creator<ByteEnrollmentStore> CREATOR =
    new Parcelable.Creator<ByteEnrollmentStore>()
    {
      public ByteEnrollmentStore createFromParcel( Parcel in )
      {
        return new ByteEnrollmentStore( in );
      }

      public ByteEnrollmentStore[] newArray( int size )
      {
        return new ByteEnrollmentStore[size];
      }
    };
}
