/*
 * Holds the metadata a native lookup returns for a document: a result code, an error message, the
 * name, an int date, prompt text, username and password hints, the password style, and the icon
 * type, data and size. Each accessor reads or writes the native object through emcdecoderJNI,
 * using the stored address. Password style and icon type cross as ints, through swigValue() going
 * out and swigToEnum coming back. Ownership works as in KeymailDecodeResult: only an owned address
 * is freed, once, by delete() or finalize.
 */
package com.lornetor.striatareader;

public class KeymailResourceInformationResult {
	private long swigCPtr;
	protected boolean swigCMemOwn;

	/**
	 * cMemoryOwn decides whether delete() frees the native object or only forgets the address.
	 */
	protected KeymailResourceInformationResult(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Returns 0 for null, so a caller can pass a missing object as a zero address.
	 */
	protected static long getCPtr(KeymailResourceInformationResult obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	/**
	 * synchronized, so a finalizer-thread call and an explicit call cannot both reach the native
	 * delete. Whichever runs first clears the flag.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				emcdecoderJNI.delete_KeymailResourceInformationResult(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public void setResultCode(int value) {
		emcdecoderJNI.KeymailResourceInformationResult_resultCode_set(swigCPtr, this, value);
	}

	public int getResultCode() {
		return emcdecoderJNI.KeymailResourceInformationResult_resultCode_get(swigCPtr, this);
	}

	public void setErrorMessage(String value) {
		emcdecoderJNI.KeymailResourceInformationResult_errorMessage_set(swigCPtr, this, value);
	}

	public String getErrorMessage() {
		return emcdecoderJNI.KeymailResourceInformationResult_errorMessage_get(swigCPtr, this);
	}

	public void setDocumentName(String value) {
		emcdecoderJNI.KeymailResourceInformationResult_documentName_set(swigCPtr, this, value);
	}

	public String getDocumentName() {
		return emcdecoderJNI.KeymailResourceInformationResult_documentName_get(swigCPtr, this);
	}

	public void setDocumentDate(int value) {
		emcdecoderJNI.KeymailResourceInformationResult_documentDate_set(swigCPtr, this, value);
	}

	public int getDocumentDate() {
		return emcdecoderJNI.KeymailResourceInformationResult_documentDate_get(swigCPtr, this);
	}

	public void setPromptText(String value) {
		emcdecoderJNI.KeymailResourceInformationResult_promptText_set(swigCPtr, this, value);
	}

	public String getPromptText() {
		return emcdecoderJNI.KeymailResourceInformationResult_promptText_get(swigCPtr, this);
	}

	public void setUserNameHint(String value) {
		emcdecoderJNI.KeymailResourceInformationResult_userNameHint_set(swigCPtr, this, value);
	}

	public String getUserNameHint() {
		return emcdecoderJNI.KeymailResourceInformationResult_userNameHint_get(swigCPtr, this);
	}

	public void setPasswordHint(String value) {
		emcdecoderJNI.KeymailResourceInformationResult_passwordHint_set(swigCPtr, this, value);
	}

	public String getPasswordHint() {
		return emcdecoderJNI.KeymailResourceInformationResult_passwordHint_get(swigCPtr, this);
	}

	public void setPasswordStyle(KeymailPasswordStyle value) {
		// A null value throws NullPointerException at swigValue() before any native call is made.
		emcdecoderJNI.KeymailResourceInformationResult_passwordStyle_set(swigCPtr, this, value.swigValue());
	}

	public KeymailPasswordStyle getPasswordStyle() {
		// A native int that matches no constant makes swigToEnum throw IllegalArgumentException.
		return KeymailPasswordStyle.swigToEnum(emcdecoderJNI.KeymailResourceInformationResult_passwordStyle_get(swigCPtr, this));
	}

	public void setIconType(KeymailIconType value) {
		emcdecoderJNI.KeymailResourceInformationResult_iconType_set(swigCPtr, this, value.swigValue());
	}

	public KeymailIconType getIconType() {
		return KeymailIconType.swigToEnum(emcdecoderJNI.KeymailResourceInformationResult_iconType_get(swigCPtr, this));
	}

	public void setIconData(SWIGTYPE_p_void value) {
		// Stores only the address that value holds. The icon size is set on its own through
		// setIconSize.
		emcdecoderJNI.KeymailResourceInformationResult_iconData_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
	}

	public SWIGTYPE_p_void getIconData() {
		long cPtr = emcdecoderJNI.KeymailResourceInformationResult_iconData_get(swigCPtr, this);
		// A zero address returns null, so callers must check before use. Each call builds a new
		// wrapper around the same address.
		return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
	}

	public void setIconSize(long value) {
		emcdecoderJNI.KeymailResourceInformationResult_iconSize_set(swigCPtr, this, value);
	}

	/**
	 * Nothing here ties this size to the icon data address; the two are read and written
	 * independently.
	 */
	public long getIconSize() {
		return emcdecoderJNI.KeymailResourceInformationResult_iconSize_get(swigCPtr, this);
	}

	public KeymailResourceInformationResult() {
		// Creates the native object and marks it owned, so delete() or finalize frees it.
		this(emcdecoderJNI.new_KeymailResourceInformationResult(), true);
	}

}
