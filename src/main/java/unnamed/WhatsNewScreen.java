/*
 * Builds a one-time announcement screen. build draws a header image with a centred title, a red
 * tag beside it, a grey info line and a picture, then adds two single-line texts below it.
 * shouldShow decides from the locale and a stored byte whether the screen is due, and onExit
 * stores the byte 1 that makes it report false afterwards. build has to run before handleEvent,
 * because it sets the menu that events are forwarded to.
 */
package unnamed;

import java.io.IOException;

public final class WhatsNewScreen extends FormScreen {
    private final Painter painter;

    public WhatsNewScreen(NavigationController controller) {
        super(controller);
        painter = AppContext.getInstance().getPainter();
    }

    public final void build() {
        this.layout = this.resources.getRoot(false, false);
        this.menu = (ScrollPane) this.layout.getContent();
        int fontSize = 1;

        painter.getTextPainter(fontSize, true, false, 0xff000000, true);
        int maxWidth = Base64.getContentWidth(this.menu);

        int titleLineHeight;
        {
            int titleFontSize = 2;
            int textFontSize = 1;

            TextPainter titleFont = painter.getTextPainter(titleFontSize, true, false, 0xff000000, true);
            TextPainter newFont = painter.getTextPainter(textFontSize, false, false, 0xffff0000, true);
            TextPainter infoFont = painter.getTextPainter(textFontSize, false, false, 0xff808080, true);
            String titleText = AppContext.getString(425);
            String newText = AppContext.getString(432);
            String infoText = AppContext.getString(429);
            String pegmanURL = resources.getResource("pegman");

            ImageWrapper pegmanImage;
            try {
                pegmanImage = AppContext.getInstance().getImageFactory().loadImage(pegmanURL);
            } catch (IOException e) {
                EventLog.recordError("WhatsNewScreen", e);
                pegmanImage = AppContext.getInstance().getImageFactory().createImage(1, 1);
            }

            // The picture height plus one, capped at 14 by the next steps. Example: a 20-pixel
            // picture gives 14 and a difference of 6, while a 10-pixel one gives 11 and a
            // difference of -1.
            int pegmanHeightPadded = 1 + pegmanImage.getHeight();

            int bottomPadding = 5;
            int topPadding = 4;

            int pegmanHeight = 14;
            pegmanHeightPadded = Math.min(pegmanHeight, pegmanHeightPadded);

            int pegmanHeightDiff = pegmanImage.getHeight() - pegmanHeightPadded;

            titleLineHeight = titleFont.getFontHeight();

            // Header height is the top padding, title line, one spacer pixel, info line and bottom
            // padding, corrected by that difference.
            int textHeight = topPadding + titleLineHeight + 1 + infoFont.getFontHeight() + bottomPadding + pegmanHeightDiff;

            int titleTextWidth = titleFont.stringWidth(titleText);
            int spaceWidth = newFont.stringWidth(" ");

            ImageWrapper imageBuffer = AppContext.getInstance().getImageFactory().createImage(maxWidth, textHeight);
            Canvas2 imageCanvas = imageBuffer.getGraphics();

            imageCanvas.setFont(titleFont);
            imageCanvas.drawString(titleText, (maxWidth - titleTextWidth) / 2, topPadding);

            imageCanvas.setFont(newFont);
            // (titleTextWidth + maxWidth) / 2 is the right edge of the centred title, so the tag
            // starts one space width past it, near the top.
            imageCanvas.drawString(newText, spaceWidth + (titleTextWidth + maxWidth) / 2, 2);

            imageCanvas.setFont(infoFont);
            imageCanvas.drawString(infoText, (maxWidth - infoFont.stringWidth(infoText)) / 2,
                    topPadding + titleLineHeight + 1);

            // Centred horizontally and then shifted 13 pixels right, just below the info line.
            imageCanvas.drawImage(pegmanImage, (maxWidth - pegmanImage.getWidth()) / 2 + 13,
                    topPadding + titleLineHeight + 1 + infoFont.getFontHeight() + bottomPadding);

            ImageRegion imageRegion = new ImageRegion(imageBuffer);
            imageRegion.setSize(imageBuffer.getWidth(), imageBuffer.getHeight());

            Base64.setContent(this.menu, imageRegion);
        }

        drawLine(AppContext.getString(472));
        drawLine(AppContext.getString(431));
    }

    private void drawLine(String text) {
        TextPainter displayFont = painter.getTextPainter(1, false, false, 0xff000000, true);
        LengthBasedText textRegion = Base64.addLine(this.menu, text, displayFont);
        textRegion.lines = 1;
    }

    /**
     * The byte 1 matches the threshold in shouldShow, so once it is stored the screen is not
     * offered again.
     */
    public final void onExit() {
        super.onExit();
        FileStore store = AppContext.getInstance().getFileStore();
        store.writeFile("whatsnew", new byte[]{(byte) 1});
        store.clearStorage();
    }

    /**
     * A null locale or any locale other than the five listed gives false. A missing or empty
     * record counts as 0 and shows the screen. Bytes are signed, so a stored 0x80 reads as -128
     * and also shows it.
     */
    public static boolean shouldShow() {
        String locale = AppContext.getLocale();
        if (locale != null) {
            locale = locale.toLowerCase();
        }
        boolean supportedLocale = "en".equals(locale) || "en_us".equals(locale) || "fr".equals(locale) ||
                "fr_fr".equals(locale) || "ja".equals(locale);

        if (supportedLocale) {
            byte[] readBytes = AppContext.getInstance().getFileStore().readBytes("whatsnew");
            byte lastVersionSeen = 0;
            if (readBytes != null && readBytes.length != 0) {
                lastVersionSeen = readBytes[0];
            }
            if (1 > lastVersionSeen) {
                return true;
            }
        }
        return false;
    }

    public final int handleEvent(final KeyStroke event) {
        // Key code 8 returns 1; every other stroke goes to the scrolling menu and returns 4.
        if (event.secondTo == 8) {
            return 1;
        } else {
            menu.handleEvent(event);
        }
        return 4;
    }

    /**
     * Only a back/cancel command is offered; the secondary slot stays empty.
     */
    public final Badge getPrimaryKind() {
        return FontCatalog.backCancelCommand;
    }

    public final Badge getSecondaryKind() {
        return null;
    }
}
