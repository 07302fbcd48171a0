/*
 * Lays out a camera preview inside a ViewGroup and drives a Camera through the surface lifecycle
 * of a given SurfaceView. setCamera stores the camera, reads its supported picture sizes and
 * requests layout. onMeasure then picks the largest of those sizes into previewSize. onLayout uses
 * previewSize to letterbox the first child, and surfaceChanged sets it as the picture size before
 * starting the preview. surfaceCreated attaches the holder to the camera and surfaceDestroyed
 * stops the preview, so a camera set before the surface exists is picked up by those callbacks.
 */
package applock.master;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    SurfaceHolder surfaceHolder;
    Camera camera;
    List<Camera.Size> supportedSizes;
    Camera.Size previewSize;
    SurfaceView surfaceView;

    private final String tag = "Preview";

    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);

        this.surfaceView = surfaceView;
        surfaceHolder = this.surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer type is what older devices need for a camera preview surface; newer API
        // levels ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The callback does nothing with either result.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera focusedCamera) {

        }
    };

    /**
     * Returns the size with the largest area, keeping the earlier one on ties: for 640x480
     * (307200) and 1280x720 (921600) it returns 1280x720. supportedSizes must be non-empty,
     * because get(0) is read first.
     */
    public Camera.Size chooseOptimalSize(){
        Camera.Size result = supportedSizes.get(0);
        for(Camera.Size size : supportedSizes){
            if(size.height * size.width > result.width * result.height)
                result = size;
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        try {
            if (changed && getChildCount() > 0) {
                final View child = getChildAt(0);

                final int width = r - l;
                final int height = b - t;

                // Without a previewSize the child fills the parent: equal ratios send it to the
                // second branch, where scaledChildHeight works out to height.
                int previewWidth = width;
                int previewHeight = height;
                if (previewSize != null) {
                    previewWidth = previewSize.width;
                    previewHeight = previewSize.height;
                }

                // Center the child SurfaceView within the parent.
                if (width * previewHeight > height * previewWidth) {
                    final int scaledChildWidth = previewWidth * height / previewHeight;
                    child.layout((width - scaledChildWidth) / 2, 0,
                            (width + scaledChildWidth) / 2, height);
                } else {
                    // Example: parent 1080x1920, preview 4000x3000. 1080*3000 is not greater than
                    // 1920*4000, so scaledChildHeight = 3000*1080/4000 = 810 and the child spans
                    // 555 to 1365 vertically.
                    final int scaledChildHeight = previewHeight * width / previewWidth;
                    child.layout(0, (height - scaledChildHeight) / 2,
                            width, (height + scaledChildHeight) / 2);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        setMeasuredDimension(width, height);

        // previewSize is set only once setCamera has filled supportedSizes; until then onLayout
        // uses the parent's own size.
        if (supportedSizes != null) {
            previewSize = chooseOptimalSize();
        }
    }

    public void setCamera(Camera camera) {

        this.camera = camera;

        if (this.camera != null) {

            try {
                // Sizes are read before requestLayout so that the measure pass it triggers can
                // choose previewSize. Any camera exception leaves the fields as they were set up
                // to that point.
                supportedSizes = this.camera.getParameters()
                        .getSupportedPictureSizes();
                requestLayout();

                Camera.Parameters params = this.camera.getParameters();
                // Autofocus is switched on only when the camera lists FOCUS_MODE_AUTO among its
                // modes.
                if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)){
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    this.camera.setParameters(params);
                }
            } catch (Exception e) {}
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        if(camera != null) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                // previewSize comes from onMeasure; while it is still null the exception is
                // swallowed and the preview is not started.
                parameters.setPictureSize(previewSize.width, previewSize.height);

                requestLayout();

                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try{
            // Binding the holder here lets the preview start once surfaceChanged runs.
            if (camera != null)
                camera.setPreviewDisplay(holder);
        }catch(Exception e){}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) { }
        }
    }
}
