package alteto.support;

import android.app.Activity;
import android.graphics.Bitmap;

import alteto.bind.Support;
import alteto.support.resource.Resource;
import alteto.support.webview.WebResource;

public class Web {
    public static void load(int resourceId, final String url, final String content, final boolean hardwareAccelerated, final int width, final int height, final int contentWidth, final int contentHeight, final int bitmapFormat, final Support.Func0<Void> onPageLoaded, final Support.Func3<Integer, Integer, Integer, Void> onBitmapReady, final Support.Func1<String, Void> onImpression, final Support.Func1<String, Void> onPageClick, final Support.Func0<Void> onDestroyWebView, final Support.Func1<String, Void> onWarning, final Support.Func2<String, Integer, Void> onError) {
        WebResource res = (WebResource) Resource.getInstance(resourceId);
        final WebResource webResource;
        if (res == null) {
            // A new resource is created with -1.0 as its last argument. Later calls reuse the
            // existing resource.
            webResource = new WebResource(resourceId, (Activity) Support.getContext(), hardwareAccelerated, width, height, -1.0);
        } else { // Repeated invocation
            // Width and height have to match the first call; the content size can differ from one
            // call to the next.
            if (res.getWidth() != width || res.getHeight() != height) {
                throw new RuntimeException("Requesting a texture size different from the initial call for the same resource id: " + resourceId);
            }
            webResource = null;
        }
        if (res == null) {
            res = webResource;
        }

        // Initialize web resource
        if (webResource != null) { // 1st time
            // The bitmap format is fixed on the first call; bitmapFormat is ignored when the same
            // resource is loaded again.
            webResource.initBitmap((bitmapFormat == Resource.ALTETO_BITMAP_FORMAT_RGB_565) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, bitmapFormat);
            webResource.requestBitmapRender();
        }

        // Load
        final WebResource loadedResource = res;
        res.load(url, content, contentWidth, contentHeight, new WebResource.Listener() {
            @Override public void onPageLoaded() {onPageLoaded.run();}
            @Override public void onBitmapReady(Bitmap.Config oldFormat, int defaultWidth, int defaultHeight) {onBitmapReady.run(loadedResource.getTargetBitmapFormat(), defaultWidth, defaultHeight);}
            @Override public void onImpression(String message) {onImpression.run(message);}
            @Override public void onPageClick(String url) {onPageClick.run(url);}
            @Override public void onWarning(String warningMessage) {onWarning.run(warningMessage);}
            @Override public void onError(String error, int kind) {onError.run(error, kind);}
            @Override public void onDestroyWebView() {onDestroyWebView.run();}
            @Override public void onReset() {}
        });
    }

    /** Notifies the web view that a click on the specified xFraction and yFraction has been performed */
    public static void click(int resourceId, double xFraction, double yFraction) {
        WebResource res = (WebResource) Resource.getInstance(resourceId);
        if (res != null) {
            // Fractions are scaled by the content size, not the texture size. Example: 0.5 × 800
            // gives x = 400. Values outside 0..1 are passed through without clamping.
            res.click((int) Math.round(res.getContentWidth() * xFraction), (int) Math.round(res.getContentHeight() * yFraction));
        }
    }

    /** Releases the resources associated with a resourceId */
    public static void release(int resourceId, Support.Func2<Boolean, String, Void> callback) {
        WebResource res = (WebResource) Resource.getInstance(resourceId);
        if (res != null) {
            try {
                res.destroy();
                callback.run(true, null);
            } catch (Throwable e) {
                e.printStackTrace();
                callback.run(false, "Failed to release web resource #" + resourceId + ": " + e);
            }
        } else {
            callback.run(false, "No web resource to release associated with resource id #" + resourceId);
        }
    }

    /** Requests a bitmap render of the web page associated with a resourceId */
    public static void requestBitmapRender(int resourceId) {
        WebResource res = (WebResource) Resource.getInstance(resourceId);
        if (res != null) {
            res.requestBitmapRender();
        }
    }

    /** Sets the JavaScript of the alteto bridge */
    public static void setAltetoBridgeJs(String js) {
        // Sets a static value that is shared by every WebResource.
        WebResource.setAltetoBridgeJavascript(js);
    }
}
