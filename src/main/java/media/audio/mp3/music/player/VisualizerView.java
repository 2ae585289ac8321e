/*
 * Draws the latest audio waveform as a polyline across the whole view: updateWaveform stores the
 * sample array and invalidates the view, and onDraw turns each neighbouring pair of samples into
 * one line segment.
 */
package media.audio.mp3.music.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View {
    private byte[]					waveform;
	private float[]					waveformPoints;
	private Paint					paint;
	private Rect					bounds;
	
	public VisualizerView(Context context) {
        super(context);
		this.init();
    }
    
    public VisualizerView(Context context, AttributeSet attrs) {
    	super(context, attrs);
		this.init();
    }
    
    public VisualizerView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	this.init();
    }
    
    private void init() {
    	this.bounds = new Rect();
		this.paint = new Paint();
		this.waveform = null;
		
		this.paint.setStrokeWidth(1f);
		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.rgb(0, 128, 255));
    }

	public void updateWaveform(byte[] bytes) {
		this.waveform = bytes;
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (this.waveform != null) {
			// The point buffer only grows, at four floats per sample, so frames of equal or
			// smaller size reuse it without allocating.
			if (this.waveformPoints == null || this.waveformPoints.length < this.waveform.length * 4) {
				this.waveformPoints = new float[this.waveform.length * 4];
			}
			
			this.bounds.set(0, 0, this.getWidth(), this.getHeight());
			for (int i = 0; i < this.waveform.length - 1; i++) {
				this.waveformPoints[i*4] = this.bounds.width()*i/(this.waveform.length-1);
				// Adding 128 and casting back to byte flips the sign bit. With height 200, a
				// sample of -128 lands at y 100 (the middle) and a sample of 0 lands at y 0 (the
				// top); all the arithmetic is integer.
				this.waveformPoints[i*4 + 1] = this.bounds.height()/2 + ((byte)(this.waveform[i]+128))*(this.bounds.height()/2)/128;
                this.waveformPoints[i*4 + 2] = this.bounds.width()*(i + 1)/(this.waveform.length-1);
				this.waveformPoints[i*4 + 3] = this.bounds.height()/2 + ((byte)(this.waveform[i+1]+128))*(this.bounds.height()/2)/128;
			}
			
			canvas.drawLines(this.waveformPoints, this.paint);
		}
	}
}
