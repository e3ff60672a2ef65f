package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The street-level panorama view of GameScreen. It loads a panorama (by point or by id) with a
 * ServerMessage, then its image tiles at the zoom level that fits the view, and turns the
 * visible part of the 360 degree image into the frame GameScreen draws (setIcon). Angles are
 * 16-bit (65536 = 360 degrees, 0 = north, clockwise); a view width is a quarter turn (16384).
 * Moving follows the panorama's links (navigate); RouteNavigator moves along route steps
 * instead by giving the panorama ids of its pages (getAdjacentId).
 * Also the image helpers scale and subImage.
 */
public class ImageOps implements PageListener {
    /** A view width in angle units: a quarter turn. */
    private static final int VIEW_ANGLE = 16384;
    /** Turn while a left or right key is held, in angle units per second. */
    private static final int TURN_SPEED = 16384;
    /** A link counts as straight ahead (or behind) within this angle. */
    private static final int AHEAD = 8192;
    /** Sines of 0 to 90 degrees in 16 steps, times 1024. */
    private static final int[] SINES = {
        0, 100, 200, 297, 392, 483, 569, 650, 724, 792, 851, 903, 946, 980, 1004, 1019, 1024
    };

    /** Guards the panorama, its tiles and the frame against the network thread. */
    public final Object lock = new Object();
    /** The screen the view belongs to; null once closed. */
    public GameScreen screen;
    /** Where messages for the user go. */
    public GameScreen messageView;

    // size of the view in the framed layout and on the whole screen (compact layout)
    public int viewWidth;
    public int viewHeight;
    public int compactWidth;
    public int compactHeight;
    /** The view fills the screen (the compact layout) instead of the framed box. */
    public boolean compactLayout;
    /** Only the title, no subtitle, fits over the view. */
    public boolean titleOnly;
    /** After running out of memory the view may fall back to the smaller layout. */
    public boolean allowsRetry;
    /** Heading the view takes when the next panorama arrives; -1 keeps the current one. */
    public int bearing = -1;
    /** The heading of the view, as GameScreen and the map show it. */
    public int currentHeading;
    /** Id of the panorama shown and the heading it was opened with (the report form sends them). */
    public String panoramaId;
    public int openedHeading;

    private final FlagState options;
    private final TextPainter font = StyleFactory.createRegular(false);

    // the panorama shown
    private ItemList point;
    private String title;
    private String region;
    private String copyright;
    private int imageWidth;
    private int imageHeight;
    private int tileWidth;
    private int tileHeight;
    private int levels;
    private int panoYaw;
    private int[] linkYaws;
    private String[] linkIds;
    private boolean hasPanorama;

    // the tiles of the panorama at zoom level tileZoom: raw bytes and their scaled images
    private int tileZoom = -1;
    private int tileColumns;
    private int tileRows;
    private int firstTileRow;
    private int lastTileRow;
    private int stripWidth;
    private Hashtable tileBytes = new Hashtable();
    private Hashtable tileImages = new Hashtable();

    // requests in flight: the panorama and its tiles
    private ServerMessage panoramaRequest;
    private ServerMessage tileRequest;
    private int[] requestedTiles;
    private boolean moving;
    private boolean movingForward;

    // the frame handed to the screen
    private ImageWrapper frame;
    private int yaw;
    private int turnDirection;
    private long turnStart;
    private int turnStartYaw;
    private boolean closed;

    /**
     * A view for screen; kind tells the views apart in the log (100 a single panorama, 130 the
     * pages of a route).
     */
    public ImageOps(GameScreen screen, int kind) {
        this.screen = screen;
        this.messageView = screen;
        this.options = FlagState.getInstance();
        screen.panoramaId = "";
        Codec.recordKind(kind);
    }

    // ---- opening

    /** Opens the panorama nearest to point, looking towards heading. */
    public void setList(ItemList point, int heading) {
        synchronized (lock) {
            // Masked to 16 bits, so a heading is never negative and cannot be mistaken for -1
            // (keep): -16384 becomes 49152.
            bearing = heading & 0xffff;
            sendMessage(new ServerMessage(this, point));
        }
    }

    /** Opens the panorama with the id, found at point. */
    public void setListWithTitle(String id, ItemList point) {
        synchronized (lock) {
            this.point = point;
            sendMessage(new ServerMessage(this, id));
        }
    }

