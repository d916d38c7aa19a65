// Stand-in for the relocated commons-lang3 StringUtils; it hands on to org.apache.commons.lang3.StringUtils.
package com.basistech.shaded.org.apache.commons.lang3;

/** Gives the static methods of the real StringUtils under the relocated name. */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
