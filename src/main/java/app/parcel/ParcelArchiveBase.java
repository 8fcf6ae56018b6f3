/*
 * Declares the contract of a field-framed archive: typed read and write calls for booleans, ints,
 * strings, byte arrays, char sequences and parcelables, plus field framing and slicing, all left
 * to a concrete subclass. Writers call writeField before each value and finishField after the last
 * one; readers call skipToField and then the matching read.
 */
package app.parcel;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Field-framed archive: a subclass frames each field with writeField and finds it again with
 * skipToField. The method caches are shared with every slice.
 */
public abstract class ParcelArchiveBase {
  /**
   * The three caches are stored by reference, so an archive and any slice built with the same maps
   * fill and read one shared set of entries.
   */
  public final ArrayMap<String, Method> readMethods;
  public final ArrayMap<String, Method> writeMethods;
  public final ArrayMap<String, Class> methodClasses;

  public ParcelArchiveBase(
    ArrayMap<String, Method> readMethods,
    ArrayMap<String, Method> writeMethods,
    ArrayMap<String, Class> methodClasses
  ) {
    this.readMethods = readMethods;
    this.writeMethods = writeMethods;
    this.methodClasses = methodClasses;
  }

  public abstract void finishField();

  public abstract void writeField(int id);

  public abstract ParcelArchiveBase slice();

  public abstract boolean readBoolean();

  public abstract byte[] readByteArray();

  public abstract CharSequence readCharSequence();

  /**
   * Reports whether a field with the given id was reached; the caller then reads that field's
   * value with the matching typed read.
   */
  public abstract boolean skipToField(int id);

  public abstract int readInt();

  public abstract <T extends Parcelable> T readParcelable();

  public abstract String readString();

  public abstract void writeBoolean(boolean value);

  public abstract void writeByteArray(byte[] value);

  public abstract void writeCharSequence(CharSequence chars);

  public abstract void writeInt(int value);

  public abstract void writeParcelable(Parcelable parcelable);

  public abstract void writeString(String value);
}