    /**
     * Sends a request for a panorama and its data; the tiles follow once the data has arrived.
     * A later request replaces this one.
     */
    public void sendMessage(ServerMessage request) {
        synchronized (lock) {
            // The new request replaces both the panorama and tile requests. Replies to the old
            // ones then fail the identity checks in onRequestDone and are dropped.
            request.resetChildren();
            panoramaRequest = request;
            tileRequest = null;
            request.sendPending();
        }
    }

    // ---- replies

    public void onRequestDone(ServerMessage response) {
        synchronized (lock) {
            // Replies arriving after close are ignored.
            if (closed) {
                return;
            }
            // Compared by identity: only the latest request of each kind is taken; replies to
            // replaced requests fall through.
            if (response == panoramaRequest) {
                panoramaRequest = null;
                onPanorama(response);
            } else if (response == tileRequest) {
                tileRequest = null;
                onTiles(response);
            }
        }
    }

    /** Nothing is loaded alongside a panorama. */
    public void refresh() {
    }

    private void onPanorama(ServerMessage response) {
        // If the first load fails, the screen is told nothing loaded. During a move the old
        // panorama stays and a message is shown.
        if (response.failed || !response.isValid()) {
            moving = false;
            if (!hasPanorama) {
                screen.onLoadResult(null);
            } else {
                messageView.showMessage(AppContext.getString(428));
            }
            return;
        }
        ProtoMessage data = response.getData();
        ProtoMessage properties = data != null ? data.getMessage(1) : null;
        if (properties == null) {
            screen.onLoadResult(null);
            return;
        }
        panoramaId = response.getName();
        title = properties.getString(11);
        region = properties.getString(12);
        copyright = properties.getString(13);
        imageWidth = properties.getInt(4);
        imageHeight = properties.getInt(5);
        // At least 1, because the tile arithmetic divides by these.
        tileWidth = Math.max(1, properties.getInt(6));
        tileHeight = Math.max(1, properties.getInt(7));
        levels = Math.max(1, properties.getInt(9));
        ProtoMessage position = properties.getMessage(10);
        if (position != null) {
            point = Codec.readPointFields(position);
        }
        ProtoMessage projection = data.getMessage(33);
        panoYaw = projection != null ? PathRasterizer.angleToFixed(projection.getInt(34)) : 0;
        readLinks(data.getMessage(49));
        // Read before hasPanorama is set; it is true only for the first panorama of the view.
        boolean first = !hasPanorama;
        hasPanorama = true;
        screen.panoramaId = panoramaId;

        CharFormatter body = response.getBody();
        body.list = point;
        // RouteNavigator takes its pending page here and sets the bearing of the step.
        refreshState(body, moving);
        // Read after refreshState so a bearing it set applies to this panorama. When neither
        // branch applies, yaw carries over from the previous panorama, so a move keeps the
        // heading.
        if (bearing >= 0) {
            yaw = bearing;
            bearing = -1;
        } else if (first) {
            // opened by id: face the middle of the image
            yaw = panoYaw;
        }
        currentHeading = yaw;
        openedHeading = yaw;
        // Stopped before moving is cleared; stopTimer reads movingForward.
        stopTimer(true);
        moving = false;
        // -1 makes requestTiles send a request even when the rows match those of the old panorama.
        tileZoom = -1;
        tileBytes = new Hashtable();
        tileImages = new Hashtable();
        requestTiles();
        if (point != null) {
            RequestTask.enqueue(panoramaId, GeoPoint.named(title, point));
        }
        screen.onLoadResult(body);
        render();
    }

    private void readLinks(ProtoMessage annotations) {
        // With no annotations the arrays are empty, not null, so isNavigable is false.
        int count = annotations != null ? annotations.getRepeatedCount(52) : 0;
        linkYaws = new int[count];
        linkIds = new String[count];
        for (int i = 0; i < count; ++i) {
            ProtoMessage link = annotations.getRepeatedMessage(52, i);
            linkYaws[i] = PathRasterizer.angleToFixed(link.getInt(53));
            linkIds[i] = link.getString(54);
        }
    }

