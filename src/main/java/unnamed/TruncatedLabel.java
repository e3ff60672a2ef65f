package unnamed;

public final class TruncatedLabel extends Item
{
   public TruncatedLabel(final int x, final int y, final int width, final TextPainter textPainter, final String label, String url, final int padding)
   {
      super(x, y, width, textPainter.getFontHeight() + Widget.defaultPadding() * 2);
      this.labelFont = textPainter;
      this.label = label;
      this.padding = padding;
      if (url.startsWith("/"))
      {
         url = new StringBuffer().append("gmm").append(Codec.getConfig().getServerUrl().substring(4)).append(url).toString();
      }
      this.url = url;
      this.suffix = (this.url.startsWith("gmm:") ? "" : " \u0001\ued09");
      this.truncateLabel();
   }

   private void truncateLabel()
   {
      if (this.labelFont.stringWidth(this.label) > this.availableWidth() - this.labelFont.stringWidth(this.suffix))
      {
         this.truncatedLabel = new Canvas2(this.labelFont, new StringBuffer().append(this.label).append(this.suffix).toString(), this.availableWidth(), -14006936);
         return;
      }
      this.truncatedLabel = null;
   }

   private boolean isTruncated()
   {
      return this.isFocused() && this.truncatedLabel != null;
   }

   private int availableWidth()
   {
      return this.width - this.padding - 2;
   }

   public final boolean isClickable()
   {
      return true;
   }

   public final void onLayout(final int newHeight, final int newWidth)
   {
      if (newWidth != this.width)
      {
         this.truncateLabel();
      }
   }

   public final void onTap(final int position)
   {
      if (this.isTruncated())
      {
         this.activate();
      }
   }

   public final int handleKey(final InputEvent inputEvent)
   {
      if (inputEvent.isSubkindOneOrTwo() && this.isFocused())
      {
         return -3;
      }
      return -1;
   }

   public final int handleEvent(final KeyStroke keyStroke)
   {
      if (!this.isFocused())
      {
         return super.handleEvent(keyStroke);
      }
      switch (keyStroke.action)
      {
         default:
         {
            return super.handleEvent(keyStroke);
         }
         case 7:
         {
            return -3;
         }
      }
   }

   public final void paint(final Canvas2 canvas, final int x, final int y)
   {
      final int availableWidth = this.availableWidth();
      if (!this.isFocused())
      {
         if (this.truncatedLabel != null)
         {
            this.truncatedLabel.reset();
         }
      }
      else
      {
         LayoutBox.paintFrame(canvas, x, y, this);
      }
      this.labelFont.setColor(-14006936);
      if (!this.isTruncated())
      {
         final int textWidth = availableWidth - this.labelFont.stringWidth(this.suffix);
         String text = null;
         if (this.labelFont.stringWidth(this.label) > textWidth)
         {
            final int limit = textWidth - this.labelFont.stringWidth("...");
            for (int length = 2; length < this.label.length(); ++length)
            {
               if (this.labelFont.substringWidth(this.label, 0, length) > limit)
               {
                  text = new StringBuffer().append(this.label.substring(0, length - 1)).append("...").append(this.suffix).toString();
                  break;
               }
            }
         }
         if (text == null)
         {
            text = new StringBuffer().append(this.label).append(this.suffix).toString();
         }
         this.labelFont.drawText(canvas, text, x + this.padding, y + Widget.defaultPadding());
      }
      else
      {
         this.truncatedLabel.paint(canvas, x + this.padding, y + Widget.defaultPadding());
      }
      this.labelFont.setColor(-16777216);
   }

   public static int getLineHeight(final TextPainter font)
   {
      return font.stringWidth("XX");
   }

   private final TextPainter labelFont;
   private Canvas2 truncatedLabel;
   private final String suffix;
   public final String label;
   public final String url;
   private final int padding;
}
