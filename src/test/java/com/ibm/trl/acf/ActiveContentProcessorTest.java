/*
 * Runs HTML through the processor the factory returns for "text/html" and compares the written
 * output, or validate's result, with expected strings. A test picks a config by setting a system
 * property to a test resource's file path before asking for a processor. The property is cleared
 * after each test, so a test that sets none runs on the default config.
 */
package com.ibm.trl.acf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the filters do, each run through the factory as a caller runs it.
 */
public class ActiveContentProcessorTest {
    /**
     * The property that useConfig sets to a config file path and clearConfig removes;
     * FilterRulesTest reuses it.
     */
    static final String CONFIG = "com.ibm.trl.acf.config";

    @BeforeClass
    public static void firstUseWithDefaultConfig() throws Exception {
        // BaseFilter checks HTML in attribute values with the processor of its first use.
        System.clearProperty(CONFIG);
        // Any input makes that first use; its output is discarded.
        process("<p>");
    }

    @After
    public void clearConfig() {
        // Without this, a config set by one test would leak into the next one JUnit happens to
        // run.
        System.clearProperty(CONFIG);
    }

    static ActiveContentProcessor processor() throws Exception {
        // The factory is looked up again on each call rather than held here, so a processor asked
        // for after useConfig comes after the property is set.
        return ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory().getActiveContentProcessor("text/html");
    }

    static String process(String html) throws Exception {
        StringWriter out = new StringWriter();
        // processRemovesActiveContent passes null as the encoding instead.
        processor().process(new StringReader(html), out, "UTF-8");
        return out.toString();
    }

    static void useConfig(String name) throws Exception {
        // The resource must be a plain file on the test classpath: a missing one makes getResource
        // return null and fails with a NullPointerException, and one inside a jar has no file
        // path.
        System.setProperty(CONFIG, new File(ActiveContentProcessorTest.class.getResource("/" + name).toURI()).getPath());
    }

    @Test
    public void processRemovesActiveContent() throws Exception {
        StringWriter out = new StringWriter();
        // True because the onclick, the script element and the javascript: href are all filtered.
        assertTrue(processor().process(new StringReader("<p onclick=\"x()\">hi<script>alert(1)</script><a href=\"javascript:alert(2)\">a</a></p>"), out, null));
        // Flagged attributes stay with an empty value, while the script element goes with its
        // content.
        assertEquals("<p onclick=\"\">hi<a href=\"\">a</a></p>", out.toString());
        out = new StringWriter();
        // False when nothing is filtered; &amp; is written back as the reference it was.
        assertFalse(processor().process(new StringReader("<p>hi &amp; bye</p>"), out, null));
        assertEquals("<p>hi &amp; bye</p>", out.toString());
    }

    @Test
    public void validateReportsFlaggedTag() throws Exception {
        // validate gives the serialized start tag of the flagged element, and null for clean
        // input.
        assertEquals("<a href=\"javascript:x\">", processor().validate(new StringReader("<p>a<a href=\"javascript:x\">b</a></p>"), null));
        assertNull(processor().validate(new StringReader("<p>hi <b>there</b></p>"), null));
    }

    @Test
    public void verboseOutputAnnotatesRemovals() throws Exception {
        useConfig("annotate.xml");
        // The verbose config adds a comment per removal, quoting the attribute, naming the
        // element, or repeating the processing instruction.
        assertEquals("<p onclick=\"\"><!--ACF base filter removed attribute: \"onclick=x()\"-->a"
            + "<!--ACF base filter removed element: \"script\"-->"
            + "<!--ACF base filter removed processing instruction: <?php echo?> --></p>",
            process("<p onclick=\"x()\">a<script>s</script><?php echo?></p>"));
    }

    @Test
    public void tagsAreBalanced() throws Exception {
        // Implied end tags are written, the stray </b> is dropped, and the open div is closed at
        // the end.
        assertEquals("<ul><li>1</li><li>2</li></ul><dl><dt>a</dt><dd>b</dd></dl>"
            + "<table><tr><td>1</td><td>2</td></tr><tr><td>3</td></tr></table>"
            + "<select><option>a</option><option>b</option></select><p>x<br><img src=\"i.png\"></p><div>open</div>",
            process("<ul><li>1<li>2</ul><dl><dt>a<dd>b</dl><table><tr><td>1<td>2<tr><td>3</table>"
                + "<select><option>a<option>b</select><p>x<br><img src=\"i.png\"></b></p><div>open"));
    }