    private void onTiles(ServerMessage response) {
        // A failed tile request is handled like running out of memory.
        if (response.failed) {
            outOfMemory();
            return;
        }
        // Tiles for any panorama but the one shown are dropped.
        if (response.isValid() && response.hasChildren() && panoramaId != null && panoramaId.equals(response.getName())) {
            CharFormatter body = response.getBody();
            ChangeListener received = new ChangeListener();
            body.listener = received;
            response.copyTo(body);
            for (int i = 0; i < requestedTiles.length; ++i) {
                int index = requestedTiles[i];
                // Index to column and row: with 8 columns, index 13 is column 5, row 1.
                byte[] data = received.getTile(index % tileColumns, index / tileColumns);
                if (data != null) {
                    tileBytes.put(new Integer(index), data);
                }
            }
        }
        // Runs even when the tiles were dropped, so the timing and the frame are always finished.
        stopTimer(false);
        render();
    }

    /**
     * Asks for the tiles of the rows the view shows at the zoom level whose width covers four view
     * widths (a full turn), the smallest such level or else the largest one.
     */
    private void requestTiles() {
        int width = getWidth();
        int zoom = levels - 1;
        for (int z = 0; z < levels; ++z) {
            // Level z is imageWidth >> (levels - 1 - z) wide, the top level at full width. With
            // imageWidth 4096, 4 levels and a view 176 wide, the target is 704: level 0 is 512,
            // level 1 is 1024, so zoom is 1.
            if ((imageWidth >> (levels - 1 - z)) >= 4 * width) {
                zoom = z;
                break;
            }
        }
        int fullWidth = Math.max(1, imageWidth >> (levels - 1 - zoom));
        int fullHeight = Math.max(1, imageHeight >> (levels - 1 - zoom));
        // Four view widths make a full turn, since a view shows a quarter turn (VIEW_ANGLE).
        stripWidth = 4 * width;
        int rows = (fullHeight + tileHeight - 1) / tileHeight;
        // Rows crossing the visible band around the horizon.
        int scaledHeight = (int) ((long) fullHeight * stripWidth / fullWidth);
        // The visible band is centred on the horizon: 352 with a view 208 high gives top 72. A
        // view taller than the image gives a negative top, clamped to row 0 below.
        int top = (scaledHeight - getHeight()) / 2;
        // The band's edges are scaled back to image pixels, then divided into tile rows.
        int firstRow = Math.max(0, (int) ((long) top * fullWidth / stripWidth) / tileHeight);
        int lastRow = Math.min(rows - 1, (int) ((long) (top + getHeight()) * fullWidth / stripWidth) / tileHeight);
        // The tiles held already cover the band, so nothing is requested.
        if (zoom == tileZoom && firstRow >= firstTileRow && lastRow <= lastTileRow) {
            return;
        }
        if (zoom != tileZoom) {
            // Tiles of another zoom level would not fit, so they all go. At the same zoom, tiles
            // already held are kept.
            tileBytes = new Hashtable();
            tileImages = new Hashtable();
        }
        tileZoom = zoom;
        // Rounded up, so a partial last column counts.
        tileColumns = (fullWidth + tileWidth - 1) / tileWidth;
        tileRows = rows;
        firstTileRow = firstRow;
        lastTileRow = lastRow;
        // Row-major: the tile index is row * tileColumns + column, as onTiles decodes it.
        requestedTiles = new int[(lastRow - firstRow + 1) * tileColumns];
        ServerMessage request = new ServerMessage(this, panoramaId);
        request.addEntry(zoom);
        for (int row = firstRow; row <= lastRow; ++row) {
            request.addRange(row * tileColumns, (row + 1) * tileColumns);
            for (int column = 0; column < tileColumns; ++column) {
                requestedTiles[(row - firstRow) * tileColumns + column] = row * tileColumns + column;
            }
        }
        tileRequest = request;
        request.sendPending();
    }

    // ---- moving and turning

    /**
     * Moves to the next panorama ahead (or behind); false when there is none that way.
     */
    public boolean navigate(boolean forward) {
        synchronized (lock) {
            String id = getAdjacentId(forward);
            // No move when no link lies that way or a panorama is still loading.
            if (id == null || panoramaRequest != null) {
                return false;
            }
            moving = true;
            movingForward = forward;
            startTimer(forward);
            Codec.logMapMove(forward, 1);
            sendMessage(new ServerMessage(this, id));
            return true;
        }
    }

    /**
     * Id of the panorama the link nearest to the heading (forward) or to its opposite leads to.
     */
    public String getAdjacentId(boolean forward) {
        // Behind is the heading plus a half turn (32768).
        int link = findLink(forward ? yaw : yaw + 32768);
        return link >= 0 ? linkIds[link] : null;
    }

