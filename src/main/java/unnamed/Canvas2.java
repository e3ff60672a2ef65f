package unnamed;

import com.google.googlenav.GoogleNav;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

final public class Canvas2 implements CommandListener, TextPainter, Persistable, GlyphRenderer, CommandHandler {
  private MapCanvas host;

  private ProgressBar progressBar;
  private TextPainter font;
  private Badge okOption, cancelOption;
  
  private ImageWrapper iconImage;
  private ImageWrapper textImage;
  private static int spacing = 10;
  
  public int scrollAnchor;
  public int scrollMode;
  public int clipWidth;
  public int qualityAlgorithm;
  public int textColor;

  public String text, versionLabel, hintText;

  public ItemList linkTitles;
  public ItemList clipImages;
  public ItemList clipLabels;

  private TextBox textBox;
  private CommandHandler listener;
  private Display display;
  private Command okCommand, cancelCommand;
  private Displayable previousDisplayable;
  private long lastTime;

  private ImageWrapper hintImage;
  private TextPainter hintFont;

  public GoogleNav app;
  public MapController navigator;

  public Rect viewRect;
  public Rect windowRect;
  // scroll viewport: content and viewport are the view and window rectangles, scrollStep the
  // percentage of the window one scroll moves
  public Rect content;
  public Rect viewport;
  public int scrollStep;

  // street-level page: its title and subtitle, the panorama label, and the points the heading
  // is taken from
  public String title, subtitle, label;
  public ItemList startPoint, viaPoint, endPoint;

  // text editor: commands arriving sooner than this after opening are ignored
  private int refreshDelay = 1000;
  public Graphics graphics;

  /**
   * Splash screen with the branding images, a progress bar and the version.
   */
  public Canvas2(MapCanvas host) {
    text = "";
    hintText = "";
    versionLabel = "";
    this.host = host;
    font = StyleFactory.createRegular(false);
    hintFont = StyleFactory.createFontStyle(1, true, 0xffaaaaaa);
    AppContext appContext = AppContext.getInstance();
    versionLabel = "v" + appContext.getVersion();
    
    try {
      iconImage = appContext.getResources().loadImage("/splash_screen_icon.png");
      textImage = appContext.getResources().loadImage("/splash_screen_text.png");
    }
    catch (IOException e) {
      throw new RuntimeException("/splash_screen_icon.png or /splash_screen_text.png");
    }
    
    int progressHeight = font.getFontHeight() / 3;
    progressBar = new ProgressBar(0, 0, 0, 0, font, font, textImage.getWidth(), progressHeight, "");
    progressBar.style = 1;
    progressBar.setColors(0xff000000, 0xff000000);
    
    Codec codec = Codec.getInstance();
    if (codec.isTestVersion()) {
      text = "TEST VERSION - DO NOT DISTRIBUTE";
    }
    if (codec.hasTitle()) {
      hintImage = codec.getTitleImage();
      String title = (hintImage != null) ? "" : codec.getTitle();
      try {
        hintText = StringUtil.format(ConfigKeys.TITLE, title);
      }
      catch (Throwable t) {
        hintText = title;
      }
    }
  }
  
  public void encode(DataOutput out) {
    try {
      out.writeUTF(app.getPlatformId());
      out.writeUTF(AppContext.getInstance().getVersion());
    } catch (Throwable t) { throw rethrow(t); }
  }

  // As a request (Persistable): the version check, sent in the background with other requests.
  public void write(DataOutput out) {
    encode(out);
  }

  public boolean read(DataInput in) {
    return decode(in);
  }

  public int getVersion() {
    return NetworkSender.VERSION_CHECK;
  }

  public boolean isDirty() {
    return false;
  }

  public boolean isReadOnly() {
    return false;
  }

