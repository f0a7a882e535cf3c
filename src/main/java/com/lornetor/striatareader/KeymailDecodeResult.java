/*
 * Wraps a native decode result, reached through a long address. Every accessor passes that address
 * and this to emcdecoderJNI. The no-argument constructor creates a native object and owns it.
 * delete() frees the native object only if it is owned, and finalize calls delete().
 */
package com.lornetor.striatareader;

public class KeymailDecodeResult {
	private long swigCPtr;
	protected boolean swigCMemOwn;
	
	protected KeymailDecodeResult(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(KeymailDecodeResult obj) {
		// A null object maps to address 0.
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@Override
	protected void finalize() {
		delete();
	}

	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				// The owned flag is cleared before the native delete, so the object can never be
				// freed twice.
				swigCMemOwn = false;
				emcdecoderJNI.delete_KeymailDecodeResult(swigCPtr);
			}
			// The address is zeroed even when not owned, so a second delete(), for example from
			// finalize after an explicit call, does nothing.
			swigCPtr = 0;
		}
	}

	public void setResultCode(int value) {
		emcdecoderJNI.KeymailDecodeResult_resultCode_set(swigCPtr, this, value);
	}

	public int getResultCode() {
		return emcdecoderJNI.KeymailDecodeResult_resultCode_get(swigCPtr, this);
	}

	public void setErrorMessage(String value) {
		emcdecoderJNI.KeymailDecodeResult_errorMessage_set(swigCPtr, this, value);
	}

	public String getErrorMessage() {
		return emcdecoderJNI.KeymailDecodeResult_errorMessage_get(swigCPtr, this);
	}

	public void setIndexFileName(String value) {
		emcdecoderJNI.KeymailDecodeResult_indexFileName_set(swigCPtr, this, value);
	}

	public String getIndexFileName() {
		return emcdecoderJNI.KeymailDecodeResult_indexFileName_get(swigCPtr, this);
	}

	public KeymailDecodeResult() {
		this(emcdecoderJNI.new_KeymailDecodeResult(), true);
	}

}
