package taldatix.modules.PlModuleConduit;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The frame is magic BE EF ED, then dest, source, type, a 2-byte size, a serial id and a header
 * checksum (10 bytes), then the PADP data, then a 2-byte CRC.
 */
class SlpPacket {
  private byte[] myHeader = null;
  private byte[] myCRC = null;
  private PadpPacket myPadp = null;
  
  public final static int SlpCOffsetDest = 3;
  public final static int SlpCOffsetSource = 4;
  public final static int SlpCOffsetType = 5;
  public final static int SlpCOffsetSize = 6;
  public final static int SlpCOffsetID = 8;
  public final static int SlpCOffsetChksum = 9;
  
  /**
   * Shared by all packets. The ids cycle through 1 to 254, never 0 or 255.
   */
  private static int SlpPacketID = 1;
  
  public SlpPacket(InputStream input) throws Exception {
    myHeader = new byte[10];
    myCRC = new byte[2];
    
    // Header
    // Wait for the first byte and make sure it matches the magic
    int offset = 0;
    // Bytes before 0xBE are dropped so reading can resynchronise. End of stream is reported as a
    // timeout.
    do {
      read(input, myHeader, 0, 1);
    } while (myHeader[0] != (byte)0xBE);
    // Read the rest of the header
    for (offset=1; offset<myHeader.length;)
      offset+=read(input, myHeader, offset, myHeader.length-offset);
    // Verify header magic
    if (myHeader[0] != (byte)0xBE || myHeader[1] != (byte)0xEF || myHeader[2] != (byte)0xED) throw new Exception("Invalid SLP Packet header");
    // The checksum is the low byte of the sum of header bytes 0-8. For example, bytes summing to
    // 0x1F3 give 0xF3.
    if ((byte)checksum() != myHeader[SlpCOffsetChksum])
      throw new Exception("Invalid checksum in SLP header");
    // Read the packet data according to the header size
    int size = getShort(myHeader, SlpCOffsetSize);
    // The size comes from header bytes 6-7 and covers the whole PADP packet, at most 65535 bytes.
    byte[] data = new byte[size];
    for (offset=0; offset<size;)
      offset+=read(input, data, offset, size-offset);
    myPadp = new PadpPacket(data);
    // Read the CRC
    for (offset=0; offset<2;)
      offset+=read(input, myCRC, offset, 2-offset);
    // Check the CRC
    if (CRC() != getShort(myCRC, 0))
      throw new Exception("Invalid CRC in SLP packet");
  }
  
  // End of stream is reported as a timeout.
  private static int read(InputStream input, byte[] buffer, int offset, int length) throws Exception {
    int n = input.read(buffer, offset, length);
    if (n == -1) throw new Exception("Connection timed out");
    return n;
  }
  
  public SlpPacket(PadpPacket packet) {
    initialize();
    // The size includes the 4-byte PADP header.
    setShort(myHeader, SlpCOffsetSize, packet.getLength());
    myPadp = packet;
  }
  
  public SlpPacket(DlpMessage m) {
    initialize();
    // Create the padp record
    myPadp = new PadpPacket(m);
    setShort(myHeader, SlpCOffsetSize, myPadp.getLength());
  }
  
  private synchronized void initialize() {
    myHeader = new byte[10];
    myCRC = new byte[2];
    // Magic
    myHeader[0] = (byte)0xBE;
    myHeader[1] = (byte)0xEF;
    myHeader[2] = (byte)0xED;
    // Addresses
    myHeader[SlpCOffsetDest] = 3; // Dest = Data link layer
    myHeader[SlpCOffsetSource] = 3;
    // Type
    myHeader[SlpCOffsetType] = 2; // Padp = 2
    // myHeader[6-7] size of data will be tacked on later
    // myHeader[8] is the serial number for this packet
    setByte(myHeader, SlpCOffsetID, SlpPacketID);
    // myHeader[9] is the checksum that will be calculated later
    
    SlpPacketID++;
    if (SlpPacketID >= 0xFF)
      SlpPacketID = 1;
  }
  
