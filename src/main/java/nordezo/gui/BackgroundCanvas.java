package nordezo.gui;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 *  A canvas that can have a background image.
 */

public abstract class BackgroundCanvas extends Canvas {

	/**
	 *  Constants used to specify how the backing image is used as a background.
	 */
	public static final int NONE = 0;

	public static final int SCALED = 1;

	public static final int TILED = 2;

	public static final int CENTRED = 3;

	public static final int TOPLEFT = 4;

	private Image mBackImage = null;	// The once-only backing image.

	private Image mCachedImage = null;	// The resized backing image if we're tiling.

	private Image mDBImage = null;	// The image used for double-buffering.

	private Graphics mDBGraphics = null;	// The graphics of the double-buffer image.

	/**
	 * -1 is smaller than any real size, so the first paint always allocates.
	 */
	private Dimension mDBSize = new Dimension(-1, -1);	// The current size of the double-buffered image.

	private Dimension mCachedSize = new Dimension(-1, -1);	// Used for caching the backing image when tiling or scaling.

	private boolean mDrawn = false;	// If the background's already been drawn

	private int mBackMode = SCALED;	// The mode to be used.

	private int mOldBackMode = NONE;	// The old background mode while we're in disable mode.

	private boolean mDoubleBuffer = false;	// To indicate whether we're double-buffering.

	/**
	 *  Create a background canvas. The foreground and background graphics use
	 *  the same graphics object.
	 */

	public BackgroundCanvas() {

		mBackMode = SCALED;

	}

	/**
	 *  Create a background canvas with the specified background mode. If the
	 *  mode is SCALED then the background is scaled to the same size as the
	 *  canvas. If it's TILED then the backgound image is tiled across the
	 *  background of the canvas. If it's CENTRED then the background image is
	 *  centred on the canvas (leaving margins if it's smaller, or being
	 *  cropped). If it's TOPLEFT, then the background image is drawn from the
	 *  top-left corner of the canvas, and margins are left if it's smaller or
	 *  it's cropped. Finally, if it's NONE, no background image is used (useful
	 *  if you want to multiple-buffer).
	 */

	public BackgroundCanvas(int backMode) {

		mBackMode = backMode;

	}

	/**
	 *  Called the first time the background is to be displayed. Should draw
	 *  onto the Graphics returned by getBackgroundGraphics() in order to fill
	 *  the backing image.
	 */

	public abstract void drawBackground();

	/**
	 *  Draw onto the canvas in the graphics g. This will be called after the
	 *  background is drawn.
	 */

	public abstract void paintForeground(Graphics g);

	/**
	 *	Change the size of the background canvas. This marks it for repainting.
	 */

	public void setBounds(int x, int y, int w, int h) {

		Dimension oldSize = getSize();

		super.setBounds(x, y, w, h);

		//	If the size change actually changes the size, repaint at the new size.
		if (w != oldSize.width || h != oldSize.height)
			repaint();

	}

	/**
	 *  This method is called when the background is actually displayed.
	 */

