/* Stand-in for the QR scanner library's QRCodeView: no camera here; camera, spot, scan box and torch
   calls keep state, and decodeQRCode(path) decodes the image file and reports to the delegate. */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class QRCodeView extends FrameLayout {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Paint paint = new Paint();
    private Delegate delegate;
    private boolean cameraOn;
    private boolean spotting;
    private boolean scanRectShown;
    private boolean flashlightOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.DKGRAY);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    /** Decodes the text of a code in the bitmap, or returns null. */
    protected abstract String processBitmap(Bitmap bitmap);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Only sets a flag and redraws. The library's view opens the device camera here and reports
     * failure through onScanQRCodeOpenCameraError, which this stub never calls.
     */
    public void startCamera() {
        cameraOn = true;
        invalidate();
    }

    public void stopCamera() {
        cameraOn = false;
        spotting = false;
        flashlightOn = false;
        invalidate();
    }

    public void startSpot() {
        cameraOn = true;
        spotting = true;
    }

    public void showScanRect() {
        scanRectShown = true;
        invalidate();
    }

    /**
     * Only records the torch as on while the camera flag is set; no torch is switched.
     */
    public void openFlashlight() {
        flashlightOn = cameraOn;
    }

    public void closeFlashlight() {
        flashlightOn = false;
    }

    public void onDestroy() {
        stopCamera();
        delegate = null;
    }

    public void decodeQRCode(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        String text = bitmap == null ? null : processBitmap(bitmap);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (delegate != null) {
                delegate.onScanQRCodeSuccess(text);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cameraOn && scanRectShown) {
            float side = Math.min(getWidth(), getHeight()) * 0.6f;
            float left = (getWidth() - side) / 2;
            float top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}
