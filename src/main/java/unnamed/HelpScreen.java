/*
 * Shows help pages read from a binary help file and, in terms mode, a terms page fetched over the
 * network with accept and decline entries. rebuildPage makes a new frame and a placeholder page,
 * then asks for data: fetchHelpData reads a cached copy or submits a NetworkSender request, and
 * requestTerms submits the terms request. onDataReceived stores, caches and parses what arrives.
 * parsePage turns the help file into a home page of link items plus one ScrollPane per heading,
 * keyed by heading text in pageTable. handleEvent maps keys and chosen items to page switches and
 * integer codes, and leaves terms outcomes in pendingResult for takePendingResult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HelpScreen extends AbstractScreen implements ByteSink, HistoryBounded {

  /**
   * True while a help-file request is in flight; fetchHelpData starts no second one, and
   * trimHistory keeps data while it is set.
   */
  private volatile boolean loading = false;
  /**
   * Raw help-file bytes, null until read from the cache or received; parsePage reads them, and
   * trimHistory drops them so the next entry reads the cache again.
   */
  private volatile  byte[] data;
  /**
   * Text of the home page's header item; choosing it ends help with code 1.
   */
  private static final String emptyKey = AppContext.lookup(0);
  /**
   * Text of the last home item; choosing it opens an external page through manager.
   */
  private static final String backKey = AppContext.lookup(228);
  private final Persistable2 settings;
  // The shared screen resources: the help pages' frame and the glyphs of their text.
  private final CharFormatter display = resources;
  private final TextPainter headingStyle;
  private final TextPainter bodyStyle;
  private final TextPainter linkStyle;
  private ScrollPane homePage;
  private ScrollPane currentPage;
  private ScrollPane topicPage;
  private ScrollPane indexPage;
  /**
   * Page key to show once the data has been parsed, set by showPage while data is null or by
   * onLayout before a rebuild; parsePage consumes it.
   */
  private String pendingTarget;
  /**
   * While true, the back key returns 2 instead of switching to the home page.
   */
  private boolean pendingReplace;
  /**
   * TRUE for accepted terms, FALSE for declined, null for no outcome yet.
   */
  private Boolean pendingResult = null;
  /**
   * True while the terms request is in flight; it blocks accepting and a second request.
   */
  private boolean termsRequested = false;
  private FramedBox view;
  private ScrollPane termsPage;
  private ScrollPane contactPage;
  private ScrollPane aboutPage;
  private ScrollPane introPage = null;
  private Item noticeItem;
  /**
   * Maps each heading's text to its page; the home item with the same text leads there.
   */
  private Hashtable pageTable;
  /**
   * Text of the 'E' heading; an item with this text closes that page's content with code 16 when
   * chosen anywhere but on the home page.
   */
  private String lastTitle = null;
  /**
   * Text of the 'p' heading; choosing an item with this text opens an external page, so its
   * pageTable entry is never shown from the home list.
   */
  private String subtitleKey = null;
  private boolean navigatedByUser;
  /**
   * Tags wrapped in commas, so that a ",X," substring test matches whole tags only: tags "A,B"
   * become ",A,B,", and ",B," is found while ",A,B" is not used.
   */
  private String tagList;
  public boolean acceptingTerms;

  /**
   * The app version is part of the cache name, so a cached file from another version is never
   * read.
   */
  private static String helpFileName() {
    return new StringBuffer().append("help12.dat_").append(AppContext.getVersion()).toString();
  }

  private static int getLineCount(ScrollPane page) {
    return page.getScrollableWidth();
  }

  public final void paint(Canvas2 g) {
    view.paintIfVisible(g, 0, 0);
  }

  public final boolean tickFrame(boolean forced) {
    return advanceTimer(view);
  }

  /**
   * Clears the outcome as it returns it, so each accept or decline is delivered once.
   */
  public final Boolean takePendingResult() {
    Boolean result = pendingResult;
    pendingResult = null;
    return result;
  }

  /**
   * Items are marked focused and later identified in handleEvent by their text through getName;
   * the item is returned so that noticeItem can be detached again.
   */
  private Item addTextItem(ScrollPane target, String texts, TextPainter style) {
    Item item = new WrappedLabel(4, 0, getLineCount(target), TruncatedLabel.getLineHeight(style), 0, style, texts, false, display.helpGlyphs);
    item.focused = true;
    target.addItem(item);
    return item;
  }

  private ScrollPane createHomePage() {
    ScrollPane page = CharFormatter.createContainer(view);
    Base64.addText(page, AppContext.lookup(190), linkStyle);
    return page;
  }

  /**
   * Drops the page's last line, which is the one addTitle placed on a placeholder page, and adds
   * another text line in its place; used when a download gives no content.
   */
  private void addBackLink(ScrollPane page) {
    trimLastLine(page);
    Base64.addText(page, AppContext.lookup(192), bodyStyle);
  }

  /**
   * rebuildPage makes this the last line of each placeholder page, so trimLastLine can remove it
   * once the content arrives.
   */
  private void addTitle(ScrollPane page) {
    Base64.addText(page, AppContext.lookup(498), bodyStyle);
  }

  private void addHeader(ScrollPane page) {
    addTextItem(page, emptyKey, bodyStyle);
  }

  public final synchronized void onExit() {
    pageTable = null;
    termsPage = null;
    currentPage = null;
    homePage = null;
    view = null;
  }

  public final void enableTerms() {
    acceptingTerms = true;
  }

  private static String getEnableLabel() {
    if (!isLocationOptedOut()) {
      return AppContext.lookup(88);
    } else {
      return AppContext.lookup(65);
    }
  }

  /**
   * Does nothing on an empty page.
   */
  private static void trimLastLine(ScrollPane page) {
    int count = page.childCount();
    if (count > 0) {
      page.removeChildAt(count - 1);
    }

  }

  /**
   * With data present, an unknown target is ignored; without it the target waits in pendingTarget
   * and parsePage calls this method again.
   */
  public final synchronized void showPage(String target, boolean replace) {
    navigatedByUser = false;
    EventLog.appendEvent((short) 6, "", target);
    pendingReplace = replace;
    if (data != null) {
      ScrollPane page = (ScrollPane) pageTable.get(target);
      if (page != null) {
        switchPage(page);
      }

    } else {
      pendingTarget = target;
    }
  }

  /**
   * Logs "i" when a help download is still in flight, else "a".
   */
  public final synchronized void onEnter() {
    rebuildPage();
    String code;
    if (!loading) {
      code = "a";
    } else {
      code = "i";
    }

    EventLog.logEvent((short) 6, code);
  }

  public final synchronized void trimHistory() {
    if (!loading) {
      data = null;
    }

  }

  /**
   * The user counts as opted out while no "EnableMyLocation" record is stored.
   */
  public static boolean isLocationOptedOut() {
    if (AppContext.getContext().getFileStore().readBytes("EnableMyLocation") == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * False only when the settings are not configured and the user is opted out.
   */
  private boolean isSupported() {
    if (!settings.isConfigured() && isLocationOptedOut()) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * False when a child other than the page itself has focus and the page reports it can place that
   * child; true otherwise, also when nothing has focus.
   */
  private boolean isNavigable() {
    Item focused = currentPage.getCurrentOrNull();
    if (focused != null && focused != currentPage && currentPage.canPlace(focused)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Code -3 means an item was activated; it is replayed as a key stroke of code 7 through
   * handleEvent, and every other result gives 3.
   */
  public final int handleInput(InputEvent event) {
    switch (view.findItemAtEvent(event)) {
      case -3:
        return handleEvent(KeyStroke.ofCode(7));
      default:
        return 3;
    }
  }

  /**
   * Null means no secondary command: for example, on a parsed home page while online.
   */
  public final Badge getSecondaryKind() {
    if (acceptingTerms) {
      if (!termsRequested) {
        if (isNavigable()) {
          return FontCatalog.acceptCommand;
        }

        if (!AppContext.isOnline()) {
          return FontCatalog.openCommand;
        }
      }
    } else if (currentPage != homePage) {
      if (!isNavigable() && !AppContext.isOnline()) {
        return FontCatalog.openCommand;
      }
    } else {
      if (data == null) {
        return FontCatalog.okCommand;
      }

      if (!AppContext.isOnline()) {
        return FontCatalog.openCommand;
      }
    }

    return null;
  }

  public final Badge getPrimaryKind() {
    if (acceptingTerms && currentPage == termsPage) {
      return FontCatalog.declineCommand;
    } else if (currentPage == homePage) {
      return FontCatalog.cancelCommand;
    } else {
      return FontCatalog.backCommand;
    }
  }

  /**
   * The placeholder terms page has two lines (heading and title), so fewer than 3 children means
   * the terms are not loaded yet; after loading it holds the heading, the document and two items,
   * so it is not asked for again. In terms mode the help file is fetched alongside.
   */
  private void requestTerms() {
    if (currentPage == termsPage && termsPage.childCount() < 3 && !termsRequested) {
      termsRequested = true;
      NetworkSender.getInstance().submit(new Codec("http://www.maps.example/terms.html?ver=3", this));
      if (acceptingTerms) {
        fetchHelpData();
      }
    }

  }

  /**
   * A cached file is parsed at once; otherwise the request's answer comes back through
   * onDataReceived.
   */
  private void fetchHelpData() {
    if (!loading) {
      data = AppContext.getContext().getFileStore().readFile(helpFileName());
      if (data == null) {
        loading = true;
        NetworkSender.getInstance().submit(new Codec("help12.dat", this));
      } else {
        parsePage();
      }
    }
  }

  /**
   * Each call makes a new view, so every page is recreated inside it; pendingReplace is reset
   * here, which is why onLayout restores it.
   */
  private synchronized void rebuildPage() {
    view = display.createLayout(false, false);
    pendingReplace = false;
    if (!acceptingTerms) {
      if (data != null) {
        parsePage();
      } else {
        homePage = createHomePage();
        addHeader(homePage);
        addTitle(homePage);
        switchPage(homePage);
        fetchHelpData();
      }
    } else {
      termsPage = CharFormatter.createContainer(view);
      Base64.addText(termsPage, AppContext.lookup(438), headingStyle);
      addTitle(termsPage);
      switchPage(termsPage);
      requestTerms();
    }

  }

  /**
   * Rebuilds for a new layout while keeping the place: it stores the focused home index and the
   * key of the current page, then restores both after the rebuild.
   */
  public final void onLayout() {
    int focusedIndex = -1;
    boolean replace = pendingReplace;
    search:
    {
      if (homePage != null) {
        focusedIndex = homePage.indexOf(homePage.getFocusedItem());
        if (pageTable != null) {
          // pageTable maps text to page, so the key of the current page is found by scanning; with
          // no match (for example on the home page) the block is left and pendingTarget stays as
          // it was.
          Enumeration keys = pageTable.keys();

          String key;
          do {
            if (!keys.hasMoreElements()) {
              break search;
            }

            key = (String) keys.nextElement();
          } while (pageTable.get(key) != currentPage);

          pendingTarget = key;
        }
      }
    }

    // When data is present the rebuild reparses, and parsePage shows pendingTarget.
    rebuildPage();
    pendingReplace = replace;
    requestTerms();
    if (focusedIndex != -1) {
      homePage.selectItem(homePage.itemAt(focusedIndex));
    }

  }

  /**
   * A null tag list becomes ",,", which matches no tag.
   */
  public HelpScreen(NavigationController controller, String tags, Persistable2 settings) {
    super(controller, null);
    this.settings = settings;
    if (tags == null) {
      tags = "";
    }

    tagList = new StringBuffer().append(",").append(tags).append(",").toString();
    Registry.register(this);
    linkStyle = StyleFactory.createBoldLarge();
    headingStyle = StyleFactory.createLargeRegular();
    bodyStyle = StyleFactory.createRegular(false);
  }

  /**
   * On the intro page the notice is replaced by a new item holding text 320, followed by
   * CharFormatter's note on a new line when that note is not blank.
   */
  private void switchPage(ScrollPane target) {
    if (introPage == target) {
      // The notice is added on automatic arrival at the intro page (in place of the one added
      // before) and removed when the user navigated there.
      if (CharFormatter.hasNote() && !navigatedByUser) {
        String notice = AppContext.lookup(320);
        String note = CharFormatter.getNote();
        if (!StringUtil.isBlank(note)) {
          notice = new StringBuffer().append(notice).append("\n").append(note).toString();
        }

        introPage.detach(noticeItem);
        noticeItem = addTextItem(introPage, notice, bodyStyle);
      } else {
        introPage.detach(noticeItem);
      }
    }

    currentPage = target;
    view.setChild(currentPage);
  }

  /**
   * Everything after the first '/' is compared, so "dir/help12.dat" and "help12.dat" are both the
   * help file, while the terms address fails that test and is matched in full.
   */
  public final synchronized void onDataReceived(String name, byte[] content) {
    if (!"help12.dat".equals(name.substring(name.indexOf("/") + 1))) {
      if ("http://www.maps.example/terms.html?ver=3".equals(name)) {
        ScrollPane terms = termsPage;
        // With no content the placeholder line is replaced by addBackLink; otherwise the HTML is
        // laid out to the page's width and takes the placeholder's place.
        if (active && terms != null) {
          if (content == null) {
            addBackLink(terms);
          } else {
            try {
              HtmlDocument document = new HtmlDocument(getLineCount(terms), null, "http://www.maps.example/terms.html?ver=3", terms, false);
              document.parseHtml(new ByteArrayInputStream(content), "UTF-8");
              HtmlDocument parsed = document;
              trimLastLine(terms);
              terms.addItem(parsed);
            } catch (IOException ex) {
              EventLog.recordError("UI-Help2", ex);
            }
          }
        }

        // The accept and decline items are added even when the download failed, and item 2 is
        // selected.
        if (termsPage != null) {
          ScrollPane termsCopy = termsPage;
          if (acceptingTerms) {
            addTextItem(termsCopy, AppContext.lookup(50), bodyStyle);
            addTextItem(termsCopy, AppContext.lookup(1), bodyStyle);
            termsCopy.selectAt(2);
          }
        }

        termsRequested = false;
        EventLog.appendEvent((short) 6, "l", "t1");
      }
    } else {
      // The bytes are cached under the versioned name; they are parsed now only when no terms page
      // exists, otherwise parsePage uses them later.
      data = content;
      AppContext.getContext().getFileStore().appendFile(data, helpFileName());
      if (active && termsPage == null) {
        if (content != null) {
          parsePage();
        } else {
          addBackLink(homePage);
        }
      }

      loading = false;
      EventLog.appendEvent((short) 6, "l", "h");
    }

  }

  /**
   * Key codes 8 and 5 in secondTo act as back: selection returns to the first item, terms mode
   * declines, and other pages go home unless pendingReplace is set or the home page is already
   * shown (code 2).
   */
  public final synchronized int handleEvent(KeyStroke keyStroke) {
    if (keyStroke.secondTo != 8 && keyStroke.secondTo != 5) {
      // Accepting by key needs the same conditions that make getSecondaryKind offer accept.
      if (acceptingTerms && keyStroke.secondFrom == 6 && isNavigable()) {
        if (!termsRequested) {
          pendingResult = new Boolean(true);
          acceptingTerms = false;
          return 1;
        }
      } else {
        // These four pages pass keys through and report fixed codes 6, 7, 8 and 10 for the caller.
        if (currentPage == topicPage) {
          currentPage.getKeyIndex(keyStroke);
          return 6;
        }

        if (currentPage == contactPage) {
          currentPage.getKeyIndex(keyStroke);
          return 7;
        }

        if (currentPage == aboutPage) {
          currentPage.getKeyIndex(keyStroke);
          return 8;
        }

        if (currentPage == indexPage) {
          currentPage.getKeyIndex(keyStroke);
          return 10;
        }

        switch (currentPage.getKeyIndex(keyStroke)) {
          case -3:
            String label = ((WrappedLabel) currentPage.getCurrentOrNull()).getName();
            Item selected = Base64.focusedItem(currentPage);
            // The header line (emptyKey) ends help with no result: NavigationController.processTasks
            // then opens the version and network page.
            if (!label.equals(emptyKey)) {
              EventLog.appendEvent((short) 6, "", label);
              if (acceptingTerms && label.equals(AppContext.lookup(1))) {
                pendingResult = new Boolean(true);
                acceptingTerms = false;
                return 1;
              }

              if (acceptingTerms && label.equals(AppContext.lookup(50))) {
                pendingResult = new Boolean(false);
                return 1;
              }

              if (label.equals(lastTitle) && currentPage != homePage) {
                return 16;
              }

              // Toggles the stored opt-out record, clears storage and returns 13.
              if (label.equals(getEnableLabel())) {
                FileStore store = AppContext.getContext().getFileStore();
                store.writeFile("EnableMyLocation", isLocationOptedOut() ? new byte[]{1} : null);
                EventLog.logEvent((short) 50, isLocationOptedOut() ? "i" : "o");
                store.clearStorage();
                return 13;
              }

              if (!label.equals(subtitleKey)) {
                if (!label.equals(backKey)) {
                  // Choosing the notice item gives 15; any other label must be a pageTable key, or
                  // a RuntimeException is thrown.
                  if (noticeItem != selected) {
                    navigatedByUser = true;
                    ScrollPane page = (ScrollPane) pageTable.get(label);
                    if (page == null) {
                      throw new RuntimeException(new StringBuffer().append("Unknown page: ").append(label).toString());
                    }

                    switchPage(page);
                    requestTerms();
                    return 3;
                  }

                  return 15;
                }

                // With no manager nothing opens, but 3 is still returned.
                if (manager != null) {
                  manager.openUrl("http://m.maps.example/legalnotices");
                }
              } else if (manager != null) {
                manager.openUrl("http://www.maps.example/privacy.html");
              }
              return 3;
            }

            return 1;
        }
      }

      return 3;
    } else {
      currentPage.selectItem(currentPage.itemAt(0));
      if (!acceptingTerms) {
        if (currentPage != homePage && !pendingReplace) {
          switchPage(homePage);
          return 3;
        } else {
          return 2;
        }
      } else {
        pendingResult = new Boolean(false);
        return 1;
      }
    }
  }

  /**
   * Does nothing while inactive. The file is an unsigned short count followed by that many
   * records, each a char kind and a UTF string. The kinds in "HELZptS" are headings that start a
   * new page; '?' and '!' carry a tag that decides on the next record; all other kinds are body
   * lines on the current page.
   */
  private void parsePage() {
    if (active) {
      byte[] data = this.data;
      int inTextRun = 0;
      ScrollPane home = createHomePage();
      pageTable = new Hashtable();
      DataInput input = new DataInputStream(new ByteArrayInputStream(data));
      boolean includeFlag = false;
      ScrollPane enablePage = null;
      ScrollPane titlePage = null;
      // Makes GPS a listed tag when isSupported, so '?' records for GPS keep their entry.
      if (isSupported() && tagList.indexOf("GPS") == -1) {
        tagList = new StringBuffer().append(tagList).append(",GPS,").toString();
      }

      try {
        int count = input.readUnsignedShort();
        boolean wasTextLine = false;
        ScrollPane current = home;

        for (int index = 0; index < count; ++index) {
          char kind = input.readChar();
          String text = input.readUTF();
          boolean isHeading = "HELZptS".indexOf(kind) >= 0;
          // While includeFlag is set the record is dropped; a dropped heading also sets inTextRun,
          // which drops its body lines until the next heading. For example, '!' "GPS" with GPS
          // listed gives true, so the next heading and its lines are left out.
          if (includeFlag) {
            includeFlag = false;
            inTextRun |= isHeading ? 1 : 0;
          } else if (kind != 63 && kind != 33) {
            if (inTextRun == 0 || isHeading) {
              inTextRun = 0;
              if (isHeading) {
                // The header is placed on the home page before the first heading's link only,
                // after any body lines that came first.
                if (current == home) {
                  addHeader(home);
                }

                current = CharFormatter.createContainer(view);

                // A repeated heading text replaces the earlier page in pageTable.
                pageTable.put(text, current);
                addTextItem(home, text, bodyStyle);
                // The kinds are 'E' (title page), 'L' (enable page), 'S' (intro page), 'p'
                // (subtitle), 't' (terms page, unless accepting terms), 'Z' (topic page); other
                // headings are matched against texts 196, 341 and 103.
                if (kind != 69) {
                  if (kind != 76) {
                    if (kind != 83) {
                      if (kind != 112) {
                        if (kind == 116 && !acceptingTerms) {
                          termsPage = current;
                        } else if (kind != 90) {
                          if (text.equals(AppContext.lookup(196))) {
                            contactPage = current;
                          } else if (text.equals(AppContext.lookup(341))) {
                            aboutPage = current;
                          } else if (text.equals(AppContext.lookup(103))) {
                            indexPage = current;
                          }
                        } else {
                          topicPage = current;
                        }
                      } else {
                        subtitleKey = text;
                      }
                    } else {
                      introPage = current;
                    }
                  } else {
                    enablePage = current;
                  }
                } else {
                  titlePage = current;
                  lastTitle = text;
                }
              }

              // A 'P' line right after another body line gets a blank line before it; an 'I' line
              // is indented by five spaces.
              if (kind == 80 && wasTextLine) {
                Base64.addText(current, " ", bodyStyle);
              } else if (kind == 73) {
                text = new StringBuffer().append("     ").append(text).toString();
              }
              TextPainter textPainter;
              if (!isHeading) {
                textPainter = bodyStyle;
              } else {
                textPainter = headingStyle;
              }

              Base64.addText(current, text, textPainter);
              wasTextLine = !isHeading;
            }
          } else {
            boolean tagListed = tagList.indexOf(new StringBuffer().append(',').append(text).append(',').toString()) >= 0;
            boolean isQuestion = kind == 63;
            // '?' keeps the next entry only when the tag is listed, '!' only when it is not
            includeFlag = isQuestion ^ tagListed;
          }
        }

        // The title page ends with a link carrying its own heading text, and the enable page ends
        // with the current toggle label.
        addTextItem(home, backKey, bodyStyle);
        if (titlePage != null) {
          Base64.addText(titlePage, " ", bodyStyle);
          addTextItem(titlePage, lastTitle, bodyStyle);
        }

        if (enablePage != null && isSupported()) {
          Base64.addText(enablePage, " ", bodyStyle);
          addTextItem(enablePage, getEnableLabel(), bodyStyle);
        }
      } catch (IOException ex) {
        EventLog.recordError("UI-Help1", ex);
      }

      // In terms mode with no pending target the terms page stays shown.
      homePage = home;
      if (pendingTarget == null) {
        if (!acceptingTerms) {
          switchPage(home);
        }
      } else {
        showPage(pendingTarget, pendingReplace);
        pendingTarget = null;
      }

    }
  }
}
