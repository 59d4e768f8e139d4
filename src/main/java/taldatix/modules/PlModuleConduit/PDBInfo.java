/*
 * Decodes one fixed-layout info buffer into read-only fields: big-endian 16-bit values, three
 * packed dates, and zero-terminated name, type and creator strings, with type and creator
 * upper-cased. The buffer should hold 80 bytes, since the name scan can reach index 79.
 */
package taldatix.modules.PlModuleConduit;

import java.util.Calendar;
import java.util.Date;

public class PDBInfo {
  private String myName = new String();
  private String myCreator = new String();
  private String myType = new String();
  private int myIndex;
  private int myFlags;
  private int myVersion;
  private Date myCreateDate;
  private Date myModifyDate;
  private Date myBackupDate;
  
  /**
   * Bit masks to test against getFlags(); for example, flags 0x0009 mean resource plus backup.
   */
  public final int PDBFlagResource    = 0x0001;
  public final int PDBFlagReadOnly    = 0x0002;
  public final int PDBFlagAppInfoDirty = 0x0004;
  public final int PDBFlagBackup      = 0x0008;
  public final int PDBFlagReset       = 0x8000;
  public final int PDBFlagNewer       = 0x0010;
  public final int PDBFlagOpen        = 0x0020;
  
  public PDBInfo(byte[] data) {
    myIndex = getShort(data, 46);
    myFlags = getShort(data, 6);
    myVersion = getShort(data, 16);
    
    myCreateDate = getDate(data, 22);
    myModifyDate = getDate(data, 30);
    myBackupDate = getDate(data, 38);
    
    // Each scan stops at the first zero byte or at the field's end, so a full-width field needs no
    // terminator.
    for (int i=48; i<80 && data[i]!=0; i++)
      myName = myName+(char)data[i];
    for (int i=8; i<12 && data[i]!=0; i++)
      myType = myType+(char)data[i];
    for (int i=12; i<16 && data[i]!=0; i++)
      myCreator = myCreator+(char)data[i];

    myType = myType.toUpperCase();
    myCreator = myCreator.toUpperCase();
  }
  
  public int getIndex() {
    return myIndex;
  }
  
  public int getFlags() {
    return myFlags;
  }
  
  public int getVersion() {
    return myVersion;
  }
  
  public String getName() {
    return myName;
  }
  
  public String getType() {
    return myType;
  }
  
  public String getCreator() {
    return myCreator;
  }
  
  public Date getCreateDate() {
    return myCreateDate;
  }
  
  public Date getModifyDate() {
    return myModifyDate;
  }
  
  public Date getBackupDate() {
    return myBackupDate;
  }
  
  public String toString() {
    return myName;
  }

  private int getShort(byte[] buffer, int offset) {
    return ((buffer[offset] & 0xff) << 8) | (buffer[offset+1] & 0xff);
  }
  
  private int getByte(byte[] buffer, int offset) {
    return buffer[offset] & 0xff;
  }
  
  private Date getDate(byte[] buffer, int offset) {
    // The year spans two unsigned bytes, while the other parts are read as signed single bytes.
    int year = (getByte(buffer, offset) << 8) | getByte(buffer, offset+1);
    // Calendar months count from zero, so a stored 1 becomes January.
    int month = buffer[offset+2]-1;
    int day = buffer[offset+3];
    int hour = buffer[offset+4];
    int minute = buffer[offset+5];
    int second = buffer[offset+6];
    Calendar calendar = Calendar.getInstance();
    // Calendar is lenient by default, so out-of-range parts roll over, and milliseconds keep the
    // current time's value because they are never set.
    calendar.set(year, month, day, hour, minute, second);
    return calendar.getTime();
  }
}
