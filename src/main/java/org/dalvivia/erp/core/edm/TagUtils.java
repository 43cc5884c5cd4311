/*
 * Converts tag lists to and from a JSON array string. Parsing is textual: it strips the outer
 * brackets, turns quotes into spaces and splits on commas, so ["a","b"] becomes a and b, while
 * strings shorter than five characters, such as [] or [""], give an empty list.
 */
package org.dalvivia.erp.core.edm;

import java.util.ArrayList;
import java.util.List;

import org.dordanex.json.JSONArray;
import org.dordanex.utils.StringUtils;

public class TagUtils {

    /**
     * Raw tag that FileTableCellRenderer shows as "à valider".
     */
    protected static final String TAG_REQUIRE_VALIDATION = "require-validation";

    public static List<String> extractTags(String tags) {
        if (tags.length() < 5) {
            return new ArrayList<String>();
        }
        String content = tags.substring(1, tags.length() - 1);
        content = content.replace('"', ' ');
        return StringUtils.fastSplitTrimmed(content, ',');
    }

    /**
     * Adds the tags in list order to a JSON array and returns its text, which extractTags can
     * split back into the same list.
     */
    public static String toString(List<String> tagList) {
        JSONArray array = new JSONArray();
        for (String s : tagList) {
            array.add(s);
        }
        return array.toString();
    }

}
