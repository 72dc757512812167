/*
 * Three consecutive int identifier constants, shared as compile-time values.
 */
package app.feedback;

public final class NumberIds {
	public static final int firstValueId = 2131623978;
	public static final int secondValueId = 2131623979;
	public static final int thirdValueId = 2131623980;
}
