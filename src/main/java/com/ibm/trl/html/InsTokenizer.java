package com.ibm.trl.html;

/**
 * HTML text helpers.
 */
public class InsTokenizer {

    /**
     * Escapes &amp; &lt; &gt; and &quot; as character references.
     * @param s  the text; null gives ""
     * @param sb a buffer to build the result in
     * @return the escaped text
     */
    public static String escape(String s, StringBuffer sb) {
        if (s == null) return "";
        sb.setLength(0);
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
