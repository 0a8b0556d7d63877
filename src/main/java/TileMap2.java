/*
 * Draws a grid map of tiles taken from one or two sheet images. Each cell byte holds the tile
 * number plus one in its low five bits, and bit 0x20 picks the second sheet. setup builds tables
 * of where each tile number sits inside each sheet. paintRegion turns the current clip into the
 * range of visible columns and rows, and paintTiles draws each non-empty cell by clipping to it
 * and drawing the whole sheet shifted under it. A yMin/yMax window and a mode can skip cells by
 * their screen row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap2 {
	public int originX, originY, frameWidth, frameHeight, doubleFrameHeight, tripleFrameHeight, totalHeight, totalWidth;
	boolean visible = true;
	public Image[] images = new Image[2];
	protected int columns, rows;
	protected byte[] cells;
 	protected int clipLeft, clipTop, clipRight, clipBottom;
	protected int[][] frameX, frameY;

	public void setup(int columns, int rows, Image sheet1, Image sheet2, int frmWidth, int frmHeight, byte[] cells) {
		frameWidth = frmWidth;
		frameHeight = frmHeight;
		doubleFrameHeight = 2*frameHeight;
		tripleFrameHeight = 3*frameHeight;
		images[0] = sheet1;
		images[1] = sheet2;

		int sheets, mapTiles;
		if(sheet2==null) {
			sheets = 1;
			// With two sheets the table is sized from the larger column and row counts, so tile
			// numbers valid on either sheet have an entry.
			mapTiles = (images[0].getWidth()/frmWidth*(images[0].getHeight()/frmHeight));
		} else {
			sheets = 2;
			mapTiles = Math.max(images[0].getWidth()/frmWidth, images[1].getWidth()/frmWidth) *
					(Math.max(images[0].getHeight()/frmHeight, images[1].getHeight()/frmHeight));
		}
		frameX = new int[mapTiles][2];
		frameY = new int[mapTiles][2];
		for(int sheet = 0; sheet < sheets; sheet++) {
			int imageTilesWidth = images[sheet].getWidth()/frmWidth;
			int imageTilesHeight = images[sheet].getHeight()/frmHeight;
			for(int tile = 0; tile < mapTiles; tile++) {
				// Tile numbers run row by row; with a 64-pixel-wide sheet and 16-pixel tiles, tile
				// 5 is at x=16, y=16.
				int y = tile/imageTilesWidth;
				frameX[tile][sheet] = (tile-(y*imageTilesWidth))*frmWidth;
				frameY[tile][sheet] = y*frmHeight;
			}
		}

		this.columns = columns;
		this.rows = rows;
		// A missing cell array is replaced by a zeroed one, so every cell starts empty.
		if(cells==null) cells = new byte[rows*this.columns];
		this.cells = cells;
		totalHeight = frmHeight*rows;
		totalWidth = frmWidth*columns;
	}
	public int getFrameWidth() { return frameWidth; }
	public int getFrameHeight() { return frameHeight; }

	public void setCell(int col, int row, int index, int translucence) {
		// The index stored is what paintTiles reads back as tile number plus one, so 0 means
		// empty, and it must fit in five bits.
		cells[row*columns+col] = (byte)(index|(translucence==1?0x20:0)); }
	public int getCell(int col, int row) { return cells[row*columns+col]&0x1F; }
	public byte getRawCell(int col, int row) { return cells[row*columns+col]; }

	public int getColumns() { return columns; }
	public int getRows() { return rows; }
	public int getTotalWidth() { return frameWidth*columns; }
	public int getTotalHeight() { return frameHeight*rows; }
	public void setOrigin(int x, int y) { originX = x; originY = y; }

	public int getHeight2() { return getTotalHeight(); }
	public int getWidth2() { return getTotalWidth(); }

	public void paint(Graphics g) {
		paintRegion(g, 0, 0, -1, -1, -1);
	}
	public void paintRegion(Graphics g, int x, int y, int yMin, int yMax, int mode) {
		clipLeft = g.getClipX();
		clipTop = g.getClipY();
		clipRight = clipLeft+g.getClipWidth();
		clipBottom = clipTop+g.getClipHeight();

		x += originX;
		y += originY;
		int startColumn = 0;
		int startRow = 0;

		// Skips whole columns left of the clip; for example, clipLeft 50, x 0 and width 16 give 3
		// skipped columns with x moved to 48. A negative or zero result skips nothing.
		int remainder = (clipLeft-x)/frameWidth;
		if(remainder>0) {
			x += (remainder*frameWidth);
			startColumn += remainder;
		}

		remainder = (clipTop-y)/frameHeight;
		if(remainder>0) {
			y += (remainder*frameHeight);
			startRow += remainder;
		}

		paintTiles(g, x, y, startColumn, startRow,
			Math.min(columns-startColumn, (clipRight-x)/frameWidth + 1),
			Math.min(rows-startRow, (clipBottom-y)/frameHeight + 1), yMin, yMax, mode);
		// paintTiles changes the clip for each tile, so the clip read at the start is put back.
		g.setClip(clipLeft, clipTop, clipRight-clipLeft, clipBottom-clipTop);
	}
	public void paintTiles(Graphics g, int x, int y, int startColumn, int startRow,
			int numColumns, int numRows, int yMin, int yMax, int mode) {
		int originx = x;
		int c = startRow*columns+startColumn;
		int r, s, l;
		int tx1, tx2, ty1, ty2;

		// The defaults of -1 and -1 pass this check and turn off the row filter further down.
		if(yMax<yMin) return;
		for(r = 0; r < numRows; r++) {
			ty1 = y;
			if(ty1<clipTop)
				ty1 = clipTop;
			else if(ty1>clipBottom)
				ty1 = clipBottom;
			// Each cell's vertical clip is clamped into the saved clip rectangle so setClip never
			// widens beyond it.
			if((ty2 = y+frameHeight)<clipTop)
				ty2 = clipTop;
			else if(ty2>clipBottom)
				ty2 = clipBottom;

			for(s = 0; s < numColumns; s++) {
				// low 5 bits hold the tile number plus one, bit 0x20 selects the second sheet
				l = (cells[c]&0x1F)-1;
				int trans = ((cells[c]&0x20)!=0)?1:0;
				if(l!=-1) {
					if((tx1 = x)<clipLeft)
						tx1 = clipLeft;
					else if(tx1>clipRight)
						tx1 = clipRight;
					if((tx2 = x+frameWidth)<clipLeft)
						tx2 = clipLeft;
					else if(tx2>clipRight)
						tx2 = clipRight;

					g.setClip(tx1, ty1, tx2-tx1, ty2-ty1);
					// Cells are drawn only when y lies between yMin and yMax, both moved up by one
					// frame height. Modes 0 and 2 move the window up one more frame for tiles in
					// the top row of the first sheet, and mode 1 moves it down one frame when such
					// a tile's x equals three frame heights; for example, yMin 100, yMax 200 and
					// height 16 give 84 to 184, or 68 to 168 in the mode 0 case.
					int dt = yMin-frameHeight;
					int do2 = yMax-frameHeight;
					switch(mode) {
					case 0:
					case 2:
						if(frameY[l][0]==0){
							dt-=frameHeight;
							do2-=frameHeight;
						}
						break;
					case 1:
						if(frameY[l][0]==0 && frameX[l][trans]==tripleFrameHeight){
							dt+=frameHeight;
							do2+=frameHeight;
						}
						break;
					}
					if((yMin!=-1 || yMax!=-1) &&
						(y<dt || y>do2)) {
						x += frameWidth;
						++c;
						continue;
					}

					g.drawImage(images[trans],
							x-frameX[l][trans], y-frameY[l][trans],
							Graphics.TOP|Graphics.LEFT);
				}
				x += frameWidth;
				++c;
			}

			// Moves c past the columns outside the drawn range so it points at startColumn of the
			// next row.
			c += columns-numColumns;
			y += frameHeight;
			x = originx;
		}
	}
	public TileMap2(int columns, int rows, Image sheet1, Image sheet2, int frmWidth, int frmHeight, byte[] cells) {
		setup(columns, rows, sheet1, sheet2, frmWidth, frmHeight, cells);
	}
}
