package com.ibm.trl.acf;

import static com.ibm.trl.acf.ActiveContentProcessorTest.process;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.impl.html.basefilter.BaseFilter;
import com.ibm.trl.acf.impl.html.basefilter.BaseRule;
import com.ibm.trl.acf.impl.util.ACFUtil;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The rules, canonicalization steps, serializer and error paths the filters rest on.
 */
public class FilterRulesTest {

    @After
    public void clearConfig() {
        System.clearProperty(ActiveContentProcessorTest.CONFIG);
    }

    private static String c14n(String value, boolean dataSchema, boolean entityReference, boolean url, boolean whitespace, boolean css) throws Exception {
        return ACFUtil.canonicalization(value, null, dataSchema, entityReference, url, whitespace, css);
    }

    @Test
    public void compareByCriterion() {
        assertTrue(BaseRule.compare(1, null, "on", "on"));
        assertFalse(BaseRule.compare(1, null, "on", "onclick"));
        assertTrue(BaseRule.compare(2, null, "on", "onclick"));
        assertFalse(BaseRule.compare(2, null, "on", "button"));
        assertTrue(BaseRule.compare(3, null, "on", "button"));
        assertFalse(BaseRule.compare(3, null, "on", "title"));
        assertTrue(BaseRule.compare(4, Pattern.compile("^java"), "ignored", "javascript:"));
        assertFalse(BaseRule.compare(4, Pattern.compile("^java"), "ignored", "a-javascript:"));
        assertTrue(BaseRule.compare(4, null, "^on[a-z]+$", "onload"));
        assertFalse(BaseRule.compare(-1, null, "on", "on"));
        assertTrue(BaseRule.compare(1, null, "", "anything"));
    }

    @Test
    public void canonicalizationSteps() throws Exception {
        assertEquals("j<j&\u00a0&x;", c14n("&#106&lt;&#x6A;&AMP;&nbsp;&x;", false, true, false, false, false));
        assertEquals("\u00e9 %zz %4", c14n("%C3%A9 %zz %4", false, false, true, false, false));
        assertEquals("data:text/html;base64,<b>", c14n("data:text/html;base64,PGI+", true, false, false, false, false));
        assertEquals("data:text/html,PGI+", c14n("data:text/html,PGI+", true, false, false, false, false));
        assertEquals("expression(e)", c14n("ex/* c */pr\\65 ssi\\on(\\65)", false, false, false, false, true));
        assertEquals("javascript:", c14n(" java\tscr\u0001ipt :\n", false, false, false, true, false));
        // references are decoded before %XX.
        assertEquals("j", c14n("&#37;6A", false, true, true, false, false));
        assertNull(c14n(null, true, true, true, true, true));
    }

    @Test
    public void htmlFragments() {
        assertTrue(ACFUtil.isHTMLFragment("x<b>"));
        assertTrue(ACFUtil.isHTMLFragment("</"));
        assertTrue(ACFUtil.isHTMLFragment("<!--"));
        assertTrue(ACFUtil.isHTMLFragment("a < b <?x"));
        assertFalse(ACFUtil.isHTMLFragment("a < b, 1<2 <"));
    }

    @Test
    public void binaryDataValues() {
        assertTrue(BaseFilter.isBinary(" DATA:image/png;base64,AAAA"));
        assertFalse(BaseFilter.isBinary("data:image/svg+xml;base64,AAAA"));
        assertFalse(BaseFilter.isBinary("data:image/png"));
        assertFalse(BaseFilter.isBinary("data:text/html,<b>"));
    }

    @Test
    public void flashParamsAreFilteredByCriterion() throws Exception {
        ActiveContentProcessorTest.useConfig("flash.xml");
        assertEquals("<iframe pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\""
            + " src=\"m.swf?b=xjavascript:&amp;d=dropped\" frameborder=\"0\"></iframe>",
            process("<object><param name=\"movie\" value=\"m.swf\">"
                + "<param name=\"flashvars\" value=\"a=javascript:x&b=xjavascript:&c=1evil2&d=dropped&e=drop\"></object>"));
        // an empty rule value drops every param.
        assertEquals("<iframe src=\"e.swf?\" frameborder=\"0\"></iframe>", process("<embed src=\"e.swf\" flashvars=\"a=1&b=2\">"));
    }

    @Test
    public void serializerWritesReferencesAndEscapesValues() throws Exception {
        String html = "<!DOCTYPE html><p title='a\"b&amp;c<'>x &lt;y&#60;&#x3C; &nbsp;<!--c--></p>";
        assertEquals("<!DOCTYPE html><p title=\"a&quot;b&amp;c&lt;\">x &lt;y&#60;&#x3C; &nbsp;<!--c--></p>", process(html));
    }

    @Test
    public void unknownContentTypeIsRefused() throws Exception {
        try {
            ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory().getActiveContentProcessor("text/plain");
            fail();
        } catch (ActiveContentProcessorException expected) {
        }
    }

    @Test
    public void unreadableConfigIsRefused() throws Exception {
        System.setProperty(ActiveContentProcessorTest.CONFIG, "no/such/acf-config.xml");
        try {
            process("<p>");
            fail();
        } catch (ActiveContentProcessorException expected) {
        }
    }
}
