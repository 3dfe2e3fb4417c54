/*
 * Renders web content, either an HTML string or a URL, in an Android WebView attached to a parent
 * view. Once a bitmap exists, it sends the view's drawing into that bitmap through a scaled,
 * optionally flipped canvas so another component can read the pixels. Each load goes through
 * loadInternal, which resets per-load state, creates the view on first use and reports progress
 * and errors to a Listener; the WebViewClient and the JavaScript bridge feed page, error,
 * impression and click events back. Bitmap handoff is a cycle: requestBitmapRender shows the view,
 * its next draw schedules onPostRenderWebView to hide it and mark the frame readable, and
 * tryLockBitmap/unlockBitmap hand the pixels over and request the next render. Real input is
 * ignored; click injects a synthetic tap that is accepted only inside a 300 ms window.
 */
package alteto.support.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import alteto.support.Native;
import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Takes its id from the constructor and implements RenderBitmapResource through the four methods
 * in the marked section near the bottom.
 */
public class WebResource extends Resource implements RenderBitmapResource {
    /**
     * Callbacks for one load; reset calls onReset on the old listener before a new load installs
     * its own, and onError carries ALTETO_RESOURCE_UNAVAILABLE_ERROR or ALTETO_NETWORK_ERROR from
     * this class.
     */
    public interface Listener {
        public void onReset();

        public void onDestroyWebView();

        public void onPageLoaded();

        /**
         * Called after the first completed render into a bitmap, with that bitmap's config and the
         * resource size mWidth×mHeight rather than the content size.
         */
        public void onBitmapReady(Bitmap.Config config, int width, int height);

        public void onImpression(String impression);

        public void onPageClick(String url);

        public void onWarning(String message);

        public void onError(String error, int errorCode);
    }

    /**
     * Chooses between screen drawing and bitmap drawing by checking mCanvas on every draw, and
     * accepts input only while mIsClicking is true.
     */
    private class WebResourceWebView extends WebView {
        public WebResourceWebView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // With a bitmap canvas, the frame goes only into the bitmap and the screen canvas gets
            // nothing; the post-render step then hides the view and completes the render cycle.
            if (mCanvas != null) {
                super.onDraw(mCanvas);
                schedulePostRenderWebViewRunnable();
            } else {
                super.onDraw(canvas);
            }
        }

        /**
         * Run by the periodic explicit-draw runnable; it repaints the bitmap without scheduling
         * the post-render step, so it neither hides the view nor makes a frame readable.
         */
        protected void explicitDraw() {
            if (mCanvas != null) {
                super.onDraw(mCanvas);
            }
        }

        /**
         * Returning mIsClicking drops every touch event outside the 300 ms window opened by click,
         * so only the synthetic tap from click reaches the page.
         */
        @Override
        public boolean onFilterTouchEventForSecurity(MotionEvent event) {
            return mIsClicking;
        }

