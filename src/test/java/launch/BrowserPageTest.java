package launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Element2;
import unnamed.FormInput;
import unnamed.HtmlDocument;
import unnamed.Item;
import unnamed.KeyStroke;
import unnamed.LayoutBox;
import unnamed.MessageListener;
import unnamed.NodeContainer;

/**
 * Pages the in-app browser lays out and forms it works, on markup the stand-in's pages do
 * not hold. The page is laid out here with the device's fonts (the running emulator's), as the
 * browser lays out a page it fetched; keys go to its fields as the browser hands them on.
 */
public class BrowserPageTest {
    /** The addresses the page asked the browser to open. */
    final Vector opened = new Vector();

    /**
     * Both listener callbacks record the address, so a test sees any page the document asks for,
     * whether it comes as a message or as a navigation.
     */
    HtmlDocument page(String body) throws Exception {
        HtmlDocument doc = new HtmlDocument(240, new MessageListener() {
            public void onMessage(HtmlDocument page, int kind, String address, int priority, byte[] data) {
                opened.addElement(address);
            }

            public void navigate(HtmlDocument page, int kind, String address, int priority, byte[] data) {
                opened.addElement(address);
            }
        }, "http://127.0.0.1/mmap/page.html", null, false);
        String html = "<html><body>" + body + "</body></html>";
        // The body is wrapped in html and body tags and parsed as UTF-8, the same charset its
        // bytes are encoded in.
        return doc.parseHtml(new ByteArrayInputStream(html.getBytes("UTF-8")), "UTF-8");
    }

    /** The boxes of the page for elements with the tag, in page order. */
    static Vector boxes(Item item, String tag, Vector found) {
        // A box counts only if it has a node with exactly this tag name.
        if (item instanceof LayoutBox && ((LayoutBox) item).node != null && tag.equals(((LayoutBox) item).node.tagName)) {
            found.addElement(item);
        }
        // The walk goes on into the children even after a match, so nested elements of the same
        // tag are found too, depth first, in page order.
        if (item instanceof NodeContainer) {
            NodeContainer box = (NodeContainer) item;
            for (int i = 0; i < box.getChildCount(); ++i) {
                boxes(box.getChild(i), tag, found);
            }
        }
        return found;
    }

    static LayoutBox box(HtmlDocument page, String tag, int index) {
        // Throws if fewer than index + 1 boxes have the tag.
        return (LayoutBox) boxes(page, tag, new Vector()).elementAt(index);
    }

    /**
     * The cast fails for any box that is not a FormInput.
     */
    static void select(LayoutBox field) {
        ((FormInput) field).handleEvent(KeyStroke.ofCode(7));
    }

    /** The running emulator gives the device and its fonts. */
    @BeforeClass
    public static void device() throws Exception {
        // Layout needs the device's fonts, so the emulator must be running before any page is
        // built.
        Emulator.launch();
    }

    @Test
    public void fieldsOutsideAFormAndAChoiceWithNoneMarked() throws Exception {
        HtmlDocument page = page("<p>Size <input type=\"radio\" name=\"size\" value=\"s\" checked> "
            + "<input type=\"radio\" name=\"size\" value=\"l\"> <input type=\"submit\" value=\"Go\"></p>"
            + "<form action=\"/mmap/review-sent.html\"><p>Rating <select name=\"rating\">\n"
            + "<option>5</option>\n<option>4</option>\n</select> <input type=\"submit\" value=\"Send\"></p></form>");
        // The nodes are kept so their checked attribute can be read after the selects change it.
        Element2 small = box(page, "input", 0).node;
        Element2 large = box(page, "input", 1).node;
        // A radio outside a form takes the choice from the others of its name.
        select(box(page, "input", 1));
        assertTrue("the chosen radio is not checked", large.hasAttribute("checked"));
        assertFalse("the other radio stayed checked", small.hasAttribute("checked"));
        // A button outside a form has nothing to send.
        select(box(page, "input", 2));
        // JUnit makes a new instance for each test, so opened starts empty here.
        assertEquals("a button outside a form opened a page", 0, opened.size());
        // A choice with no option marked starts on the first option, so the next one is the second.
        select(box(page, "select", 0));
        // Inputs are counted across the whole page: the radios and Go are 0 to 2, so 3 is Send.
        select(box(page, "input", 3));
        assertEquals(1, opened.size());
        String sent = (String) opened.elementAt(0);
        assertTrue("the form sent " + sent, sent.indexOf("rating=4") != -1);
    }

    @Test
    public void tableRowsAndBoxesPlacedFromTheBottom() throws Exception {
        HtmlDocument page = page("<table><tr><td rowspan=\"2\">a</td><td>b</td></tr><tr></tr>"
            + "<tr><td>c</td><td>d</td></tr><tr></tr></table>"
            + "<div style=\"position: relative; height: 100px\"><div style=\"position: absolute; bottom: 0; height: 20px\">x</div></div>");
        // Each row element is a row, the empty ones too.
        Vector rows = boxes(page, "tr", new Vector());
        assertEquals("rows", 4, rows.size());
        LayoutBox a = box(page, "td", 0);
        LayoutBox c = box(page, "td", 2);
        // The empty row ends the span of a, so c starts the third row in the first column.
        assertEquals("c is not in the first column", a.offsetX, c.offsetX);
        assertEquals("the third row is not where its cells are", c.offsetY, ((Item) rows.elementAt(2)).offsetY);
        // The box set at the bottom of the 100 pixel high one ends at its bottom edge.
        LayoutBox inner = box(page, "div", 1);
        // Bottom 0 and height 20 in a box 100 high puts the inner box at 80 from its top, and 80 +
        // 20 = 100.
        assertEquals("where the box set at the bottom ends", 100, inner.offsetY + inner.height);
    }
}
