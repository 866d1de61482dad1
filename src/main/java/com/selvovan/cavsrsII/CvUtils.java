/*
 * Checks whether a string is a three-letter ISO 639-2 code that Locale knows.
 */
package com.selvovan.cavsrsII;

import java.util.Locale;

public class CvUtils {
    /**
     * Returns the code when it is a three-letter ISO 639-2 language code that Locale knows, such
     * as "eng" or "kor", else null.
     */
    public static String validLanguageCode(String strCode) {
        if (strCode == null || strCode.length() != 3)
            return null;
        // Each two-letter code is mapped to its three-letter form, so this is a linear scan over
        // every known language.
        for (String strLang : Locale.getISOLanguages()) {
            if (strCode.equals(new Locale(strLang).getISO3Language()))
                return strCode;
        }
        return null;
    }
}
