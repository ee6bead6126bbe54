package com.ibm.trl.acf.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Canonicalization of attribute values, so that obfuscated payloads still match the rules.
 */
public class ACFUtil {
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final Pattern ENTITY_REFERENCE = Pattern.compile("&(?:#([0-9]+)|#x([0-9a-f]+)|(lt|gt|amp|quot|apos|nbsp));?", Pattern.CASE_INSENSITIVE);
    private static final String[] NAMES = {"lt", "gt", "amp", "quot", "apos", "nbsp"};
    private static final String NAMED_CHARACTERS = "<>&\"'\u00a0";

    /**
     * @return true when the value holds a '&lt;' followed by a letter, '/', '!' or '?'
     */
    public static boolean isHTMLFragment(String value) {
        if (value == null) return false;
        for (int i = value.indexOf('<'); i >= 0 && i + 1 < value.length(); i = value.indexOf('<', i + 1)) {
            char c = value.charAt(i + 1);
            if (Character.isLetter(c) || c == '/' || c == '!' || c == '?') return true;
        }
        return false;
    }

    /**
     * Canonicalizes a value, in this order: entity references decoded, %XX bytes decoded
     * in the encoding (UTF-8 when null), a base64 data: payload decoded, CSS comments
     * removed and CSS escapes resolved, whitespace and control characters removed.
     * @return null for null
     * @exception IOException for an unknown encoding
     */
    public static String canonicalization(String value, String encoding, boolean dataSchema, boolean entityReference, boolean url, boolean whitespace, boolean css)
        throws IOException {
        if (value == null) return null;
        if (encoding == null) encoding = DEFAULT_ENCODING;
        if (entityReference) value = decodeEntityReferences(value);
        if (url) value = decodePercent(value, encoding);
        if (dataSchema) value = decodeDataSchema(value, encoding);
        if (css) value = decodeCss(value);
        if (whitespace) value = removeWhitespace(value);
        return value;
    }

    // numeric references (decimal or hex) and the named ones in NAMES; ';' is optional.
    private static String decodeEntityReferences(String value) {
        if (value.indexOf('&') < 0) return value;
        Matcher m = ENTITY_REFERENCE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String decoded = m.group();
            if (m.group(3) != null) {
                for (int i = 0; i < NAMES.length; ++i) {
                    if (NAMES[i].equalsIgnoreCase(m.group(3))) decoded = NAMED_CHARACTERS.substring(i, i + 1);
                }
            } else {
                String digits = m.group(1) != null ? m.group(1) : m.group(2);
                int radix = m.group(1) != null ? 10 : 16;
                try {
                    int cp = Integer.parseInt(digits, radix);
                    if (Character.isValidCodePoint(cp)) decoded = new String(Character.toChars(cp));
                } catch (NumberFormatException e) {
                    // too long for a character: kept as it is.
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(decoded));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // runs of %XX bytes decoded in the encoding; a malformed '%' stays.
    private static String decodePercent(String value, String encoding) throws IOException {
        if (value.indexOf('%') < 0) return value;
        StringBuffer sb = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0, n = value.length(); i < n; ++i) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < n && Character.digit(value.charAt(i + 1), 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
                continue;
            }
            if (bytes.size() > 0) {
                sb.append(bytes.toString(encoding));
                bytes.reset();
            }
            sb.append(c);
        }
        if (bytes.size() > 0) sb.append(bytes.toString(encoding));
        return sb.toString();
    }

    // the payload of "data:...;base64," decoded; the header is kept.
    private static String decodeDataSchema(String value, String encoding) throws IOException {
        int comma = value.indexOf(',');
        String header = comma < 0 ? "" : value.substring(0, comma).trim().toLowerCase();
        if (!header.startsWith("data:") || !header.endsWith(";base64")) return value;
        try {
            byte[] payload = Base64.getMimeDecoder().decode(value.substring(comma + 1));
            return value.substring(0, comma + 1) + new String(payload, encoding);
        } catch (IllegalArgumentException e) {
            // not base64: kept as it is.
            return value;
        }
    }

    // CSS comments removed; '\' with 1-6 hex digits and one optional whitespace, or '\' with a character, resolved.
    private static String decodeCss(String value) {
        if (value.indexOf('/') < 0 && value.indexOf('\\') < 0) return value;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        int n = value.length();
        while (i < n) {
            char c = value.charAt(i);
            if (c == '/' && i + 1 < n && value.charAt(i + 1) == '*') {
                int end = value.indexOf("*/", i + 2);
                i = end < 0 ? n : end + 2;
            } else if (c == '\\' && i + 1 < n) {
                int j = i + 1;
                while (j < n && j < i + 7 && Character.digit(value.charAt(j), 16) >= 0) ++j;
                if (j == i + 1) {
                    sb.append(value.charAt(j));
                    i = j + 1;
                } else {
                    int cp = Integer.parseInt(value.substring(i + 1, j), 16);
                    sb.appendCodePoint(cp != 0 && Character.isValidCodePoint(cp) ? cp : 0xfffd);
                    if (j < n && Character.isWhitespace(value.charAt(j))) ++j;
                    i = j;
                }
            } else {
                sb.append(c);
                ++i;
            }
        }
        return sb.toString();
    }

    private static String removeWhitespace(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (!Character.isWhitespace(c) && !Character.isISOControl(c)) sb.append(c);
        }
        return sb.toString();
    }
}