        /**
         * Hover events are never handled, so a mouse moving over the view has no effect on the
         * page.
         */
        @Override
        public boolean onHoverEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Same gate as the security filter: touches are processed by the WebView only during
            // the click window.
            return mIsClicking ? super.onTouchEvent(event) : false;
        }

        @Override
        public PointerIcon onResolvePointerIcon(MotionEvent event, int pointerIndex) {
            // No custom pointer icon is provided for any position.
            return null;
        }
    }

    /**
     * Exposed to page scripts as AltetoNativeBridgeAndroid; WebView calls these methods on its own
     * JavaScript thread, so each one that changes state posts its work to the main-looper mHandler
     * first.
     */
    private class MraidBridge {
        @JavascriptInterface
        public void consoleLog(String msg) {
            // Writes each page message to the debug log under the tag ALTETO.
            Log.d("ALTETO", "console.log: " + msg);
        }

        @JavascriptInterface
        public void boot() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mMraidStateReady) {
                        // Must come before mraidSetScreenMetrics, which does nothing while this
                        // flag is false.
                        mMraidStateReady = true;

                        mraidSetScreenMetrics();

                        String command = "";
                        // The host version line is sent only when Native supplies a version; the
                        // state, ready event and viewability lines are always sent.
                        if (Native.ALTETO_SDK_VERSION != null) {
                            command += "window.gadsmebridge.setHostSDKVersion('" + Native.ALTETO_SDK_VERSION + "'); ";
                        }

                        command += "window.gadsmebridge.setState('default'); window.gadsmebridge.notifyReadyEvent(); ";
                        // Sends the viewability value stored by mraidSetViewable, including one
                        // set before the page booted.
                        if (mMraidViewable) {
                            command += "window.gadsmebridge.setIsViewable(true);";
                        } else {
                            command += "window.gadsmebridge.setIsViewable(false);";
                        }
                        if (mWebView != null) {
                            mWebView.evaluateJavascript(command, null);
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void impression(final String arg) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onImpression(arg);
                    }
                }
            });
        }

        @JavascriptInterface
        public void runCommand(final String command, final String rawArgs) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        final JSONArray argsArray = new JSONArray(rawArgs);
                        if (mIsClicked) {
                            if ("open".equals(command) && argsArray.length() >= 2 && "url".equals(argsArray.getString(0))) {
                                String url = argsArray.getString(1);
                                if (url != null) {
                                    openClickUrl(url);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private Activity mActivity;
    private WebResourceWebView mWebView;
    private int mWidth;
    private int mHeight;
    private int mContentWidth;
    private int mContentHeight;
    private Runnable mExplicitDrawRunnable;
    /**
     * Period in seconds; any value above zero starts the self-repeating explicit-draw runnable in
     * initWebView.
     */
    private double mExplicitDrawInterval;
    private Handler mHandler;
    /**
     * The target fields are set when a load starts and copied into the loaded fields by
     * onPageFinished.
     */
    private String mTargetContent;
    private String mTargetUrl;
    private String mLoadedContent;
    private String mLoadedUrl;
    /**
     * Bitmap-backed canvas; when non-null, onDraw paints into it instead of the screen, using the
     * matrix set by the latest load.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Bitmap.Config mBitmapConfig;
    /**
     * Stored by initBitmap and returned by getTargetBitmapFormat; nothing else in this class reads
     * it.
     */
    private int mTargetBitmapFormat;
    /**
     * Set by the first post-render on a bitmap, so onBitmapReady fires once; nothing in this class
     * clears it.
     */
    private boolean mBitmapReady;
    /**
     * Lock held from a successful tryLockBitmap until unlockBitmap; destroyBitmap waits while it
     * is set.
     */
    private AtomicBoolean mBitmapBusy;
    private boolean mHardwareAccelerated;
    private boolean mMraidStateReady = false;
    private boolean mMraidViewable = false;
    /**
     * mIsClicked persists from click until reset and gates URL opening; mIsClicking lasts only 300
     * ms and gates input.
     */
    private boolean mIsClicked = false;
    private boolean mIsClicking = false;
    private boolean mIsLoaded = false;
    private boolean mHasVisitedClick = false;
    private ViewGroup mParent;
    private boolean mWebViewDestroyed;
    private Listener mListener;
    private boolean mPageLoading;
    private boolean mHasPageError = false;
    private boolean mHasTargetUrlError = false;
    private boolean mHasWebViewError = false;
    /**
     * Atomic mirror of the view's visibility, read by canFetchBitmap, which may run on the thread
     * that locks the bitmap.
     */
    private AtomicBoolean mWebViewVisible;
    private boolean mDestroyed;
    private boolean mDidRequestBitmapRender;
    /**
     * True from an unlock that read pixels until the next post-render, so a single frame is never
     * handed out twice.
     */
    private AtomicBoolean mDidFetchBitmapPixels;
    private Runnable mRequestBitmapRenderRunnable;
    private Runnable mPostRenderWebViewRunnable;
    private Runnable mPostFetchPixelsRunnable;
    /**
     * Coalesces the many onDraw calls between main-loop turns into one post of the post-render
     * runnable.
     */
    private boolean mPostRenderWebViewScheduled;
    private int mNextLoadRequestId = 1;
    /**
     * Taken from mNextLoadRequestId for each load, starting at 1, and set to -1 by reset.
     */
    private int mCurrentLoadRequestId;
    /**
     * Metrics last sent to the page, so values are resent only when they change; reset zeroes them
     * so the next boot sends them again.
     */
    private float mMraidAdWidth = 0f;
    private float mMraidAdHeight = 0f;
    private int mMraidScreenWidth = 0;
    private int mMraidScreenHeight = 0;
    private boolean mVerticalFlip;
    /**
     * Ensures the bridge script is supplied at most once per load, either inlined into HTML or
     * served for an mraid.js request; reset clears it.
     */
    private AtomicBoolean mAltetoBridgeInserted;
    /**
     * Shared by every instance; while null, no script is inlined or served.
     */
    private static String sAltetoBridgeJavascript;

    public static void setAltetoBridgeJavascript(final String javascript) {
        // Affects loads started later and any mraid.js request intercepted afterwards, in every
        // instance.
        sAltetoBridgeJavascript = javascript;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getContentWidth() {
        return mContentWidth;
    }

    public int getContentHeight() {
        return mContentHeight;
    }

    public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval) {
        // A null parent makes the other constructor attach the view to the window's root decor
        // view.
        this(resourceId, activity, hardwareAccelerated, width, height, explicitDrawInterval, null);
    }

    /**
     * Only stores settings and builds the reusable runnables; the WebView is created later by the
     * first load.
     */
    public WebResource(int resourceId, Activity activity, boolean hardwareAccelerated, int width, int height, double explicitDrawInterval, ViewGroup parent) {
        super(resourceId);

        mActivity = activity;
        mWidth = width;
        mHeight = height;
        mContentWidth = 0;
        mContentHeight = 0;
        mTargetContent = null;
        mTargetUrl = null;
        mLoadedContent = null;
        mLoadedUrl = null;
        mWebView = null;
        mWebViewVisible = new AtomicBoolean(false);
        mDidFetchBitmapPixels = new AtomicBoolean(false);
        // Bound to the main looper, so everything posted here runs on the UI thread whichever
        // thread posted it.
        mHandler = new Handler(Looper.getMainLooper());
        mIsClicked = false;
        mIsLoaded = false;
        mHasVisitedClick = false;
        mListener = null;
        mHasWebViewError = false;
        mCurrentLoadRequestId = -1;
        mPageLoading = false;
        mHasPageError = false;
        mHasTargetUrlError = false;
        mAltetoBridgeInserted = new AtomicBoolean(false);
        mWebViewDestroyed = false;
        mDestroyed = false;
        mVerticalFlip = false;
        mDidRequestBitmapRender = false;
        mExplicitDrawRunnable = null;
        mExplicitDrawInterval = explicitDrawInterval;
        mHardwareAccelerated = hardwareAccelerated;
        mParent = (parent == null) ? (ViewGroup) activity.getWindow().getDecorView().getRootView() : parent;
        mCanvas = null;
        mBitmap = null;
        mBitmapBusy = new AtomicBoolean(false);
        mBitmapReady = false;

        initRequestBitmapRenderRunnable();
        initPostRenderWebViewRunnable();
        initPostFetchPixelsRunnable();
    }

    public Bitmap initBitmap(Bitmap.Config config, int format) {
        // The format is updated on every call, but an existing bitmap is returned with its
        // original config and size.
        mTargetBitmapFormat = format;

        if (mBitmap != null) {
            return mBitmap;
        }

        mBitmapConfig = config;
        // Sized to the resource, not the content; the matrix set in loadInternal scales content
        // onto it, so a bitmap created after a load uses an unscaled canvas until the next load.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, config);
        // Also when the view already exists, so the next load paints into the bitmap.
        mCanvas = new Canvas(mBitmap);
        return mBitmap;
    }

    void initRequestBitmapRenderRunnable() {
        // Each runnable is built once so the same instance can be posted repeatedly.
        mRequestBitmapRenderRunnable = new Runnable() {
            @Override
            public void run() {
                requestBitmapRender();
            }
        };
    }

    void initPostRenderWebViewRunnable() {
        mPostRenderWebViewScheduled = false;
        mPostRenderWebViewRunnable = new Runnable() {
            @Override
            public void run() {
                // After destroy, a post still pending runs but does nothing.
                if (mDestroyed) {
                    return;
                }

                // Cleared before the work runs, so a draw occurring after this point can schedule
                // a new post.
                mPostRenderWebViewScheduled = false;
                onPostRenderWebView();
            }
        };
    }

    void initPostFetchPixelsRunnable() {
        mPostFetchPixelsRunnable = new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }

                onPostFetchPixels();
            }
        };
    }

    void schedulePostRenderWebViewRunnable() {
        // For example, three draws in one main-loop turn post the runnable once, since the flag
        // stays set until it runs.
        if (!mPostRenderWebViewScheduled) {
            mPostRenderWebViewScheduled = true;
            mHandler.post(mPostRenderWebViewRunnable);
        }
    }

    void schedulePostFetchPixelsRunnable() {
        // Not coalesced: each unlock that read pixels posts its own render request.
        mHandler.post(mPostFetchPixelsRunnable);
    }

    /**
     * Ends a render: both flags clear and the view hides, so canFetchBitmap becomes true;
     * onBitmapReady fires only on the first cycle.
     */
    void onPostRenderWebView() {
        mDidRequestBitmapRender = false;
        mDidFetchBitmapPixels.set(false);
        setWebViewVisibility(false);
        if (mBitmap != null && !mBitmapReady) {
            mBitmapReady = true;
            if (mListener != null) {
                mListener.onBitmapReady(mBitmapConfig, mWidth, mHeight);
            }
        }
    }

    void onPostFetchPixels() {
        // Closes the loop: once pixels have been read, the next frame is requested.
        requestBitmapRender();
    }

    boolean canFetchBitmap() {
        // Trace: requestBitmapRender sets visible, giving false; post-render hides the view and
        // clears fetched, giving true; an unlock after a read sets fetched, giving false until the
        // next post-render.
        if (mWebViewVisible.get() || mDidFetchBitmapPixels.get()) {
            return false;
        }

        return true;
    }

    void setWebViewVisibility(boolean visible) {
        if (mDestroyed) {
            return;
        }

        // getAndSet makes a repeated call with the same value leave the view untouched.
        boolean prevVisible = mWebViewVisible.getAndSet(visible);
        if (prevVisible != visible) {
            if (mWebView != null) {
                mWebView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public void mraidSetViewable(boolean viewable) {
        // The value is always stored, but it is sent to the page only after boot and only when it
        // changes.
        if (mDestroyed) {
            return;
        }

        if (mMraidViewable != viewable) {
            mMraidViewable = viewable;
            if (mMraidStateReady && mWebView != null) {
                if (mMraidViewable) {
                    mWebView.evaluateJavascript("window.gadsmebridge.setIsViewable(true);", null);
                } else {
                    mWebView.evaluateJavascript("window.gadsmebridge.setIsViewable(false);", null);
                }
            }
        }
    }

    public void reset() {
        // The old listener hears onReset and is then dropped, so it gets no further callbacks.
        if (mListener != null) {
            mListener.onReset();
            mListener = null;
        }

        // Clears per-load state only; the WebView, bitmap, canvas, loaded fields and
        // mHasWebViewError are kept.
        mPageLoading = false;
        mTargetUrl = null;
        mTargetContent = null;
        mHasPageError = false;
        mHasTargetUrlError = false;
        mIsClicked = false;
        mIsLoaded = false;
        mHasVisitedClick = false;
        mMraidScreenWidth = 0;
        mMraidScreenHeight = 0;
        mMraidAdWidth = 0f;
        mMraidAdHeight = 0f;
        mMraidStateReady = false;
        mMraidViewable = false;
        mAltetoBridgeInserted.set(false);
        mCurrentLoadRequestId = -1;
    }

    public void load(String url, String content, int contentWidth, int contentHeight, Listener listener) {
        // When both are given, content takes priority and the URL is ignored.
        if (content != null) {
            loadContent(content, contentWidth, contentHeight, listener);
        } else {
            loadUrl(url, contentWidth, contentHeight, listener);
        }
    }

    public void loadUrl(String url, int contentWidth, int contentHeight, Listener listener) {
        loadInternal(url, null, contentWidth, contentHeight, listener);
    }

    public void loadContent(String content, int contentWidth, int contentHeight, Listener listener) {
        loadInternal(null, content, contentWidth, contentHeight, listener);
    }

    void loadInternal(String url, String content, int contentWidth, int contentHeight, Listener listener) {
        if (mDestroyed) {
            return;
        }

        // Runs before the new listener is stored, so onReset reaches the listener of the previous
        // load.
        reset();

        mCurrentLoadRequestId = mNextLoadRequestId++;
        // Stored before initWebView, so a failure to create the view is reported to this load's
        // listener.
        mListener = listener;

        // Once the view fails to initialise, every later load fails as unavailable and no further
        // attempt is made.
        if (mHasWebViewError) {
            if (mListener != null) {
                mListener.onError("Cannot load content because web resource has errors", ALTETO_RESOURCE_UNAVAILABLE_ERROR);
            }
            return;
        }

        if (mWebView == null) {
            initWebView();
        }

        if (!mHasWebViewError && mWebView != null) {
            mTargetContent = content;
            mTargetUrl = url;
            mContentWidth = contentWidth;
            mContentHeight = contentHeight;

            mPageLoading = true;

            // The rectangle starts at the origin, so the margins are zero and the layout size
            // equals the content size.
            final Rect destRect = new Rect(0, 0, mContentWidth, mContentHeight);
            final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(destRect.width(), destRect.height());
            frameLayoutParams.setMargins(destRect.left, destRect.top, 0, 0);
            mWebView.setLayoutParams(frameLayoutParams);
            // An exact measure makes the page lay out at the content size whatever size the parent
            // has.
            mWebView.measure(View.MeasureSpec.makeMeasureSpec(mContentWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mContentHeight, View.MeasureSpec.EXACTLY));

            Matrix matrix = new Matrix();
            matrix.reset();

            // Maps content to the bitmap; for example, a 1024×512 content and a 512×256 resource
            // give scale 0.5 on both axes.
            matrix.setScale(mWidth / (float) mContentWidth, mHeight / (float) mContentHeight);

            if (mVerticalFlip) {
                float cx = mWidth * 0.5f;
                float cy = mHeight * 0.5f;
                // Mirrors around the bitmap's centre, so a content row at y lands at mHeight − y.
                matrix.postScale(1.0f, -1.0f, cx, cy);
            }
            // Without a bitmap there is no canvas, and the view draws on screen.
            if (mCanvas != null) {
                mCanvas.setMatrix(matrix);
            }

            if (mTargetContent != null) {
                // For HTML loads, the bridge is inlined into the markup once per load, and the
                // flag is set even when no head tag is found.
                if (!mAltetoBridgeInserted.get() && sAltetoBridgeJavascript != null) {
                    mAltetoBridgeInserted.set(true);
                    content = insertAltetoBridgeJavascriptInHtml(content);
                }

                mWebView.setVisibility(View.VISIBLE);
                // A null base URL loads the markup as data under the declared UTF-8 encoding.
                mWebView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "UTF-8", null);
            } else {
                mWebView.setVisibility(View.VISIBLE);
                // URL loads get the bridge only when the page requests a file ending in mraid.js,
                // which the client intercepts.
                mWebView.loadUrl(url);
            }
        }
    }

    /**
     * Any Throwable while building the view sets mHasWebViewError, clears mWebView and reports
     * ALTETO_RESOURCE_UNAVAILABLE_ERROR, after which every later load fails at once.
     */
    void initWebView() {
        try {
            mWebView = new WebResourceWebView(mActivity);
            if (mHardwareAccelerated) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // 100 sets the initial zoom to 100 percent.
            mWebView.setInitialScale(100);
            mWebView.setHorizontalScrollBarEnabled(false);
            mWebView.setVerticalScrollBarEnabled(false);
            mWebView.setWebViewClient(getWebViewClient());
            mWebView.setFilterTouchesWhenObscured(true);
            mWebView.addJavascriptInterface(new MraidBridge(), "AltetoNativeBridgeAndroid");

            final WebSettings settings = mWebView.getSettings();
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(false);
            settings.setJavaScriptEnabled(true);

            // A new view starts not ready, so the page must call boot again before metrics or
            // viewability are sent.
            mMraidStateReady = false;
            mMraidViewable = false;

            // Starts the 100 ms polling chain that keeps the page's metrics current.
            mraidBindScreenMetrics();

            CookieManager.getInstance().setAcceptCookie(true);

            // Allow passive http resources (such as images and media) inside https pages (mixed content).
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);

            // Both branches attach the view to the parent; only a positive interval adds the
            // periodic explicit draw.
            if (mExplicitDrawInterval > 0.0) {
                mParent.addView(mWebView);
                // A view made again after a renderer crash replaces the earlier chain.
                mHandler.removeCallbacks(mExplicitDrawRunnable);
                mExplicitDrawRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) {
                            return;
                        }

                        if (mIsLoaded && mWebView != null) {
                            mWebView.explicitDraw();
                        }

                        // Reschedules itself at the same interval, e.g. 0.05 s gives a 50 ms
                        // period, until destroy.
                        mHandler.postDelayed(mExplicitDrawRunnable, Math.round(mExplicitDrawInterval * 1000.0));
                    }
                };

                mHandler.postDelayed(mExplicitDrawRunnable, Math.round(mExplicitDrawInterval * 1000.0));
            } else {
                mParent.addView(mWebView);
            }

            // Gives a bitmap without a canvas one here, so drawing can target it.
            if (mCanvas == null && mBitmap != null) {
                mCanvas = new Canvas(mBitmap);
            }

            // Matches the view's initial visible state, because setWebViewVisibility only updates
            // the view when this flag changes.
            mWebViewVisible.set(true);
            mWebViewDestroyed = false;
        } catch(Throwable e) {
            mHasWebViewError = true;
            mWebView = null;
            if (mListener != null) {
                mListener.onError("Failed to initialize webview", ALTETO_RESOURCE_UNAVAILABLE_ERROR);
            }
            return;
        }
    }

    private void startClickTimeFrame() {
        // Opens a 300 ms window during which the view accepts touch events.
        mIsClicking = true;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIsClicking = false;
            }
        }, 300L);
    }

    /**
     * x and y are in the view's own coordinates, which after loadInternal's layout are content
     * pixels.
     */
    public void click(int x, int y) {
        if (mWebView != null) {
            mIsClicked = true;
            // Cleared so the first allowed URL opened after this tap is reported once.
            mHasVisitedClick = false;

            startClickTimeFrame();

            final long downTime = SystemClock.uptimeMillis();
            // The down and up events share the same times, with the event time set 100 ms ahead of
            // the current time.
            final long eventTime = SystemClock.uptimeMillis() + 100;

            mWebView.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, 0));
            mWebView.dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /**
     * Requires a tap and a finished load; an http, https or market URL returns true, so the
     * WebView does not navigate, but only the first one after a tap is reported, so a redirect
     * chain yields one onPageClick. Other schemes return false.
     */
    private boolean openClickUrl(String urlString) {
        if (mWebView != null && urlString != null && mIsClicked && mIsLoaded) {
            if (urlString.startsWith("http://") || urlString.startsWith("https://") || urlString.startsWith("market://")) {
                if (!mHasVisitedClick) {
                    mHasVisitedClick = true;
                    if (mListener != null) {
                        mListener.onPageClick(urlString);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Every request ending in mraid.js is answered locally: the bridge script the
                // first time in a load, then an empty script, including after the script was
                // inlined into HTML.
                if (sAltetoBridgeJavascript != null && request.getUrl().toString().endsWith("mraid.js")) {
                    if (!mAltetoBridgeInserted.getAndSet(true)) {
                        ByteArrayInputStream data = new ByteArrayInputStream(sAltetoBridgeJavascript.getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/javascript", "UTF-8", data);
                    } else {
                        ByteArrayInputStream data = new ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("text/javascript", "UTF-8", data);
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri requestUrl = request.getUrl();
                String urlString = requestUrl != null ? requestUrl.toString() : null;
                if (urlString != null) {
                    if (mIsClicked && mIsLoaded) {
                        return openClickUrl(urlString);
                    }
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && mIsClicked && mIsLoaded) {
                    return openClickUrl(url);
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!mIsLoaded && !mHasTargetUrlError && mPageLoading) {
                    mPageLoading = false;
                    mIsLoaded = true;
                    mLoadedContent = mTargetContent;
                    mLoadedUrl = mTargetUrl;

                    if (mListener != null) {
                        mListener.onPageLoaded();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Errors on sub-resources only set the page-error flag; only a failure of the
                // target URL itself ends the load with a network error.
                if (mPageLoading) {
                    mHasPageError = true;
                    if (mTargetUrl != null) {
                        if (mTargetUrl.equals(failingUrl)) {
                            mPageLoading = false;
                            mHasTargetUrlError = true;
                            if (mListener != null) {
                                mListener.onError("Failed to load target url: " + mTargetUrl, ALTETO_NETWORK_ERROR);
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (mPageLoading) {
                    mHasPageError = true;
                    if (mTargetUrl != null) {
                        Uri requestUrl = request.getUrl();
                        if (requestUrl != null && mTargetUrl.equals(requestUrl.toString())) {
                            mPageLoading = false;
                            mHasTargetUrlError = true;
                            if (mListener != null) {
                                mListener.onError("Failed to load target url: " + mTargetUrl, ALTETO_NETWORK_ERROR);
                            }
                        }
                    }
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    return handleRenderProcessGone(view, detail);
                } else {
                    return super.onRenderProcessGone(view, detail);
                }
            }

            private boolean handleRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // On a crash, the view is detached, destroyed and set to null, so the next
                    // load builds a new one through initWebView.
                    if (detail.didCrash()) {
                        mWebViewVisible.set(false);
                        mWebViewDestroyed = true;
                        mIsLoaded = false;
                        mPageLoading = false;
                        if (mParent != null) {
                            mParent.removeView(view);
                        }
                        view.destroy();
                        mWebView = null;
                        if (mListener != null) {
                            mListener.onDestroyWebView();
                        }
                    } else {
                        // When the renderer was ended without a crash, the view is kept, the page
                        // is blanked and the load is reported as failed.
                        mHasPageError = true;
                        mIsLoaded = false;
                        mPageLoading = false;
                        view.loadUrl("about:blank");
                        if (mListener != null) {
                            mListener.onError("Render process is gone, page cleared", ALTETO_RESOURCE_UNAVAILABLE_ERROR);
                        }
                    }
                }
                return true;
            }
        };
    }

    // -----------------------------------------------
    // Methods from RenderBitmapResource:

    @Override
    public void requestBitmapRender() {
        if (mBitmap == null) {
            return;
        }

        mDidRequestBitmapRender = true;
        setWebViewVisibility(true);
    }

    @Override
    public Bitmap tryLockBitmap() {
        if (!canFetchBitmap()) {
            return null;
        }

        // getAndSet makes the lock atomic, so two threads cannot both receive the bitmap.
        if (mBitmapBusy.getAndSet(true)) {
            return null;
        }

        return mBitmap;
    }

    @Override
    public int getTargetBitmapFormat() {
        // Returns the format from the latest initBitmap call, or 0 if it was never called.
        return mTargetBitmapFormat;
    }

    @Override
    public void unlockBitmap(boolean didReadPixels) {
        // After a read, the cycle is marked fetched and a new render is requested, so reads and
        // renders take turns. The lock is released either way.
        if (didReadPixels) {
            mDidFetchBitmapPixels.set(true);
            schedulePostFetchPixelsRunnable();
        }
        mBitmapBusy.set(false);
    }

    // -----------------------------------------------

    private void mraidBindScreenMetrics() {
        final Handler handler = new Handler(Looper.getMainLooper());
        mraidSetScreenMetrics();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }

                mraidBindScreenMetrics();
            }
        }, 100L);
    }

    private void mraidSetScreenMetrics() {
        // Nothing is sent until the page has booted and a view exists.
        if (mMraidStateReady && mWebView != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.heightPixels;
            int screenHeight = displayMetrics.widthPixels;

            if (screenWidth > 0 && screenHeight > 0) {
                // The larger of the two content-to-screen ratios sets the scale; for example,
                // screenWidth 2000 and screenHeight 1000 as assigned, with 1000×250 content, give
                // ratios 0.5 and 0.25, so the values sent are 1000 and 500.
                float scale = Math.max(((float)mContentWidth) / screenWidth, ((float)mContentHeight) / screenHeight);
                screenWidth = (int) Math.ceil(scale * screenWidth);
                screenHeight = (int) Math.ceil(scale * screenHeight);
                if (mMraidScreenWidth != screenWidth || mMraidScreenHeight != screenHeight) {
                    mMraidScreenWidth = screenWidth;
                    mMraidScreenHeight = screenHeight;
                    String command =
                            "window.gadsmebridge.setScreenSize(" + screenWidth + "," + screenHeight + "); " +
                            "window.gadsmebridge.setMaxSize(" + screenWidth + "," + screenHeight + ");";
                    mWebView.evaluateJavascript(command, null);
                }
            }

            if (mContentWidth > 0 && mContentHeight > 0) {
                // The int content size is compared with the float fields, so any change in content
                // size resends the default and current positions at 0,0.
                if (mContentWidth != mMraidAdWidth || mContentHeight != mMraidAdHeight) {
                    mMraidAdWidth = mContentWidth;
                    mMraidAdHeight = mContentHeight;
                    String command =
                            "window.gadsmebridge.setDefaultPosition(0,0," + mContentWidth + "," + mContentHeight + "); " +
                                    "window.gadsmebridge.setCurrentPosition(0,0," + mContentWidth + "," + mContentHeight + ");";
                    mWebView.evaluateJavascript(command, null);
                }
            }
        }
    }

    /**
     * Places the script right after the '>' that closes the head opening tag; for example, in
     * "<html><head><title>" the script goes between "<head>" and "<title>". Without a head tag,
     * the HTML is returned unchanged.
     */
    private String insertAltetoBridgeJavascriptInHtml(String html) {
        if (sAltetoBridgeJavascript != null) {
            int headIndex = findHtmlHeadIndex(html);
            if (headIndex != -1) {
                int htmlHeadEnd = html.indexOf('>', headIndex);

                if (htmlHeadEnd != -1) {
                    htmlHeadEnd++;

                    String insertedScript = "<script type=\"text/javascript\">" + sAltetoBridgeJavascript + "</script>";

                    String start = html.substring(0, htmlHeadEnd);
                    String end = html.substring(htmlHeadEnd);

                    html = start + insertedScript + end;
                }
            }
        }

        return html;
    }

    /**
     * Returns the index of the first head tag (any letter case) outside HTML comments, or -1.
     * Nested "<!--" openers are counted, so each needs its own "-->".
     */
    private int findHtmlHeadIndex(String html) {
        int commentCount = 0;
        int contentLength = html.length();
        char ch;
        for (int i = 0; i < contentLength; ++i) {
            ch = html.charAt(i);
            // check that we are not entering or exiting commented lines section
            if (commentCount != 0) {
                // Near the end of the string the substring is shorter than three characters, so a
                // cut-off marker never matches.
                if (ch == '-' && html.substring(i, Math.min(i + 3, contentLength)).equals("-->")) {
                    commentCount--;
                    // Skips the rest of the marker, since the loop adds one more.
                    i += 2;
                    continue;
                } else {
                    continue;
                }
            } else if (ch == '<') {
                // A comment opener is recognised only outside comments; inside one, the loop looks
                // only for "-->".
                if (html.substring(i, Math.min(i + 4, contentLength)).equals("<!--")) {
                    commentCount++;
                    i += 3;
                    continue;
                }
                // A tag that only starts with "head", such as <header>, is not the head tag.
                if (html.substring(i, Math.min(i + 5, contentLength)).toLowerCase().equals("<head")
                        && (i + 5 == contentLength || !Character.isLetterOrDigit(html.charAt(i + 5)))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * While the bitmap is locked, the attempt repeats every 100 ms until unlockBitmap releases it,
     * and the bitmap is then recycled.
     */
    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }

        if (mBitmapBusy.get()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100L);
        } else {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Runs its body only once; the mDestroyed flag also makes the explicit-draw, metrics and
     * post-render runnables return, which ends their chains.
     */
    public void destroy() {
        if (mDestroyed) {
            return;
        }

        mDestroyed = true;

        // Called with this resource's id before any views or bitmaps are released.
        Resource.removeInstance(mResourceId);

        mPageLoading = false;
        mIsLoaded = false;
        mWebViewVisible.set(false);

        if (mWebView != null) {
            if (mParent != null) {
                mParent.removeView(mWebView);
            }
            mWebView.destroy();
            mWebView = null;
        }

        // Freed last, and possibly later, if a reader still holds the lock.
        destroyBitmap();
    }
}
