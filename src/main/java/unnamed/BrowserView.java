/*
 * Shows HTML pages in a framed box and keeps a history of parsed HtmlDocument pages, with
 * historyIndex on the one showing. Every page request goes through onMessage. A non-gmm address
 * goes to the host's openUrl; otherwise the page comes from history, from bytes an earlier page
 * holds, or from a placeholder page while a network request fetches it. Other resource kinds are
 * answered from history pages, drawn glyph icons or the network. Back keys step through the
 * history, and onExit or trimHistory shrink it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class BrowserView extends AbstractScreen implements HistoryBounded, MessageListener {
   private final MapController host;
   private FramedBox renderer;
   private Vector history = new Vector();
   /**
    * -1 means no page is current; navigate and onExit reset it so that the next page lands in slot
    * 0.
    */
   private int historyIndex = -1;
   private Hashtable iconCache;

   public final Badge getPrimaryKind() {
      return FontCatalog.backCommand;
   }

   public final void onEnter() {
   }

   public final boolean tickFrame(boolean force) {
      return this.advanceTimer(this.renderer);
   }

   public final int handleInput(InputEvent event) {
      return this.renderer.handleInput(event);
   }

   public final void paint(Canvas2 canvas) {
      this.renderer.render(canvas, 0, 0);
   }

   public BrowserView(NavigationController manager, Config theme, MapController host) {
      super(manager, theme);
      this.host = host;
      this.renderer = this.resources.createBox(false, false);
      Registry.register(this);
   }

   /**
    * Assumes a page is showing. It fits the box to the screen at its current offset, then sizes
    * the page's pane and lays the document out to the pane's scrollable width with unbounded
    * height.
    */
   public final void onLayout() {
      this.renderer
         .setBounds(
            this.renderer.offsetX, this.renderer.offsetY, this.resources.getScreenWidth(), this.resources.getScreenHeight(false)
         );
      ScrollPane pane = this.currentPage().listener;
      pane.setWidth(this.renderer.getInnerWidth());
      pane.setHeight(this.renderer.getHeaderHeight());
      this.currentPage().setWidth(pane.getScrollableWidth(), Integer.MAX_VALUE);
   }

   public final void navigate(String url) {
      if (url.startsWith("http:")) {
         url = new StringBuffer().append("gmm:").append(url.substring(5)).toString();
      }

      this.historyIndex = -1;
      this.onMessage(null, 1, url, 1, null);
   }

   public final Badge getSecondaryKind() {
      Item selected = this.renderer.getChild();
      // Open is offered only on non-touch devices, and only when something inside the box other
      // than the bare scroll pane is selected.
      return !AppContext.isTouchDevice() && selected != null && !(selected instanceof ScrollPane) ? FontCatalog.openCommand : null;
   }

   private HtmlDocument currentPage() {
      return this.historyIndex < this.history.size() ? (HtmlDocument)this.history.elementAt(this.historyIndex) : null;
   }

   public final void onExit() {
      // Leaving keeps the first page, so its stored data can still serve loadResource on the next
      // visit.
      this.historyIndex = -1;
      if (this.history.size() > 1) {
         this.history.setSize(1);
      }
   }

   /**
    * Drops pages more than one past the current one, so the page just left stays one slot ahead
    * for a later history hit or resource lookup; at index 1 in a five-page history, the history is
    * cut to three pages.
    */
   private void trimForward() {
      if (this.history.size() > this.historyIndex + 2) {
         this.history.setSize(this.historyIndex + 2);
      }
   }

   /**
    * Makes the current page the only one: at index 3 of five pages, page 3 moves into slot 0, the
    * index becomes 0 and the size becomes 1.
    */
   public final void trimHistory() {
      if (this.historyIndex > 0) {
         this.history.setElementAt(this.history.elementAt(this.historyIndex), 0);
         this.historyIndex = 0;
      }

      if (this.history.size() > this.historyIndex + 1) {
         this.history.setSize(this.historyIndex + 1);
      }
   }

   public final int handleEvent(KeyStroke key) {
      // Codes 8 and 5 step one page back, or close the screen on the first page; -2 reports the
      // key as handled.
      if (key.secondTo != 8 && key.secondTo != 5) {
         if (key.secondTo == 6) {
            this.currentPage().findChildForEvent(new KeyStroke(10, 10, 7, false));
            return -2;
         } else {
            return this.renderer.handleEvent(key);
         }
      } else if (this.historyIndex > 0) {
         HtmlDocument previous = (HtmlDocument)this.history.elementAt(--this.historyIndex);
         this.renderer.setChild(previous.listener);
         this.trimForward();
         return -2;
      } else {
         this.deactivate();
         return -2;
      }
   }

   private Object loadResource(String url, int kind) {
      String httpUrl;
      if (url.startsWith("gmm:")) {
         httpUrl = new StringBuffer().append("http").append(url.substring(3)).toString();
      } else {
         httpUrl = url;
      }

      for(int index = 0; index < this.history.size(); ++index) {
         HtmlDocument page = (HtmlDocument)this.history.elementAt(index);
         Object value = page.requestValue(url, kind, null);
         if (value == null) {
            value = page.requestValue(httpUrl, kind, null);
         }

         if (value != null) {
            return value;
         }
      }

      if (kind == 2) {
         String baseUrl = Codec.getInstance().getBaseUrl();
         if (httpUrl.startsWith(baseUrl)) {
            String path = httpUrl.substring(baseUrl.length());
            if (path.startsWith("/file/clienticons/")) {
               String fileName = path.substring("/file/clienticons/".length());
               // 46 is '.', which separates the glyph code from the extension; a name without a
               // dot gets no icon.
               int dotIndex = fileName.indexOf(46);
               ImageWrapper icon;
               if (dotIndex == -1) {
                  icon = null;
               } else {
                  try {
                     // the file name before the dot is the glyph's code in hex
                     Character glyph = new Character((char)Integer.parseInt(fileName.substring(0, dotIndex), 16));
                     if (this.iconCache == null) {
                        this.iconCache = new Hashtable();
                     }

                     icon = (ImageWrapper)this.iconCache.get(glyph);
                     // A code the glyph font lacks leaves icon null and caches nothing, so each
                     // request tries again; a bad hex part ends in the catch the same way.
                     if (icon == null) {
                        GlyphRenderer glyphs = this.resources.glyphFont;
                        char code = glyph.charValue();
                        if (glyphs.hasGlyph(code)) {
                           icon = AppContext.getInstance()
                              .getImageFactory()
                              .createImage(
                                 glyphs.getGlyphWidth(code),
                                 glyphs.getGlyphHeight(code)
                              );
                           glyphs.drawGlyph(code, icon.getGraphics(), 0, 0);
                           this.iconCache.put(glyph, icon);
                        }
                     }
                  } catch (NumberFormatException e) {
                     icon = null;
                  }
               }

               if (icon != null) {
                  return icon;
               }
            }
         }
      }

      return null;
   }

   /**
    * The resource request carries only an address, so posted form data travels as its query; mode
    * 2 still skips the history and the cache, so each post reaches the server.
    */
   public final void navigate(HtmlDocument source, int mode, String url, int kind, byte[] data) {
      if (data != null) {
         url = new StringBuffer().append(url).append(url.indexOf(63) == -1 ? '?' : '&').append(new String(data)).toString();
      }

      this.onMessage(source, mode, url, kind, null);
   }

   public final void onMessage(HtmlDocument source, int mode, String url, int kind, byte[] data) {
      if (kind == 1) {
         if (!url.startsWith("gmm:")) {
            this.host.openUrl(url);
            return;
         }

         // 35 is '#'. History and documents are keyed by the address without the fragment, and the
         // fragment names a node to activate.
         int hashIndex = url.indexOf(35);
         String pageUrl;
         if (hashIndex != -1) {
            pageUrl = url.substring(0, hashIndex);
         } else {
            pageUrl = url;
         }

         Object cached = null;
         if (mode != 2) {
            for(int index = 0; index < this.history.size(); ++index) {
               HtmlDocument page = (HtmlDocument)this.history.elementAt(index);
               if (page.url.equals(pageUrl)) {
                  // A match ahead of the current page moves into the slot right after it; for
                  // example, with current index 1, a match at 3 in [A,B,C,D] gives [A,B,D,D] with
                  // index 2. A match at or behind the current page becomes current, and
                  // trimForward cuts the pages after it.
                  if (index > this.historyIndex) {
                     this.history.setElementAt(page, this.historyIndex + 1);
                     index = this.historyIndex + 1;
                  }

                  this.historyIndex = index;
                  this.trimForward();
                  this.renderer.setChild(page.listener);
                  if (hashIndex == -1) {
                     if (page.getNodeCount() > 0) {
                        page.listener.selectAt(2);
                     }
                  } else {
                     page.activateNode(url.substring(hashIndex + 1));
                  }

                  return;
               }
            }

            cached = this.loadResource(pageUrl, 1);
         }

         ScrollPane pane = CharFormatter.createContainer(this.renderer);
         pane.focusable = true;
         HtmlDocument document = new HtmlDocument(pane.getScrollableWidth(), this, pageUrl, pane, false);
         document.autoLayout = true;

         try {
            byte[] bytes;
            // Anything other than a byte array counts as a miss. The document then shows a
            // placeholder built from string 498, and cached is cleared so that the reply is
            // requested below.
            if (!(cached instanceof byte[])) {
               cached = null;
               bytes = new StringBuffer()
                  .append("<html><body>")
                  .append(AppContext.getString(498))
                  .append("</body></html>")
                  .toString()
                  .getBytes("UTF-8");
            } else {
               bytes = (byte[])((byte[])cached);
            }

            document.parseHtml(new ByteArrayInputStream(bytes), "UTF-8");
         } catch (IOException e) {
            throw new RuntimeException(e.toString());
         }

         pane.setContent(document);
         this.renderer.setChild(pane);
         // The new page goes one slot past the current page, either overwriting that slot and
         // cutting what follows or being appended at the end.
         ++this.historyIndex;
         if (this.historyIndex < this.history.size()) {
            this.history.setElementAt(document, this.historyIndex);
            this.trimForward();
         } else {
            this.history.addElement(document);
         }

         pane.selectAt(2);
         // The request carries the full address, fragment included, and targets the new document.
         if (cached == null) {
            Codec request = new Codec(document, url, 1);
            NetworkSender.getInstance().send(request);
         } else if (hashIndex != -1) {
            document.activateNode(url.substring(hashIndex + 1));
         }
      } else {
         // Other kinds are answered at once when a history page or glyph icon has them; otherwise
         // they are fetched for the requesting document.
         Object resource = this.loadResource(url, kind);
         if (resource != null) {
            source.setValue(url, resource);
         } else {
            Codec request = new Codec(source, url, kind);
            NetworkSender.getInstance().send(request);
         }
      }
   }
}
