package com.hm.IPCam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.nio.ShortBuffer;

// Shows the device's current video frame (CIF, RGB565), scaled to the view.
public class PlayView extends View {
	private static final int FRAME_WIDTH = 352;
	private static final int FRAME_HEIGHT = 288;

	private volatile Bitmap mFrame;
	private final Rect mDst = new Rect();

	public PlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Called for each frame the device announces, also off the UI thread.
	public void Flash() {
		char[] pixels = CMessageManager.GetInstance().GetBmp();
		if (pixels == null)
			return;
		ShortBuffer buffer = ShortBuffer.allocate(pixels.length);
		for (char pixel : pixels)
			buffer.put((short) pixel);
		buffer.rewind();
		Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.RGB_565);
		frame.copyPixelsFromBuffer(buffer);
		mFrame = frame;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = mFrame;
		if (frame != null) {
			mDst.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(frame, null, mDst, null);
		}
	}
}
