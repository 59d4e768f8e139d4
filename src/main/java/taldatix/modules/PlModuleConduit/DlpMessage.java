/*
 * Holds one DLP message as a raw byte array: a command byte, header bytes and, from offset 6, a
 * payload whose length sits big-endian at offsets 4–5. Constructors build request messages or wrap
 * received bytes, and the accessors read big-endian values at fixed offsets, where a negative
 * index counts from the end of the array.
 */
package taldatix.modules.PlModuleConduit;

class DlpMessage {
  private byte[] myData = null;

  // Write message
  public DlpMessage(int commandByte, int argc, byte[] data) {
    myData = new byte[data.length + 6];
    setByte(0, commandByte);
    setByte(1, 1);
    // argc is stored with the high bit set, so getArg returns 0xA0 for argc 0x20; a 4-byte payload
    // makes a 10-byte message with bytes 4–5 = 00 04.
    setByte(2, 0x80 | argc);
    setByte(3, 0);
    setShort(4, data.length);
    System.arraycopy(data, 0, myData, 6, data.length);
  }

  // Simple read request
  public DlpMessage(int commandByte) {
    // Two-byte request with no argument or length header; getArg and length both report 0 for it.
    myData = new byte[2];
    setByte(0, commandByte);
    setByte(1, 0);
  }

  public DlpMessage(DlpMessage msg) {
    // Copies the array, so changing the copy leaves msg untouched.
    myData = new byte[msg.myData.length];
    System.arraycopy(msg.myData, 0, myData, 0, msg.myData.length);
  }

  // Parse message
  public DlpMessage(byte[] data) {
    // Keeps the caller's array itself, without copying.
    myData = data;
  }

  public int getCommand() {
    return getByte(0);
  }

  public int getArg() {
    if (myData.length <= 2) {
      return 0;
    }
    return getByte(2);
  }

  public int length() {
    if (myData.length <= 6) {
      return 0;
    }
    return myData.length - 6;
  }

  public byte[] getData() {
    // Returns null when there is no payload; PDAConduit treats that as the end of the database
    // list.
    if (myData.length <= 6) {
      return null;
    }
    byte[] data = new byte[myData.length - 6];
    System.arraycopy(myData, 6, data, 0, myData.length - 6);
    return data;
  }

  public byte[] getRawData() {
    return myData;
  }

  public long getLong(int index) {
    if (index < 0) {
      // A negative index counts from the end: index -4 on a 10-byte message reads bytes 6–9.
      index = myData.length + index;
    }

    // Big-endian: bytes 00 00 25 80 give 9600.
    return (myData[index + 3] & 0xFF) | ((myData[index + 2] & 0xFF) << 8) |
        ((myData[index + 1] & 0xFF) << 16) | ((myData[index] & 0xFF) << 24);
  }

  public void setLong(int index, long value) {
    if (index < 0) {
      index = myData.length + index;
    }

    myData[index] = (byte) ((value >> 24) & 0xFF);
    myData[index + 1] = (byte) ((value >> 16) & 0xFF);
    myData[index + 2] = (byte) ((value >> 8) & 0xFF);
    myData[index + 3] = (byte) (value & 0xFF);
  }

  public int getShort(int index) {
    if (index < 0) {
      index = myData.length + index;
    }

    return (myData[index + 1] & 0xFF) | ((myData[index] & 0xFF) << 8);
  }

  private void setShort(int index, int value) {
    if (index < 0) {
      index = myData.length + index;
    }

    myData[index] = (byte) ( (value >> 8) & 0xFF);
    myData[index + 1] = (byte) (value & 0xFF);
  }

  private int getByte(int index) {
    if (index < 0) {
      index = myData.length + index;
    }
    return myData[index] & 0xFF;
  }

  private void setByte(int index, int value) {
    if (index < 0) {
      index = myData.length + index;
    }

    myData[index] = (byte) (value & 0xFF);
  }
}
