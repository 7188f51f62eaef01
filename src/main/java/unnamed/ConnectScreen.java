/*
 * Draws a full-screen connection screen: a black background, a framed gradient panel with a city
 * picture and the logo, a status text and a 25-cell progress bar. onLayout computes the font, the
 * text width, the content height and the panel style that paint needs, so paint runs layout first
 * when it is pending. setProgress repaints the whole view, but only when the value changes. Hiding
 * the screen drops the city image, and paint loads it again the next time it is needed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ConnectScreen extends ViewContainer {
   private AppFont font;
   private int textWidth;
   private int contentHeight;
   private ImageRegion cityImage;
   private int progress;
   private Skin panelStyle;

   public ConnectScreen() {
      super.preferredWidth = 16777215;
      super.preferredHeight = 16777215;
   }

   public final void setVisible(boolean visible) {
      super.setVisible(visible);
      // Both the texture's image and the region are cleared, and paint reloads city.png on the
      // next paint.
      if(!visible && this.cityImage != null) {
         this.cityImage.texture.image = null;
         this.cityImage = null;
      }

   }

   protected final void onLayout() {
      this.font = SkinFactory.getSmallFont();
      // The width leaves out the trailing three dots, so the main part of the status text is
      // centred and the dots hang to its right.
      this.textWidth = this.font.stringWidth("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...") - this.font.stringWidth("...");
      // 115 covers the panel block: the lines at 0 and 110 plus a 5 px gap before the text. Then
      // come the text line, a 2 px gap and the 6 px tall progress bar.
      this.contentHeight = 115 + this.font.lineHeight + 2 + 6;
      this.panelStyle = Skin.gradientSplit(8046838, 13625074, 13625074, 7719160, 50);
   }

   public final void setProgress(int value) {
      if(value != this.progress) {
         this.progress = value;
         this.updateClip(0, 0, super.width, super.height);
      }

   }

   public final void paint(Graphics g) {
      if(super.layoutPending) {
         this.layout();
      }

      super.dirty = false;
      super.clipBottom = 0;
      super.clipRight = 0;
      super.clipTop = 0;
      super.clipLeft = 0;
      int offsetX = super.offsetX;
      int offsetY = super.offsetY;
      int width = super.width;
      int height = super.height;
      g.translate(offsetX, offsetY);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      // The content is centred vertically; for example, a 320 px tall view with contentHeight 140
      // gives top 90.
      int top = (height - this.contentHeight) / 2;
      g.setColor(16777215);
      g.drawLine(0, top, width, top);
      g.drawLine(0, top + 110, width, top + 110);
      this.panelStyle.paint(g, 0, top + 2, width, 107);
      // A failed load is ignored and is tried again on the next paint; until it succeeds, the logo
      // is centred on its own width.
      if(this.cityImage == null) {
         try {
            this.cityImage = new ImageRegion(new PixelSource(DeviceUtils.loadImage("city.png")));
         } catch (Throwable ignored) {
         }
      }

      if(this.cityImage != null) {
         this.cityImage.draw(g, (width - this.cityImage.width) / 2, top + 3);
         SkinFactory.getLogoSprite().draw(g, (width - this.cityImage.width) / 2 + 7, top + 3 + 63);
      } else {
         SkinFactory.getLogoSprite().draw(g, (width - SkinFactory.getLogoSprite().width) / 2 + 7, top + 3 + 63);
      }

      g.setColor(16777215);
      this.font.drawString(g, "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...", (width - this.textWidth) / 2, top + 110 + 5);
      int barY = top + (115 + this.font.lineHeight + 2);
      g.setColor(10066329);
      // 25 cells of 5 px make a 125 px wide bar, centred horizontally.
      int barX = (width - 125) / 2;

      // 25 progress cells, each 5 pixels wide.
      for(int cell = 0; cell < 25; ++cell) {
         g.fillRect(barX + cell * 5 + 1, barY + 1, 4, 4);
      }

      // progress is a percentage; for example, 50 fills 50*25/100 = 12 cells.
      int filled = this.progress * 25 / 100;

      // Filled cells are painted over the grey ones and get a 5x5 outline.
      for(int cell = 0; cell < filled; ++cell) {
         g.setColor(20611);
         g.fillRect(barX + cell * 5 + 1, barY + 1, 4, 4);
         g.setColor(11329791);
         g.drawRect(barX + cell * 5, barY, 5, 5);
      }

      g.translate(-offsetX, -offsetY);
   }
}
