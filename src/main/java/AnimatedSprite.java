/*
 * Loads an animated sprite from a resource stream and plays it back over time. loadSprite checks a
 * header, then reads a frame table of sheet image id, cell width and cell height for each frame.
 * It then reads sequences whose steps each hold a frame index, cell index, x/y offset, duration
 * and two flags, and loads the sheet images through GameScreen only after all of that is parsed.
 * advance uses elapsed time to pick the current step and copies it into frameIndex, cellIndex and
 * the frame offset, which paintAt reads to clip to one cell and draw its sheet under it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	int frameIndex, cellIndex, offsetX, offsetY;
	int[] frameWidths, frameHeights, framesPerRow;
	int frameOffsetY, frameOffsetX;
	boolean visible = true;
	Image[] frames;
	boolean[] sequenceLoops = new boolean[0];
	/**
	 * Per-sequence tables indexed [sequence][step]; every inner array of one sequence has the same
	 * length, set by allocateSequence.
	 */
	boolean[][] frameFlagsA, frameFlagsB;
	byte[][] frameIndexes;
	short[][] durations, offsetXs, offsetYs, cellIndexes;
	int sequence, frameInSequence, elapsed;

	public void init() {
	}
	protected void allocateFrames(int count) { frames = new Image[count]; frameWidths = new int[count]; frameHeights = new int[count]; framesPerRow = new int[count]; }
	/**
	 * The fourth argument is stored as the number of cells per row of the sheet, which paintAt
	 * uses to turn cellIndex into a column and row.
	 */
	protected void setFrame(int index, Image i, int fw, int imageIndex, int fh) { frames[index]=i; frameWidths[index]=fw; frameHeights[index]=fh; framesPerRow[index]=imageIndex; }
	public void setCellIndex(int index) { cellIndex = index; }
	public void setOffset(int x, int y) { offsetX = x; offsetY = y; }
	public int getFrameWidth() { return frameWidths[frameIndex]; }
	public int getFrameHeight() { return frameHeights[frameIndex]; }
	public synchronized void paintAt(GameScreen gs, Graphics g, int x, int y) {
		if(!visible) return;
		int cX=g.getClipX(), cY=g.getClipY(), cW=g.getClipWidth(), cH=g.getClipHeight();
		// The cell's position in the sheet comes from cellIndex split by cells per row; for
		// example, cell 5 with 4 per row and 16x16 frames gives sx=16 and sy=16.
		int dx=x+(offsetX+frameOffsetX), dy=y+(offsetY+frameOffsetY), sx=cellIndex%framesPerRow[frameIndex]*frameWidths[frameIndex], sy=cellIndex/framesPerRow[frameIndex]*frameHeights[frameIndex];
		// clipRect intersects with the current clip, so only the one cell shows, and the sheet is
		// drawn shifted so that cell lands at dx,dy; the saved clip is then restored for later
		// painting.
		g.clipRect(dx, dy, frameWidths[frameIndex], frameHeights[frameIndex]);
		g.drawImage(frames[frameIndex], dx-sx, dy-sy, Graphics.TOP|Graphics.LEFT);
		g.setClip(cX, cY, cW, cH);
	}
	void rejectPalettized(boolean b) throws IOException {
		if(b)
			throw new IOException("Palettized sprites not supported on MIDP 1.0");
	}
	void setFrameFlag(boolean b) {
	}
	void readDirectData(DataInputStream s) {
	}
	void setFrameIndex(int i) { frameIndex = i; }
	void setFrameOffset(int dwx, int dwy) { frameOffsetX=dwx; frameOffsetY=dwy; }
	void applyFrameFlags(boolean a, boolean b) {
	}

	AnimatedSprite() {
		init();
	}
	public void initFromImage(Image image, int frameW, int frameH) {
		frames = new Image[]{ image };
		frameWidths = new int[]{ frameW };
		frameHeights = new int[]{ frameH };
		framesPerRow = new int[]{ image.getWidth()/frameW };
	}
	public void copyFrom(AnimatedSprite anim) {
		frames = anim.frames;
		frameWidths = anim.frameWidths;
		frameHeights = anim.frameHeights;
		framesPerRow = anim.framesPerRow;
	}
	public AnimatedSprite(Image image, int frameW, int frameH) {
		initFromImage(image, frameW, frameH);
	}
	/**
	 * The sequence tables are shared by reference with the source, while playback position starts
	 * fresh at sequence 0, step 0.
	 */
	public AnimatedSprite(AnimatedSprite s) {
		copyFrom(s);
		sequenceLoops = s.sequenceLoops;
		frameIndexes = s.frameIndexes;
		cellIndexes = s.cellIndexes;
		offsetXs = s.offsetXs;
		offsetYs = s.offsetYs;
		durations = s.durations;
		frameFlagsA = s.frameFlagsA;
		frameFlagsB = s.frameFlagsB;
		if(sequenceLoops.length>0) advance(0);
	}
	/**
	 * The resource is looked up first through RandomUtil, then as a classpath file named from the
	 * id in uppercase hex; IOException is thrown if neither is found or the header does not match,
	 * and the stream is closed in every case.
	 */
	public static AnimatedSprite loadSprite(GameScreen gs, int resId) throws IOException {
		int frameCount = 0;
		int[] frameInfo = null;
		InputStream rcs = RandomUtil.openResource(resId);
		if(rcs==null) rcs = "".getClass().getResourceAsStream("/_"+Integer.toHexString(resId).toUpperCase()+".sex");
		if(rcs==null) throw new IOException("SpriteObject 0x" + Integer.toHexString(resId) + " not found!");
		DataInputStream dis = new DataInputStream(rcs);
		try {
			// files of the current format start with this marker
			if(dis.readInt()!=0x21524110)
				throw new IOException("Old SOB format is not supported!");
			AnimatedSprite sprite = new AnimatedSprite();
			// Any other value here skips all parsing and returns a sprite with no frames or
			// sequences.
			if(dis.readShort()==0x1000) {
				boolean comp = false, hasFrameFlag = false;
				comp = dis.readBoolean();
				sprite.rejectPalettized(comp);
				hasFrameFlag = dis.readBoolean();
				sprite.setFrameFlag(hasFrameFlag);
				if(!comp) {
					// Counts and indexes are read as unsigned bytes, giving 0 to 255, and each
					// frame's three bytes are kept in frameInfo until the images are loaded.
					frameCount = dis.readByte() & 0xFF;
					frameInfo = new int[3*frameCount];
					sprite.allocateFrames(frameCount);
					for(int ii = 0; ii < frameCount; ii++) {
						frameInfo[ii*3+0] = dis.readByte() & 0xFF;
						frameInfo[ii*3+1] = dis.readByte() & 0xFF;
						frameInfo[ii*3+2] = dis.readByte() & 0xFF;
					}
				} else {
					sprite.readDirectData(dis);
				}
				int sequences = dis.readByte() & 0xFF;
				sprite.allocateSequences(sequences);
				for(int i = 0; i < sequences; i++) {
					sprite.sequenceLoops[i] = dis.readBoolean();
					int frames = dis.readByte() & 0xFF;
					sprite.allocateSequence(i, frames);
					for(int ii = 0; ii < frames; ii++) {
						sprite.frameIndexes[i][ii] = dis.readByte();
						sprite.cellIndexes[i][ii] = (short)(dis.readByte() & 0xFF);
						sprite.offsetXs[i][ii] = dis.readShort();
						sprite.offsetYs[i][ii] = dis.readShort();
						sprite.durations[i][ii] = dis.readShort();
						sprite.frameFlagsA[i][ii] = dis.readBoolean();
						sprite.frameFlagsB[i][ii] = dis.readBoolean();
					}
				}
				System.gc();
				// Cells per row is the image width divided by the frame width, rounded down.
				if(!comp) for(int ii = 0; ii < frameCount; ii++) {
					Image img = gs.loadImage(frameInfo[ii*3+0]);
					int frameWidth = frameInfo[ii*3+1];
					sprite.setFrame(ii, img, frameWidth, img.getWidth()/frameWidth, frameInfo[ii*3+2]);
				}
				// Puts the sprite on step 0 of sequence 0 so that frameIndex and cellIndex are
				// valid before the first paint.
				if(sequences>0) sprite.advance(0);
			}
			return sprite;
		} finally {
			dis.close();
		}
	}
	void allocateSequences(int sequences) {sequenceLoops = new boolean[sequences];
	frameIndexes = new byte[sequences][];cellIndexes = new short[sequences][];offsetXs = new short[sequences][];offsetYs = new short[sequences][];
	durations = new short[sequences][];frameFlagsA = new boolean[sequences][];frameFlagsB = new boolean[sequences][];}
	void allocateSequence(int sq, int fc) {frameIndexes[sq] = new byte[fc];cellIndexes[sq] = new short[fc];offsetXs[sq] = new short[fc];offsetYs[sq] = new short[fc];
	durations[sq] = new short[fc];frameFlagsA[sq] = new boolean[fc];frameFlagsB[sq] = new boolean[fc];}
	/**
	 * Adds delta to elapsed time and steps forward while it covers the current step's duration;
	 * with durations 100 and 50 and a delta of 120, step 0 is consumed, 20 is left over, and step
	 * 1 shows. A looping sequence wraps to step 0, while a non-looping one stops on its last step
	 * and keeps the leftover time.
	 */
	public synchronized void advance(long delta) {
		if(sequenceLoops.length==0) return;
		elapsed += delta;
		while(elapsed>=durations[sequence][frameInSequence]) {
			elapsed -= durations[sequence][frameInSequence];
			if(++frameInSequence==cellIndexes[sequence].length) {
				if(sequenceLoops[sequence])
					frameInSequence %= cellIndexes[sequence].length;
				else { frameInSequence--; break; }
			}
		}
		setFrameIndex(frameIndexes[sequence][frameInSequence] & 0xFF);
		setCellIndex(cellIndexes[sequence][frameInSequence]);
		setFrameOffset(offsetXs[sequence][frameInSequence], offsetYs[sequence][frameInSequence]);
		applyFrameFlags(frameFlagsA[sequence][frameInSequence], frameFlagsB[sequence][frameInSequence]);
	}

	public void paint(Graphics g) { paintAt(null, g, 0, 0); }
	public void paintIn(GameScreen gs, Graphics g) { paintAt(gs, g, 0, 0); }
	/**
	 * Index must name a loaded sequence; playback restarts at its first step.
	 */
	public synchronized void setSequence(int index) {
		sequence = index;
		elapsed = frameInSequence = 0;
		advance(0);
	}
	public int getFrameInSequence() { return frameInSequence; }
	public synchronized void setFrameInSequence(int index) { elapsed=0;frameInSequence = index; advance(0); }
	public int getSequenceLength() { return cellIndexes[sequence].length; }
}
