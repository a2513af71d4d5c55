/*
 * Keeps a copy of a string list whose contains matches regardless of letter case; every other
 * lookup keeps ArrayList's exact matching.
 */
package com.fenrato.metric.util;

import java.util.ArrayList;
import java.util.List;

public class CaseInsensitiveStringArrayList extends ArrayList<String> {


    public CaseInsensitiveStringArrayList(List<String> strings) {
        super(strings);
    }


    /**
     * The argument must be a non-null String, because the cast and the equalsIgnoreCase call both
     * need one.
     */
    @Override
    public boolean contains(Object o) {
        boolean result = false;
        String paramStr = (String) o;
        for (String str : this) {
            if (paramStr.equalsIgnoreCase(str)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
