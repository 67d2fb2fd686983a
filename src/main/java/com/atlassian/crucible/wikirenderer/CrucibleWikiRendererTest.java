/*
 * Checks that the Crucible wiki renderer turns wiki markup into the expected HTML and plain text,
 * including escaping of injected markup, changeset and issue links, emoticons, line-break handling
 * and user links. Before each test, setUp saves the global AppConfig root config and swaps in a
 * mocked one, and tearDown puts the saved one back. The renderer is built from a fixed renderer
 * configuration, the mocked root config, an issue-linking linker service and a mocked user
 * manager. Every HTML check goes through assertText, which sets the base URL and image path on the
 * context and strips tabs and line breaks from the output before comparing.
 */
package com.atlassian.crucible.wikirenderer;

import com.atlassian.fecru.user.FecruUser;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.RendererConfiguration;
import com.atlassian.renderer.v2.components.HtmlEscaper;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.config.ConfigMockery;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.syntax.DefaultLinkerService;
import com.evbevex.fisheye.user.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static com.atlassian.fisheye.web.NavBuilder.changesetAbs;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public final class CrucibleWikiRendererTest {
    private CrucibleWikiRenderer renderer;
    /**
     * The mocked root config is shared by AppConfig, the anonymous configuration and assertText,
     * so its site URL appears in both the context and the expected emoticon URL.
     */
    private final RootConfig rootConfig = ConfigMockery.mockRootConfig();
    private final String buildStamp = FisheyeVersionInfo.BUILD_STAMP;
    /**
     * Holds whatever global config was installed before this test, so tearDown can restore it and
     * the mock does not leak into other test classes.
     */
    private RootConfig oldConfig;
    /**
     * Unstubbed calls on this mock return null, so the user-link tests stub getLicensedUser
     * explicitly.
     */
    private UserManager userManager = mock(UserManager.class);

    @Before
    public void setUp() throws Exception {
        // The current config must be captured before resetConfig replaces it, or tearDown would
        // restore the mock.
        oldConfig = AppConfig.getsConfig();
        AppConfig.resetConfig(rootConfig);

        // Fixed answers keep the rendered HTML predictable: the context path comes from the mocked
        // root config, and the encoding is pinned to UTF-8.
        RendererConfiguration configuration = new RendererConfiguration() {
            public String getWebAppContextPath() {
                return rootConfig.getContextPath();
            }
            public boolean isNofollowExternalLinks() {
                return false;
            }
            public boolean isAllowCamelCase() {
                return false;
            }
            public String getCharacterEncoding() {
                return "UTF-8";
            }
        };
        DefaultLinkerService defaultLinkerService = ConfigMockery.createJIRALinkerService();
        renderer = new CrucibleWikiRenderer(configuration, rootConfig, defaultLinkerService, userManager);
    }

    @After
    public void tearDown() {
        AppConfig.resetConfig(oldConfig);
    }

    @Test
    public void testRenderWikiText() {
        assertText("<p><b>bold</b></p>", "*bold*");
        // A raw entity such as &nbsp; is not passed through; its ampersand is escaped to &amp;.
        assertText("<p><b>bold</b> &amp;nbsp; <em>emphasis</em></p>", "*bold* &nbsp; _emphasis_");

        assertText("<p><em>emphasis</em></p>", "_emphasis_");

        assertText("<p>&amp;copy; <em>emphasis</em></p>", "&copy; _emphasis_");

        assertText("<h1><a name=\"heading\"></a>heading</h1>", "h1. heading");

        assertText("<ul><li>list</li></ul>", " * list");

        assertText("<div class=\"preformatted panel\" style=\"border-width: 1px;\"><div class=\"preformattedContent panelContent\"><pre>*bold*</pre></div></div>", "{noformat}*bold*{noformat}");

        assertText("<p><span class=\"image-wrap\" style=\"\"><img src=\"http://skitch.com/picture.jpg\" style=\"border: 0px solid black\" /></span></p>", "!http://skitch.com/picture.jpg!");

        // An unknown code language carrying injected markup is echoed only in escaped form inside
        // the error message, and the body still renders in a pre block.
        assertText("<div class=\"code panel\" style=\"border-width: 1px;\"><div class=\"codeContent panelContent\"><div class=\"error\"><span class=\"error\">Unable to find source-code formatter for language: x&quot;&lt;/pre&gt;&lt;script&gt;alert(1)&lt;/script&gt;.</span>" +
                " Available languages are: actionscript, ada, applescript, bash, c, c#, c++, cpp, css, erlang, go, groovy, haskell, html, java, javascript, js, json, lua, none, nyan, objc, perl, php, python, r, rainbow, ruby, scala, sh, sql, swift, visualbasic, xml, yaml</div>" +
                "<pre>xxx</pre></div></div>",
            "{code:lang=x\"</pre><script>alert(1)</script>}xxx{code}");

        assertText("<div class=\"code panel\" style=\"border-width: 1px;\"><div class=\"codeContent panelContent\"><pre class=\"code-java\"><span class=\"code-keyword\">public</span> <span class=\"code-keyword\">class </span>HelloWorld " +
                "{    <span class=\"code-keyword\">public</span> <span class=\"code-keyword\">static</span> void main(<span class=\"code-object\">String</span>[] args) {        " +
                "<span class=\"code-object\">System</span>.out.println(<span class=\"code-quote\">&quot;Hello, World&quot;</span>);    }}</pre></div></div>",
            "{code:lang=java}public class HelloWorld {\n" +
            "    public static void main(String[] args) {\n" +
            "        System.out.println(\"Hello, World\");\n" +
            "    }\n" +
            "}{code}");


        // The cs macro builds its href with changesetAbs and adds hidden inputs that carry the
        // changeset id and the repository name.
        assertText("<p><span class='cslinkspan'><a href='" + changesetAbs(null, "fish", "1234") + "'>1234<input type='hidden' value='1234' class='csid'><input type='hidden' value='fish' class='repname'></a></span></p>",
            "{cs:id=1234|rep=fish}");

        assertText("<p><span class='cslinkspan'><a href='" + changesetAbs(null, "fish", "<>&") + "'>&lt;&gt;&amp;<input type='hidden' value='\\u003c\\u003e&' class='csid'><input type='hidden' value='fish' class='repname'></a></span></p>",
            "{cs:id=<>& |rep=fish}");

        assertText("<p><span class='cslinkspan'><a href='" + changesetAbs(null, "fish", "1234") + "'>testname<input type='hidden' value='1234' class='csid'><input type='hidden' value='fish' class='repname'></a></span></p>",
            "{cs:id=1234|rep=fish|title=testname}");

        // A title containing an anchor tag is rendered as escaped text, not as a second link.
        assertText("<p><span class='cslinkspan'><a href='" + changesetAbs(null, "fish", "1234") + "'>&lt;a href=&quot;javascript:alert(&#39;pwned&#39;);&quot;&gt;test&lt;/a&gt;<input type='hidden' value='1234' class='csid'><input type='hidden' value='fish' class='repname'></a></span></p>",
            "{cs:id=1234|rep=fish|title=<a href=\"javascript:alert('pwned');\">test</a>}");

        // With the default context, line breaks inside a paragraph become br tags rather than new
        // paragraphs.
        assertText("<p> <br> <br> <br> <br>text1 text1 text1  <br> <br> <br>text2</p>", "\n\r\n\r\n\rtext1 text1 text1 \n\n\ntext2\n");

        // This context makes the breaks render as p tags instead; with the last constructor
        // argument false, the three newlines before text2 give a single p.
        assertText("<p><p>text1 text1 text1 <p>text2</p>", "\n\r\n\r\n\rtext1 text1 text1 \n\n\ntext2\n", renderer.setupRenderContextProperties(new CrucibleRenderContext(null, " ", "<p>", null, null, false)));

        // The same input with the last argument true gives one p for each of the three newlines
        // before text2, and four before text1.
        assertText("<p><p><p><p><p>text1 text1 text1 <p><p><p>text2</p>", "\n\r\n\r\n\rtext1 text1 text1 \n\n\ntext2\n", renderer.setupRenderContextProperties(new CrucibleRenderContext(null, " ", "<p>", null, null, true)));

        assertText("<p><a href=\"http://www.google.com\">http://www.google.com</a></p>",
            "http://www.google.com");

        // The emoticon src is the site URL plus the static path with the build stamp, matching the
        // image path that assertText sets.
        assertText("<p><img class=\"emoticon\" src=\"" + rootConfig.getSiteURL() + "/static/" + buildStamp + "/2static/images/wiki/icons/emoticons/smile.gif\" height=\"16\" width=\"16\" align=\"absmiddle\" alt=\"\" border=\"0\"/></p>",
            ":)");

        assertText("<p><a href=\"http://www.google.com\">link name</a></p>", "[link name|http://www.google.com]");

        assertText("<p><a href=\"http://www.google.com/\">link name</a></p>", "[link name|http://www.google.com/]");

        assertText("<p><a href=\"http://www.google.com\">http://www.google.com</a></p>", "[http://www.google.com]");

        assertText("<p><a href=\"http://www.google.com/\">http://www.google.com/</a></p>", "[http://www.google.com/]");

        // A URL inside the link text stays plain text and is not auto-linked a second time.
        assertText("<p><a href=\"http://www.google.com/\">link http://www.google.com name</a></p>", "[link http://www.google.com name|http://www.google.com/]");

        assertText("<p><a href=\"http://www.google.com\">link  name</a></p>", "[link  name|http://www.google.com]");

        // Spaces inside and after the link text are kept, while spaces around the URL are trimmed
        // (see the cases below).
        assertText("<p><a href=\"http://www.google.com\">link name   </a></p>", "[link name   |http://www.google.com]");

        // Markup used as link text is fully escaped.
        assertText("<p><a href=\"http://www.google.com\">" + HtmlEscaper.escapeAll("<a href=\"#fakelink?&\"></a>", true) +"</a></p>", "[<a href=\"#fakelink?&\"></a>|http://www.google.com]");

        assertText("<p><a href=\"http://www.google.com\">link name</a></p>", "[link name| http://www.google.com ]");

        assertText("<p><a href=\"http://www.google.com\">link name</a></p>", "[link name|  http://www.google.com]");

        assertText("<p><a href=\"http://www.google.com\">link name</a></p>", "[link name|http://www.google.com  ]");

        assertText("<p><a href=\"http://skitch.com/picture.jpg\"><span class=\"image-wrap\" style=\"\"><img src=\"http://skitch.com/picture.jpg\" style=\"border: 0px solid black\" /></span></a></p>", "[!http://skitch.com/picture.jpg!|http://skitch.com/picture.jpg]");

        // Content wrapped in preserve-old is emitted unrendered inside a single paragraph.
        assertPreserved("*bold*");
        assertPreserved("_emphasis_");
        assertPreserved("h1. heading");
        assertPreserved(" * list");
        assertPreserved("{noformat}*bold*{noformat}");
        assertPreserved("{cs:id=1234|rep=fish}");
        assertPreserved(":)");

        // Preserved content is still HTML-escaped.
        assertText("<p>{cs:id=&lt;&gt;&amp; |rep=fish}</p>", "{preserve-old}{cs:id=<>& |rep=fish}{preserve-old}");

        assertText("<p>{cs:id=1234|rep=fish|title=&lt;a href=&quot;javascript:alert(&#39;pwned&#39;);&quot;&gt;test&lt;/a&gt;}</p>",
                "{preserve-old}{cs:id=1234|rep=fish|title=<a href=\"javascript:alert('pwned');\">test</a>}{preserve-old}");

        // Inside preserve-old the image syntax is ignored, but the bare URL is still auto-linked,
        // and the trailing ! becomes part of it.
        assertText("<p>!<a href=\"http://skitch.com/picture.jpg!\">http://skitch.com/picture.jpg!</a></p>", "{preserve-old}!http://skitch.com/picture.jpg!{preserve-old}");

        // renderPlain drops the markup and keeps the text; a cs macro yields its title if given,
        // otherwise its id.
        assertTextPlain("*bold*", "bold");
        assertTextPlain("_emphasis_", "emphasis");
        assertTextPlain("h1. heading", "heading");
        // Plain rendering turns each single newline after foo into a blank line and keeps the list
        // markers without their following space.
        assertTextPlain("foo\n* list\n* list2\n", "foo\n\n\n*list\n*list2");
        assertTextPlain("{noformat}*bold*{noformat}", "*bold*");
        assertTextPlain("{cs:id=1234|rep=fish}", "1234");
        assertTextPlain("{cs:id=1234|rep=fish|title=testname}", "testname");

        // XSS test on literal text
        assertText("<p><tt>i += 1</tt></p>", "{{i += 1}}");
        // An escaped plus inside monospace is emitted as the &#43; entity.
        assertText("<p><tt>i &#43;= 1</tt></p>", "{{i \\+= 1}}");

        // XSS test on table
        assertText("<div class='table-wrap'><table class='confluenceTable'><tbody><tr><th class='confluenceTh'>" + HtmlEscaper.escapeAll("<a href='test'>test</a>", true) + "</th></tr></tbody></table></div>",
            "||<a href='test'>test</a>||");
        
        assertText("<p>a <a href=\"http://www.google.com\">http://www.google.com</a> a <a href=\"http://www.google.com\">http://www.google.com</a></p>", "a http://www.google.com a http://www.google.com");

        // A URL followed directly by a bracket does not start a bracket link, so the second URL is
        // auto-linked with its & escaped.
        assertText("<p><a href=\"http://a.com\">http://a.com</a>[b|<a href=\"http://a/onclick=prompt(document.domain);//&amp;b=g/c/d\">http://a/onclick=prompt(document.domain);//&amp;b=g/c/d</a>]</p>",
                "http://a.com[b|http://a/onclick=prompt(document.domain);//&b=g/c/d]");


        assertText("<div class='table-wrap'><table class='confluenceTable'><tbody><tr><th class='confluenceTh'><span class=\"jira-hover-trigger\"><a href=\"http://fake/jira/browse/JRA-123\">JRA-123</a></span></th></tr></tbody></table></div>",
            "||JRA-123||");

        assertText("<p><span class=\"jira-hover-trigger\"><a href=\"http://fake/jira/browse/JRA-123\">JRA-123</a></span></p>", "[JRA-123]");

        assertText("<p><span class=\"jira-hover-trigger\"><a href=\"http://fake/jira/browse/JRA-123\">A jira</a></span></p>",
            "[A jira|JRA-123]");
    }


    @Test
    public void testRenderValidUserLink() {
        FecruUser user = mock(FecruUser.class);
        // Only the username and display name are stubbed, because the expected link uses just
        // these two values.
        when(user.getUsername()).thenReturn("fred");
        when(user.getDisplayName()).thenReturn("Fred Nurk");
        // The username appears in the href path and in data-username, and the display name is the
        // link text.
        userLinkTest(user, "<p><a href=\"http://localhost/user/fred\" class=\"user userorcommitter\" data-username=\"fred\">Fred Nurk</a></p>");
    }

    @Test
    public void testRenderInvalidUserLink()
    {
        // When no licensed user is found, the reference is shown in an error span, with its
        // brackets written as entities.
        userLinkTest(null, "<p><span class=\"error\">&#91;~fred&#93;</span></p>");
    }

    private void userLinkTest(FecruUser userToReturn, String textToExpect)
    {
        // Stubbed per test, because the [~fred] link renders according to what getLicensedUser
        // returns for "fred".
        when(userManager.getLicensedUser("fred")).thenReturn(userToReturn);
        assertText(textToExpect, "[~fred]");
    }

    private void assertPreserved(String wikiText) {
        // Expects the wiki text back verbatim inside a paragraph, so it suits only inputs without
        // characters that need escaping.
        assertText("<p>" + wikiText + "</p>", "{preserve-old}" + wikiText + "{preserve-old}");
    }

    private void assertTextPlain(String wikiText, String expected) {
        // Unlike assertText, this uses a bare RenderContext that only gets a base URL and does not
        // go through setupRenderContextProperties.
        RenderContext rc = new RenderContext();
        rc.setBaseUrl(rootConfig.getSiteURL());
        assertEquals("wrong text", expected, renderer.renderPlain(wikiText, rc));
    }

    private void assertText(String htmlExpected, String wikiText) {
        // The default path prepares a fresh RenderContext with the renderer's own properties, and
        // so differs from the CrucibleRenderContext cases above.
        assertText(htmlExpected, wikiText, renderer.setupRenderContextProperties(new RenderContext()));
    }

    private void assertText(String htmlExpected, String wikiText, RenderContext rc) {
        // The base URL and image path must be set before render, because auto-links and emoticon
        // sources are built from them.
        rc.setBaseUrl(rootConfig.getSiteURL());
        rc.setImagePath(rootConfig.getSiteURL() + "/static/" + buildStamp + "/2static/images/wiki");
        // Tabs, carriage returns and newlines are removed from the output before comparing, so the
        // expectations stay on one line; differences in those characters are therefore never
        // checked.
        assertEquals("wrong html for input [" + wikiText + "]", htmlExpected, renderer.render(wikiText, rc).replaceAll("\\t|\\n|\\r", ""));
    }
}