  public boolean decode(DataInput in) {
    try {
    int version = in.readUnsignedByte();
    Date expiration = null;
    if (version == 2) {
      expiration = new Date(in.readLong());
    }
    if (version == 3) {
      // Simple message to be shown
      String title = in.readUTF();
      String message = in.readUTF();
      boolean accepted = in.readBoolean();
      
      Badge[] options = null;
      if (!accepted) {
        options = new Badge[] { cancelOption };
      }
      if (message.length() > 0) {
        navigator.alerts.show(title, message, true, options, this);
      }
    } else if (version != 0) {
      boolean expired = false;
      String xmlFile = in.readUTF();
      String privacyUrl = in.readUTF();
      versionLabel = in.readUTF();
      String subject = AppContext.getString(490);
      if (version == 2) {
        subject = StringUtil.format(AppContext.getString(491), expiration.toString());
        expired = (new Date().getTime() < expiration.getTime()) ? false : true;
      }
      
      Badge[] opts = null;
      if (versionLabel != null) {
        if (!expired) {
          opts = new Badge[] {okOption, cancelOption};
        } else {
          opts = new Badge[] {okOption};
        }
      }
      String hyperLink = AppContext.getString(487);
      if (versionLabel != null) {
        hyperLink = StringUtil.format(AppContext.getString(492), AppContext.getString(493));
      }
      String alertMessage = StringUtil.formatAll(AppContext.getString(486), new String[] { 
        subject, AppContext.getInstance().getVersion(), xmlFile, privacyUrl, hyperLink
      });
      navigator.alerts.show(AppContext.getResource(13), alertMessage, expired, opts, this);
    } 
    
    return true;
    } catch (Throwable t) { throw rethrow(t); }
  }

  public void paintSplash(Canvas2 canvas) {
    int windowWidth = host.getViewWidth();
    int windowHeight = host.getViewHeight();
    canvas.setGraphicsColor(0xffffffff);
    canvas.fillRect(0, 0, windowWidth, windowHeight);

    canvas.setGraphicsColor(0xff000000);
    String[] introLines = StringUtil.split(text, '\n');
    int currentY = 0;
    int lineHeight = font.getFontHeight() + 4;
    for (int i = 0; i < introLines.length; ++i) {
      canvas.drawTextAt(introLines[i], 0, currentY);
      currentY = currentY + lineHeight;
    }
    int totalHeight = iconImage.getHeight() + textImage.getHeight() + 
                      progressBar.height +
                      font.getFontHeight() + (spacing * 3);
    currentY = (windowHeight - totalHeight) / 2;
    canvas.drawImage(iconImage, (windowWidth - iconImage.getWidth()) / 2, currentY);
    currentY = currentY + iconImage.getHeight() + spacing;
    canvas.drawImage(textImage, (windowWidth - textImage.getWidth()) / 2, currentY);
    currentY = currentY + textImage.getHeight() + spacing;
    progressBar.draw(canvas, (windowWidth - progressBar.width) / 2, currentY);
    currentY = currentY + progressBar.height + spacing;
    canvas.font = hintFont;
    canvas.drawTextAt(versionLabel, (windowWidth - hintFont.stringWidth(versionLabel)) / 2, currentY);
    if (hintImage != null) {
      canvas.drawImage(hintImage, (windowWidth - hintImage.getWidth()) / 2, windowHeight - hintImage.getHeight() - spacing);
    }
    else if (!hintText.equals("")) {
      canvas.font = font;
      canvas.drawTextAt(hintText, (windowWidth - font.stringWidth(hintText)) / 2, windowHeight - font.getFontHeight() - spacing);
    }
  }

  /**
   * Draws the text twice, side by side, shifted over time so it scrolls
   * within a clip of width textColor.
   */
  public void paintScrolling(Canvas2 canvas, int x, int y) {
    long now = System.currentTimeMillis();
    if (lastTime == 0L) {
      lastTime = now + 500;
    }
    int elapsed;
    if (now >= lastTime) {
      elapsed = (int) ((now - lastTime) % qualityAlgorithm);
    } else {
      elapsed = 0;
    }
    int offset = scrollAnchor * elapsed / qualityAlgorithm;
    canvas.setGraphicsColor(clipWidth);
    int oldClipX = canvas.getClipX();
    int oldClipWidth = canvas.getClipWidth();
    canvas.setClip(x, canvas.getClipY(), textColor, canvas.getClipHeight());
    font.drawString(canvas, text, x - offset, y);
    font.drawString(canvas, text, x + scrollAnchor - offset, y);
    canvas.setClip(oldClipX, canvas.getClipY(), oldClipWidth, canvas.getClipHeight());
  }

