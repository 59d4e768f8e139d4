/*
 * Wraps one PADP frame as a byte array: a type byte, a flags byte, a 16-bit field and an optional
 * payload. Outgoing frames are built from a DLP message as a single fragment. Incoming ones come
 * from SlpPacket, which passes in its payload bytes, and getDlp strips the 4-byte head again.
 * acknowledge and checkAcknowledgement pair a data frame with its ack by matching the 16-bit
 * field.
 */
package taldatix.modules.PlModuleConduit;

class PadpPacket {
  private byte[] myData = null;
  
  public final static int PadpCPacketData = 0x01;
  public final static int PadpCPacketAck = 0x02;
  public final static int PadpCPacketTickle = 0x04;
  public final static int PadpCPacketAbort = 0x08;
  public final static int PadpCPacketWake = 0x0101;
  
  private final static int PadpCFirst = 0x80;    /* first fragment */
  private final static int PadpCLast = 0x40;    /* last fragment  */
  
  public PadpPacket(DlpMessage dlpMessage) {
    byte[] dlp = dlpMessage.getRawData();
    // Create the padp from it
    myData = new byte[dlp.length+4];
    setByte(0, PadpCPacketData);
    setByte(1, PadpCFirst | PadpCLast);
    // For example, a 300-byte message gives a 304-byte frame starting 01 C0 01 2C.
    setShort(2, dlp.length);
    System.arraycopy(dlp, 0, myData, 4, dlp.length);
  }
  
  public PadpPacket(byte[] data) {
    myData = data;
  }
  
  public PadpPacket acknowledge() {
    // The ack copies the flags and the 16-bit field but carries no payload.
    byte[] ack = new byte[4];
    ack[1] = myData[1];
    ack[2] = myData[2];
    ack[3] = myData[3];
    PadpPacket ps = new PadpPacket(ack);
    ps.setByte(0, PadpCPacketAck);
    return ps;
  }
  
  public boolean checkAcknowledgement(PadpPacket packet) {
    if (packet.getByte(0) != PadpCPacketAck)
      return false;
    if (packet.getByte(1) != (PadpCFirst | PadpCLast))
      return false;
    if (packet.getShort(2) != getShort(2))
      return false;
    return true;
  }
  
  public int getType() {
    return getByte(0);
  }
  
  public int getFlags() {
    return getByte(1);
  }
  
  public int getLength() {
    // Counts the 4-byte head too, which is the size SlpPacket writes into its header.
    return myData.length;
  }
  
  public byte [] getData() {
    // Returns the backing array itself, so changes made through setByte or setShort show in it.
    return myData;
  }
  
  public DlpMessage getDlp() {
    if (myData.length > 4) {
      byte[] data = new byte[myData.length-4];
      System.arraycopy(myData, 4, data, 0, data.length);
      return new DlpMessage(data);
    } else {
      // A frame holding only the head, such as an ack, carries no message.
      return null;
    }
  }
  
  public int getShort(int offset) {
    if (offset < 0)
      offset+=myData.length;
    return ((myData[offset] & 0xff) << 8) | (myData[offset+1] & 0xff);
  }
  
  public void setShort(int offset, int value) {
    if (offset < 0)
      offset+=myData.length;
    myData[offset] = (byte)((value >> 8) & 0xff);
    myData[offset+1] = (byte)(value & 0xff);
  }
  
  public int getByte(int offset) {
    if (offset < 0)
      offset+=myData.length;
    return myData[offset] & 0xff;
  }
  
  public void setByte(int offset, int value) {
    if (offset < 0)
      offset+=myData.length;
    myData[offset] = (byte)(value & 0xff);
  }
}