	public synchronized void paint(Graphics g) {

		// drawBackground runs once per invalidation. Mode NONE never calls it.
		if (!mDrawn && mBackMode != NONE) {

			//	The background hasn't been drawn. Get it's graphics (which will create
			//	the backing storage) and call the subclass's method of drawing into it.

			if (mBackImage != null)
				mBackImage.flush();

			// Cleared so that a drawBackground that never calls getBackgroundGraphics leaves it
			// null, which disables the background below.
			mBackImage = null;

			drawBackground();

			mDrawn = true;

			//	Set the cached size to tiny, which will cause the tiling or scaling to
			//	be recalculated.

			mCachedSize.width = -1;

			//	If, after drawing the background, the backing image is still null, it
			//	means that the drawBackground() method didn't use the Graphics object
			//	returned by getBackgroundGraphics() so we assume that it's drawing it's
			//	background itself, and set the drawing mode to none.

			if (mBackImage == null)
				disableBackground();

		}

		Dimension size = getSize();
		Dimension minSize = getMinimumSize();

		// Painting covers at least the minimum size, even when the component is laid out smaller.
		if (minSize.width > size.width)
			size.width = minSize.width;

		if (minSize.height > size.height)
			size.height = minSize.height;

		//	If we're double buffering, create a new j.a.Image if the current one
		//	isn't big enough, and get it's graphics context. On not doing this, set
		//	to graphics to the passed context.

		if (mDoubleBuffer) {
			// The buffer only grows. A smaller canvas reuses the larger image, and the extra area
			// is never copied past the component's bounds.
			if (size.width > mDBSize.width || size.height > mDBSize.height) {
				if (mDBImage != null)
					mDBImage.flush();

				mDBImage = createImage(size.width, size.height);
				mDBSize = size;
			}

			if (mDBGraphics != null)
				mDBGraphics.dispose();

			mDBGraphics = mDBImage.getGraphics();

			//	Set the clipping region, otherwise stuff outside the clip rect won't get
			//	drawn. This (of course) can cause double-drawing of things on the canvas
			//	that may look slow ...

			Rectangle clip = g.getClipBounds();

			// A null clip means the whole area is to be painted, so no clip is set.
			if (clip != null)
				mDBGraphics.setClip(clip.x, clip.y, clip.width, clip.height);

		} else
			mDBGraphics = g;

		//	If we're tiling the background, then do it to a cached image in order
		//	to speed things up.

		if (mBackMode == TILED) {

			//	If the size of the canvas has changed since the last time, we need to
			//	re-tile. Add (hopefully) a reasonable number of pixels to the size of
			//	the cached image to save some thrashing due to resizing.

			if (size.width > mCachedSize.width
					|| size.height > mCachedSize.height) {
				if (mCachedImage != null)
					mCachedImage.flush();

				// The 50 pixel margin means a 400x300 canvas gets a 450x350 cache. Growth of up to
				// 50 pixels in either direction then reuses it.
				mCachedImage = createImage(size.width + 50, size.height + 50);

				Graphics tiledGraphics = mCachedImage.getGraphics();

				//	Tile it onto the canvas.

				int width = mBackImage.getWidth(null);
				int height = mBackImage.getHeight(null);

				// Tiles start at the origin, and partial tiles at the right and bottom edges are
				// cropped by the image bounds.
				for (int y = 0; y < size.height + 50; y += height) {
					for (int x = 0; x < size.width + 50; x += width)
						tiledGraphics.drawImage(mBackImage, x, y, null);
				}

				tiledGraphics.dispose();

				mCachedSize.width = size.width + 50;
				mCachedSize.height = size.height + 50;
			}

			mDBGraphics.drawImage(mCachedImage, 0, 0, null);

		} else if (mBackMode == CENTRED) {

			//	Center the background image on our canvas.

			int width = mBackImage.getWidth(null);
			int height = mBackImage.getHeight(null);

			//	Fill the background with the background colour if the backing image
			//	isn't big enough.

			mDBGraphics.setColor(getBackground());
			mDBGraphics.fillRect(0, 0, size.width, size.height);

			//	Draw the image.

			mDBGraphics.drawImage(mBackImage, (size.width - width) / 2,
					(size.height - height) / 2, null);

		} else if (mBackMode == TOPLEFT) {

			//	Draw the image to the top-left corner of the canvas.

			//	Fill the background with the background colour if the backing image
			//	isn't big enough.

			mDBGraphics.setColor(getBackground());
			mDBGraphics.fillRect(0, 0, size.width, size.height);

			//	Draw the image.

			mDBGraphics.drawImage(mBackImage, 0, 0, null);

		} else if (mBackMode == SCALED) {

			//	If the canvas's size has changed, we need to re-scale the background
			//	otherwise we can use our cached copy and just draw that to the canvas.

			if (!size.equals(mCachedSize)) {
				if (mCachedImage != null)
					mCachedImage.flush();

				mCachedImage = mBackImage.getScaledInstance(size.width,
						size.height, Image.SCALE_AREA_AVERAGING);
				mCachedImage.flush();
				mCachedSize = size;
			}

			// The canvas is passed as observer because a scaled instance may not be fully produced
			// yet; the component repaints as pixels arrive.
			mDBGraphics.drawImage(mCachedImage, 0, 0, this);

		} else {

			//	No background image - just clear it with our default background colour.

			mDBGraphics.setColor(getBackground());
			mDBGraphics.fillRect(0, 0, size.width, size.height);
		}

		//	Now let the implementing class draw the foreground.

		paintForeground(mDBGraphics);

		//	Paint to the screen.

		if (mDoubleBuffer)
			g.drawImage(mDBImage, 0, 0, null);
	}

