/*
 * Declares the native entry points behind the Keymail result records and the decode calls, all
 * static and implemented outside Java. Each field of the two result records is reached through a
 * get/set pair that takes the record's long handle plus the Java object that owns it. The new_
 * methods return a fresh handle and the delete_ methods release one, so each handle should be
 * deleted once and not used afterward. The native library must be loaded before any of these
 * methods run, or each call throws UnsatisfiedLinkError.
 */
package com.lornetor.striatareader;

public class emcdecoderJNI {
  /**
   * Every accessor takes the handle first and the wrapper object second, and both are expected to
   * refer to the same record.
   */
  public final static native String KeymailDecodeResult_errorMessage_get(long jarg1, KeymailDecodeResult jarg1_);
  public final static native void KeymailDecodeResult_errorMessage_set(long jarg1, KeymailDecodeResult jarg1_, String jarg2);
  public final static native String KeymailDecodeResult_indexFileName_get(long jarg1, KeymailDecodeResult jarg1_);
  public final static native void KeymailDecodeResult_indexFileName_set(long jarg1, KeymailDecodeResult jarg1_, String jarg2);
  public final static native int KeymailDecodeResult_resultCode_get(long jarg1, KeymailDecodeResult jarg1_);
  public final static native void KeymailDecodeResult_resultCode_set(long jarg1, KeymailDecodeResult jarg1_, int jarg2);
  /**
   * The returned handle is the only way to reach this record, and it should later be passed to
   * delete_KeymailDecodeResult exactly once.
   */
  public final static native long new_KeymailDecodeResult();
  public final static native void delete_KeymailDecodeResult(long jarg1);
  public final static native String KeymailResourceInformationResult_errorMessage_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_errorMessage_set(long jarg1, KeymailResourceInformationResult jarg1_, String jarg2);
  public final static native String KeymailResourceInformationResult_documentName_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_documentName_set(long jarg1, KeymailResourceInformationResult jarg1_, String jarg2);
  /**
   * documentDate crosses as a plain int, so any date conversion happens on the Java side.
   */
  public final static native int KeymailResourceInformationResult_documentDate_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_documentDate_set(long jarg1, KeymailResourceInformationResult jarg1_, int jarg2);
  public final static native int KeymailResourceInformationResult_passwordStyle_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_passwordStyle_set(long jarg1, KeymailResourceInformationResult jarg1_, int jarg2);
  public final static native String KeymailResourceInformationResult_passwordHint_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_passwordHint_set(long jarg1, KeymailResourceInformationResult jarg1_, String jarg2);
  public final static native String KeymailResourceInformationResult_userNameHint_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_userNameHint_set(long jarg1, KeymailResourceInformationResult jarg1_, String jarg2);
  public final static native String KeymailResourceInformationResult_promptText_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_promptText_set(long jarg1, KeymailResourceInformationResult jarg1_, String jarg2);
  public final static native int KeymailResourceInformationResult_iconType_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_iconType_set(long jarg1, KeymailResourceInformationResult jarg1_, int jarg2);
  /**
   * iconData and iconSize travel as raw long values rather than a Java array, so the icon bytes
   * stay outside the Java heap.
   */
  public final static native long KeymailResourceInformationResult_iconData_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_iconData_set(long jarg1, KeymailResourceInformationResult jarg1_, long jarg2);
  public final static native long KeymailResourceInformationResult_iconSize_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_iconSize_set(long jarg1, KeymailResourceInformationResult jarg1_, long jarg2);
  public final static native int KeymailResourceInformationResult_resultCode_get(long jarg1, KeymailResourceInformationResult jarg1_);
  public final static native void KeymailResourceInformationResult_resultCode_set(long jarg1, KeymailResourceInformationResult jarg1_, int jarg2);
  public final static native long new_KeymailResourceInformationResult();
  public final static native void delete_KeymailResourceInformationResult(long jarg1);
  /**
   * Takes a long of the same kind that iconData_get returns.
   */
  public final static native void FreeIconData(long jarg1);
  /**
   * Returns a long handle rather than a Java object, so callers must wrap it before reading fields
   * through the accessors above.
   */
  public final static native long KeymailGetResourceInformation(String jarg1, long jarg2);
  /**
   * Takes four strings and, like KeymailGetResourceInformation, returns a bare long handle that
   * callers must wrap.
   */
  public final static native long KeymailDecode(String jarg1, String jarg2, String jarg3, String jarg4);
}
