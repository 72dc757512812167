/*
 * Holds the identifier BeepPlayer passes to openRawResourceFd for its beep.
 */
package app.feedback;

public final class RawIds {

  public static final int beepRawId = 2131558400;
}