	/**
	 *  We need to overide update() too, as the default implementation calls
	 *  #clear() before calling #paint(). Since we're using double buffering, and
	 *  the paint() method will just display the buffer, calling clear() will
	 *  just cause a double-flicker. Calling paint() directly will also cause
	 *  some flickering sometimes, but it's better than double-flicker.
	 */

	public void update(Graphics g) {

		paint(g);

	}

	/**
	 *  Get a graphics context that will render directly into the background
	 *  image. This should be used to draw onto the background within in the
	 *  drawBackground() method, however the correct dimensions of the destination
	 *  will change - the values passed in the width and height are the width and
	 *  height of the graphics context returned. The width and height should be
	 *  greater than 0, otherwise you'll get an IllegalArgumentException.
	 */

	public Graphics getBackgroundGraphics(int width, int height) {

		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException();

		mBackImage = createImage(width, height);

		// AWT's createImage returns null when the component is not displayable. The null is passed
		// on, and paint() then disables the background.
		if (mBackImage == null)
			return null;

		return mBackImage.getGraphics();

	}

	public int getBackgroundMode() {

		return mBackMode;

	}

	public void setBackgroundMode(int mode) {

		// Invalidating the cache makes the next paint rebuild it for the new mode. Both the tiled
		// and scaled size checks fail against a width of -1.
		if (mode != mBackMode)
			mCachedSize.width = -1;

		mBackMode = mode;

	}

	/**
	 *  Call this any time you want the background to be redrawn. It causes a
	 *  repaint() (i.e. a paint() when the current events have been
	 *  dispatched).
	 */

	public void invalidateBackground() {

		enableBackground(); // If we're disabled

		mDrawn = false;
		repaint();

	}

	/**
	 *  Completely disable background drawing. There will be no background
	 *  drawn and the drawBackground() method won't be called until
	 *  enableBackground() is called or invalidateBackground() is called. If
	 *  invalidateBackground() is called, the background mode will be enabled
	 *  again.
	 */

	public void disableBackground() {

		// Only a real mode is remembered, so disabling twice doesn't lose the mode to restore.
		if (mBackMode != NONE)
			mOldBackMode = mBackMode;
		mBackMode = NONE;

		repaint();
	}

	public void enableBackground() {

		if (mBackMode == NONE) {

			// Clearing mDrawn makes drawBackground run again at the next paint. If no mode was
			// ever saved this restores NONE.
			mBackMode = mOldBackMode;
			mDrawn = false;

			repaint();
		}

	}

	/**
	 *  Set whether we do double-buffering. This will make the graphics clearer
	 *  at the cost of a speed reduction.
	 */

	protected void doubleBuffer(boolean buff) {

		if (buff != mDoubleBuffer) {

			mDoubleBuffer = buff;

			if (mDoubleBuffer) {
				// Forces a new buffer on the next paint.
				mDBSize.width = -1;
				repaint(); // To get things initialised
			}

		}

	}

	/**
	 *  Paint immediately if a graphics context is available, otherwise
	 *  schedule a repaint.
	 */

	public void repaintSync() {

		// getGraphics returns null when the component is not displayable; a normal repaint is
		// queued instead.
		Graphics viewedGraphics = getGraphics();

		if (viewedGraphics != null) {
			paint(viewedGraphics);
			viewedGraphics.dispose();
		} else
			repaint();

	}

}
