/*
 * A fixed set of password-prompt constants, each with a name and an int value. The constants are
 * numbered in declaration order: kpNoPassword 0, kpUserNamePassword 1, kpPasswordOnly 2.
 * swigValue() gives the int, and swigToEnum maps an int back to its constant.
 */
package com.lornetor.striatareader;

public final class KeymailPasswordStyle {
	public final static KeymailPasswordStyle kpNoPassword = new KeymailPasswordStyle("kpNoPassword");
	public final static KeymailPasswordStyle kpUserNamePassword = new KeymailPasswordStyle("kpUserNamePassword");
	public final static KeymailPasswordStyle kpPasswordOnly = new KeymailPasswordStyle("kpPasswordOnly");

	public final int swigValue() {
		return swigValue;
	}

	public String toString() {
		return swigName;
	}

	/**
	 * Example: 2 passes the bounds check and returns kpPasswordOnly. 3 fails that check, finds no
	 * match in the scan and throws IllegalArgumentException.
	 */
	public static KeymailPasswordStyle swigToEnum(int swigValue) {
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (int i = 0; i < swigValues.length; i++)
			if (swigValues[i].swigValue == swigValue)
				return swigValues[i];
		throw new IllegalArgumentException("No enum " + KeymailPasswordStyle.class + " with value " + swigValue);
	}

	private KeymailPasswordStyle(String swigName) {
		this.swigName = swigName;
		swigValue = swigNext++;
	}

	private KeymailPasswordStyle(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
		swigNext = swigValue+1;
	}

	private KeymailPasswordStyle(String swigName, KeymailPasswordStyle swigEnum) {
		this.swigName = swigName;
		this.swigValue = swigEnum.swigValue;
		swigNext = this.swigValue+1;
	}

	/**
	 * Must follow the three constant declarations, or it would hold nulls. swigNext relies on the
	 * default 0 because it has no initializer.
	 */
	private static KeymailPasswordStyle[] swigValues = { kpNoPassword, kpUserNamePassword, kpPasswordOnly };
	private static int swigNext;
	private final int swigValue;
	private final String swigName;
}