  /**
   * Moves the window one step in the given direction, staying inside the
   * view and not going past the target.
   */
  public void scroll(int direction, Rect target) {
    if (direction == textColor) {
      int limit = (target != null) ? target.getY() : Integer.MIN_VALUE;
      int top = max3(limit, windowRect.y - windowRect.height + percentOf(windowRect.height), viewRect.y);
      if (top < windowRect.y) {
        windowRect.y = top;
      }
    } else if (direction == scrollMode) {
      int limit = (target == null) ? Integer.MAX_VALUE : target.getBottom();
      int bottom = min3(limit, windowRect.getBottom() + windowRect.height - percentOf(windowRect.height), viewRect.getBottom());
      if (bottom > windowRect.getBottom()) {
        windowRect.y = bottom - windowRect.height;
      }
    } else if (direction == scrollAnchor) {
      int limit = (target != null) ? target.getX() : Integer.MIN_VALUE;
      int left = max3(limit, windowRect.x - windowRect.width + percentOf(windowRect.width), viewRect.x);
      if (left < windowRect.x) {
        windowRect.x = left;
      }
    } else if (direction == qualityAlgorithm) {
      int limit = (target == null) ? Integer.MAX_VALUE : target.getRight();
      int right = min3(limit, windowRect.getRight() + windowRect.width - percentOf(windowRect.width), viewRect.getRight());
      if (right > windowRect.getRight()) {
        windowRect.x = right - windowRect.width;
      }
    } else {
      throw new RuntimeException("Unsupported direction: " + direction);
    }
  }

  public boolean isAtEdge(int direction) {
    if (direction == textColor) {
      return windowRect.y == viewRect.y;
    }
    if (direction == scrollMode) {
      return windowRect.getBottom() >= viewRect.getBottom();
    }
    if (direction == qualityAlgorithm) {
      return windowRect.getRight() >= viewRect.getRight();
    }
    if (direction != scrollAnchor) {
      throw new RuntimeException("Unsupported direction: " + direction);
    }
    return windowRect.x == viewRect.x;
  }

  public boolean isBeyondWindow(Rect rect, int direction) {
    if (direction == textColor) {
      return rect.getBottom() < windowRect.y;
    }
    if (direction == scrollMode) {
      return rect.getY() > windowRect.getBottom();
    }
    if (direction == scrollAnchor) {
      return rect.getRight() < windowRect.x;
    }
    if (direction == qualityAlgorithm) {
      return rect.getX() > windowRect.getRight();
    }
    throw new RuntimeException("Unsupported direction: " + direction);
  }

  public String getLabel() {
    return text;
  }

  public TextPainter getFont() {
    return font;
  }

  public void setFont(TextPainter font) {
    this.font = font;
  }

  public void setListener(CommandHandler listener) {
		this.listener = listener;
	}

  private Canvas2(TextPainter theFont) {
    font = theFont;
  }

  public Canvas2(String text) {
    this.text = text;
  }

  /**
   * Wraps the font for Japanese so strings are converted before use.
   */
  public static TextPainter wrapForLocale(TextPainter font) {
    if ("ja".equals(AppContext.getLanguage())) {
      return new Canvas2(font);
    }
    return font;
  }

  public void setText(String text) {
    this.text = text;
    if (textBox != null) {
      textBox.setString(this.text);
    }
  }

	public Canvas2(TextPainter textFont,
	                   String text,
	                   int width,
	                   int color) {
    font = textFont;
    this.text = text;
    textColor = width;
    clipWidth = color;
    qualityAlgorithm = (text.length() + "       ".length()) * 1000 / 8;
    scrollAnchor = font.stringWidth(text) + font.stringWidth("       ");
	}
	
	public final String getText() {		
		return text;
	}

	public final boolean containsChar(char c) {
		if (text.indexOf(c) < 0) return false;
    return true;
	}

  public boolean hasHint() {	  
	  if (StringUtil.isBlank(hintText)) return false;
	  return true;
	}

  private int maxLength() {
    return (clipWidth != -1) ? clipWidth : 100;
  }

  public void commandAction(Command command, Displayable displayable) {
    if (System.currentTimeMillis() > (lastTime + refreshDelay)) {
      if (command == okCommand) {
        text = StringUtil.normalize(textBox.getString());
        text = text.replace('\u2029', '\n');
      } else {
        textBox.setString(text);
      }
    display.setCurrent(previousDisplayable);
    listener.onCommand((command == cancelCommand) ? cancelOption : okOption, Canvas2.this);
    }
  }

