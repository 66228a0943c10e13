package com.bratavik.hyr.nmanager.common.utility;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {

    /**
     * Splits str at each separator, trimming the pieces and leaving out empty ones. A null or
     * empty str gives an empty list.
     */
    public static List<String> splitStr2List(String str, String separator) {
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(str)) {
            for (String s : str.split(java.util.regex.Pattern.quote(separator))) {
                if (s.trim().length() > 0) {
                    list.add(s.trim());
                }
            }
        }
        return list;
    }
}