    private int findLink(int heading) {
        int best = -1;
        // Starts at AHEAD (8192, 45 degrees), so a link further off is never chosen. Ties go to
        // the later link (<=).
        int bestAngle = AHEAD;
        for (int i = 0; linkYaws != null && i < linkYaws.length; ++i) {
            int angle = Math.abs(signed(linkYaws[i] - heading));
            if (angle <= bestAngle) {
                best = i;
                bestAngle = angle;
            }
        }
        return best;
    }

    private static int signed(int angle) {
        // As a short the difference lies within -32768 to 32767, so it measures the shorter way
        // round: 60000 - 1000 = 59000 becomes -6536.
        return (short) (angle & 0xffff);
    }

    /** Moves forward (true) or back (false): the centre and left keys, up and down. */
    public void move(boolean forward) {
        navigate(forward);
    }

    /** Turns the view by delta angle units (a drag). */
    public void scroll(int delta) {
        synchronized (lock) {
            yaw = (yaw + delta) & 0xffff;
            render();
        }
    }

    /**
     * Starts turning left (-1) or right (1) while the key is held; 0 stops.
     */
    public void scrollBy(int direction) {
        synchronized (lock) {
            if (turnDirection != 0) {
                // The turn so far is folded into yaw before the direction changes, so the view
                // does not jump.
                yaw = turnedYaw();
            }
            turnDirection = direction;
            turnStart = System.currentTimeMillis();
            turnStartYaw = yaw;
            if (direction != 0) {
                // a short press still turns a little
                yaw = (yaw + direction * (VIEW_ANGLE / 16)) & 0xffff;
                turnStartYaw = yaw;
            }
            render();
        }
    }

    private int turnedYaw() {
        long elapsed = System.currentTimeMillis() - turnStart;
        // The arithmetic is done in long. At 16384 per second, 500 ms held turns 8192 (45
        // degrees).
        return (turnStartYaw + (int) (turnDirection * elapsed * TURN_SPEED / 1000)) & 0xffff;
    }

    /**
     * Called after every frame: goes on turning while a key is held, and turns to a new bearing
     * (a route step on the same panorama).
     */
    public void endFrame() {
        synchronized (lock) {
            if (turnDirection != 0) {
                yaw = turnedYaw();
                render();
            } else if (bearing >= 0 && hasPanorama && panoramaRequest == null) {
                yaw = bearing & 0xffff;
                bearing = -1;
                render();
            }
        }
    }

    public boolean canMove() {
        return hasPanorama && isNavigable();
    }

    /** Whether there is somewhere to move to: a link. */
    public boolean isNavigable() {
        return linkIds != null && linkIds.length > 0;
    }

    /** Whether a link leads on straight ahead (forward) or behind. */
    public boolean hasHighlight(boolean forward) {
        synchronized (lock) {
            return findLink(forward ? yaw : yaw + 32768) >= 0;
        }
    }

    // ---- layout

    /** Switches between the screen-filling (compact) layout and the framed box. */
    public void setWrap(boolean compact) {
        synchronized (lock) {
            compactLayout = compact;
            allowsRetry = compact;
            layoutChanged();
        }
    }

    /** Size of the view in the framed box and of the whole screen. */
    public void setViewport(int width, int height, int screenWidth, int screenHeight) {
        synchronized (lock) {
            viewWidth = Math.max(1, width);
            viewHeight = Math.max(1, height);
            compactWidth = Math.max(1, screenWidth);
            compactHeight = Math.max(1, screenHeight);
            layoutChanged();
        }
    }

    private void layoutChanged() {
        // With a view less than four font lines high, the subtitle is dropped.
        titleOnly = getHeight() < 4 * font.getFontHeight();
        frame = null;
        if (hasPanorama) {
            // Scaled tiles fit the old size only; the raw bytes are kept and decoded again at the
            // new size.
            tileImages = new Hashtable();
            requestTiles();
        }
        render();
    }

    private int getWidth() {
        return compactLayout ? compactWidth : viewWidth;
    }

    private int getHeight() {
        return compactLayout ? compactHeight : viewHeight;
    }

    // ---- drawing

