/*
 * Four int identifier constants, grouped as two pairs of consecutive values.
 */
package app.feedback;

public final class ViewIds {

  public static final int firstId = 2131034203;
  public static final int secondId = 2131034204;
  public static final int thirdId = 2131034207;
  public static final int fourthId = 2131034208;
}