    @Test
    public void obfuscatedPayloadsAreCaught() throws Exception {
        // Each payload is hidden by %6A, a tab reference, a doubly escaped &#106;, a CSS comment,
        // or the CSS escape \65 (hex 65 is 'e'); canonicalization still exposes it.
        assertEquals("<a href=\"\">p</a><a href=\"\">w</a><a href=\"\">e</a><i style=\"\">c</i><i style=\"\">e</i>",
            process("<a href=\"%6Aavascript:x\">p</a><a href=\" java&#9;script:x\">w</a><a href=\"&amp;#106;avascript:x\">e</a>"
                + "<i style=\"x:expr/**/ession(1)\">c</i><i style=\"x:\\65 xpression(1)\">e</i>"));
    }

    @Test
    public void htmlInAttributeValuesIsChecked() throws Exception {
        String image = "<img src=\"data:image/png;base64,PHNjcmlwdD5hbGVydCgxKTwvc2NyaXB0Pg==\">";
        // The same payload is cleared from srcdoc and from a text/html data URL but kept in an
        // image/png one, which isBinary treats as binary.
        assertEquals("<iframe srcdoc=\"\"></iframe><iframe src=\"\"></iframe>" + image,
            process("<iframe srcdoc=\"<script>alert(1)</script>\"></iframe>"
                + "<iframe src=\"data:text/html;base64,PHNjcmlwdD5hbGVydCgxKTwvc2NyaXB0Pg==\"></iframe>" + image));
    }

    @Test
    public void flashEmbedIsRewrittenToIframe() throws Exception {
        // The flashvars pair holding javascript: is dropped and the rest joins src after '?';
        // frameborder="0" is added.
        assertEquals("<iframe src=\"movie.swf?a=1\" width=\"9\" frameborder=\"0\"></iframe>",
            process("<embed src=\"movie.swf\" flashvars=\"a=1&b=javascript:alert(1)\" width=\"9\">"));
        useConfig("flash.xml");
        // Under flash.xml the matching src is dropped, an existing frameborder is kept and onload
        // is removed.
        assertEquals("<iframe frameborder=\"0\"></iframe><iframe frameborder=\"1\"></iframe>",
            process("<embed src=\"javascript:x.swf\" flashvars=\"a=1\"><embed src=\"javascript:y.swf\" frameborder=\"1\" onload=\"x()\">"));
    }

    @Test
    public void flashObjectIsRewrittenToOneIframe() throws Exception {
        // The object with its params and fallback content becomes one iframe; classid goes, and
        // pluginspage and type are added.
        assertEquals("<iframe data=\"m.swf\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\""
            + " type=\"application/x-shockwave-flash\" src=\"m.swf?a=1\" frameborder=\"0\"></iframe>",
            process("<object data=\"m.swf\" classid=\"clsid:x\"><param name=\"movie\" value=\"m.swf\">"
                + "<param name=\"flashvars\" value=\"a=1&b=javascript:x\"><p>fallback</p></object>"));
        String iframe = "<iframe data=\"m.swf\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\" type=\"application/x-shockwave-flash\"";
        // Param names match case-insensitively; a movie param without a value gives no src.
        assertEquals(iframe + " src=\"m.swf?a=1\" frameborder=\"0\"></iframe>" + iframe + " frameborder=\"0\"></iframe>",
            process("<object data=\"m.swf\"><param name=\"Movie\" value=\"m.swf\"><param name=\"OnLoad\" value=\"x()\">"
                + "<param name=\"FlashVars\" value=\"a=1\"></object><object data=\"m.swf\"><param name=\"movie\"></object>"));
    }

    @Test
    public void whitelistedFlashPassesUnchanged() throws Exception {
        useConfig("flash.xml");
        String html = "<object classid=\"clsid:ok\"><param name=\"movie\" value=\"m.swf\"></object>"
            + "<embed src=\"a.swf\" pluginspage=\"http://plugins.example/\"><embed src=\"b.swf\" type=\"video/ok\">";
        assertEquals(html, process(html));
    }

    @Test
    public void nonFlashEmbedIsRemoved() throws Exception {
        // An embed that is not Flash is removed with no replacement.
        assertEquals("<p>x</p>", process("<p><embed src=\"v.mp4\" type=\"video/mp4\">x</p>"));
    }

    @Test
    public void scopedTargetAppliesOnlyInside() throws Exception {
        useConfig("scope.xml");
        // The target's scope covers b only inside div/p, so b is removed there with its text and
        // kept outside.
        assertEquals("<div><p></p></div><b>out</b>", process("<div><p><b>in</b></p></div><b>out</b>"));
    }

    @Test
    public void configNamedByPropertyIsUsed() throws Exception {
        useConfig("flash.xml");
        // The script survives, so flash.xml replaces the default config rather than adding to it.
        assertEquals("<script>x</script>", process("<script>x</script>"));
    }
}
