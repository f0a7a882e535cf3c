/*
 * A fixed set of two icon-type constants, each with a name and an int value. The values come from
 * swigNext in declaration order, so kiDib is 0 and kiPng is 1. swigToEnum turns a native int back
 * into a constant.
 */
package com.lornetor.striatareader;

public final class KeymailIconType {
	public final static KeymailIconType kiDib = new KeymailIconType("kiDib");
	public final static KeymailIconType kiPng = new KeymailIconType("kiPng");

	public final int swigValue() {
		return swigValue;
	}

	public String toString() {
		return swigName;
	}

	public static KeymailIconType swigToEnum(int swigValue) {
		// Fast path when the value matches its array index, for example 1 gives swigValues[1],
		// kiPng. Otherwise it scans the array, and it throws if nothing matches.
		if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
			return swigValues[swigValue];
		for (int i = 0; i < swigValues.length; i++)
			if (swigValues[i].swigValue == swigValue)
				return swigValues[i];
		throw new IllegalArgumentException("No enum " + KeymailIconType.class + " with value " + swigValue);
	}

	private KeymailIconType(String swigName) {
		this.swigName = swigName;
		swigValue = swigNext++;
	}

	private KeymailIconType(String swigName, int swigValue) {
		this.swigName = swigName;
		this.swigValue = swigValue;
		swigNext = swigValue+1;
	}

	private KeymailIconType(String swigName, KeymailIconType swigEnum) {
		this.swigName = swigName;
		this.swigValue = swigEnum.swigValue;
		swigNext = this.swigValue+1;
	}

	/**
	 * Declared after the constants, so the array holds both constants already built. swigNext has
	 * no initializer, so it is not reset to 0 after the constructors have counted up.
	 */
	private static KeymailIconType[] swigValues = { kiDib, kiPng };
	private static int swigNext;
	private final int swigValue;
	private final String swigName;
}
