/*
 * Encodes nested lists and maps into one string and parses them back, and every leaf value comes
 * back as a String. A list is "L" plus items that each end in '#'. A map is "M" plus key=value
 * entries that each end in '|'. A nested container is written as '%' plus its own escaped
 * encoding, so its separators cannot split the outer level, and the parsers recurse into it after
 * unescaping.
 */
package app.emv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectStringCodec {

    /**
     * 将一个List 序列化为字符串
     */
    public static String serializeList(List<?> l) {
        StringBuffer sb = new StringBuffer();
        // Null items and empty strings are skipped, so they do not survive a round trip. A null or
        // empty list encodes as just "L".
        if (l != null && l.size() > 0) {
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i) != null && !"".equals(l.get(i)))
                    if (l.get(i) instanceof List) {
                        // A nested ["a#b"] encodes as "La%23b#" and is then escaped and prefixed
                        // to "%La%2523b%23". The parser splits it off at '#', unescapes it back to
                        // "La%23b#" and recurses to get "a#b".
                        sb.append("%" + escape(serializeList((List) l.get(i))));
                        sb.append("#");
                    } else if (l.get(i) instanceof Map) {
                        sb.append("%" + escape(serializeMap((Map) l.get(i))));
                        sb.append("#");
                    } else {
                        sb.append(escape(l.get(i).toString()));
                        sb.append("#");
                    }
            }
        }
        return "L" + sb.toString();
    }

    /**
     * 将一个Map 序列化为字符串
     */
    public static String serializeMap(Map<?, ?> map) {
        StringBuffer sb = new StringBuffer();
        // Null keys and null values are dropped, and entries follow the map's own iteration order.
        Set<?> set = map.keySet();
        for (Object key : set) {
            if (key != null) {
                Object o = map.get(key);
                if (o instanceof List) {
                    sb.append(escape(key.toString()) + "=%" + escape(serializeList((List) o)));
                    sb.append("|");
                } else if (o instanceof Map) {
                    sb.append(escape(key.toString()) + "=%" + escape(serializeMap((Map) o)));
                    sb.append("|");
                } else if (o != null) {
                    sb.append(escape(key.toString()) + "=" + escape(o.toString()));
                    sb.append("|");
                }

            }
        }

        return "M" + sb.toString();
    }

    /**
     * 将一个序列化后的List字符串 转换为Java List
     */
    public static List<Object> deserializeList(String str) {
        if (str != null && !str.equals("")) {
            // The first character is dropped without checking that it is 'L'.
            str = str.substring(1);
            List<Object> list = new ArrayList<Object>();
            String[] strArray = str.split("#");
            for (String string : strArray) {
                if (string.length() == 0) {
                    continue;
                }
                // Escaped text never starts with "%M" or "%L", because a '%' in text is written as
                // "%25". Only nested containers match here.
                if (string.startsWith("%M")) {
                    list.add(deserializeMap(unescape(string.substring(1))));
                } else if (string.startsWith("%L")) {
                    list.add(deserializeList(unescape(string.substring(1))));
                } else {
                    list.add(unescape(string));
                }
            }
            return list;
        }

        return null;
    }

    /**
     * 将一个序列化后的Map字符串 转换为Java Map
     */
    public static Map<String, Object> deserializeMap(String str) {
        if (str != null && !str.equals("")) {
            str = str.substring(1);
            Map<String, Object> map = new HashMap<String, Object>();
            String[] strArray = str.split("\\|");
            for (String string : strArray) {
                String[] keyValue = string.split("=");
                // Escaped keys and values contain no raw '=', so a normal entry splits into two
                // pieces. An entry with an empty value, such as "k=", splits into one piece and is
                // dropped.
                if (keyValue.length >= 2) {
                    String key = unescape(keyValue[0]);
                    String value = keyValue[1];
                    if (value.startsWith("%M")) {
                        map.put(key, deserializeMap(unescape(value.substring(1))));
                    } else if (value.startsWith("%L")) {
                        map.put(key, deserializeList(unescape(value.substring(1))));
                    } else {
                        map.put(key, unescape(value));
                    }
                }
            }
            // Leaves come back as Strings in a HashMap, so neither value types nor entry order are
            // kept.
            return map;
        }

        return null;
    }

    /**
     * 列表或Map中的列表、Map以"%"开头；文本中的"%"、"#"、"|"、"="写为"%25"、"%23"、"%7C"、"%3D"，
     * 所以文本不会被当作列表或Map，嵌套的列表、Map也不会拆开外层
     */
    private static String escape(String s) {
        // '%' must be escaped first. Otherwise the '%' added for '#' would be escaped again,
        // turning "#" into "%2523".
        return s.replace("%", "%25").replace("#", "%23").replace("|", "%7C").replace("=", "%3D");
    }

    private static String unescape(String s) {
        // "%25" is handled last, so the text "%3D", escaped as "%253D", comes back as "%3D" rather
        // than "=".
        return s.replace("%3D", "=").replace("%7C", "|").replace("%23", "#").replace("%25", "%");
    }
}
