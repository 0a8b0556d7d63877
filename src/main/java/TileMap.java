/*
 * Draws a rectangular grid of tile indices from one tile-sheet image, limited to the current clip
 * of the Graphics. setup works out each tile's source offset in the sheet once; paintAt finds the
 * columns and rows that meet the clip and passes them to drawTiles, which clips each tile and
 * draws the whole sheet shifted so only that tile shows. A stored value n draws tile n - 1 and 0
 * draws nothing; in palette mode, negative values are looked up in palette first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
   int offsetX;
   int offsetY;
   int tileWidth;
   int tileHeight;
   int imageCols;
   int imageRows;
   int pixelHeight;
   int pixelWidth;
   boolean visible;
   boolean useIndexPalette = false;
   int[] palette = null;
   int defaultValue = 3;
   int spare;
   public Image tileImage;
   int mapWidth;
   int mapHeight;
   byte[] tiles;
   int clipLeft;
   int clipTop;
   int clipRight;
   int clipBottom;
   int[] tileX;
   int[] tileY;

   public TileMap(int colCount, int rowCount, Image image, int tileW, int tileH, byte[] map) {
      this.visible = true;
      this.spare = 0;
      this.setup(colCount, rowCount, image, tileW, tileH, map);
   }

   /**
    * Partial tiles at the right or bottom of the image are dropped by integer division. Example
    * with imageCols 4: tile 6 is in row 1, column 2, so its offset is (2*tileW, tileH). A null map
    * becomes an all-zero, all-empty grid.
    */
   public void setup(int colCount, int rowCount, Image image, int tileW, int tileH, byte[] map) {
      this.tileImage = image;
      this.tileWidth = tileW;
      this.tileHeight = tileH;
      this.imageCols = image.getWidth() / tileW;
      this.imageRows = image.getHeight() / tileH;
      int tileCount = this.imageCols * this.imageRows;
      this.tileX = new int[tileCount];
      this.tileY = new int[tileCount];

      // source offset of every tile inside the tile image
      for(int t = 0; t < tileCount; ++t) {
         int row = (t / this.imageCols);
         this.tileX[t] = (t - (row * this.imageCols)) * tileW;
         this.tileY[t] = row * tileH;
      }

      this.mapWidth = colCount;
      this.mapHeight = rowCount;
      if (map == null) {
         map = new byte[rowCount * this.mapWidth];
      }

      this.tiles = map;
      this.pixelHeight = tileH * rowCount;
      this.pixelWidth = tileW * colCount;
   }

   /**
    * Stores the value row by row; it is cast to a byte and read back with & 255, so values up to
    * 255 return unchanged.
    */
   public void setTile(int col, int row, int tileIndex) {
      this.tiles[row * this.mapWidth + col] = (byte)tileIndex;
   }

   public void draw(Graphics g) {
      this.paintAt(g, 0, 0);
   }

   /**
    * Walks the map row by row from startCol and startRow. The vertical clip is computed once per
    * row and the horizontal clip once per tile, both held within the clip saved by paintAt.
    */
   void drawTiles(Graphics g, int startX, int startY, int startCol, int startRow, int colN, int rowN) {
      int index = startCol + startRow * this.mapWidth;

      for(int row = 0; row < rowN; ++row) {
         int x = startX;
         int top = startY;
         if (top < this.clipTop) {
            top = this.clipTop;
         } else if (top > this.clipBottom) {
            top = this.clipBottom;
         }

         int bottom = startY + this.tileHeight;
         if (bottom < this.clipTop) {
            bottom = this.clipTop;
         } else if (bottom > this.clipBottom) {
            bottom = this.clipBottom;
         }

         int clipH = bottom - top;

         for(int col = 0; col < colN; ++col) {
            int tile;
            if (!this.useIndexPalette) {
               // Example: stored 1 gives tile 0 and stored 0 gives -1, which is skipped.
               tile = (this.tiles[index] & 255) - 1;
            } else if (this.tiles[index] < 0) {
               // negative entries are looked up in the palette
               tile = this.palette[-this.tiles[index]] - 1;
            } else {
               // Example in palette mode: stored -3 gives palette[3] - 1.
               tile = this.tiles[index] - 1;
            }

            if (tile != -1) {
               int left = x;
               if (left < this.clipLeft) {
                  left = this.clipLeft;
               } else if (left > this.clipRight) {
                  left = this.clipRight;
               }

               int right = x + this.tileWidth;
               if (right < this.clipLeft) {
                  right = this.clipLeft;
               } else if (right > this.clipRight) {
                  right = this.clipRight;
               }

               int clipW = right - left;
               g.setClip(left, top, clipW, clipH);
               g.drawImage(this.tileImage, x - this.tileX[tile], startY - this.tileY[tile], Graphics.LEFT | Graphics.TOP);
            }

            x += this.tileWidth;
            ++index;
         }

         // index moved colN places across this row, so this jumps to startCol on the next row.
         index += this.mapWidth - colN;
         startY += this.tileHeight;
      }

   }

   public void setOffset(int x, int y) {
      this.offsetX = x;
      this.offsetY = y;
   }

   /**
    * Saves the clip, skips whole columns and rows before it (clipLeft 50, drawX 0, tileWidth 16
    * skips 3 and starts at 48), and draws one extra column and row to cover partial tiles, capped
    * at the map size. When the map starts inside the clip the skip is negative and ignored. The
    * clip is restored at the end because drawTiles changes it for each tile.
    */
   public void paintAt(Graphics g, int x, int y) {
      this.clipLeft = g.getClipX();
      this.clipTop = g.getClipY();
      this.clipRight = this.clipLeft + g.getClipWidth();
      this.clipBottom = this.clipTop + g.getClipHeight();
      int drawX = x + this.offsetX;
      int drawY = y + this.offsetY;
      int firstCol = 0;
      int firstRow = 0;
      int skipCols = (this.clipLeft - drawX) / this.tileWidth;
      if (skipCols > 0) {
         drawX += skipCols * this.tileWidth;
         firstCol += skipCols;
      }

      int skipRows = (this.clipTop - drawY) / this.tileHeight;
      if (skipRows > 0) {
         drawY += skipRows * this.tileHeight;
         firstRow += skipRows;
      }

      int right = this.clipRight;
      if (right > g.getClipX() + g.getClipWidth()) {
         right = g.getClipX() + g.getClipWidth();
      }

      int bottom = this.clipBottom;
      if (bottom > g.getClipY() + g.getClipHeight()) {
         bottom = g.getClipY() + g.getClipHeight();
      }

      int cols = Math.min(this.mapWidth - firstCol, (right - drawX) / this.tileWidth + 1);
      int rows = Math.min(this.mapHeight - firstRow, (bottom - drawY) / this.tileHeight + 1);
      this.drawTiles(g, drawX, drawY, firstCol, firstRow, cols, rows);
      g.setClip(this.clipLeft, this.clipTop, this.clipRight - this.clipLeft, this.clipBottom - this.clipTop);
   }
}
