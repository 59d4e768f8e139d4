package taldatix.viewer;

// Helpers for the modules' Register methods
public class PlModule {
  /**
   * True where option stands in args with an argument after it; that argument then replaces what
   * value held.
   */
  public static boolean getOption(String[] args, String option, StringBuffer value) {
    for (int i = 0; i < args.length - 1; i++) {
      if (args[i].equals(option)) {
        value.setLength(0);
        value.append(args[i + 1]);
        return true;
      }
    }
    return false;
  }
}
