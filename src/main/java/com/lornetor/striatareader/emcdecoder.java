/*
 * Static entry points to the native decoder, each forwarding to emcdecoderJNI; the first two wrap
 * what it returns in result objects. FreeIconData releases icon memory by raw pointer, so callers
 * must copy the icon bytes before calling it.
 */
package com.lornetor.striatareader;

public class emcdecoder {
  public static KeymailResourceInformationResult KeymailGetResourceInformation(String filename, long max_icon_dimension) {
    return new KeymailResourceInformationResult(emcdecoderJNI.KeymailGetResourceInformation(filename, max_icon_dimension), true);
  }

  public static KeymailDecodeResult KeymailDecode(String filename, String output_filename, String username, String password) {
    return new KeymailDecodeResult(emcdecoderJNI.KeymailDecode(filename, output_filename, username, password), true);
  }

  public static void FreeIconData(SWIGTYPE_p_void icon_data) {
    emcdecoderJNI.FreeIconData(SWIGTYPE_p_void.getCPtr(icon_data));
  }

}
