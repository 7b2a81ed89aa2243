/*
 * Animates an album tile that moves and resizes between two points while a menu folds open or
 * shut, and fades a per-item highlight in and out. startFolding sets up the motion and pre-renders
 * the menu into an offscreen bitmap through the renderer. update is then called each frame with a
 * time step to advance position, size, fold angle, alpha and highlight. draw paints the album face
 * and, unless the menu is folded, the menu. The renderer holds the scroll state and row height
 * used for hit testing, and isAnimating tells the caller whether more frames are needed.
 */
package com.valreVel.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class FloatingFoldableAlbum {
	/**
	 * Keeps the six bitmaps and creates the renderer with a back-reference to this object;
	 * setAdapter must be called before draw, getItemId or getItemIndexAt, which all read the
	 * adapter.
	 */
	public FloatingFoldableAlbum(Bitmap paperBitmap, Bitmap coverBitmap, Bitmap paperEdgeBitmap,
			Bitmap paperFoldBitmap, Bitmap menuInnerCircleBitmap, Bitmap menuOuterCircleBitmap)
	{
		this.backBitmap = paperBitmap;
		this.coverBitmap = coverBitmap;
		this.edgeBitmap = paperEdgeBitmap;
		this.middleBitmap = paperFoldBitmap;
		this.innerBitmap = menuInnerCircleBitmap;
		this.outerBitmap = menuOuterCircleBitmap;
		this.renderer = new FoldableAlbumRenderer(this);
	}
	
	/**
	 * The highlight duration is set to three quarters of the distance, so 400 gives 300; both are
	 * measured in the same units as the dt passed to update.
	 */
	public void setTotalDistance(float distance)
	{
		this.totalDistance = distance;
		this.highlightDuration = 0.75f * this.totalDistance;
	}
	
	public Album getAdapter() {
		return adapter;
	}

	public void setAdapter(Album adapter) {
		this.adapter = adapter;
	}
	
	public long getItemId(int itemIndex) { return this.adapter.getItemId(itemIndex); }
	
	/**
	 * Starts in UNFOLDING, so the menu opens over totalDistance; the start and end points are kept
	 * by reference, not copied.
	 */
	public void startFolding(View fromView, PointF startPos, PointF endPos, float startSize, float endSize) {
		this.startPoint = startPos;
		this.startSize = startSize;
		this.currentSize = this.startSize;
		
		this.endPoint = endPos;
		this.endSize = endSize;
		
		this.elapsed = 0;
		this.foldingState = FoldingState.UNFOLDING;
		
		// The square offscreen bitmap is reused while its width equals the truncated end size; it
		// is cleared, then the menu is drawn into it at angle 0 and full progress.
		if( foldBitmap == null ||
				foldBitmap.getWidth() != (int)endSize )
		{
			foldBitmap = Bitmap.createBitmap((int)endSize, (int)endSize, Bitmap.Config.ARGB_8888);
		}

		foldBitmap.eraseColor(Color.TRANSPARENT);
		Canvas foldCanvas = new Canvas();
		foldCanvas.setBitmap(foldBitmap);
		renderer.drawMenu(fromView,foldCanvas,endSize,0,1.0f);
	}
	
	HighlightState highlightState = HighlightState.IDLE;
	
	/**
	 * Uses the current highlightDuration, which setTotalDistance or an earlier start call may have
	 * changed.
	 */
	public void highlightSong(int itemIndex) {
		this.startHighlight(itemIndex, this.highlightDuration);
	}
	
	public void startHighlight(int itemIndex, float duration) {
		this.highlightedIndex = itemIndex;
		this.highlightDuration = duration;
		this.highlightState = HighlightState.HIGHLIGHTING_SONG;
		this.highlightElapsed = 0;
	}
	
	/**
	 * Only the two highlighting states start a fade-out; IDLE or a fade already running is left as
	 * it is.
	 */
	public void dehighlight() {
		switch( this.highlightState ) {
		case HIGHLIGHTING_BUTTON:
			dehighlightButton();
			break;
		case HIGHLIGHTING_SONG:
			dehighlightSong();
			break;
		}
	}
	
	public void dehighlightSong() {
		this.startDehighlightSong(this.highlightDuration);
	}
	
	public void startDehighlightSong(float duration) {
		this.highlightDuration = duration;
		this.highlightState = HighlightState.DEHIGHLIGHTING_SONG;
		this.highlightElapsed = 0;
	}

	public void dehighlightButton() {
		this.startDehighlightButton(this.highlightDuration);
	}

	public void startDehighlightButton(float duration) {
		this.highlightDuration = duration;
		this.highlightState = HighlightState.DEHIGHLIGHTING_BUTTON;
		this.highlightElapsed = 0;
	}
	
	public void update(float dt, float transitionAlpha)	{
		// elapsed is clamped to totalDistance so progress stays in 0..1; for example, elapsed
		// 216.5 of 433 gives progress 0.5.
		elapsed += dt;
		elapsed = (float) Math.min(totalDistance, elapsed);

		progress = elapsed / totalDistance;
		
		// easedProgress is reused: x follows the position curve, while y and size follow the size
		// curve.
		easedProgress = positionInterpolator.getInterpolation(progress);
		position.x = startPoint.x + (endPoint.x - startPoint.x) * easedProgress;

		easedProgress = sizeInterpolator.getInterpolation(progress);
		position.y = startPoint.y + (endPoint.y - startPoint.y) * easedProgress;
				
		currentSize = startSize + (endSize - startSize) * easedProgress;
		
		alphaFactor = transitionAlpha;

		switch (foldingState) {
		case FOLDING_FADED:
			// FOLDING_FADED falls through into FOLDING, taking the same angle and end transition
			// plus an alpha that fades with the fold: transitionAlpha 1 and an eased fold of 0.75
			// give sqrt(0.25) = 0.5.
			alphaFactor = (float) Math.sqrt(transitionAlpha * (1.0f - foldInterpolator.getInterpolation(progress)));
		case FOLDING:			
			easedProgress = foldInterpolator.getInterpolation(progress);
			// Folding turns the angle from 0 to 90 and unfolding from 90 to 0; FOLDED and INIT
			// have no case, so the angle keeps its last value.
			foldAngle = easedProgress * 90;
			if (elapsed >= totalDistance) {
				foldingState = FoldingState.FOLDED;
			}
			break;
		case UNFOLDING:
			easedProgress = unfoldInterpolator.getInterpolation(progress);
			foldAngle = (1.0f - easedProgress) * 90;
			if (elapsed >= totalDistance) {
				foldingState = FoldingState.UNFOLDED;
			}
			break;
		case UNFOLDED:
			// do nothing
			break;
		}	
		
		// For example, an alpha factor of 0.5 gives a paint alpha of 127.
		this.alpha = (int)(255 * alphaFactor);
		
		updateHighlight(dt);
		
		if (renderer != null) {
			renderer.update(dt);
		}
	}
	
	/**
	 * Runs on every update and overwrites the progress and easedProgress fields shared with
	 * update. A fade-in stays in its highlighting state once complete, and only a fade-out returns
	 * to IDLE.
	 */
	private void updateHighlight(float dt) {
		this.highlightElapsed += dt;
		this.highlightElapsed = Math.min(this.highlightDuration, this.highlightElapsed);

		progress = highlightElapsed / highlightDuration;
		
		easedProgress = positionInterpolator.getInterpolation(progress);
		
		switch(this.highlightState) {
			case HIGHLIGHTING_SONG:
			case HIGHLIGHTING_BUTTON:
				this.highlightAlpha = easedProgress;
				break;
			case DEHIGHLIGHTING_BUTTON:
			case DEHIGHLIGHTING_SONG:
				this.highlightAlpha = 1.0f - easedProgress;
				if( this.highlightElapsed >= this.highlightDuration ) 
				{
					this.highlightState = HighlightState.IDLE;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * A finished fade-in counts as not animating even though its state is not IDLE, because its
	 * elapsed time has reached the duration.
	 */
	public boolean isAnimating() {
		return (foldingState == FoldingState.FOLDING
				|| foldingState == FoldingState.FOLDING_FADED
				|| foldingState == FoldingState.UNFOLDING
				|| (highlightState != HighlightState.IDLE && this.highlightElapsed < this.highlightDuration ) 
				|| renderer.scrollAnimation.isRunning() );
	}
	
	public void draw(View forView, Canvas canvas, Bitmap defaultMiddle) {
		
		// Nothing is drawn until startFolding moves the state out of INIT.
		if (foldingState == FoldingState.INIT)
			return;
		
		canvas.save();		
		applyPosition(canvas);		
		drawAlbumFace(forView, canvas, defaultMiddle);
		canvas.restore();
		
		// Once folded only the face remains; the menu is drawn live when fully unfolded and from
		// the cached bitmap during any fold or unfold transition.
		if (foldingState != FoldingState.FOLDED)
		{
			canvas.save();
			translateToCenter(canvas);
			
			if( this.foldingState == FoldingState.UNFOLDED )
			{
				renderer.drawMenu(forView, canvas, currentSize, foldAngle, elapsed / totalDistance);
			}
			else
			{
				renderer.drawCachedMenu(forView, canvas, foldBitmap, currentSize, foldAngle, elapsed / totalDistance);
			}
			
			canvas.restore();
		}
	}

	private void applyPosition(Canvas canvas) {
		canvas.translate(position.x, position.y);
	}

	private void drawAlbumFace(View forView, Canvas canvas, Bitmap defaultMiddle) {	
		
		// The cast applies before dividing, so a currentSize of 101.7 gives 101 / 2 = 50.
		halfSize = (int) currentSize / 2;
		
		// fade rises while unfolding and falls while folding or folded; FOLDING_FADED matches no
		// branch, so fade keeps its last value.
		if (foldingState == FoldingState.FOLDED 
				|| foldingState == FoldingState.FOLDING ) {			
			fade = 1.0f - elapsed / totalDistance;
		} else if (foldingState == FoldingState.UNFOLDED) {
			fade = 1.0f;
		} else if (foldingState == FoldingState.UNFOLDING) {			
			fade = elapsed / totalDistance;
		}
		
		// bodyPath traces the bottom and left edges, and foldEdgePath runs along the top edge and
		// curves down the right corner by up to 8 px scaled by fade.
		bodyPath.reset();
		bodyPath.moveTo(halfSize, halfSize);
		bodyPath.lineTo(-halfSize, halfSize);
		bodyPath.lineTo(-halfSize, -halfSize);
	
		foldEdgePath.reset();
		foldEdgePath.moveTo(-halfSize, -halfSize);
		foldEdgePath.lineTo(halfSize - .105409f * currentSize /* edge_scale */, -halfSize);
		foldEdgePath.cubicTo(
			halfSize - .105409f * currentSize * .5f, 
			-halfSize, 
			halfSize, 
			-halfSize + fade * 8/* max_height */ * 0.5f, 
			halfSize, 
			-halfSize + fade * 8/* max_height */);
		
		// Outline outgoing body vs folded edge.
		outlinePath.reset();
		outlinePath.addPath(bodyPath);
		outlinePath.addPath(foldEdgePath);
		outlinePath.lineTo(halfSize, halfSize);
		
		// The square is centred on the origin, which applyPosition has moved to position.
		bounds.left = -halfSize;
		bounds.right = -bounds.left;
		
		bounds.top = -halfSize;
		bounds.bottom = -bounds.top;

		paint.setAlpha(alpha);
		// The adapter's cover takes precedence over defaultMiddle; with neither, only the outlines
		// and overlays are painted.
		if( adapter.getCoverBitmap() != null )		
		{	
			canvas.drawBitmap(adapter.getCoverBitmap(), null, bounds, paint);
		}
		else if( defaultMiddle != null )
		{
			canvas.drawBitmap(defaultMiddle, null, bounds, paint);
		}

		paint.setStyle(Style.STROKE);
		// The fold-edge stroke narrows from 1.16 at angle 0 to 0.66 at 90; the shadow colour's own
		// alpha of 92 is scaled by the current alpha.
		paint.setStrokeWidth(0.66f + 0.5f*Math.max(0,Math.min(1,1 - foldAngle/90)));
		paint.setColor(Color.argb((Color.alpha(shadowColor)*alpha/255),Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
		canvas.drawPath(foldEdgePath, paint);
		paint.setStrokeWidth(0.33f);
		// The body outline fades out completely as the fold angle reaches 90.
		paint.setAlpha( (int)(alpha*Math.max(0,Math.min(1,1 - foldAngle/90))) );
		canvas.drawPath(bodyPath, paint);		
		paint.setAlpha(alpha);
		paint.setStyle(Style.FILL);
		
		// The edge bitmap is drawn only while unfolding or unfolded, aligned to the top-right
		// corner.
		if (edgeBitmap != null && (foldingState == FoldingState.UNFOLDING
				|| foldingState == FoldingState.UNFOLDED)) {	
			paint.setAlpha((int)(alpha * fade));
			canvas.drawBitmap(
				edgeBitmap, 
				halfSize - edgeBitmap.getWidth(), 
				-halfSize - 1, 
				paint);
		}
	
		// The paper bitmap is clamped horizontally and repeated vertically in a strip at the right
		// edge, and DARKEN lets it only darken what is beneath; the shader and mode are cleared
		// afterwards so later draws are unaffected.
		if( backBitmap != null ) {
			if( shader == null ) {
				shader= new BitmapShader(backBitmap,Shader.TileMode.CLAMP,Shader.TileMode.REPEAT);
			}
			
			paint.setShader(shader);
			paint.setAlpha( (int)(alpha*fade) );
			canvas.save();
			canvas.translate(halfSize - backBitmap.getWidth(), 0);
			paint.setXfermode(darkenMode);
			canvas.drawRect(0.0f,-halfSize,backBitmap.getWidth(), halfSize, paint);
			canvas.restore();
			paint.setShader(null);
			paint.setXfermode(null);
		}
	}
	BitmapShader shader;
	
	/**
	 * Recomputes halfSize so the menu origin matches the current size even when the face was not
	 * drawn first.
	 */
	private void translateToCenter(Canvas canvas) {
		halfSize = (int) currentSize / 2;			
		canvas.translate(getCenterX(), getCenterY());
	}

	/**
	 * The face is centred on position, so these give its top-right corner, where the menu is
	 * anchored.
	 */
	final private float getCenterX() {
		return position.x + halfSize;
	}

	final float getCenterY() {
		return position.y - halfSize;
	}
	
	public void setRenderProgress(float t) {
		if (renderer != null) {
			renderer.setRenderProgress(t);
		}
	}
	
	public void reset() {
		if (renderer != null) {
			renderer.reset();
		}
	}
	
	public void setScrollOffset(float offset) {
		if (renderer != null) {
			renderer.setScrollOffset(offset);
		}
	}
	
	/**
	 * Rows are counted down from the menu origin and offset by the renderer's scroll position: 130
	 * px below with row height 50 and scroll 1.0 gives floor(3.6) = 3. pixelX is ignored, and the
	 * result is -1 outside 0..count-1.
	 */
	public int getItemIndexAt(float pixelX, float pixelY) {
		int index = (int)Math.floor((pixelY - getCenterY()) / renderer.rowHeight + renderer.scrollPosition);
		return index > adapter.getCount()-1 || index < 0 ? -1 : index;
	}
	
	Album adapter;
	private Bitmap foldBitmap;
	FoldableAlbumRenderer renderer;
	
	FoldingState foldingState = FoldingState.INIT; 
	private PointF startPoint;
	private PointF endPoint;
	
	private PointF position = new PointF();
	float startSize = 0;
	float endSize =  0;
	float currentSize = 0;
	
	private float elapsed = 0;
	/**
	 * Default animation and highlight lengths in update's dt units; setTotalDistance replaces
	 * both.
	 */
	private float totalDistance = 433;
	private float highlightElapsed = 0;
	private float highlightDuration = 333;
	float highlightAlpha = 0;
	float progress;
	float easedProgress;
	int highlightedIndex = -1;
	
	/**
	 * Matches the angle UNFOLDING computes at progress 0.
	 */
	private float foldAngle = 90;
	private float alphaFactor = 1.0f;
	
	private Bitmap backBitmap;
	private Bitmap edgeBitmap;
	Bitmap middleBitmap;
	Bitmap innerBitmap;
	Bitmap outerBitmap;
	Bitmap coverBitmap;
	
	int halfSize;
	float fade;
	int alpha = 255;
	
	/**
	 * Position and size share the same deceleration; the fold decelerates more strongly, while
	 * unfolding is linear.
	 */
	private DecelerateInterpolator positionInterpolator = new DecelerateInterpolator(.85f);
	private DecelerateInterpolator sizeInterpolator = new DecelerateInterpolator(.85f);
	private DecelerateInterpolator foldInterpolator = new DecelerateInterpolator(1.0f);
	private LinearInterpolator unfoldInterpolator = new LinearInterpolator();

	Camera camera = new Camera();	
	
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	int shadowColor = Color.argb(92, 255,255,255);

	Path outlinePath = new Path();
	Path bodyPath = new Path();
	Path foldEdgePath = new Path();
	Rect bounds = new Rect();	
    PorterDuffXfermode darkenMode = new PorterDuffXfermode(PorterDuff.Mode.DARKEN );

	public enum FoldingState {
		FOLDING, FOLDING_FADED, UNFOLDING, UNFOLDED, FOLDED, INIT;

		/**
		 * Maps states to small integers; null and INIT both give 0. getState inverts the mapping
		 * and returns INIT for any unknown value, so every state survives a round trip.
		 */
		public static int getStateInt(FoldingState state) {
			int ret = 0;
			if (state != null) {
				switch (state) {
				case FOLDED:
					ret = 1;
					break;
				case FOLDING:
					ret = 2;
					break;
				case FOLDING_FADED:
					ret = 3;
					break;
				case UNFOLDED:
					ret = 4;
					break;
				case UNFOLDING:
					ret = 5;
					break;
				default:
					break;
				}
			}
			return ret;
		}

		public static FoldingState getState(int index) {
			FoldingState ret = FoldingState.INIT;
			switch (index) {
			case 0:
				ret = FoldingState.INIT;
				break;
			case 1:
				ret = FoldingState.FOLDED;
				break;
			case 2:
				ret = FoldingState.FOLDING;
				break;
			case 3:
				ret = FoldingState.FOLDING_FADED;
				break;
			case 4:
				ret = FoldingState.UNFOLDED;
				break;
			case 5:
				ret = FoldingState.UNFOLDING;
				break;
			default:
				break;
			}
			return ret;
		}
	}

	public enum HighlightState {
		HIGHLIGHTING_SONG, HIGHLIGHTING_BUTTON, DEHIGHLIGHTING_SONG, DEHIGHLIGHTING_BUTTON, IDLE
	}
	
}
