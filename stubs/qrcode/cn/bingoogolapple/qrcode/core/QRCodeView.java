// Stand-in for the camera QR/bar-code scanner view (cn.bingoogolapple.qrcode), which no registry
// serves. The camera is a device: this view only keeps the state the app's calls set and decodes
// nothing. A scan is the host calling delegate.onScanQRCodeSuccess(text), as the real view does.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class QRCodeView extends FrameLayout {

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        void onScanQRCodeOpenCameraError();
    }

    protected Delegate mDelegate;
    // State set by the calls below (public so tests can read it).
    public boolean cameraOn;
    public boolean spotting;
    public boolean rectShown;
    public boolean barcodeStyle;
    public boolean flashOn;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void startCamera() {
        cameraOn = true;
    }

    public void stopCamera() {
        cameraOn = false;
    }

    public void startSpot() {
        spotting = true;
    }

    public void stopSpot() {
        spotting = false;
    }

    public void startSpotAndShowRect() {
        spotting = true;
        rectShown = true;
    }

    public void stopSpotAndHiddenRect() {
        spotting = false;
        rectShown = false;
    }

    public void changeToScanQRCodeStyle() {
        barcodeStyle = false;
    }

    public void changeToScanBarcodeStyle() {
        barcodeStyle = true;
    }

    public void openFlashlight() {
        flashOn = true;
    }

    public void closeFlashlight() {
        flashOn = false;
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
    }
}
