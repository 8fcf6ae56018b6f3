/*
 * Reads and writes typed values on an Android Parcel and frames each field with a size word and an
 * id word, so a reader can move between fields by id. When writing, writeField records where a
 * field's header starts, writes a zero size and the id, then lets the payload follow. The next
 * writeField or finishField patches that size once the field's end is known. When reading,
 * skipToField walks the headers from position toward endPosition, jumping by each stored size.
 * slice opens a nested archive on the same parcel that shares the reflection caches held by the
 * base class.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

import androidx.collection.ArrayMap;

public class ParcelArchive extends ParcelArchiveBase {
  public final Parcel parcel;
  public final String prefix;
  /**
   * Maps each field id written so far to the parcel offset of its size word, which finishField
   * later overwrites.
   */
  public final SparseIntArray offsets = new SparseIntArray();
  public final int startPosition;
  public final int endPosition;
  /**
   * Id of the field being written, or -1 before the first writeField; finishField patches only
   * once this is set.
   */
  public int fieldStart = -1;
  /**
   * Parcel offset of the next header to read; skipToField advances it by each stored size, and
   * slice uses it as the end of a nested span.
   */
  public int position = 0;
  /**
   * Id from the header most recently read, -1 until skipToField reads one.
   */
  public int currentFieldId = -1;

  /**
   * Spans from the parcel's current position to its data size, with an empty prefix and fresh
   * method caches.
   */
  public ParcelArchive(Parcel parcel) {
    this(
      parcel,
      parcel.dataPosition(),
      parcel.dataSize(),
      "",
      new ArrayMap<String, Method>(),
      new ArrayMap<String, Method>(),
      new ArrayMap<String, Class>()
    );
  }

  public ParcelArchive(
    Parcel parcel,
    int startPosition,
    int endPosition,
    String prefix,
    ArrayMap<String, Method> readMethods,
    ArrayMap<String, Method> writeMethods,
    ArrayMap<String, Class> methodClasses
  ) {
    super(readMethods, writeMethods, methodClasses);
    this.parcel = parcel;
    this.startPosition = startPosition;
    this.endPosition = endPosition;
    this.position = startPosition;
    this.prefix = prefix;
  }

  // Writes the size of the field being written into the placeholder left by writeField.
  @Override
  public void finishField() {
    if (this.fieldStart >= 0) {
      int currentPos = this.offsets.get(this.fieldStart);
      int endPos = this.parcel.dataPosition();
      parcel.setDataPosition(currentPos);
      // The size counts from the header start, so it includes the 8 bytes of size and id: a header
      // at offset 100 followed by one int ends at 112, and 12 is stored.
      parcel.writeInt(endPos - currentPos);
      parcel.setDataPosition(endPos);
    }
  }

  @Override
  public void writeField(int id) {
    // Closing the previous field here sizes every field except the last, which needs its own
    // finishField call.
    this.finishField();
    this.fieldStart = id;
    offsets.put(id, this.parcel.dataPosition());
    this.parcel.writeInt(0); // size
    this.parcel.writeInt(id);
  }

  @Override
  public ParcelArchiveBase slice() {
    // The child starts at the current data position and ends where this archive ends if no header
    // has been read yet, otherwise at the end of the current field; its prefix gains two spaces
    // per nesting level.
    return new ParcelArchive(
      parcel,
      parcel.dataPosition(),
      position == startPosition ? endPosition : position,
      this.prefix + "  ",
      this.readMethods,
      this.writeMethods,
      this.methodClasses
    );
  }

  @Override
  public boolean readBoolean() {
    // Any nonzero int reads as true, matching the 1 or 0 that writeBoolean stores.
    return parcel.readInt() != 0;
  }

  @Override
  public byte[] readByteArray() {
    byte[] result = null;
    int len = this.parcel.readInt();
    // A length of -1, which writeByteArray stores for null, returns null; a length of 0 gives an
    // empty array.
    if (len >= 0) {
      result = new byte[len];
      this.parcel.readByteArray(result);
    }
    return result;
  }

  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
  }

  // Walks the size/id headers forward until the field is found; ids are compared as strings.
  @Override
  public boolean skipToField(int id) {
    while (this.position < this.endPosition) {
      if (this.currentFieldId == id) {
        return true;
      }
      // When the current id sorts after the wanted one, for example "5" against "3", the field is
      // treated as absent and position is left unchanged for later lookups.
      if (String.valueOf(this.currentFieldId).compareTo(String.valueOf(id)) > 0) {
        return false;
      }
      // Reading a header leaves the parcel at that field's payload, so a read after a true return
      // from this step gets the field's value.
      parcel.setDataPosition(this.position);
      int size = parcel.readInt();
      this.currentFieldId = parcel.readInt();
      this.position += size;
    }

    return this.currentFieldId == id;
  }

  @Override
  public int readInt() {
    return this.parcel.readInt();
  }

  @Override
  public <T extends Parcelable> T readParcelable() {
    // The Parcelable's class is resolved through this class's loader.
    return parcel.readParcelable(ParcelArchive.class.getClassLoader());
  }

  @Override
  public String readString() {
    return parcel.readString();
  }

  @Override
  public void writeBoolean(boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }

  @Override
  public void writeByteArray(byte[] value) {
    if (value != null) {
      parcel.writeInt(value.length);
      parcel.writeByteArray(value);
    } else {
      parcel.writeInt(-1);
    }
  }

  @Override
  public void writeCharSequence(CharSequence chars) {
    TextUtils.writeToParcel(chars, this.parcel, 0);
  }

  @Override
  public void writeInt(int value) {
    parcel.writeInt(value);
  }

  @Override
  public void writeParcelable(Parcelable parcelable) {
    parcel.writeParcelable(parcelable, 0);
  }

  @Override
  public void writeString(String value) {
    parcel.writeString(value);
  }
}
