/*
 * Runs a PDA sync session over a gnu.io serial port. connect opens the port at 9600 baud, performs
 * the handshake, optionally switches to a faster rate and opens the conduit; disconnect closes it.
 * Every request in between goes through execRequest, which wraps a DLP message in SLP/PADP
 * packets, waits for the acknowledgement, reads the reply and acknowledges it. getDBList and
 * getDBInfo walk the device's database list by index, while getDatabase opens one database, reads
 * its app block and each record, then closes it. The open SerialPort in myPort is shared by all
 * requests, so they work only between connect and disconnect or abort.
 */
package taldatix.modules.PlModuleConduit;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlRegistryInterface;

public class PDAConduit {
  private String myPortID;
  private SerialPort myPort = null;
  /**
   * Milliseconds, used both for opening the port and as the receive timeout on reads.
   */
  private int myTimeout = 5 * 1000;
  /**
   * Requested rate; connect may lower it to the device's maximum and leaves the negotiated value
   * here.
   */
  private long myBaud = 9600;
  private PlRegistryInterface myReg = null;
  private final int CardNo = 0x00; // this means the first (only card)
  private final int dlpOpenRead = 0x80;
  private final int dlpOpenReadWrite = 0xC0;
  private final int dlpOpenSecret = 0x10;

  public PDAConduit(String port, PlRegistryInterface reg) {
    myPortID = port;
    myReg = reg;
    myReg.logMessage("Constructing PDAConduit on port " + port);
  }

