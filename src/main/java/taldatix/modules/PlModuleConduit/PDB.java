/*
 * Builds a database image in memory and streams it out in one forward pass with no seeking. The
 * name, creator and type are fixed at construction, setAppInfo supplies the app info block and
 * addRecord appends record bodies. writeTo then emits a 78-byte header, an 8-byte entry per
 * record, the app info block and each record in the order added. setAppInfo must be called before
 * writeTo, because the block's length is used when computing offsets; an empty array is accepted.
 */
package taldatix.modules.PlModuleConduit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

// The PDB class is used to easily specify the information that will go into a PDB file
// records and appinfo block are generated externally by the class using it
public class PDB {
  private String myName;
  private String myCreator;
  private String myType;
  private byte[] myAppInfo;
  private ArrayList myRecords;
  
  public PDB(String sName, String sCreator, String sType) {
    myName = sName;
    myCreator = sCreator;
    myType = sType;
    myRecords = new ArrayList();
  }
  
  public void setAppInfo(byte[] data) {
    myAppInfo = data;
  }
  
  public void addRecord(byte[] data) {
    myRecords.add(data);
  }
  
  public String getCreator() {
    return myCreator;
  }
  
  public String getType() {
    return myType;
  }
  
  // Write the PDB to the outputstream
  public void writeTo(OutputStream output) throws IOException {
    int i;

    // I will attempt to create the PDB as I go, no seeking
    byte[] header = new byte[78];
    // Names longer than 32 characters are cut, shorter ones leave trailing zeros, and each char
    // keeps only its low 8 bits.
    for (i=0;i<32; i++)
      if (i < myName.length())
        header[i] = (byte)myName.charAt(i);
    for (i=0;i<4;i++)
      if (i < myType.length())
        header[i+60] = (byte)myType.charAt(i);
    for (i=0;i<4;i++)
      if (i < myCreator.length())
        header[i+64] = (byte)myCreator.charAt(i);
    setShort(header, 76, myRecords.size());
    // The app info block starts right after the header and the record list, so 2 records give
    // 78+16 = 94.
    setLong(header, 52, 78+myRecords.size()*8);
    output.write(header);
    
    byte[] recordList = new byte[myRecords.size()*8];
    // Record bodies follow the app info block; with 2 records of 10 and 20 bytes and a 6-byte
    // block, offsets come out as 100 and 110.
    long offset = 78+myRecords.size()*8+myAppInfo.length;
    
    for (i=0;i<myRecords.size();i++) {
      setLong(recordList, i*8, offset);
      // The second four bytes of each entry hold a running number starting at 1.
      setLong(recordList, i*8+4, i+1);
      offset+=((byte[])myRecords.get(i)).length;
    }
    
    output.write(recordList);
    
    output.write(myAppInfo);
    
    // Now write out records
    for (i=0;i<myRecords.size();i++) 
      output.write((byte[])myRecords.get(i));
  }
  
  private void setShort(byte[] buffer, int offset, int value) {
    if (offset < 0)
      offset = buffer.length+offset;
    buffer[offset] = (byte)(value >> 8 & 0xff);
    buffer[offset+1] = (byte)(value & 0xff);
  }
  
  private int getShort(byte[] buffer, int offset) {
    if (offset < 0)
      offset = buffer.length+offset;
    return (buffer[offset] & 0xff) << 8 | (buffer[offset+1] & 0xff);
  }
  
  private void setLong(byte[] buffer, int offset, long value) {
    if (offset < 0)
      offset = buffer.length+offset;
    buffer[offset] = (byte)((value >> 24) & 0xffL);
    buffer[offset+1] = (byte)((value >> 16) & 0xffL);
    buffer[offset+2] = (byte)((value >> 8) & 0xffL);
    buffer[offset+3] = (byte)(value & 0xffL);
  }
  
  private long getLong(byte[] buffer, int offset, long value) {
    if (offset < 0)
      offset = buffer.length+offset;
    return (buffer[offset]&0xff) << 24 | (buffer[offset+1]&0xff) << 16 | (buffer[offset+2]&0xff) << 8 | (buffer[offset+3]&0xff);
  }
}
