/*
 * Holds a parsed HTML page as a layout box and manages fetching of its resources. parseHtml builds
 * an element tree and makes sure a body exists; refresh then attaches parser state and rebuilds
 * the item list before layout. requestValue queues requesters per resolved URL and asks the
 * navigator once per URL; setValue later hands images to the waiting boxes or applies text through
 * the parser and refreshes, and caches every value. Key and touch input follow href attributes,
 * either to in-page ids or out to the navigator.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class HtmlDocument extends LayoutBox {
   /**
    * Loaded by the first constructor and shared by every document; parseHtml reads it as name and
    * value pairs.
    */
   private static String[] parserProperties;
   public static int counter = 0;
   /**
    * Cache of delivered values keyed by resolved URL; requestValue reads it first.
    */
   private Hashtable basePath = new Hashtable();
   /**
    * Maps a resolved URL to the Vector of requesters still waiting for it; the entry is removed
    * when an image for that URL is delivered.
    */
   private Hashtable form = new Hashtable();
   private int layoutWidth;
   private boolean desktopMode;
   public Listener parser = new Listener(true);
   public MessageListener navigator;
   public String url;
   public String baseUrl;
   public Hashtable nodesById;
   public Hashtable anchors;
   public Element2 rootNode;
   public boolean dirty;
   public ScrollPane listener;

   public final String resolveUrl(String path) {
      return ProtoReader.resolve(this.baseUrl, path);
   }

   public final void activateNode(String id) {
      // Unknown ids are ignored; the scroll pane gets the item's bounds before the item is
      // activated.
      Item item = (Item)this.nodesById.get(id);
      if(item != null) {
         if(this.listener != null) {
            this.listener.applyItemBounds(item);
         }

         item.activate();
      }

   }

   public final boolean matchesMedia(String media) {
      if(media != null && media.trim().length() != 0) {
         media = media.toLowerCase();
         // Null or blank media always matches. Otherwise the text must contain all or screen, or
         // handheld outside desktop mode: "print" fails, and "handheld" passes only when
         // desktopMode is false.
         if(media.indexOf("all") == -1 && media.indexOf("screen") == -1 && (media.indexOf("handheld") == -1 || this.desktopMode)) {
            return false;
         }
      }

      return true;
   }

   public final int handleInput(InputEvent event, int x, int y) {
      // Subkind 1 or 2 relayouts at the touch point and then runs the code-7 key path below; a tap
      // only relayouts. Both return -2, anything else -1.
      if(event.isSubkindOneOrTwo()) {
         this.relayout(x, y, true);
         this.findChildForEvent(KeyStroke.ofCode(7));
         return -2;
      } else if(event.isTap()) {
         this.relayout(x, y, true);
         return -2;
      } else {
         return -1;
      }
   }

   public final void onMeasure(int width, int height) {
      // Integer.MAX_VALUE means no width limit, so 960 is used instead.
      if(width == Integer.MAX_VALUE) {
         width = 960;
      }

      this.layoutWidth = width;
      this.setMinWidth(this.layoutWidth);
      this.invalidateLayout();
   }

   public HtmlDocument(int width, MessageListener navigator, String baseUrl, ScrollPane listener, boolean desktopMode) {
      super((Element2)null, false);
      this.nodesById = new Hashtable();
      this.anchors = new Hashtable();
      this.dirty = true;
      this.setMinWidth(width);
      // Minimum height starts out equal to the width.
      this.setMinHeight(width);
      this.layoutWidth = width;
      this.navigator = navigator;
      this.listener = listener;
      this.desktopMode = desktopMode;
      if(baseUrl != null) {
         this.baseUrl = baseUrl;
         this.url = baseUrl;
      }

      // The parser feature list is fetched once and kept in the static field.
      if(parserProperties == null) {
         parserProperties = Listener.defaultFeatures();
      }

   }

   private void refresh() {
      synchronized(this.parser) {
         // Held under the parser lock, the same lock setValue takes when it passes text to the
         // parser.
         this.node.attachParser(this.parser, new Vector());
      }

      synchronized(this) {
         this.dirty = false;
         this.items = new Vector();
         // dirty is cleared and the item list rebuilt from the body node under the document lock
         // before layout is invalidated.
         this.parseChildren(this.node, new boolean[]{false, true});
         this.invalidateLayout();
      }
   }

   public final void draw(Canvas2 canvas, int x, int y) {
      // Nothing is drawn until the body exists and style sheets have been applied.
      if(this.node != null && this.node.appliedSheets != null) {
         // Layout waits for the first draw after invalidation. In desktop mode a page whose
         // preferred width at 960 exceeds the current width is widened: preferred 800 gives 960,
         // preferred 700 gives 760.
         if(!this.laidOut) {
            int preferred = this.getPreferredWidth(960);
            if(preferred > this.layoutWidth && this.desktopMode) {
               int newWidth;
               if(preferred > 760) {
                  newWidth = 960;
               } else {
                  newWidth = 760;
               }

               this.layoutWidth = newWidth;
            }

            this.layout(this.layoutWidth, (Listener)null, false);
            this.requestRepaint();
         }

         super.draw(canvas, x, y);
      }
   }

   public final HtmlDocument parseHtml(InputStream stream, String encoding) throws IOException {
      try {
         Element2 root = new Element2(this, "");
         Listener reader = new Listener();
         reader.setInput(stream, encoding);
         // The relaxed feature of the XmlPull parser lets it read markup that is not well-formed
         // XML.
         reader.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);

         // The list holds name and value pairs, so the loop steps by 2.
         for(int i = 0; i < parserProperties.length; i += 2) {
            reader.setProperty(parserProperties[i], parserProperties[i + 1]);
         }

         root.parse(reader);
         Element2 html;
         if((html = root.findChild("html")) == null) {
            html = new Element2(this, "html");
         }

         this.node = html.findChild("body");
         if(this.node == null) {
            // no <body>: move the top-level content into a new one
            this.node = new Element2(this, "body");
            html.appendChild(this.node);
            int index = 0;

            while(true) {
               if(index < root.getChildCount()) {
                  // Type 1 entries are read as elements and type 2 as text; an html element is
                  // skipped because it holds the new body, and other types are dropped.
                  switch(root.nodeType(index)) {
                  case 1:
                     if(root.childAt(index).tagName.equals("html")) {
                        break;
                     }

                     this.node.appendChild(root.childAt(index));
                     break;
                  case 2:
                     this.node.appendChild(root.textAt(index));
                  case 3:
                  default:
                     break;
                  }

                  ++index;
                  continue;
               }
               break;
            }
         }

         // Detaches html from the parse root.
         html.parent = null;
      } catch (NestedException e) {
         e.printStackTrace();
         throw new IOException(e.toString());
      }

      // Parser attachment and the item rebuild must come before layout at the current width.
      this.refresh();
      this.layout(super.width, (Listener)null, false);
      return this;
   }

   public final void setValue(String key, Object value) {
      // Strings go to the parser and trigger a full refresh, images complete pending requests, and
      // other values such as putData's byte arrays are only cached; every value ends up in the
      // cache.
      if(!(value instanceof String)) {
         if(value instanceof ImageWrapper) {
            Vector waiting;
            if((waiting = (Vector)this.form.get(key)) != null) {
               ImageWrapper image = (ImageWrapper)value;
               // The waiting list is removed before delivery, so later requests for this key are
               // answered from the cache.
               this.form.remove(key);

               for(int i = 0; i < waiting.size(); ++i) {
                  Object target;
                  // A LayoutBox waiter takes the image and invalidates its layout; a one-slot
                  // ImageWrapper array gets the image in slot 0 and the document repaints.
                  if(!((target = waiting.elementAt(i)) instanceof LayoutBox)) {
                     if(target instanceof ImageWrapper[]) {
                        ((ImageWrapper[])target)[0] = image;
                        this.requestRepaint();
                     }
                  } else {
                     LayoutBox box = (LayoutBox)target;
                     box.image = image;
                     box.invalidateLayout();
                  }
               }
            }
         }
      } else {
         synchronized(this.parser) {
            this.parser.setField(this, key, (String)value);
         }

         this.refresh();
      }

      this.basePath.put(key, value);
   }

   // Fetched resources arrive here: images and style sheets through setValue, other data cached.
   public final void putImage(String name, ImageWrapper image) {
      this.setValue(name, image);
   }

   public final void putStyleSheet(String name, String css) {
      this.setValue(name, css);
   }

   public final void putData(String name, byte[] data) {
      this.setValue(name, data);
   }

   public final void scrollToAnchor(String anchor) {
      this.activateNode(anchor);
   }

   public final Object requestValue(String path, int priority, Object requester) {
      // Paths are resolved against baseUrl, so the cache and waiting lists use full URLs. The
      // result is the cached value or null, and a null requester queues and fetches nothing.
      path = ProtoReader.resolve(this.baseUrl, path);
      Object cached;
      if((cached = this.basePath.get(path)) == null && requester != null) {
         Vector waiting;
         if((waiting = (Vector)this.form.get(path)) == null) {
            waiting = new Vector();
            this.form.put(path, waiting);
         }

         waiting.addElement(requester);
         // Only the first waiter for a URL sends the fetch, so three boxes asking for one image
         // cause one message.
         if(waiting.size() == 1) {
            this.navigator.onMessage(this, 1, path, priority, (byte[])null);
         }
      }

      return cached;
   }

   public final int findChildForEvent(KeyStroke key) {
      int result;
      // Children get the key first; only an unhandled -1 falls through to link handling.
      if((result = super.findChildForEvent(key)) == -1) {
         Element2 element = null;
         // Other keys look up an access key, first by the typed character and then by the digit
         // character; digit value 3 looks up '3'.
         if(key.secondTo != 7) {
            if((element = (Element2)this.anchors.get(new Character(key.getFirstChar()))) == null) {
               element = (Element2)this.anchors.get(new Character((char)('0' + key.getDigitValue())));
            }
         } else {
            Item focused;
            // Code 7 starts from the focused item: the parent element of a text run, or the node
            // of a layout box.
            if((focused = this.getFocused()) instanceof TextRun) {
               element = ((TextRun)focused).parent;
            } else if(focused instanceof LayoutBox) {
               element = ((LayoutBox)focused).node;
            }
         }

         if(element != null) {
            String href;
            // Climbs ancestors until one carries href or the root is reached.
            while((href = element.getAttribute("href")) == null && element.parent != null) {
               element = element.parent;
            }

            if(href != null) {
               // A "#id" link activates the node with that id; any other link is trimmed, resolved
               // and sent to the navigator at priority 1. Both return -2.
               if(!href.startsWith("#")) {
                  this.navigator.onMessage(this, 1, this.resolveUrl(href.trim()), 1, (byte[])null);
                  return -2;
               } else {
                  this.activateNode(href.substring(1));
                  return -2;
               }
            } else {
               return -1;
            }
         } else {
            return -1;
         }
      } else {
         return result;
      }
   }
}
