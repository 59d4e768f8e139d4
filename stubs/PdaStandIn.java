// Stand-in for a Palm handheld in its HotSync cradle, so that Tools > PDA Download can be run
// without one. It is not the device: it serves each .pdb file of a folder as one database of the
// handheld, over the far end of a serial pty pair, answering the SLP/PADP/DLP requests that
// PDAConduit sends in the layouts that PDAConduit reads.
//
//   socat pty,raw,echo=0,link=/tmp/ttyPDA pty,raw,echo=0,link=/tmp/ttyPDA.dev &
//   java stubs/PdaStandIn.java /tmp/ttyPDA.dev FOLDER
//
// It "presses HotSync" at start and again after each session that ends with end of sync.

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class PdaStandIn {
  // The highest rate offered in the wakeup packet
  private static final long MAX_BAUD = 57600;
  private InputStream myIn;
  private OutputStream myOut;
  // The .pdb files, each as its bytes; a database's index is its place here
  private Vector myDatabases = new Vector();
  private int myPacketId = 1;
  // The serial id of the last packet read
  private int myLastId;

  public static void main(String[] args) throws Exception {
    new PdaStandIn(args[0], new File(args[1])).run();
  }

  public PdaStandIn(String device, File folder) throws Exception {
    String[] names = folder.list();
    Arrays.sort(names);
    for (int i = 0; i < names.length; i++)
      if (names[i].toLowerCase().endsWith(".pdb"))
        myDatabases.add(Files.readAllBytes(new File(folder, names[i]).toPath()));
    myIn = new FileInputStream(device);
    myOut = new FileOutputStream(device);
  }

  private void run() throws Exception {
    while (true) {
      // Press HotSync: a CMP wakeup with the highest rate in bytes 6-9, then the conduit's ack.
      // Zero bytes lead it, since the serial driver may swallow the first bytes waiting in the
      // port as it opens it, and the conduit drops what comes before 0xBE.
      myOut.write(new byte[16]);
      byte[] wakeup = new byte[10];
      wakeup[0] = 1;
      setLong(wakeup, 6, MAX_BAUD);
      send(wakeup);
      readPacket();
      while (true) {
        byte[] padp = readPacket();
        if (padp[0] != 1)
          continue;
        // Each data packet is acknowledged with its serial id and its PADP bytes 1-3
        sendPacket(myLastId, new byte[] {2, padp[1], padp[2], padp[3]});
        // CMP packets are only acknowledged
        if (padp[4] == 2)
          continue;
        byte[] dlp = new byte[padp.length - 4];
        System.arraycopy(padp, 4, dlp, 0, dlp.length);
        send(answer(dlp));
        readPacket();
        if (dlp[0] == 0x2F)
          break;
      }
      System.out.println("PdaStandIn: end of sync");
      // Closing the port drops what it has not read, so the next press waits until it is closed
      Thread.sleep(1000);
    }
  }

  /**
   * The reply to a DLP request: command | 0x80, the argument count, a two-byte error code, then
   * for a reply with data an argument id and size and the data.
   */
  private byte[] answer(byte[] dlp) {
    int cmd = dlp[0] & 0xFF;
    byte[] file = null;
    if (dlp.length > 6 && (cmd == 0x1B || cmd == 0x2B || cmd == 0x20))
      file = (byte[]) myDatabases.get((dlp[6] & 0xFF) - 1); // the handle
    byte[] data = null;
    switch (cmd) {
      case 0x16: // database list, one database from the start index
        int index = getShort(dlp, 8);
        if (index < myDatabases.size())
          data = info(index);
        break;
      case 0x17: // open by name: the handle
        String name = zeroEnded(dlp, 8, dlp.length);
        for (int i = 0; i < myDatabases.size(); i++)
          if (zeroEnded((byte[]) myDatabases.get(i), 0, 32).equals(name))
            data = new byte[] {(byte) (i + 1)};
        break;
      case 0x1B: // app info: its size, then the block
        int start = (int) getLong(file, 52);
        int end = getShort(file, 76) > 0 ? (int) getLong(file, 78) : file.length;
        if (start == 0)
          start = end;
        data = new byte[2 + end - start];
        setShort(data, 0, end - start);
        System.arraycopy(file, start, data, 2, end - start);
        break;
      case 0x2B: // record count
        data = new byte[2];
        setShort(data, 0, getShort(file, 76));
        break;
      case 0x20: // record by index: id, index, size, attributes, category, then the record
        int rec = getShort(dlp, 8);
        int entry = 78 + rec * 8;
        int from = (int) getLong(file, entry);
        int to = rec + 1 < getShort(file, 76) ? (int) getLong(file, entry + 8) : file.length;
        data = new byte[10 + to - from];
        setLong(data, 0, getLong(file, entry + 4) & 0xFFFFFF);
        setShort(data, 4, rec);
        setShort(data, 6, to - from);
        data[8] = (byte) (file[entry + 4] & 0xF0);
        data[9] = (byte) (file[entry + 4] & 0x0F);
        System.arraycopy(file, from, data, 10, to - from);
        break;
    }
    if (data == null)
      return new byte[] {(byte) (cmd | 0x80), 0, 0, 0};
    byte[] reply = new byte[6 + data.length];
    reply[0] = (byte) (cmd | 0x80);
    reply[1] = 1;
    reply[4] = 0x20;
    reply[5] = (byte) data.length;
    System.arraycopy(data, 0, reply, 6, data.length);
    return reply;
  }

  /**
   * A database's info: last index, flags, count, size, misc flags, attributes, type, creator,
   * version, modification number, the three dates, index at 46 and the zero-ended name from 48.
   */
  private byte[] info(int index) {
    byte[] file = (byte[]) myDatabases.get(index);
    byte[] data = new byte[80];
    setShort(data, 0, index);
    data[3] = 1;
    System.arraycopy(file, 32, data, 6, 2);
    System.arraycopy(file, 60, data, 8, 8);
    System.arraycopy(file, 34, data, 16, 2);
    System.arraycopy(file, 48, data, 18, 4);
    for (int i = 0; i < 3; i++)
      setDate(data, 22 + i * 8, getLong(file, 36 + i * 4));
    setShort(data, 46, index);
    System.arraycopy(file, 0, data, 48, 32);
    return data;
  }

  // A date in seconds since 1904 as year (2 bytes), month, day, hour, minute, second
  private static void setDate(byte[] data, int offset, long seconds) {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    c.setTimeInMillis((seconds - 2082844800L) * 1000);
    setShort(data, offset, c.get(Calendar.YEAR));
    data[offset + 2] = (byte) (c.get(Calendar.MONTH) + 1);
    data[offset + 3] = (byte) c.get(Calendar.DAY_OF_MONTH);
    data[offset + 4] = (byte) c.get(Calendar.HOUR_OF_DAY);
    data[offset + 5] = (byte) c.get(Calendar.MINUTE);
    data[offset + 6] = (byte) c.get(Calendar.SECOND);
  }

  // Sends a DLP or CMP message as a PADP data packet, one fragment, under a new serial id
  private void send(byte[] message) throws Exception {
    byte[] padp = new byte[4 + message.length];
    padp[0] = 1;
    padp[1] = (byte) 0xC0;
    setShort(padp, 2, message.length);
    System.arraycopy(message, 0, padp, 4, message.length);
    sendPacket(myPacketId, padp);
    myPacketId = myPacketId % 254 + 1;
  }

  /**
   * The SLP frame: BE EF ED, dest 3, source 3, type 2, the PADP size, the serial id, the low byte
   * of the sum of those 9 bytes, the PADP bytes, then a CRC-16 (0x1021, from 0) of all before it.
   */
  private void sendPacket(int id, byte[] padp) throws Exception {
    byte[] frame = new byte[10 + padp.length + 2];
    frame[0] = (byte) 0xBE;
    frame[1] = (byte) 0xEF;
    frame[2] = (byte) 0xED;
    frame[3] = 3;
    frame[4] = 3;
    frame[5] = 2;
    setShort(frame, 6, padp.length);
    frame[8] = (byte) id;
    int sum = 0;
    for (int i = 0; i < 9; i++)
      sum += frame[i] & 0xFF;
    frame[9] = (byte) sum;
    System.arraycopy(padp, 0, frame, 10, padp.length);
    int crc = 0;
    for (int i = 0; i < 10 + padp.length; i++) {
      crc ^= (frame[i] & 0xFF) << 8;
      for (int b = 0; b < 8; b++)
        crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
    }
    setShort(frame, frame.length - 2, crc);
    myOut.write(frame);
    myOut.flush();
  }

  // Reads the next SLP packet and returns its PADP bytes; the CRC is read and not checked
  private byte[] readPacket() throws Exception {
    byte[] header = new byte[10];
    do {
      header[0] = (byte) read();
    } while (header[0] != (byte) 0xBE);
    for (int i = 1; i < 10; i++)
      header[i] = (byte) read();
    byte[] padp = new byte[getShort(header, 6)];
    for (int i = 0; i < padp.length; i++)
      padp[i] = (byte) read();
    read();
    read();
    myLastId = header[8] & 0xFF;
    return padp;
  }

  private int read() throws Exception {
    int b = myIn.read();
    if (b == -1)
      throw new Exception("Device closed");
    return b;
  }

  private static String zeroEnded(byte[] data, int from, int to) {
    StringBuffer s = new StringBuffer();
    for (int i = from; i < to && data[i] != 0; i++)
      s.append((char) (data[i] & 0xFF));
    return s.toString();
  }

  private static int getShort(byte[] data, int offset) {
    return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
  }

  private static long getLong(byte[] data, int offset) {
    return (long) getShort(data, offset) << 16 | getShort(data, offset + 2);
  }

  private static void setShort(byte[] data, int offset, int value) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  private static void setLong(byte[] data, int offset, long value) {
    setShort(data, offset, (int) (value >> 16));
    setShort(data, offset + 2, (int) value);
  }
}
