/*
 * Registers a filter for .pdb log files with the viewer's registry, seeds default display settings
 * for each logged channel, and turns a loaded file into a PlLog holding one sample array per
 * channel. Register stores the registry in the static myReg before building the filter, because
 * the constructor and each load read settings and write messages through it. inputLog reads the
 * whole stream, checks the creator field and passes the bytes to loadRX7. loadRX7 walks the block
 * table, decodes the parameter ID list, converts each record's raw bytes and finally transposes
 * the rows into columns. The analog_1_* fields are refreshed from the properties at the start of
 * each loadRX7 call and used while converting records.
 */
package taldatix.modules.PlModuleRX7;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;

import taldatix.viewer.PlInputFilter;
import taldatix.viewer.PlLog;
import taldatix.viewer.PlLogInterface;
import taldatix.viewer.PlParameterInfo;
import taldatix.viewer.PlPropertyObj;
import taldatix.viewer.PlPropertySet;
import taldatix.viewer.PlRegistryInterface;

public class PlModuleRX7
    implements PlInputFilter
  {
  /**
   * The file extensions and description handed to addInputFilter in Register.
   */
  private static String []myTypes = {"pdb"};
  private static String myDescription = "PocketLOGGER RX7 log files (.pdb)";
  /**
   * Powers of ten indexed by a decimal-place count; loadRX7 uses myPowers[analog_1_dp] as its
   * rounding factor, so decimalPlaces must lie in 0..6, e.g. 2 gives 100 and rounds to hundredths.
   */
  private static int []myPowers = {1, 10, 100, 1000, 10000, 100000, 1000000};

  /**
   * Set by Register and then shared by the constructor, inputLog and loadRX7; it is null until
   * Register runs, so the filter cannot be built before that.
   */
  private static PlRegistryInterface myReg = null;

  public static void Register(PlRegistryInterface pri, String []options)
    throws Exception
    {
    // This assignment must come before the constructor call, since the constructor reads the
    // registry's properties through myReg.
    myReg = pri;

    // The constructor is private, so this is where the filter instance is created before it is
    // passed to the registry.
    myReg.addInputFilter(new PlModuleRX7(), myTypes, myDescription);
    }

  public static void Unregister(PlRegistryInterface pri)
    {
    }

  // Set up default parameter map settings.
  private PlModuleRX7()
    throws Exception
    {
    PlPropertySet ps_properties = myReg.getProperties();
    PlPropertySet ps = (PlPropertySet)ps_properties.getProperty("parameter");
    if (ps != null)
      {
      // Each channel is added only when no entry of that name exists, so values already in the
      // "parameter" set are kept. Each entry gets a display minimum and maximum, a colour and the
      // names the channel may appear under. When the "parameter" set itself is missing, none are
      // added, but the custom sensor keys below are still checked.
      if (ps.getProperty("TPS") == null)
        ps.addProperty(new PlPropertyObj("TPS",
                                         new PlParameterInfo(0.0f,
                                                             100.0f,
                                                             Color.gray,
                                                             new String[]{"TPS", "Throttle Position"}))
                                       );
      if (ps.getProperty("Rpm") == null)
        ps.addProperty(new PlPropertyObj("Rpm",
                                         new PlParameterInfo(0.0f,
                                                             6500.0f,
                                                             Color.red,
                                                             new String[]{"Rpm", "Revs"}))
                                       );
      if (ps.getProperty("O2") == null)
        ps.addProperty(new PlPropertyObj("O2",
                                         new PlParameterInfo(0.0f,
                                                             1.0f,
                                                             Color.blue,
                                                             new String[]{"O2", "Oxygen sensor"}))
                                       );
      if (ps.getProperty("Boost") == null)
        ps.addProperty(new PlPropertyObj("Boost",
                                         new PlParameterInfo(-25.0f,
                                                             8.0f,
                                                             Color.cyan,
                                                             new String[]{"Boost"}))
                                       );
      if (ps.getProperty("Coolant") == null)
        ps.addProperty(new PlPropertyObj("Coolant",
                                         new PlParameterInfo(100.0f,
                                                             240.0f,
                                                             new Color(0, 153, 153),
                                                             new String[]{"Coolant"}))
                                       );
      if (ps.getProperty("Battery") == null)
        ps.addProperty(new PlPropertyObj("Battery",
                                         new PlParameterInfo(8.0f,
                                                             17.0f,
                                                             Color.red,
                                                             new String[]{"Battery"}))
                                       );
      // Barometer is the one channel given NaN for both of its limits.
      if (ps.getProperty("Barometer") == null)
        ps.addProperty(new PlPropertyObj("Barometer",
                                         new PlParameterInfo(Float.NaN,
                                                             Float.NaN,
                                                             Color.green,
                                                             new String[]{"Baro", "Barometer"}))
                                       );
      if (ps.getProperty("Air Temp") == null)
        ps.addProperty(new PlPropertyObj("Air Temp",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.magenta,
                                                             new String[]{"Air Temp"}))
                                       );
      if (ps.getProperty("AFM Temp") == null)
        ps.addProperty(new PlPropertyObj("AFM Temp",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.orange,
                                                             new String[]{"AFM Temp"}))
                                       );
      if (ps.getProperty("Airflow") == null)
        ps.addProperty(new PlPropertyObj("Airflow",
                                         new PlParameterInfo(0.0f,
                                                             1000.0f,
                                                             new Color(255, 0, 255),
                                                             new String[]{"Airflow"}))
                                       );
      if (ps.getProperty("IPW") == null)
        ps.addProperty(new PlPropertyObj("IPW",
                                         new PlParameterInfo(0.0f,
                                                             14.0f,
                                                             new Color(255, 204, 0),
                                                             new String[]{"IPW"}))
                                       );
      if (ps.getProperty("Timing Leading") == null)
        ps.addProperty(new PlPropertyObj("Timing Leading",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.cyan,
                                                             new String[]{"Timing Leading"}))
                                       );
      if (ps.getProperty("Timing Trailing") == null)
        ps.addProperty(new PlPropertyObj("Timing Trailing",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.darkGray,
                                                             new String[]{"Timing Trailing"}))
                                       );
      if (ps.getProperty("Timing Retard") == null)
        ps.addProperty(new PlPropertyObj("Timing Retard",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.green,
                                                             new String[]{"Timing Retard"}))
                                       );
      if (ps.getProperty("Secondaries") == null)
        ps.addProperty(new PlPropertyObj("Secondaries",
                                         new PlParameterInfo(0.0f,
                                                             140.0f,
                                                             Color.yellow,
                                                             new String[]{"Secondaries"}))
                                       );
      if (ps.getProperty("AFC rpm index") == null)
        ps.addProperty(new PlPropertyObj("AFC rpm index",
                                         new PlParameterInfo(0.0f,
                                                             10.0f,
                                                             Color.red,
                                                             new String[]{"AFC rpm index"}))
                                       );
      if (ps.getProperty("AFC boost index") == null)
        ps.addProperty(new PlPropertyObj("AFC boost index",
                                         new PlParameterInfo(0.0f,
                                                             10.0f,
                                                             Color.cyan,
                                                             new String[]{"AFC boost index"}))
                                       );             
      if (ps.getProperty("Analog Input 1") == null)
        ps.addProperty(new PlPropertyObj("Analog Input 1",
                                         new PlParameterInfo(0.0f,
                                                             5.0f,
                                                             Color.green,
                                                             new String[]{"Analog Input 1"}))
                                       );             
      }

    // Set up some defaults for the analog input custom sensor definition
    ps_properties.checkProperty("customSensors.Analog Input 1.logMin", 0.0f);
    ps_properties.checkProperty("customSensors.Analog Input 1.logMax", 255.0f);
    ps_properties.checkProperty("customSensors.Analog Input 1.displayMin", 0.0f);
    // Together these defaults make loadRX7 map raw 0..255 linearly onto 0..5 with two decimals,
    // e.g. raw 51 gives 1.00.
    ps_properties.checkProperty("customSensors.Analog Input 1.displayMax", 5.0f);
    ps_properties.checkProperty("customSensors.Analog Input 1.displayName", "Analog 1");
    ps_properties.checkProperty("customSensors.Analog Input 1.decimalPlaces", 2);
    }

  // Process an input log that this particular filter has been designed for.
  public PlLogInterface inputLog(InputStream is)
    throws Exception
    {
    PlLog pl = new PlLog();

    // The load depends on available() reporting the whole file and on one read() returning all of
    // it; a short read throws rather than parsing a partial buffer.
    int n = is.available();
    byte []buff = new byte[n];

    if (is.read(buff) != n)
      throw new Exception("Failed to load log datafile into memory");

    String creator = new
                     String(buff, 60, 8); // Creator in bytes 60-67
    myReg.logMessage("PDB creator: " + creator);
    // The eight creator bytes are compared ignoring case; any other creator makes the load throw
    // instead of parsing.
    if (creator.equalsIgnoreCase("DataRX7L"))
      loadRX7(buff, pl);
    else
      throw new Exception("Not an RX7 PocketLOGGER PDB file");
    return pl;
    }

  // Process input from a single RX7 format log into the supplied PlLog
  public void loadRX7(byte [] buff, PlLog pl)
    throws Exception
    {
    // First get analog1 scaling parameters from the property pool.
    PlPropertySet ps_analog_input1 = (PlPropertySet)myReg.getProperties().getProperty("customSensors.Analog Input 1");
    float temp_logMin = ps_analog_input1.getPropertyFloat("logMin").getValue();
    float temp_logMax = ps_analog_input1.getPropertyFloat("logMax").getValue();
    float temp_displayMin = ps_analog_input1.getPropertyFloat("displayMin").getValue();
    float temp_displayMax = ps_analog_input1.getPropertyFloat("displayMax").getValue();

    // Conversion formula for analog 1 channel
    analog_1_m = (temp_displayMin - temp_displayMax) / (temp_logMin - temp_logMax);
    // analog_1_m is the slope of the line through (logMin, displayMin) and (logMax, displayMax),
    // and c is its intercept. The defaults 0, 255, 0, 5 give m = 5/255 ≈ 0.0196 and c = 0, so raw
    // 128 maps to about 2.51.
    analog_1_c = temp_displayMin - analog_1_m * temp_logMin;

    // Set up decimal places
    analog_1_dp = ps_analog_input1.getPropertyInt("decimalPlaces").getValue();

    // And set up the display name
    analog_1_name = ps_analog_input1.getPropertyString("displayName").getValue();

    int i, n, nSamples, offset, index;
    int k, l, mask, val1, val2, val3;
    float value;
    int header, nIds;

    // Populate the name from bytes 0-31 - Name
    String name = new String(buff, 0, 32);
    // trim drops trailing NULs and spaces; indexOf then cuts at any NUL left inside, e.g. "RUN1",
    // NUL, "old", NULs becomes "RUN1", NUL, "old" and then "RUN1".
    name = name.trim();
    if ((index = name.indexOf(0)) != -1)
      name = name.substring(0, index);

    // Number of blocks in file is in bytes 76,77.
    int blockcount = read2(buff, 76);
    // Slots are 1-based, so the array has one spare element. Slot 0 and any slot never filled stay
    // 0, which the read loop below treats as no block.
    int blkoffs[] = new int[blockcount + 1];
    // Get offsets to each block - an 8-byte structure for each block starting at byte 78
    for (i = 0; i < blockcount; i++)
      {
      // Entry i starts at byte 78 + 8i, e.g. the third entry (i = 2) at byte 94; its first four
      // bytes are the big-endian offset of the block's data.
      offset = 78 + i * 8;
      // Get offset to this block's data
      int blkoff = read4(buff, offset);
      // The low 12 bits of bytes 6-7 give the block's slot. Entries outside 1..blockcount are
      // dropped, and a later entry for the same slot replaces an earlier one.
      index = read2(buff, offset + 6);
      index &= 4095;
      if (index >= 1 && index <= blockcount)
        blkoffs[index] = blkoff;
      }

    header = read4(buff, 52) + 5;	// Jump to the MDD
    // The low six bits of the byte at header give the parameter count, so n ranges 0..63; the IDs
    // follow one byte each from header + 1.
    n = buff[header] & 63;	// Get the number of parameters in this log
    myReg.logMessage("Number of parameters = " + n);
    // Get parameter indices
    int ID_2_index[] = new int[255];	// label index for each parameter ID
    int index_2_ID[] = new int[30];	// parameter ID for each column in a record
    ArrayList labels = new ArrayList();
    // Column 0 of every sample holds the time, so parameter columns start at 1.
    labels.add("Time");
    for (i = 1; i <= n && buff[header + i] != 0; i++)
      {
      int par_id = buff[header + i];
      if (par_id < 0)
        par_id += 256;		// If this is over 127, it'll sign extend in the int
      // Each ID is given the next free column before the switch. IDs that add a label claim that
      // column, while an LSB ID instead reuses the column already given to its MSB ID, so the pair
      // shares one column; the MSB must be listed before the LSB for this to hold.
      ID_2_index[par_id] = labels.size();
      index_2_ID[ i] = par_id;
      switch (par_id)
        {
        case TPS:
          labels.add(new String("TPS"));
          break;
        case RPM_LSB:
          ID_2_index[ RPM_LSB] = ID_2_index[ RPM_MSB];
          break;
        case RPM_MSB:
          labels.add(new String("RPM"));
          break;
        case BATTERY:
          labels.add(new String("Battery"));
          break;
        case BOOST:
          labels.add(new String("Boost"));
          break;
        case O2:
          labels.add(new String("O2"));
          break;
        case COOLANT:
          labels.add(new String("Coolant"));
          break;
        case BARO:
          labels.add(new String("Baro"));
          break;
        case AIR_TEMP:
          labels.add(new String("Air Temp"));
          break;
        case AFM_TEMP:
          labels.add(new String("AFM Temp"));
          break;
        case AFM_LSB:
          ID_2_index[ AFM_LSB] = ID_2_index[ AFM_MSB];
          break;
        case AFM_MSB:
          labels.add(new String("Airflow"));
          break;
        case INJ_LSB:
          ID_2_index[ INJ_LSB] = ID_2_index[ INJ_MSB];
          break;
        case INJ_MSB:
          labels.add(new String("IPW"));
          break;
        case TIMING_L:
          labels.add(new String("Timing Leading"));
          break;
        case TIMING_T:
          labels.add(new String("Timing Trailing"));
          break;
        case RETARD:
          labels.add(new String("Timing Retard"));
          break;
        case SEC_FLAG:
          labels.add(new String("Secondaries"));
          break;

        case ANALOG1:
          labels.add(analog_1_name);
          break;

        case AFC_RPM:
          labels.add(new String("AFC rpm index"));
          break;
        case AFC_BOOST:
          labels.add(new String("AFC boost index"));
          break;

        // An ID with no case here stops the load, so every listed ID has a column.
        default:
          throw new Exception("Unsupported parameter ID " + par_id);
        }
      myReg.logMessage("Parameter: " + labels.get(ID_2_index[ par_id]));
      }
    nIds = i - 1;	// IDs read; a zero entry ends the list before n
    // nLabels counts Time plus one column per label, so it is smaller than nIds + 1 by one for
    // each MSB/LSB pair.
    int nLabels = labels.size();
    ArrayList samples = new ArrayList();

    nSamples = 0;
    int rec;
    int time = 0;
    int timeOffset = 0;
    // backTime holds the previous block's adjusted time, and timeOffset the total added so far to
    // keep block times rising.
    int backTime = 0;
    // Read blocks till finished
    for (i = 1; i <= blockcount; i++)
      {
      // Slots are visited in order 1..blockcount, not in file order, and a zero offset means that
      // slot had no entry.
      if ((rec = blkoffs[ i]) == 0)
        continue;
      offset = rec;
      // Keep block times increasing by accumulating an offset whenever they go backwards
      time = timeOffset + read2(buff, offset);
      offset += 2;		// skip the time word
      // Example: with backTime 65530 and timeOffset 0, a block reading 3 sets timeOffset to 65528
      // and time to 65531, and a following block reading 5 becomes 65533.
      if (time < backTime)
        {
        timeOffset += backTime - time + 1;
        time = backTime + 1;
        }
      backTime = time;
      // Each record starts with one byte: 0xFF (read as -1) ends the block; otherwise the byte is
      // added to the block time in hundredths, and the parameter bytes follow in ID-list order.
      while (((rec = buff[offset++]) != -1))
        {
        float [] sample = new float[ nLabels];
        samples.add(sample);
        // e.g. block time 120 and a first byte of 37 give 120.37.
        sample[ 0] = time + rec / 100f;
        for (k = 0; k < nIds; k++)
          {
          int recordVal = 0;
          // Java bytes are signed, so 256 is added to negative values to recover 0..255.
          value = buff[offset + k];
          if (value < 0)
            value += 256;

          int par_id = index_2_ID[ k + 1];
          // Both bytes of an MSB/LSB pair map to the same column. The MSB case stores its raw byte
          // there, and when the LSB comes later in the record it reads that byte back as
          // sample[newIdx] and overwrites it with the combined value.
          int newIdx = ID_2_index[ par_id];
          switch (par_id)
            {
            case RPM_LSB:
              value += sample[ newIdx] * 256f;
              // Example: MSB 12 and LSB 128 give (128 + 12 * 256) * 2 = 6400; results below 150
              // are stored as 0.
              value *= 2f;
              if (value < 150)
                value = 0;
              recordVal = 1;
              break;
            case RPM_MSB:
              break;
            case TPS:
              // e.g. raw 255 / 2.545 ≈ 100.2, rounded with recordVal 1 to 100.
              value /= 2.545f;
              recordVal = 1;
              break;
            case INJ_MSB:
              break;
            case INJ_LSB:
              value += sample[ newIdx] * 256f;
              // Example: MSB 10 and LSB 100 give 2660 / 1000 = 2.66, kept to two decimals.
              value /= 1000f;
              recordVal = 100;
              break;
            case AFC_BOOST:
            case AFC_RPM:
              // recordVal 0 skips rounding, so these raw bytes are stored as read.
              recordVal = 0;
              break;
            case O2:
              value /= 2.545f;
              recordVal = 10;
              break;
            case BATTERY:
              // e.g. raw 178 / 12.75 ≈ 13.96, rounded to 14.0.
              value /= 12.75f;
              recordVal = 10;
              break;
            case COOLANT:
              // interpolate returns an int, so no rounding is applied here or in the two
              // temperature cases below.
              value = interpolate((int)value, coolant_int);
              break;
            case AFM_LSB:
              // Combine with the MSB, then convert the reading into g/sec
              val1 = (int)value + (int)sample[ newIdx] * 256;
              // Readings below 64 are raised to 64, so at most three shifts bring any reading
              // under 512 up to at least 512.
              if (val1 < 64)
                val1 = 64;
              recordVal = 100;
              // Normalise the reading, counting the shifts needed
              mask = 65024;
              l = 0;
              // Example: 1000 already has a bit inside mask 0xFE00, so l = 0. 4000 then gives seg
              // 7 and frac 160, val2 = (117 - 133) * 160 / 256 + 133 = 123, sub 5, diff -28, and
              // val3 = 4480 / 256 + 93 = 110. The result is ((123 - 24 * 110 / 8192) >> 6) * 2.5 =
              // 2.5.
              while (l < 4 && (val1 & mask) == 0)
                {
                val1 <<= 1;
                l++;
                }
              val1 *= 4;
              // For a normalised value in 512..1023, times 4 gives 2048..4095, so seg is 0..7 and
              // frac 0..255, within afm_table1 and afm_table3.
              int seg = val1 / 256 - 8;
              int frac = val1 % 256;
              val2 = (afm_table1[ seg + 1] - afm_table1[ seg]) * frac / 256 + afm_table1[ seg];
              int sub = frac * 8 / 256;
              int diff = afm_table2[ sub + 1] - afm_table2[ sub];
              val3 = frac * diff;
              // Both branches leave val3 non-negative before it is scaled and added to
              // afm_table2[sub + 1].
              if (diff <= 0)
                val3 = -val3;
              val3 = val3 / 256 + afm_table2[ sub + 1];
              // The shift binds after the subtraction, so (val2 - correction) is shifted right by
              // (3 - l) * 2 bits: 6 bits for a reading that needed no shift, and none after three.
              // Only then is it multiplied by 2.5.
              value = (val2 - afm_table3[ seg] * val3 / 8192 >> (3 - l) * 2) * 2.5f;
              break;
            case BOOST:
              value = value / 256.0f * 5.0f;
              // e.g. raw 128 gives 2.5, then (2.5 - 2.318) / 0.169 ≈ 1.08, rounded to 1.1;
              // negative results are further multiplied by 2.039.
              value = (value - 2.318f) / 0.169f;
              if (value < 0f)
                value *= 2.039f;
              recordVal = 10;
              break;
            case AIR_TEMP:
              value = interpolate((int)value, air_temp_int);
              break;
            case AFM_TEMP:
              value = interpolate((int)value, afm_temp_int);
              break;
            case TIMING_L:
            case TIMING_T:
            case RETARD:
              // e.g. raw 128 gives 128 * 90 / 256 - 25 = 20.0.
              value = value * 90f / 256f - 25f;
              recordVal = 10;
              break;

            // Special case for the defined custom-scaled analog input
            case ANALOG1:
              value = analog_1_m * value + analog_1_c;
              // analog_1_dp selects the rounding factor from myPowers.
              recordVal = myPowers[ analog_1_dp];
              break;

            default:
              // Secondaries falls through to here, keeps recordVal 0 and is stored as its raw
              // byte.
              break;
            }
          // Adding 0.5 and truncating rounds to 1/recordVal, e.g. O2 raw 200 gives 78.585, times
          // 10 is 785.85, plus 0.5 truncates to 786, stored as 78.6.
          if (recordVal != 0)
            value = (float)(int)(value * recordVal + 0.5f) / recordVal;
          // Store into this parameter's column
          sample[newIdx] = value;
          }
        nSamples++;
        // offset has already passed the record's first byte, so this skips the n parameter bytes
        // to reach the next record.
        offset += n;
        }
      }
    myReg.logMessage("Done processing log file");
    pl.setLabels((String[])labels.toArray(new String[nLabels]));
    // Rows are built one per record; the loop below transposes them into one array per label, e.g.
    // 3 labels and 100 records give 3 arrays of 100 values.
    float [][]s = (float[][])samples.toArray(new float[nSamples][]);
    myReg.logMessage("Building log");
    for (int l2 = 0; l2 < nLabels; l2++)
      {
      float [] a = new float[ nSamples];
      for (int k2 = 0; k2 < nSamples; k2++)
        a[ k2] = s[ k2][ l2];
      pl.setSamples(l2, a);
      }
    pl.setLogName(name);
    }

  /**
   * Big-endian unsigned 16 bits; masking stops sign extension, so bytes 0x01 0x2C give 300 and
   * 0xFF 0xFF give 65535.
   */
  private int read2(byte [] buff, int offset)
    {
    return (buff[offset] & 0x000000FF) <<
           8 | buff[offset + 1] & 0x000000FF;
    }
  /**
   * Big-endian 32 bits; a first byte of 0x80 or more yields a negative int.
   */
  private int read4(byte [] buff, int offset)
    {
    return (buff[offset] & 0x000000FF) <<
           24 | (buff[offset + 1] & 0x000000FF) <<
           16 | (buff[offset + 2] & 0x000000FF) <<
           8 | buff[offset + 3] & 0x000000FF;
    }
  private int interpolate(int value, int []table)
    {
		/* table[0] = upper input limit
		   table[1] = lower input limit
		   table[2] = scale factor
		   table[3..] = map data
		*/
    int k1, n, l, tmp;
    // Inputs at or above table[0] are clamped to it, and inputs below table[1] use the first map
    // entry.
    if (value >= table[ 0])
      value = table[ 0];
    if (value < table[ 1])	// Clamp input
      k1 = 0;
    else
      k1 = value - table[ 1];
    // Multiplying by table[2] and splitting at 8 bits gives the map index in k1 and a 0..255
    // fraction in l.
    n = k1 * table[ 2];	// Find the value bracket
    k1 = n >> 8;
    l = n & 255;
    if (l == 0)		// Exact map entry
      value = table[ k1 + 3];
    else
      {
      // Both branches work upward from the smaller neighbour, so rising and falling maps both
      // round down. Example with air_temp_int and input 100: (100 - 17) * 16 = 1328, k1 5, l 48,
      // entries 123 and 110, so 110 + 13 * 208 / 256 = 120.
      if (table[ k1 + 4] > table[ k1 + 3])
        {
        tmp = table[ k1 + 4] - table[ k1 + 3];
        tmp *= l;
        tmp >>= 8;
        tmp += table[ k1 + 3];
        value = tmp;
        }
      else
        {
        tmp = table[ k1 + 3] - table[ k1 + 4];
        tmp *= 256 - l;
        tmp >>= 8;
        tmp += table[ k1 + 4];
        value = tmp;
        }
      }
    return value;
    }
  /**
   * Each table follows the layout in interpolate, with map entries falling from 255 to 0. At the
   * upper limit the index lands exactly on the last entry, e.g. (241 - 17) * 16 >> 8 = 14 selects
   * air_temp_int[17].
   */
  private static final int air_temp_int[] = {241, 17, 16, 255, 203, 174, 153, 137, 123, 110, 101, 88, 77, 66, 53, 39, 22, 0};
  private static final int afm_temp_int[] = {249, 9, 16, 255, 188, 158, 137, 122, 109, 98, 88, 78, 69, 59, 49, 38, 25, 8, 0};
  private static final int coolant_int[] = {249, 9, 16, 255, 188, 158, 137, 122, 109, 98, 88, 78, 69, 59, 49, 38, 25, 8, 0};
  /**
   * afm_table1 and afm_table2 have nine entries because the airflow conversion reads index seg + 1
   * and sub + 1 for seg and sub up to 7; afm_table3 is only read at seg.
   */
  private static final int afm_table1[] = {469, 371, 300, 248, 208, 177, 153, 133, 117},
      afm_table2[] = {0, 54, 101, 125, 132, 121, 93, 50, 0},
      afm_table3[] =
      {255, 163, 111, 76, 54, 41, 30, 24};

  /**
   * Parameter IDs as they appear in the file's ID list; each MSB/LSB pair handled by loadRX7
   * shares one column.
   */
  private static final int RPM_MSB = 0x7b;
  private static final int RPM_LSB = 0x7c;
  private static final int AFM_MSB = 0x60;
  private static final int AFM_LSB = 0x61;
  private static final int BOOST = 0x67;
  private static final int TPS = 0x62;
  private static final int AFM_TEMP = 0x69;
  private static final int AIR_TEMP = 0x68;
  private static final int INJ_MSB = 0xc6;
  private static final int INJ_LSB = 0xc7;
  private static final int SEC_FLAG = 0xc4;
  private static final int TIMING_L = 0x77;
  private static final int TIMING_T = 0x87;
  private static final int RETARD = 0xb1;
  private static final int O2 = 0x63;
  private static final int COOLANT = 0x6a;
  private static final int BATTERY = 0x64;
  private static final int IN_MSB = 0x53;
  private static final int IN_LSB = 0x54;
  private static final int OUT_MSB = 0x59;
  private static final int OUT_LSB = 0x5a;
  private static final int DCC_MSB = 0x55;
  private static final int DCC_LSB = 0x56;
  private static final int DELTA_TIME = 0x09;
  private static final int REP_CNT = 0xc5;
  private static final int BARO = 0x66;

  private static final int ANALOG1 = 0xfa;

  private static final int AFC_RPM = 0xfb;
  private static final int AFC_BOOST = 0xfc;


  // These parameters control the analog 1 input channel setup
  private float analog_1_c = 0.000f;
  /**
   * These starting values are replaced from the customSensors properties at the start of every
   * loadRX7 call.
   */
  private float analog_1_m = 0.392156f;
  private int analog_1_dp = 2;
  private String analog_1_name = "Analog 1";
  }
