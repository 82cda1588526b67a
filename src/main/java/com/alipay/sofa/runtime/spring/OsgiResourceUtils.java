/*
 * Maps a resource name's prefix to one of four int constants; null, or a name with none of the
 * three prefixes, maps to not specified.
 */
package com.alipay.sofa.runtime.spring;

/**
 * Tells which search prefix a resource name carries.
 */
public class OsgiResourceUtils {

    public static final int PREFIX_TYPE_NOT_SPECIFIED = 0;

    public static final int PREFIX_TYPE_BUNDLE_SPACE  = 1;

    public static final int PREFIX_TYPE_CLASS_SPACE   = 2;

    public static final int PREFIX_TYPE_BUNDLE_JAR    = 4;

    public static int getSearchType(String filename) {
        if (filename == null) {
            return PREFIX_TYPE_NOT_SPECIFIED;
        }
        if (filename.startsWith("osgibundle:")) {
            return PREFIX_TYPE_BUNDLE_SPACE;
        }
        // osgibundlejar: differs from osgibundle: at the eleventh character, so neither prefix
        // matches the other's names and the check order does not matter.
        if (filename.startsWith("osgibundlejar:")) {
            return PREFIX_TYPE_BUNDLE_JAR;
        }
        if (filename.startsWith("classpath:")) {
            return PREFIX_TYPE_CLASS_SPACE;
        }
        // A name such as app.xml has no prefix and lands here, while classpath:app.xml returns 2.
        return PREFIX_TYPE_NOT_SPECIFIED;
    }
}
