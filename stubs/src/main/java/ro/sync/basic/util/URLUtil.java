package ro.sync.basic.util;

import java.util.regex.Pattern;

/**
 * Stand-in for the host editor's URL utility.
 */
public final class URLUtil {
  /**
   * The user and password part of a URL: "user:password@" after "scheme://".
   */
  private static final Pattern USER_INFO = Pattern.compile("(\\w[\\w+.-]*://)[^/@\\s:]*:[^/@\\s]*@");

  private URLUtil() {
  }

  /**
   * Removes the user name and password from the URLs in a text.
   *
   * @param text The text, may be null.
   * @return The text without "user:password@" in its URLs.
   */
  public static String filterPasswords(String text) {
    return text == null ? null : USER_INFO.matcher(text).replaceAll("$1");
  }
}