  public void connect() throws Exception {

    InputStream in = null;
    try {
      myReg.logMessage("Connecting...");

      CommPortIdentifier port = CommPortIdentifier.getPortIdentifier(
          myPortID);
      myReg.logMessage("CommPortIdentifier =" + port);

      myPort = (SerialPort) port.open("PDAConduit", myTimeout);
      myReg.logMessage("SerialPort = " + port);

      // The handshake always starts at 9600 baud, whatever rate was requested.
      myPort.setSerialPortParams(9600, SerialPort.DATABITS_8,
                                 SerialPort.STOPBITS_1,
                                 SerialPort.PARITY_NONE);
      myPort.setDTR(true);
      myPort.enableReceiveTimeout(myTimeout);
      myReg.logMessage("Serial port configured");

      myReg.logMessage("Handshake PDA...");
      in = myPort.getInputStream();
      // initialize returns the first PADP data packet, which is acknowledged before anything else
      // is sent.
      SlpPacket pkt = initialize(in); // Initialize the connection

      // Send the acknowledgement
      pkt.acknowledge().send(myPort.getOutputStream());

      // if the baudrate is specified, then try connect on that baud rate
      // The baudrate should already have been set to 9600
      if (myBaud != 9600) {
        myReg.logMessage("Negotiating baudrate");

        // Get the maximum baud rate from the data structure
        long maxRate = pkt.getPadp().getDlp().getLong(6);
        if (myBaud > maxRate) {
          myBaud = maxRate;
        }

        // Build a message and check for OK
        DlpMessage msg = new DlpMessage(new byte[] {
            0x02,
            (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0});
        // Writes the chosen rate big-endian into offsets 6–9, the last four bytes of the 10-byte
        // message.
        msg.setLong(6, myBaud);

        // Send the packet - pause 0.5 seconds as the other end will be resetting
        SlpPacket pkt2 = new SlpPacket(msg);
        pkt2.send(myPort.getOutputStream());
        if (!pkt2.checkAcknowledgement(new SlpPacket(myPort.getInputStream()))) {
          throw new Exception("Unable to configure baud rate");
        }

        // The local port switches rate only after the device acknowledged the new rate.
        myPort.setSerialPortParams( (int) myBaud, SerialPort.DATABITS_8,
                                   SerialPort.STOPBITS_1,
                                   SerialPort.PARITY_NONE);
        myPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        Thread.sleep(500);
        myReg.logMessage("Baudrate accepted");
      }

      // Send the request that follows the handshake
      PadpPacket padp = new PadpPacket(new byte[] {
                                       1, (byte) 0xC0, 0,
                                       10,
                                       0x02, 0, 0, 0, 0, 0, 0, 0, 0x25,
                                       (byte)0x80});

      // Encapsulate into an SLP packet and send it
      SlpPacket pkt3 = new SlpPacket(padp);
      // The device's reply to this packet is read and discarded right after sending.
      pkt3.send(myPort.getOutputStream());

      // Get the next packet
      new SlpPacket(myPort.getInputStream());

      // Open the Conduit
      myReg.logMessage("Opening conduit");
      // Command 0x2E goes through execRequest like every later request, so it is acknowledged and
      // its reply consumed.
      execRequest(new DlpMessage(0x2E));
      myReg.logMessage("Connected");

    }
    catch (Exception e) {
      e.printStackTrace();
      // On failure any bytes still waiting are drained and the port closed, then one exception
      // carrying the original message is thrown.
      try {
        if (myPort != null) {
          if (in != null) {
            while (in.available() > 0) {
              in.read();
            }
          }
          myPort.close();
        }
      }
      catch (Exception e2) {
        e2.printStackTrace();
      }
      throw new Exception("Conduit initialization failed: " + e.getMessage());
    }
  }

  /**
   * Sends command 0x2F and then closes the port; it needs a prior successful connect because
   * execRequest writes to myPort.
   */
  public void disconnect() throws Exception {
    // Close the conduit
    execRequest(new DlpMessage(0x2F, 0x20, new byte[] {
                               0, 0}));

    if (myPort != null) {
      myPort.close();
    }
    myReg.logMessage("Disconnected");
  }

  public void setBaudrate(long baud) {
    myBaud = baud;
  }

  /**
   * Closes the port without sending the close command, for use after an error mid-session.
   */
  public void abort() {
    if (myPort != null) {
      myPort.close();
    }
    myReg.logMessage("Conduit operation aborted!!!");
  }

  public PDBInfo[] getDBList() throws Exception {
    myReg.logMessage("Getting list of databases");
    ArrayList list = new ArrayList();
    int idx = 0;
    while (true) {
      byte[] data = new byte[4];
      // Byte 0 combines the card number with the read flag (0x80 here); bytes 2–3 hold the index
      // to start from.
      setByte(data, 0, CardNo | dlpOpenRead);
      setShort(data, 2, idx); // Start Index

      DlpMessage m = new DlpMessage(0x16, 0x20, data);
      m = execRequest(m);

      // A reply without payload ends the list; otherwise the next request starts one past the
      // index the device reported in this entry.
      data = m.getData();
      if (data == null) {
        break;
      }
      PDBInfo info = new PDBInfo(data);
      list.add(info);
      idx = info.getIndex() + 1;
    }
    myReg.logMessage("Downloading DB list complete");
    PDBInfo[] out = new PDBInfo[list.size()];
    list.toArray(out);
    return out;
  }

  public PDBInfo getDBInfo(String db) throws Exception {
    int idx = 0;

    myReg.logMessage("Obtaining database info");
    while (true) {
      byte[] data = new byte[4];
      setByte(data, 0, CardNo | dlpOpenRead);
      setShort(data, 2, idx); // Start Index

      DlpMessage m = new DlpMessage(0x16, 0x20, data);
      m = execRequest(m);

      data = m.getData();
      if (data == null) {
        break;
      }
      PDBInfo info = new PDBInfo(data);
      // Names are compared case-sensitively and the first match wins; reaching the end of the list
      // returns null.
      if (info.getName().equals(db)) {
        return info;
      }

      idx = info.getIndex() + 1;
    }
    myReg.logMessage("Obtaining database info complete");
    return null;
  }

  public int OpenDatabase(PDBInfo db) throws Exception {
    // The request is card number, open mode (read plus secret, 0x90), the low 8 bits of each name
    // character, and a trailing zero byte left by the array's default.
    byte[] data = new byte[db.getName().length() + 3];
    setByte(data, 0, CardNo);
    setByte(data, 1, dlpOpenRead | dlpOpenSecret);
    for (int i = 0; i < db.getName().length(); i++) {
      setByte(data, i + 2, db.getName().charAt(i));
    }

    myReg.logMessage("Sending open database request");
    DlpMessage msg = execRequest(new DlpMessage(0x17, 0x20, data));
    // A reply with anything other than a single payload byte counts as failure.
    if (msg.length() != 1) {
      throw new Exception("Failed to open database: " + db.getName());
    }

    // The handle may be negative as a Java byte, but setByte masks it back to the same 8 bits when
    // it is sent again.
    int handle = msg.getData()[0];
    myReg.logMessage("Sending open database request complete");
    return handle;
  }

  public void CloseDatabase(int handle) throws Exception {
    byte[] data = new byte[1];
    setByte(data, 0, handle);

    myReg.logMessage("Sending close database request");
    DlpMessage resp = execRequest(new DlpMessage(0x19, 0x20, data));
    // Any reply command other than 0x99 is treated as failure.
    if (resp.getCommand() != 0x99) {
      throw new Exception("Unexpected response to close database");
    }
    myReg.logMessage("Sending close database request complete");
  }

  /**
   * Records are read in index order 0 to count − 1 and appended to the PDB in that order, between
   * one open and one close of the database.
   */
  public PDB getDatabase(PDBInfo info) throws Exception {
    myReg.logMessage("Downloading database " + info.getName());
    int handle = OpenDatabase(info);

    PDB pdb = new PDB(info.getName(), info.getCreator(), info.getType());
    pdb.setAppInfo(ReadAppBlock(handle));

    int numRecords = ReadNumRecords(handle);
    for (int i = 0; i < numRecords; i++) {
      byte[] rec = ReadRecord(handle, i);
      pdb.addRecord(rec);
    }

    CloseDatabase(handle);
    myReg.logMessage("Downloading database " + info.getName() + " complete");
    return pdb;
  }

  public byte[] ReadAppBlock(int handle) throws Exception {
    byte[] data = new byte[6];
    setByte(data, 0, handle);
    setByte(data, 1, 0x00); // flags;
    setShort(data, 2, 0x00);
    // Offset 0 and length 0xFFFF request the block from its start; the first 2 bytes of the reply
    // payload are dropped before returning.
    setShort(data, 4, 0xFFFF);

    DlpMessage msg = execRequest(new DlpMessage(0x1B, 0x20, data));
    data = new byte[msg.getData().length - 2];

    System.arraycopy(msg.getData(), 2, data, 0, data.length);
    return data;
  }

  public int ReadNumRecords(int handle) throws Exception {
    byte[] data = new byte[2];
    setByte(data, 0, handle);
    setByte(data, 1, 0x00); // flags;

    DlpMessage msg = execRequest(new DlpMessage(0x2B, 0x20, data));
    if (msg.length() != 2) {
      throw new Exception("Unable to get number of records from database");
    }
    // getShort indexes the whole message, so offset 6 is the first payload byte: a payload of 00
    // 2A means 42 records.
    return msg.getShort(6);
  }

  public byte[] ReadRecord(int handle, int i) throws Exception {
    byte[] data = new byte[8];
    setByte(data, 0, handle);
    setByte(data, 1, 0x00); // flags;
    // Bytes 2–3 carry the record index, followed by offset 0 and length 0xFFFF; the reply
    // payload's first 10 bytes are stripped and the rest is the record.
    setShort(data, 2, i);
    setShort(data, 4, 0x00);
    setShort(data, 6, 0xFFFF);

    DlpMessage msg = execRequest(new DlpMessage(0x20, 0x21, data));
    data = new byte[msg.getData().length - 10];
    System.arraycopy(msg.getData(), 10, data, 0, data.length);
    return data;
  }

  /**
   * Each request is a fixed exchange: send, read the device's acknowledgement, read its reply
   * packet, then acknowledge that reply before returning its DLP message.
   */
  private DlpMessage execRequest(DlpMessage dm) throws Exception {
    SlpPacket pkt = new SlpPacket(dm);
    pkt.send(myPort.getOutputStream());
    if (!pkt.checkAcknowledgement(new SlpPacket(myPort.getInputStream()))) {
      throw new Exception("Unexpected response from PDA");
    }
    pkt = new SlpPacket(myPort.getInputStream());
    dm = pkt.getPadp().getDlp();
    pkt.acknowledge().send(myPort.getOutputStream());

    return dm;
  }

  private SlpPacket initialize(InputStream input) throws Exception {
    SlpPacket packet = null;
    // Keep getting packets until the next packet isn't a diagnostic
    while (true) {
      packet = new SlpPacket(input);
      // Packets of type 3 are skipped until another type arrives.
      if (packet.getType() != 3) {
        break;
      }
    }

    // Among type-2 packets, a PADP data packet ends the search and an abort packet fails it, while
    // other PADP types are skipped; any packet of another SLP type ends the loop with an error.
    while (packet.getType() == 2) {
      int type = packet.getPadp().getType();

      switch (type) {
        case PadpPacket.PadpCPacketData:
          return packet;

        case PadpPacket.PadpCPacketAbort:
          throw new Exception("Connection aborted");

        default:
          packet = new SlpPacket(input);
          break;
      }
    }

    throw new Exception("Initialization data packet not found");
  }

  /**
   * Static big-endian helpers on plain arrays, matching those in DlpMessage, including negative
   * indexes from the end; PDAConduit uses them to build request payloads.
   */
  public static int getShort(byte[] data, int index) {
    if (index < 0) {
      index = data.length + index;
    }
    return (data[index + 1] & 0xFF) | ((data[index] & 0xFF) << 8);
  }

  public static long getLong(byte[] data, int index) {
    if (index < 0) {
      index = data.length + index;
    }

    return (data[index + 3] & 0xFF) | ((data[index + 2] & 0xFF) << 8) |
        ((data[index + 1] & 0xFF) << 16) | ((data[index] & 0xFF) << 24);
  }

  public static void setShort(byte[] data, int index, int value) {
    if (index < 0) {
      index = data.length + index;
    }

    data[index] = (byte) ( (value >> 8) & 0xFF);
    data[index + 1] = (byte) (value & 0xFF);
  }

  public static int getByte(byte[] data, int index) {
    if (index < 0) {
      index = data.length + index;
    }
    return data[index] & 0xFF;
  }

  public static void setByte(byte[] data, int index, int value) {
    if (index < 0) {
      index = data.length + index;
    }

    data[index] = (byte) (value & 0xFF);
  }

  /**
   * Formats one byte as two uppercase hex digits; (byte) 0xFF gives "FF" because each nibble is
   * masked to 0–15 before lookup.
   */
  public static String outputHex(byte b) {
    return hex[(b >> 4) & 0xF] + hex[b & 0xF];
  }

  private static String[] hex =
      {
      "0", "1", "2", "3", "4", "5", "6", "7",
      "8", "9", "A", "B", "C", "D", "E", "F"};
};
