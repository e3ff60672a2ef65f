/*
 * Parses HTML snippets into an Element2 tree through a Listener set up in relaxed mode with the
 * entity table from Listener.defaultFeatures, then flattens the tree into one compact string. Each
 * test can then check the whole structure with a single assertEquals: parse builds and feeds the
 * reader, and tree walks the result recursively.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/**
 * The page tree pages rest on (Element2.parse over Listener, as HtmlDocument.parseHtml sets it
 * up): end tags a page leaves out, entities, and relaxed attributes.
 */
public class HtmlParseTest {
    /** Elements as <tag [attr=value] children>, texts quoted. */
    static String tree(Element2 e) {
        StringBuffer sb = new StringBuffer("<" + e.tagName);
        // Only these four attributes are printed, so any other attribute on an element is left out
        // of the expected strings.
        String[] names = {"href", "title", "checked", "selected"};
        for (int i = 0; i < names.length; ++i) {
            if (e.getAttribute(names[i]) != null) {
                sb.append(" " + names[i] + "=" + e.getAttribute(names[i]));
            }
        }
        for (int i = 0; i < e.getChildCount(); ++i) {
            // A node of type 1 is treated as an element and recursed into; every other node prints
            // as its text in single quotes, and the comment in the third case leaves no trace in
            // the output.
            sb.append(e.nodeType(i) == 1 ? tree(e.childAt(i)) : "'" + e.textAt(i) + "'");
        }
        return sb.append(">").toString();
    }

    static String parse(String html) throws Exception {
        Element2 root = new Element2(null, "");
        Listener reader = new Listener();
        reader.setInput(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
        reader.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        String[] entities = Listener.defaultFeatures();
        // defaultFeatures returns name/value pairs, hence the step of 2, with each pair set as a
        // reader property.
        for (int i = 0; i < entities.length; i += 2) {
            reader.setProperty(entities[i], entities[i + 1]);
        }
        root.parse(reader);
        // The root's tag name is empty, so output starts with a bare "<"; for example "<p>a"
        // flattens to "<<p'a'>>".
        return tree(root);
    }

    @Test
    public void missingEndTagsAreImplied() throws Exception {
        // A new <p> closes the open one, and </ul> closes the open <li> before "z" lands back at
        // the root.
        assertEquals("<<p'a'><p'b'><ul<li'x'><li'y'>>'z'>", parse("<p>a<p>b<ul><li>x<li>y</ul>z"));
        assertEquals("<<table<tr<td'a'><td'b'>><tr<td'c'>>>'d'>", parse("<table><tr><td>a<td>b<tr><td>c</table>d"));
        assertEquals("<<select<option'1'><option selected=selected'2'>>'a'<br>'b'<p't'>>",
            parse("<select><option>1<option selected>2</select>a<br>b<!-- note --><P>t</p>"));
        assertEquals("<<div<p'x'>>'y'>", parse("<div><p>x</div>y"));
    }

    @Test
    public void entitiesAndRelaxedAttributes() throws Exception {
        // An unknown entity and a bare "&" or "<" are kept as literal text instead of failing the
        // parse.
        assertEquals("<'x & < \u00a0|\u00e9 A &unknown; AT&T a < b'>", parse("x &amp; &lt; &nbsp;|&#233; &#x41; &unknown; AT&T a < b"));
        assertEquals("<<a href=/r?a=1&b=2 title=x&y't'><input checked=checked>>",
            parse("<a href=/r?a=1&amp;b=2 title='x&amp;y'>t</a><input checked>"));
    }
}