  public void openTextBox() {
    Displayable current = display.getCurrent();
    if (current != textBox) {
      previousDisplayable = current;
    }
    lastTime = System.currentTimeMillis();
		if (textBox == null) {
	    textBox = new TextBox(versionLabel,
	                          text,
	                          maxLength(),
	                          opaqueColor());
	    textBox.addCommand(okCommand);
	    textBox.addCommand(cancelCommand);
	    textBox.setCommandListener(Canvas2.this);
	  }
    display.setCurrent(textBox);
	}

  public void setMaxLength(int maxLen) {
    if ((textBox != null) && (maxLen != clipWidth)) {
      textBox.setMaxSize((maxLen != -1) ? maxLen : 100);
    }
    clipWidth = maxLen;
  }

  private int opaqueColor() {
    return textColor & 0xfeffffff;
  }

  public void setInputMode(int constraints) {
    if (textBox != null) {
      if ((constraints & 0xffffff) != textBox.getConstraints()) {
        textBox = null;
      }
    }
    textColor = constraints;
  }

	public boolean setViewportSize(int width, int height) {
		if ((windowRect.width == width) && (windowRect.height == height)) {
      return false;
		}
		windowRect.width = width;
		windowRect.height = height;
		clampViewport();
		return true;
	}

    private void clampViewport() {
        int leftBound = viewRect.x;
        int rightBound = viewRect.getRight();
        int topBound = viewRect.y;
        int bottomBound = viewRect.getBottom();
        if (windowRect.getRight() > rightBound) {
            windowRect.x = rightBound - windowRect.width;
        }
        if (windowRect.x < leftBound) {
            windowRect.x = leftBound;
        }
        if (windowRect.getBottom() > bottomBound) {
            windowRect.y = bottomBound - windowRect.height;
        }
        if (windowRect.y < topBound) {
            windowRect.y = topBound;
        }
    }
    
public void keepRectVisible(int x, int y, int w, int h) {
	    int bottom = y + h;
	    boolean changed = false;
	    int right = x + w;
	    
	    if ((windowRect.height > h) || (windowRect.y < y) || (windowRect.getBottom() > bottom)) {
	        if (y >= windowRect.y) {
	          if (bottom > windowRect.getBottom()) {
	              changed = true;
	              windowRect.y = Math.min(y, bottom - windowRect.height);
	            }
	        } else {
	            changed = true;
	            windowRect.y = Math.max(y, bottom - windowRect.height);
	        }
	    }
	    
	    if ((windowRect.width > w) || (windowRect.x < x) || (windowRect.getRight() > right)) {
	        if (x >= windowRect.x) {
	          if (right > windowRect.getRight()) {
	              windowRect.x = Math.min(x, right - windowRect.width);
	              changed = true;
	            }
	        } else {
	            changed = true;
	            windowRect.x = Math.max(x, right - windowRect.width);
	        }
	    }
	    		
	    if (changed)
	    	clampViewport();
	}

	public boolean intersects(int x, int y, int w, int h) {
		if (y + h >= windowRect.y
				&& y <= windowRect.getBottom()
				&& x + w >= windowRect.x
				&& x <= windowRect.getRight()) {
			return true;
		}
		return false;
	}