  public SlpPacket acknowledge() {
    // The ack carries the received packet's serial id instead of a new one, though building it
    // still advances the shared counter.
    SlpPacket packet = new SlpPacket(myPadp.acknowledge());
    packet.myHeader[SlpCOffsetID] = myHeader[SlpCOffsetID];
    return packet;
  }
  
  /**
   * Matches only a 4-byte PADP ack that echoes our serial id and our PADP bytes 2-3.
   */
  public boolean checkAcknowledgement(SlpPacket packet) {
    // Check serial number
    if (packet.myHeader[SlpCOffsetID] != myHeader[SlpCOffsetID])
      return false;
    // Check PADP size
    if (getShort(packet.myHeader, SlpCOffsetSize) != 4)
      return false;
    // Check PADP type
    if (packet.getPadp().getType() != PadpPacket.PadpCPacketAck)
      return false;
    // Check PADP transaction ID
    if (packet.getPadp().getShort(2) != myPadp.getShort(2))
      return false;
    
    return true;
  }
  
  public PadpPacket getPadp() {
    return myPadp;
  }
  
  // Send the packet to the output stream, including CRC
  public void send(OutputStream output) throws Exception {
    // Checksum the header info and write to output
    check();
    // check() must run right before writing, because the checksum and the CRC depend on the final
    // header and data.
    output.write(myHeader);
    output.write(myPadp.getData());
    output.write(myCRC);
    output.flush();
  }
  
  public int getType() {
    return getByte(myHeader, SlpCOffsetType);
  }
  
  public int getShort(byte[] buffer, int offset) {
    return ((buffer[offset] & 0xff) << 8) | (buffer[offset+1] & 0xff);
  }
  
  public void setShort(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte)((value >> 8) & 0xff);
    buffer[offset+1] = (byte)(value & 0xff);
  }
  
  public int getByte(byte[] buffer, int offset) {
    return buffer[offset] & 0xff;
  }
  
  public void setByte(byte[] buffer, int offset, int value) {
    buffer[offset] = (byte)(value & 0xff);
  }
  
  public void check() {
    // Create the checksum for the header data and set it
    setByte(myHeader, SlpCOffsetChksum, checksum());
    setShort(myCRC, 0, CRC());
  }
  
  private int checksum() {
    int sum = 0;
    for (int i=0;i<9;i++)
      sum+=getByte(myHeader, i);
    return sum & 0xFF;
  }
  
  /**
   * CRC-16 with polynomial 0x1021, starting at 0, over all 10 header bytes (checksum included) and
   * then the PADP bytes. Bits above 16 build up in the int but never affect the low 16, so masking
   * once at the end is enough.
   */
  private int CRC() { 
    int x;
    int crc = 0x0000;
    
    for (x=0; x < myHeader.length; x++) {
      crc ^= getByte(myHeader, x) << 8;
      for (int y=0; y <8; y++) {
        if ((crc & 0x8000) != 0) {
          crc = (crc << 1) ^ 0x1021;
        } else {
          crc = (crc << 1);
        }
      }
    }
    byte[] data = myPadp.getData();
    for (x=0; x < data.length; x++) {
      crc ^= getByte(data, x) << 8;
      for (int y=0; y <8; y++) {
        if ((crc & 0x8000) != 0) {
          crc = (crc << 1) ^ 0x1021;
        } else {
          crc = (crc << 1);
        }
      }
    }
    return crc & 0xFFFF;
  }
  
  public void dump() {
    for (int i=0;i<myHeader.length;i++)
      System.out.print("["+outputHex(myHeader[i])+"]");
    byte[] data = myPadp.getData();
    for (int i=0;i<data.length;i++)
      System.out.print("["+outputHex(data[i])+"]");
  }
  
  private static String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
  
  public static String outputHex(byte n) {
    // Two hex digits
    // Masking after the shift keeps negative bytes to two digits, so -1 prints FF.
    return hex[(n >> 4) & 0x0F]+hex[n & 0x0F];
  }
}