    /**
     * Draws the visible part of the panorama into the frame and hands it to the screen.
     */
    private void render() {
        // Until setViewport has run, the width is 0, and nothing is drawn.
        if (closed || screen == null || getWidth() <= 1) {
            return;
        }
        try {
            int width = getWidth();
            int height = getHeight();
            if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
                frame = new ImageWrapper(Image.createImage(width, height));
            }
            Canvas2 g = frame.getGraphics();
            // Sky above and ground below, so missing tiles show a backdrop instead of the old
            // frame.
            g.setColor(0xff8098b0);
            g.fillRect(0, 0, width, height / 2);
            g.setColor(0xff606060);
            // height - height / 2 covers the extra row of an odd height.
            g.fillRect(0, height / 2, width, height - height / 2);
            if (hasPanorama && tileZoom >= 0) {
                drawTiles(g, width, height);
            }
            currentHeading = yaw;
            screen.setIcon(frame);
        } catch (OutOfMemoryError e) {
            outOfMemory();
        }
    }

    private void drawTiles(Canvas2 g, int width, int height) {
        int fullWidth = Math.max(1, imageWidth >> (levels - 1 - tileZoom));
        int fullHeight = Math.max(1, imageHeight >> (levels - 1 - tileZoom));
        int scaledHeight = (int) ((long) fullHeight * stripWidth / fullWidth);
        int top = (height - scaledHeight) / 2;
        // strip position of the view's left edge; the image centre is the panorama's yaw
        int left = (int) ((long) ((yaw - VIEW_ANGLE / 2 - panoYaw + 32768) & 0xffff) * stripWidth >> 16);
        for (int row = 0; row < tileRows; ++row) {
            int y = top + (int) ((long) row * tileHeight * stripWidth / fullWidth);
            // The last row may be shorter than a tile; min keeps it to the image height.
            int nextY = top + (int) ((long) Math.min(fullHeight, (row + 1) * tileHeight) * stripWidth / fullWidth);
            if (nextY <= 0 || y >= height) {
                continue;
            }
            for (int column = 0; column < tileColumns; ++column) {
                int x = (int) ((long) column * tileWidth * stripWidth / fullWidth) - left;
                int nextX = (int) ((long) Math.min(fullWidth, (column + 1) * tileWidth) * stripWidth / fullWidth) - left;
                // A tile wholly left of the view wraps a strip to the right.
                if (nextX <= 0) {
                    x += stripWidth;
                    nextX += stripWidth;
                }
                if (x >= width) {
                    continue;
                }
                // Each tile is scaled to the exact span between its edges, so rounding leaves no
                // gaps between tiles.
                ImageWrapper tile = tileImage(row * tileColumns + column, nextX - x, nextY - y);
                if (tile != null) {
                    g.drawImage(tile, x, y);
                    // Drawn again a strip to the right to fill the part of the view past the end
                    // of the image.
                    if (x + stripWidth < width) {
                        g.drawImage(tile, x + stripWidth, y);
                    }
                }
            }
        }
    }

    /** Tile index scaled to width x height, decoded on first use; null while it is missing. */
    private ImageWrapper tileImage(int index, int width, int height) {
        Integer key = new Integer(index);
        ImageWrapper image = (ImageWrapper) tileImages.get(key);
        // The cache only holds while the size matches; at another size the bytes are decoded
        // again.
        if (image != null && image.getWidth() == width && image.getHeight() == height) {
            return image;
        }
        byte[] data = (byte[]) tileBytes.get(key);
        // No bytes means the tile has not arrived; the caller skips it and the backdrop shows.
        if (data == null || width <= 0 || height <= 0) {
            return null;
        }
        ImageWrapper decoded = AppContext.getInstance().createImage(data, 0, data.length);
        image = scale(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), width, height, 0);
        tileImages.put(key, image);
        return image;
    }

    /**
     * Draws what goes over the frame: the links as arrows (the one ahead highlighted), the
     * subtitle, the compass and, while tiles are missing, a loading note.
     */
    public void drawContent(Canvas2 g, int x, int y, int width, int height, boolean compact, int heading, boolean highlighted) {
        synchronized (lock) {
            int centerX = x + width / 2;
            int baseY = y + height - Math.max(12, height / 6);
            int radius = Math.max(8, Math.min(width, height) / 8);
            for (int i = 0; linkYaws != null && i < linkYaws.length; ++i) {
                int angle = linkYaws[i] - heading;
                // Uses the same 45-degree window as findLink, so the highlighted arrow is the link
                // move would take.
                boolean ahead = Math.abs(signed(angle)) <= AHEAD;
                drawArrow(g, centerX, baseY, radius, angle, ahead && highlighted);
            }
            String subtitle = getSubtitle();
            if (subtitle != null && subtitle.length() > 0) {
                // on the whole screen the soft key labels take the bottom line
                int textY = y + height - (compact ? 2 : 1) * (font.getFontHeight() + 2);
                font.setColor(0xff000000);
                // Black one pixel off, then white, so the text reads on light and dark images.
                font.drawText(g, subtitle, x + 3, textY + 1);
                font.setColor(0xffffffff);
                font.drawText(g, subtitle, x + 2, textY);
            }
            drawHeading(g, x, y, width, height, false, heading, !hasPanorama);
            if (!hasPanorama || tileBytes.isEmpty()) {
                String loading = AppContext.getString(498);
                font.setColor(0xffffffff);
                font.drawText(g, loading, centerX - font.stringWidth(loading) / 2, y + height / 2 - font.getFontHeight() / 2);
            }
        }
    }

    /** An arrow on the ground pointing along angle (relative to the view). */
    private static void drawArrow(Canvas2 g, int x, int y, int radius, int angle, boolean highlighted) {
        int sin = sin(angle);
        // Cosine is the sine a quarter turn on.
        int cos = sin(angle + 16384);
        // the ground is seen at a slant: depth is halved
        int tipX = x + sin * radius / 1024;
        // Divided by 2048 rather than 1024: the depth is halved.
        int tipY = y - cos * radius / 2048;
        int sideX = cos * radius / 3 / 1024;
        int sideY = sin * radius / 6 / 1024;
        int baseX = x + sin * radius / 3 / 1024;
        int baseY = y - cos * radius / 6 / 1024;
        g.setColor(highlighted ? 0xffffd000 : 0xffffffff);
        g.fillTriangle(tipX, tipY, baseX + sideX, baseY + sideY, baseX - sideX, baseY - sideY);
        g.setColor(0xff303030);
        g.drawTriangle(tipX, tipY, baseX + sideX, baseY + sideY, baseX - sideX, baseY - sideY);
    }

    /** Sine of a 16-bit angle, times 1024. */
    private static int sin(int angle) {
        int a = angle & 0xffff;
        // quarter is 0 to 3; step is 0 to 15, 1024 units each, with no interpolation. 20480 gives
        // quarter 1, step 4: SINES[12] = 946, about sin(112.5 degrees) * 1024.
        int quarter = a >> 14;
        int step = (a & 16383) >> 10;
        // The second and fourth quarters read the table backwards; the third and fourth are
        // negated.
        int value = (quarter & 1) == 0 ? SINES[step] : SINES[16 - step];
        return quarter >= 2 ? -value : value;
    }

    /**
     * Draws the compass for the heading; the view itself shows where north is. RouteNavigator
     * points it along the route instead.
     */
    public void drawHeading(Canvas2 g, int x, int y, int width, int height, boolean mirrored, int heading, boolean grayed) {
        if (screen != null && !grayed) {
            CharFormatter resources = CharFormatter.getInstance();
            if (resources != null) {
                // Negated so the compass turns against the heading.
                resources.drawBearing(g, x + width - 12, y + 12, PathRasterizer.subpixelIndex((-heading) & 0xffff), mirrored);
            }
        }
    }

    /** The panorama has been put in place: hook for the views built on this one. */
    public void refreshState(CharFormatter body, boolean moved) {
    }

    /** The title over the view: the street of the panorama. */
    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return titleOnly ? null : region;
    }

    public String getText() {
        return getTitle();
    }

    /** For the status line: loading, else the image's credit. */
    public String getHint() {
        if (panoramaRequest != null || tileRequest != null) {
            return AppContext.getString(498);
        }
        return copyright;
    }

    /** Busy: loading or turning, so the screen keeps repainting. */
    public boolean hasFooter() {
        return turnDirection != 0 || panoramaRequest != null || tileRequest != null;
    }

    // ---- timings and memory

    private void startTimer(boolean forward) {
        if (this instanceof RouteNavigator) {
            // For a route view the panorama and its tiles are timed separately, started together;
            // stopTimer ends each as it arrives.
            options.select(true, forward).start();
            options.select(false, forward).start();
        } else {
            options.pick(forward).start();
        }
    }

    /** The panorama (first) or its tiles (last) of a move have arrived. */
    private void stopTimer(boolean first) {
        if (this instanceof RouteNavigator) {
            options.select(first, movingForward).stop();
        } else if (!first) {
            options.pick(movingForward).stop();
        }
    }

    /**
     * Out of memory: first the scaled tiles go, then the screen-filling layout, then the view
     * gives up.
     */
    private void outOfMemory() {
        // Scaled tiles and the frame can be made again from the bytes, so they are freed first.
        tileImages = new Hashtable();
        frame = null;
        options.push(this);
        // When options reports active after the push, the view closes with the error. Otherwise
        // the compact layout is given up only once, since allowsRetry is then cleared.
        if (options.active) {
            closed = true;
            screen.showError(AppContext.getString(428));
        } else if (!options.isShallow() && allowsRetry) {
            compactLayout = false;
            allowsRetry = false;
        }
    }

    /** Drops what can be read again: the tiles' bytes that are already decoded. */
    public void trimHistory() {
        synchronized (lock) {
            // tileBytes stay, so tiles are decoded again at the next render.
            tileImages = new Hashtable();
            frame = null;
        }
    }

    /** The screen gave up its resources: only the tiles' bytes are kept. */
    public void release() {
        trimHistory();
    }

    /** The screen is covered: stop turning. */
    public void hide() {
        synchronized (lock) {
            turnDirection = 0;
        }
    }

    /** The screen is left: late replies are ignored and everything is dropped. */
    public void close() {
        synchronized (lock) {
            closed = true;
            turnDirection = 0;
            panoramaRequest = null;
            tileRequest = null;
            tileBytes = new Hashtable();
            tileImages = new Hashtable();
            frame = null;
            // With screen null and closed set, render draws nothing and late replies are dropped.
            screen = null;
        }
    }

    // ---- images

    /**
     * The part (x, y, width, height) of image scaled to targetWidth x targetHeight. mode bit 1
     * keeps transparency, bit 2 averages the pixels a target pixel covers (smoother when
     * shrinking).
     */
    public static ImageWrapper scale(ImageWrapper image, int x, int y, int width, int height, int targetWidth, int targetHeight, int mode) {
        // Empty sizes return the image unscaled.
        if (width <= 0 || height <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return image;
        }
        int[] source = new int[width * height];
        image.readPixels(source, 0, width, x, y, width, height);
        int[] target = new int[targetWidth * targetHeight];
        boolean average = (mode & 2) != 0;
        for (int ty = 0; ty < targetHeight; ++ty) {
            int sy = ty * height / targetHeight;
            // At least one source row, so when enlarging a pixel averages itself and n is never 0.
            // Shrinking 100 rows to 25 averages rows 12 to 15 into row 3.
            int syEnd = Math.max(sy + 1, (ty + 1) * height / targetHeight);
            for (int tx = 0; tx < targetWidth; ++tx) {
                int sx = tx * width / targetWidth;
                if (!average) {
                    target[ty * targetWidth + tx] = source[sy * width + sx];
                    continue;
                }
                int sxEnd = Math.max(sx + 1, (tx + 1) * width / targetWidth);
                int a = 0;
                int r = 0;
                int gr = 0;
                int b = 0;
                int n = 0;
                for (int py = sy; py < syEnd; ++py) {
                    for (int px = sx; px < sxEnd; ++px) {
                        int p = source[py * width + px];
                        // >>> keeps the alpha in the range 0 to 255.
                        a += p >>> 24;
                        r += (p >> 16) & 255;
                        gr += (p >> 8) & 255;
                        b += p & 255;
                        ++n;
                    }
                }
                target[ty * targetWidth + tx] = (a / n) << 24 | (r / n) << 16 | (gr / n) << 8 | b / n;
            }
        }
        return new ImageWrapper(Image.createRGBImage(target, targetWidth, targetHeight, (mode & 1) != 0));
    }

    /**
     * The part (x, y, width, height) of image at targetWidth x targetHeight; at its own size the
     * part is cut out with the transform mode (0 none).
     */
    public static ImageWrapper subImage(ImageWrapper image, int x, int y, int width, int height, int targetWidth, int targetHeight, int mode) {
        // The transform mode is only used at the same size; when scaling, mode 1 keeps
        // transparency without averaging.
        if (targetWidth == width && targetHeight == height) {
            return new ImageWrapper(Image.createImage(image.image, x, y, width, height, mode));
        }
        return scale(image, x, y, width, height, targetWidth, targetHeight, 1);
    }
}