	public boolean intersects(Rect rect) {
		return intersects(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	public void keepRectVisible(Rect rect) {
		keepRectVisible(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
	}

	public boolean canScrollDown() {
		if (viewRect.height > windowRect.height)
			return true;
		return false;
	}

	public boolean canScrollRight() {
		if (viewRect.width > windowRect.width)
			return true;
		return false;
	}

	public Canvas2(ItemList linkTitles, String hintText, String text, String versionLabel, ItemList clipImages, ItemList clipLabels) {
		this.linkTitles = linkTitles;
		this.hintText = hintText;
		this.text = text;
		this.versionLabel = versionLabel;
		this.clipImages = clipImages;
		this.clipLabels = clipLabels;
		// A street-level page of a route step (RouteStepController.buildDirectionStepString): its
		// point, its panorama (the step's label), its text and the key hints under it.
		this.startPoint = linkTitles;
		this.label = hintText;
		this.title = text;
		this.subtitle = versionLabel;
		this.viaPoint = clipImages;
		this.endPoint = clipLabels;
	}

	public static Canvas2 fromString(String documentXml) {
	    String[] segments = StringUtil.split(documentXml, '\u0004');
	    
	    ItemList parts = ItemList.parse(segments[0]);
	    
	    String currentHeading = "";
	    if (segments.length > 1) {
	    	currentHeading = segments[1];
	    }
	    String displayText = "";
	    if (segments.length > 2) {
	    	displayText = segments[2];
	    }
	    
	    String clipType = "";
	    if (segments.length > 3) {
	    	clipType = segments[3];
	    }
	    ItemList clipItems = null;
	    if (segments.length > 4) {
	    	clipItems = ItemList.parse(segments[4]);
	    }
	    
	    ItemList imageNames = null;
	    if (segments.length > 5) {
	    	imageNames = ItemList.parse(segments[5]);
	    }
	    
	    return new Canvas2(parts, currentHeading, displayText, clipType, clipItems, imageNames);      
	  }
	
	public void serialize(StringBuffer out) {
	    out.append(linkTitles.toString());
	    out.append('\u0004');
	    out.append(StringUtil.normalize(hintText));
	    out.append('\u0004');
	    out.append(StringUtil.normalize(text));
	    out.append('\u0004');
	    out.append(StringUtil.normalize(versionLabel));
	    out.append('\u0004');
	    if (clipImages != null) {
	    	out.append(clipImages.toString());
	    }
	    out.append('\u0004');
	    if (clipLabels != null) {
	    	out.append(clipLabels.toString());
	    }
	  }
	

	public void resetTime() {
		lastTime = 0;
	}

	// ---- scroll viewport ----

	public boolean canScrollVertically() {
		return canScrollDown();
	}

	public boolean canScrollHorizontally() {
		return canScrollRight();
	}

	public boolean isVisible(Rect rect) {
		return intersects(rect);
	}

	/** Part of the rectangle still lies past the window edge in that direction. */
	public boolean isReachable(Rect rect, int direction) {
		if (direction == textColor) {
			return rect.y < windowRect.y;
		}
		if (direction == scrollMode) {
			return rect.getBottom() > windowRect.getBottom();
		}
		if (direction == scrollAnchor) {
			return rect.x < windowRect.x;
		}
		return rect.getRight() > windowRect.getRight();
	}

	public void scrollTo(Rect rect) {
		keepRectVisible(rect);
	}

	public void scrollToward(int direction, Rect target) {
		scroll(direction, target);
	}

	public void setScrollPosition(int x, int y) {
		setViewportOrigin(x, y);
		clampViewport();
	}

	public void setViewportBounds(int x, int y, int width, int height) {
		windowRect.x = x;
		windowRect.y = y;
		windowRect.width = width;
		windowRect.height = height;
		clampViewport();
	}

	// ---- street-level page ----

	/** A page with a panorama label can be moved to. */
	public boolean isNavigable() {
		return !StringUtil.isEmpty(label);
	}

	public void appendTo(StringBuffer out) {
		serialize(out);
	}

	// ---- scrolling text ----

	public void paint(Canvas2 canvas, int x, int y) {
		paintScrolling(canvas, x, y);
	}

	public void drawOn(Canvas2 canvas, int x, int y) {
		paintScrolling(canvas, x, y);
	}

	public void reset() {
		resetTime();
	}

	public void resetScroll() {
		resetTime();
	}

	// ---- text editor ----

	public void show() {
		openTextBox();
	}

	public void restore() {
		openTextBox();
	}

	/** Sets the text to edit. */
	public void drawString(String value) {
		setText(value);
	}

	public void setHandler(FormInput handler) {
		setListener(handler);
	}

	public void setInputType(int constraints) {
		setInputMode(constraints);
	}

	public void setRefreshDelay(int milliseconds) {
		refreshDelay = milliseconds;
	}

	// ---- graphics ----

	/** Fonts go through the locale wrapper before use. */
	public static TextPainter cacheFont(TextPainter font) {
		return wrapForLocale(font);
	}

	public void applyFont(TextPainter font) {
		setFont(font);
	}

	public void drawString(String s, int x, int y) {
		drawTextAt(s, x, y);
	}

	public void drawText(String s, int x, int y) {
		drawTextAt(s, x, y);
	}

	// As a TextPainter (the locale wrapper) the colour and drawing are the wrapped font's.
	public void drawText(Canvas2 canvas, String s, int x, int y) {
		drawString(canvas, s, x, y);
	}

	// As a graphics the colour is the graphics' own: the current font's colour stays its own.
	public void setColor(int color) {
		if (graphics != null) {
			graphics.setColor(color);
		} else {
			font.setColor(color);
		}
	}

	public int getColor() {
		return graphics != null ? graphics.getColor() : font.getColor();
	}

	public void drawStringRange(String s, int offset, int length, int x, int y) {
		drawSubstring(s, offset, length, x, y);
	}

	public void clipTo(int x, int y, int width, int height) {
		clipRect(x, y, width, height);
	}

	public void restoreClip(int x, int y, int width, int height) {
		setClip(x, y, width, height);
	}

	/** The top of the clip. */
	public int contentX() {
		return getClipY();
	}

	public int getPaintColor() {
		return getGraphicsColor();
	}

	public void setPaintColor(int color) {
		setGraphicsColor(color);
	}

	// Splash painter of MapCanvas: render paints it, invalidate moves the progress on, showError
	// puts the failure on it.
	public void render(Canvas2 canvas) {
		paintSplash(canvas);
	}

	public void invalidate() {
		advanceProgress();
	}

	public void showError(Exception e) {
		setErrorMessage(e);
		host.repaint();
	}

	public int getBaseline() {
		return font.getBaseline();
	}

	/**
	 * Advances the splash screen progress bar by one of ten steps.
	 */
	public void advanceProgress() {
		qualityAlgorithm++;
		progressBar.setProgress(100 * qualityAlgorithm / 10);
		host.repaint();
	}

        public void setViewportOrigin(int x, int y) {
            windowRect.x = x;
            windowRect.y = y;
        }

        public void setContentBounds(int x, int y, int width, int height) {
            viewRect.x = x;
            viewRect.y = y;
            viewRect.width = width;
            viewRect.height = height;
            clampViewport();
        }

    public Canvas2(int textColor, int scrollAnchor, int scrollMode, int clipWidth, int qualityAlgorithm, int ignored) {
        if ((qualityAlgorithm != 0) && (qualityAlgorithm != 1)) {
        	throw new IllegalArgumentException("qualityAlgorithm = " + qualityAlgorithm);
        }
        this.textColor = textColor;
        this.scrollAnchor = scrollAnchor;
        this.scrollMode = scrollMode;
        this.clipWidth = clipWidth;
        this.qualityAlgorithm = qualityAlgorithm;
    }

    public Canvas2(int textColor, int scrollMode, int scrollAnchor, int qualityAlgorithm) {
        this.viewRect = this.content = new Rect();
        this.windowRect = this.viewport = new Rect();
        this.scrollStep = 25;
        this.textColor = textColor;
        this.scrollMode = scrollMode;
        this.scrollAnchor = scrollAnchor;
        this.qualityAlgorithm = qualityAlgorithm;
    }

    public void setErrorMessage(Exception e) {
		text = "Error: \n";
		text += e.getMessage();
		text += "\n";
		text += "Exception: \n";
		text += e.getClass().toString();
		text += "\n";
		text += "Init Stage: " + qualityAlgorithm;
	}

  public Canvas2(Graphics graphics) {
    this.graphics = graphics;
    this.font = TextFont.wrap(graphics);
  }

  /**
   * Text editor shown in a TextBox with ok and cancel commands.
   */
  public Canvas2(Display display, CommandHandler handler, String title, Badge okOption, Badge cancelOption) {
    text = "";
    this.display = display;
    this.listener = handler;
    versionLabel = title;
    this.okOption = okOption;
    this.cancelOption = cancelOption;
    clipWidth = 100;

    okCommand = new Command(okOption.text, Command.OK, okOption.priority);
    cancelCommand = new Command(cancelOption.text, Command.CANCEL, cancelOption.priority);
  }

  public void onCommand(Badge option, Object source) {
    if (option.equals(okOption)) {
      try {
        app.openUrl(versionLabel);
        Thread.yield();
        navigator.resume();
      } catch (IOException e) {
        navigator.alerts.show(AppContext.getResource(8), AppContext.getString(489), true, null, this);
      }
    } else if (option.equals(cancelOption)) {
      navigator.pause();
    } else {
      navigator.resume();
    }
  }

  public Canvas2(GoogleNav app, MapController navigator) {
    this.app = app;
    this.navigator = navigator;
    okOption = Badge.create(AppContext.getString(493), Badge.okType, 1);
    cancelOption = Badge.create(AppContext.getString(40), Badge.cancelType, 2);
  }

  public void drawImage(ImageWrapper wrapper, int x, int y) {
    Image image = wrapper.image;
    if (image != null) {
      graphics.drawImage(image, x, y, 20);
    }
  }

  public boolean drawRegion(ImageWrapper image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
    return RegionRenderer.drawRegion(image, this, srcX, srcY, width, height, transform, destX, destY, anchor);
  }

  public void translate(int xdelta, int ydelta) {
    graphics.translate(xdelta, ydelta);
  }

  public void fillRect(int x, int y, int width, int height) {
    graphics.fillRect(x, y, width, height);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }

  public void drawRect(int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }

  public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    graphics.drawLine(x1, y1, x2, y2);
    graphics.drawLine(x1, y1, x3, y3);
    graphics.drawLine(x3, y3, x2, y2);
  }

  public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
    graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
  }

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }

  public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  /**
   * Intersects the current clip with the given rectangle.
   */
  public void clipRect(int x, int y, int width, int height) {
    int clipX = getClipX();
    int clipY = getClipY();
    int clipRight = clipX + getClipWidth();
    int clipBottom = clipY + getClipHeight();
    int left = Math.max(clipX, x);
    int top = Math.max(clipY, y);
    int newWidth = Math.min(clipRight, x + width) - left;
    int newHeight = Math.min(clipBottom, y + height) - top;
    graphics.clipRect(left, top, Math.max(newWidth, 0), Math.max(newHeight, 0));
  }

  public int getGraphicsColor() {
    return graphics.getColor();
  }

  public void setGraphicsColor(int color) {
    graphics.setColor(color);
  }

  public boolean applyColor(int color) {
    setGraphicsColor(color);
    return false;
  }

  public void setClip(int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }

  public int getClipX() {
    return graphics.getClipX();
  }

  public int getClipY() {
    return  graphics.getClipY();
  }

  public int getClipWidth() {
    return graphics.getClipWidth();
  }

  public int getClipHeight() {
    return graphics.getClipHeight();
  }

  public void drawSubstring(Canvas2 canvas, String s, int offset, int length, int x, int y) {
    drawString(canvas, s.substring(offset, offset + length), x, y);
  }

