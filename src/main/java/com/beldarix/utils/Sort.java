/*
 * Builds a request signature by sorting the map's keys in natural string order and joining them as
 * key=value& pairs. It then appends a fixed key parameter and hashes the result with MD5.getMD5.
 */
package com.beldarix.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Sort {
    /**
     * 返回排序后的字符串  用于计算sign
     * @param paramstr
     * @return
     */
    public static String signParams(Map<String,String> paramstr){
        String str = "";
        Set<String> keyset =paramstr.keySet();
        List<String> keylist = new ArrayList<String>(keyset);
        Collections.sort(keylist);
        for (int i = 0; i < keylist.size(); i++) {
            // For {b=2, a=1} this gives a=1&b=2& before the key part. A null value appears as the
            // text null.
            str+=keylist.get(i)+"="+paramstr.get(keylist.get(i))+"&";
        }
        str+="key=YOUR_SIGN_KEY";

        str = MD5.getMD5(str);
        return  str;

    }
}
