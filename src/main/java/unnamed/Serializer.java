/*
 * Converts contacts, service credentials, id arrays, strings and ints to and from byte arrays with
 * DataOutputStream and DataInputStream. AddressStore keeps its records in this form. Each
 * encode/decode pair writes and reads the same fields in the same order, so a field added on one
 * side must be added on the other at the same position. IOException, including EOFException on
 * truncated data, is wrapped in CodecException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Serializer {
  /**
   * Layout: an 8-byte big-endian id, then name and number as modified UTF-8, each prefixed with a
   * 2-byte length. Id 5 with name "Al" and number "12" takes 8 + 4 + 4 = 16 bytes.
   */
  public static Contact decodeAddress(byte[] data) throws CodecException {
    long id = 0L;
    String name = null;
    String number = null;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      id = dataStream.readLong();
      name = dataStream.readUTF();
      number = dataStream.readUTF();
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    Contact address = new Contact(id, name, number);
    return address;
  }

  /**
   * Name and number must be non-null: writeUTF throws NullPointerException on null, and that is
   * not wrapped. A string longer than 65535 encoded bytes raises UTFDataFormatException, which
   * becomes a CodecException.
   */
  public static byte[] encodeAddress(Contact address) throws CodecException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      dataStream.writeLong(address.id);
      dataStream.writeUTF(address.name);
      dataStream.writeUTF(address.number);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return byteStream.toByteArray();
  }

  /**
   * Layout: a 4-byte id, a type byte, a boolean byte, then username, password and url as
   * length-prefixed UTF strings. These must stay in the same order as in encodeService.
   */
  public static Credentials decodeService(byte[] data) throws CodecException {
    int id = 0;
    byte type = 0;
    boolean isDefault = false;
    String username = null;
    String password = null;
    String url = null;
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      id = dataStream.readInt();
      type = dataStream.readByte();
      isDefault = dataStream.readBoolean();
      username = dataStream.readUTF();
      password = dataStream.readUTF();
      url = dataStream.readUTF();
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    Credentials service = new Credentials(id, type, isDefault, username, password, url);
    return service;
  }

  public static byte[] encodeService(Credentials service) throws CodecException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      dataStream.writeInt(service.id);
      dataStream.writeByte(service.type);
      dataStream.writeBoolean(service.isDefault);
      dataStream.writeUTF(service.username);
      dataStream.writeUTF(service.password);
      dataStream.writeUTF(service.url);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return byteStream.toByteArray();
  }

  /**
   * The caller must supply count, since encodeIds writes no length. Each id takes 8 bytes, so
   * count 3 needs 24 bytes; fewer bytes raise CodecException.
   */
  public static long[] decodeIds(byte[] data, int count) throws CodecException {
    long[] ids = new long[count];
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      for(int i = 0; i < count; ++i) {
        ids[i] = dataStream.readLong();
      }
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return ids;
  }

  /**
   * Writes 8 bytes per id with no count. An array of 3 ids yields 24 bytes.
   */
  public static byte[] encodeIds(long[] ids) throws CodecException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      for(int i = 0; i < ids.length; ++i) {
        dataStream.writeLong(ids[i]);
      }
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return byteStream.toByteArray();
  }

  /**
   * Reads one length-prefixed modified UTF-8 string; any bytes after it are ignored.
   */
  public static String decodeString(byte[] data) throws CodecException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      return dataStream.readUTF();
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }
  }

  /**
   * Emits a 2-byte length followed by the modified UTF-8 bytes, so "ab" becomes 4 bytes.
   */
  public static byte[] encodeString(String value) throws CodecException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      dataStream.writeUTF(value);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return byteStream.toByteArray();
  }

  /**
   * Reads the first 4 bytes as a big-endian int. Shorter input raises CodecException, and extra
   * bytes are ignored.
   */
  public static int decodeInt(byte[] data) throws CodecException {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      return dataStream.readInt();
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }
  }

  /**
   * Always produces exactly 4 big-endian bytes.
   */
  public static byte[] encodeInt(int value) throws CodecException {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      dataStream.writeInt(value);
    } catch (IOException e) {
      throw new CodecException(e.toString());
    }

    return byteStream.toByteArray();
  }
}