  public void drawSubstring(String s, int offset, int length, int x, int y) {
    font.drawSubstring(this, s, offset, length, x, y);
  }

  public void drawString(Canvas2 canvas, String s, int x, int y) {
    font.drawString(canvas, TextShaper.shape(s), x, y);
  }

  public void drawTextAt(String s, int x, int y) {
    font.drawString(this, s, x, y);
  }

  public int stringWidth(String s) {
    return font.stringWidth(TextShaper.shape(s));
  }

  public int substringWidth(String s, int offset, int length) {
    return font.stringWidth(TextShaper.shape(s.substring(offset, offset + length)));
  }

  public int charWidth(char c) {
    String s = String.valueOf(c);
    return font.stringWidth(TextShaper.shape(s));
  }

  public int getAscent() {
    return font.getAscent();
  }

  public int getDescent() {
    return font.getDescent();
  }

  public int getFontHeight() {
    return font.getFontHeight();
  }

  public int getLineSpacing() {
    return 4;
  }

  public boolean isBold() {
    return false;
  }

  public boolean isItalic() {
    return false;
  }

  public final int getLeftBearing(char c) {
    return 0;
  }

  public final int getRightBearing(char c) {
    return 0;
  }

  public final boolean drawGlyph(char c, Canvas2 canvas, int x, int y) {
    return containsChar(c);
  }

  public void scroll(int direction) {
    scroll(direction, null);
  }

  public void setStyle(int style) {
    font.setStyle(style);
  }

  private int percentOf(int value) {
    return value * scrollStep / 100;
  }

  private static int max3(int a, int b, int c) {
    return Math.max(a, Math.max(b, c));
  }

  private static int min3(int a, int b, int c) {
    return Math.min(a, Math.min(b, c));
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }

  // Glyph source names (GlyphRenderer): the characters of the shown text, in the current font.
  public final boolean hasGlyph(char c) {
    return containsChar(c);
  }

  public final int getGlyphWidth(char c) {
    return charWidth(c);
  }

  public final int getGlyphHeight(char c) {
    return getFontHeight();
  }

  public final String getKey() {
    return getText();
  }

  public int getHeight() {
    return getFontHeight();
  }

  public int getLineHeight() {
    return getFontHeight();
  }
}
