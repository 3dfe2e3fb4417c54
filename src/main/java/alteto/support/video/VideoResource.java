/*
 * Plays a video with MediaPlayer into a TextureView attached to a parent view, or into the
 * window's root view moved off screen, and copies frames into a shared Bitmap for a consumer. Each
 * loadVideo call gets a fresh request ID, and deferred retries and player callbacks compare
 * against the current ID so that stale loads drop out. A self-rescheduling task on the main-looper
 * handler polls progress every 250 ms, detects completion (including loop wraparound) and resets
 * non-looping playback. Listener calls go through a wrapper that hops to the main thread and drops
 * repeated identical progress reports. Frames reach the consumer through atomic flags: mBitmapBusy
 * acts as the lock, mDidRequestBitmapRender asks for the next copy and mDidFetchLastBitmapPixels
 * marks the current copy as read.
 */
package alteto.support.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.util.concurrent.atomic.AtomicBoolean;

public class VideoResource extends Resource implements RenderBitmapResource {
    // ---- Types ----

    public interface Listener {
        /**
         * Times are in seconds, converted from MediaPlayer milliseconds, and errorDomain is one of
         * the Resource error constants.
         */
        void onProgress(boolean isPlaying, boolean isComplete, double currentTime, double duration);
        void onReset();
        void onBitmapReady(Bitmap.Config config, int width, int height);
        void onError(String message, int errorDomain);
    }

    // ---- Class ----

    private static double PROGRESS_INTERVAL = 0.25;
    /**
     * PROGRESS_INTERVAL is the poll period in seconds. A position within this many seconds of the
     * duration counts as complete.
     */
    private static double COMPLETE_THRESHOLD = 0.05;

    // ---- Instance ----

    public int getId() {
        return mId;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public TextureView getTextureView() {
        return mTextureView;
    }

    public VideoResource(int resourceId, Activity activity, int width, int height) {
        this(resourceId, activity, width, height, null);
    }

    /**
     * super runs first, so a duplicate ID throws before any player or view is created. With no
     * parent the view is hidden and attached to the window's root view.
     */
    public VideoResource(int resourceId, Activity activity, int width, int height, ViewGroup parent) {
        super(resourceId);
        mId = resourceId;
        mVideoResourceHidden = parent == null;
        mHandler = new Handler(Looper.getMainLooper());
        mParent = parent != null ? parent : (ViewGroup) activity.getWindow().getDecorView().getRootView();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayerSurface = null;
        mSurfaceTexture = null;
        mDidAssignSurface = false;
        mVideoSource = null;
        mAutoplay = new AtomicBoolean(false);
        mVideoLoading = false;
        mVideoPrepared = false;
        mVideoHasCompleted = false;
        // Request IDs start at 1, so -1 matches no pending retry or callback until loadVideo runs.
        mCurrentLoadRequestId = -1;
        mLastPosition = -1;
        mOriginalListener = null;
        mListener = null;

        mWidth = width;
        mHeight = height;
        mActivity = activity;

        mBitmap = null;
        mDidRequestBitmapRender = new AtomicBoolean(false);
        mDidFetchLastBitmapPixels = new AtomicBoolean(false);
        mBitmapReady = new AtomicBoolean(false);
        mBitmapBusy = new AtomicBoolean(false);
        mTargetBitmapFormat = 0;

        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0;
        mLastProgressDuration = 0;

        // The player already exists here, so the default 0.75 volume, centred, is applied at once
        // and also stored for later loads.
        setAudioVolumeAndPan(0.75f, 0);

        // Must come after the size and parent fields are set, because the view is sized and
        // attached from them.
        initTextureView(activity);
        initProgressTracker();
    }

    public Bitmap initBitmap(Bitmap.Config config, int targetBitmapFormat) {
        // The format is recorded on every call, but the bitmap is created only once. A second call
        // with a different config returns the existing bitmap unchanged.
        mTargetBitmapFormat = targetBitmapFormat;

        if (mBitmap != null) {
            return mBitmap;
        }

        mBitmap = Bitmap.createBitmap(mWidth, mHeight, config);

        return mBitmap;
    }

    /**
     * While a consumer holds the bitmap lock it cannot be recycled, so this retries every 100 ms
     * until the lock is released. The lock is taken in the same step as the check, and given back
     * once the bitmap is gone.
     */
    public void destroyBitmap() {
        if (mBitmap == null) {
            return;
        }

        // Taking the lock with compareAndSet keeps the frame copier and the consumer from touching
        // the bitmap while it is recycled.
        if (!mBitmapBusy.compareAndSet(false, true)) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    destroyBitmap();
                }
            }, 100);

            return;
        }

        // Clearing the flags means a future bitmap starts fresh, and its first copied frame fires
        // onBitmapReady again.
        mBitmapReady.set(false);
        mDidRequestBitmapRender.set(false);
        mDidFetchLastBitmapPixels.set(false);

        mBitmap.recycle();
        mBitmap = null;
        mBitmapBusy.set(false);
    }

    private void initTextureView(final Activity activity) {
        mTextureView = new TextureView(activity);
        mTextureView.setOpaque(true);
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // loadVideoInternal polls for this field and cannot attach a player surface until
                // it is set.
                mSurfaceTexture = surface;
            }

            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // destroy clears state and detaches the view first. The player and surface are
                // then released right away rather than by destroy's delayed task. Returning true
                // tells the TextureView that it may release the SurfaceTexture.
                if (!mDestroyed) {
                    destroy();
                }

                if (mMediaPlayerSurface != null) {
                    mMediaPlayerSurface.release();
                    mMediaPlayerSurface = null;
                }

                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                destroyBitmap();
                mTextureView = null;

                return true;
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // Skips when the previous copy is ready but not yet read, or when no render was
                // requested. Because of short-circuiting, the request flag is consumed only when
                // the first test fails.
                if ((mBitmapReady.get() && !mDidFetchLastBitmapPixels.get())
                        || !mDidRequestBitmapRender.getAndSet(false)) {
                    return;
                }

                if (mBitmap == null) {
                    return;
                }

                // If the consumer holds the lock, the request is re-armed so the next frame tries
                // again.
                if (mBitmapBusy.getAndSet(true)) {
                    mDidRequestBitmapRender.set(true);
                    return;
                }

                mTextureView.getBitmap(mBitmap);
                mDidFetchLastBitmapPixels.set(false);

                // getAndSet makes onBitmapReady fire only for the first frame copied into this
                // bitmap.
                if (!mBitmapReady.getAndSet(true) && mListener != null) {
                    mListener.onBitmapReady(mBitmap.getConfig(), mBitmap.getWidth(), mBitmap.getHeight());
                }

                mBitmapBusy.set(false);
            }
        });

        // The rect sits at the origin, so the margins below are zero and the view fills exactly
        // width × height.
        Rect parentBounds = new Rect(0, 0, mWidth, mHeight);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(parentBounds.width(), parentBounds.height());
        lp.setMargins(parentBounds.left, parentBounds.top, 0, 0);
        mTextureView.setLayoutParams(lp);

        // The view is measured at exactly the requested size.
        mTextureView.measure(
                View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));

        // A hidden resource is transformed far off screen while staying attached to the view tree.
        if (mVideoResourceHidden) {
            Matrix m = new Matrix();
            m.setScale(0.000001f, 1);
            m.setTranslate(-1000000000, -1000000000);
            mTextureView.setTransform(m);
        }

        mParent.addView(mTextureView);
    }

    private void initProgressTracker() {
        Runnable poll = new Runnable() {
            public void run() {
                // Once destroyed, the task stops rescheduling itself and polling ends.
                if (mDestroyed) {
                    return;
                }

                checkProgress();
                // Math.round(0.25 * 1000) gives a 250 ms delay.
                mHandler.postDelayed(this, Math.round(PROGRESS_INTERVAL * 1000));
            }
        };

        mHandler.postDelayed(poll, Math.round(PROGRESS_INTERVAL * 1000));
    }

    private void checkProgress() {
        if (!mVideoPrepared) {
            return;
        }

        // A completed video that is no longer playing has nothing further to report.
        if (!mMediaPlayer.isPlaying() && mVideoHasCompleted) {
            return;
        }

        if (mListener == null) {
            return;
        }

        double position = mMediaPlayer.getCurrentPosition() / 1000.0;
        double duration = mMediaPlayer.getDuration() / 1000.0;

        boolean didComplete = mVideoHasCompleted;

        if (!didComplete) {
            // For example, with duration 10.0, a position of 9.96 is at least 9.95 and so marks
            // completion.
            if (position >= duration - COMPLETE_THRESHOLD) {
                mVideoHasCompleted = true;
            }
            else {
                // Looping wraparound: with duration 10.0, a last position of 9.8 followed by 0.2
                // marks completion, because the last position was within one second of the end and
                // the position went backwards.
                if (mMediaPlayer.isLooping() && mLastPosition >= duration - 1.0
                        && mLastPosition > position) {
                    mVideoHasCompleted = true;
                }
            }
        }

        mListener.onProgress(mMediaPlayer.isPlaying(), mVideoHasCompleted, position, duration);
        // Stored after reporting, so the next poll compares against this position.
        mLastPosition = position;

        // Runs only on the transition to complete and only for non-looping playback. The reset is
        // deferred 100 ms.
        if (mVideoHasCompleted && !didComplete && !mMediaPlayer.isLooping()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    reset();
                }
            }, 100);
        }
    }

    public void setAudioVolumeAndPan(float volume, float pan) {
        // Pan shrinks the opposite side only. For example, volume 0.8 with pan -0.5 gives left 0.8
        // and right 0.4, and pan 0.5 gives left 0.4 and right 0.8.
        float leftVolume = volume, rightVolume = volume;

        if (pan < 0) {
            rightVolume = volume * (pan + 1);
        }
        else if (pan > 0) {
            leftVolume = volume * (1 - pan);
        }

        // Stored so that each new load can reapply them after a reset.
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;

        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void loadVideo(final String source, final boolean looping, final boolean autoplay,
            final Listener listener) {
        final int requestId = mNextLoadRequestId;
        mNextLoadRequestId++;

        // Making this the current ID causes earlier pending retries and player callbacks to ignore
        // themselves.
        mCurrentLoadRequestId = requestId;

        loadVideoInternal(source, looping, autoplay, listener, requestId);
    }

    public void play() {
        if (mMediaPlayer == null || !mVideoPrepared || mMediaPlayer.isPlaying()) {
            // If the video is not ready yet but is still loading, autoplay is set so that
            // onPrepared starts playback.
            if (mVideoLoading) {
                mAutoplay.set(true);
            }

            return;
        }

        try {
            mMediaPlayer.start();

            if (mListener == null) {
                return;
            }

            // Sends an immediate playing report rather than waiting for the next poll.
            mListener.onProgress(
                    true, false, mMediaPlayer.getCurrentPosition() / 1000.0, mMediaPlayer.getDuration() / 1000.0);

            // Captured so that a completion from a load whose listener has since been replaced is
            // ignored.
            final Listener listener = mListener;

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mListener != listener) {
                        return;
                    }

                    boolean wasAlreadyCompleted = mVideoHasCompleted;

                    mVideoHasCompleted = true;

                    if (mMediaPlayer.isLooping()) {
                        // When looping, completion is reported at the full duration.
                        listener.onProgress(
                                true, mVideoHasCompleted, mp.getDuration() / 1000.0, mp.getDuration() / 1000.0);
                    }
                    else {
                        listener.onProgress(
                                true, mVideoHasCompleted, mp.getCurrentPosition() / 1000.0, mp.getDuration() / 1000.0);

                        // Resets only if polling has not already marked completion, since polling
                        // schedules its own reset.
                        if (!wasAlreadyCompleted) {
                            reset();
                        }
                    }
                }
            });
        }
        catch (Throwable t) {
            t.printStackTrace();

            if (mListener != null) {
                mListener.onError("Error when starting media player playback with source: " + mVideoSource + " / " + t,
                        ALTETO_DECODING_ERROR);
            }
        }
    }

    public void pause() {
        if (mVideoLoading) {
            // Cancels a pending autoplay so a load still in progress will not start on
            // preparation.
            mAutoplay.set(false);
        }

        if (mMediaPlayer == null) {
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void destroy() {
        if (mDestroyed) {
            return;
        }

        mDestroyed = true;

        // Unregistering frees the ID, so a new resource with the same ID can be constructed.
        removeInstance(mResourceId);

        mVideoSource = null;
        mVideoLoading = false;
        mVideoPrepared = false;
        mVideoHasCompleted = false;
        mDidAssignSurface = false;
        mListener = null;
        mOriginalListener = null;

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            // Stopping happens at once, but releasing the surface and player is deferred by one
            // second on the main handler.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mMediaPlayerSurface != null) {
                        mMediaPlayerSurface.release();
                        mMediaPlayerSurface = null;
                    }

                    if (mMediaPlayer != null) {
                        mMediaPlayer.setSurface(null);
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                    }

                    mTextureView = null;
                }
            }, 1000);
        }

        // Detaches the view from whatever parent it has now.
        if (mTextureView != null && mTextureView.getParent() != null
                && mTextureView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mTextureView.getParent()).removeView(mTextureView);
        }
    }

    private void reset() {
        // Does nothing when no source is loaded.
        if (mVideoSource == null) {
            return;
        }

        mVideoSource = null;
        mVideoLoading = false;
        mVideoPrepared = false;
        mVideoHasCompleted = false;
        mDidAssignSurface = false;
        mLastPosition = -1;

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            // Returns the player to its idle state so setDataSource can be called again. The
            // existing surface is attached again afterwards.
            mMediaPlayer.reset();

            if (mMediaPlayerSurface != null) {
                mMediaPlayer.setSurface(mMediaPlayerSurface);
            }
        }

        // Clearing the duplicate filter ensures that the first progress report after a reload is
        // always delivered.
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0;
        mLastProgressDuration = 0;
    }

    private void loadVideoInternal(final String source, final boolean looping, final boolean autoplay,
            final Listener listener, final int requestId) {
        if (mSurfaceTexture == null) {
            // Until the texture view supplies a SurfaceTexture, the load is retried every 32 ms. A
            // retry is dropped once a newer loadVideo has changed the current request ID.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    if (mCurrentLoadRequestId == requestId) {
                        loadVideoInternal(source, looping, autoplay, listener, requestId);
                    }
                }
            }, 32);

            return;
        }

        if (mListener != null) {
            // The outgoing listener is told about the reset before it is replaced.
            mListener.onReset();
        }

        // The raw listener is kept for identity checks in callbacks. Delivery goes through the
        // wrapper.
        mOriginalListener = listener;
        mListener = wrapListener(listener);

        mAutoplay.set(autoplay);

        if (mVideoSource != null) {
            reset();
        }

        mVideoSource = source;
        mVideoLoading = true;

        try {
            mMediaPlayer.setDataSource(source);
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);

            // The Surface is created once and reused for later loads, and is assigned to the
            // player again after each reset.
            if (!mDidAssignSurface) {
                if (mMediaPlayerSurface == null) {
                    mMediaPlayerSurface = new Surface(mSurfaceTexture);
                }

                mMediaPlayer.setSurface(mMediaPlayerSurface);
                mDidAssignSurface = true;
            }

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    // A prepare callback from a superseded load is ignored.
                    if (mCurrentLoadRequestId != requestId) {
                        return;
                    }

                    mVideoLoading = false;
                    mVideoPrepared = true;

                    if (mAutoplay.get()) {
                        play();
                    }
                    else if (mOriginalListener == listener) {
                        // This calls the raw listener directly, bypassing the wrapper's thread hop
                        // and duplicate filter.
                        listener.onProgress(false, false, mp.getCurrentPosition() / 1000.0, mp.getDuration() / 1000.0);
                    }
                }
            });

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mOriginalListener != listener || mCurrentLoadRequestId != requestId) {
                        // Returning true marks the error as handled.
                        return true;
                    }

                    // A dead media server is reported as a network error, and anything else as a
                    // decoding error.
                    int domain = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                            ? ALTETO_NETWORK_ERROR : ALTETO_DECODING_ERROR;
                    listener.onError("Error in media player source: " + source + " / " + what + " / " + extra, domain);

                    return true;
                }
            });

            mMediaPlayer.setLooping(looping);
            // Preparation is asynchronous, and onPrepared completes the load later.
            mMediaPlayer.prepareAsync();
        }
        catch (Throwable t) {
            t.printStackTrace();
            // Failures from setDataSource or the setup calls go to the raw listener as decoding
            // errors.
            listener.onError("Error when initializing media player with source: " + source + " / " + t,
                    ALTETO_DECODING_ERROR);
        }
    }

    Listener wrapListener(final Listener listener) {
        return new Listener() {
            public void onProgress(final boolean isPlaying, final boolean isComplete, final double currentTime,
                    final double duration) {
                // Off the main thread the call is posted to the raw listener, so the duplicate
                // filter below applies only to calls already on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onProgress(isPlaying, isComplete, currentTime, duration);
                        }
                    });

                    return;
                }

                // A report identical in all four values to the last delivered one is dropped. For
                // example, two polls while paused at 3.0 of 10.0 deliver only once.
                if (mLastProgressPlaying != isPlaying || mLastProgressComplete != isComplete
                        || mLastProgressPosition != currentTime || mLastProgressDuration != duration) {
                    mLastProgressPlaying = isPlaying;
                    mLastProgressComplete = isComplete;
                    mLastProgressPosition = currentTime;
                    mLastProgressDuration = duration;
                    listener.onProgress(isPlaying, isComplete, currentTime, duration);
                }
            }

            public void onReset() {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onReset();
                        }
                    });

                    return;
                }

                listener.onReset();
            }

            public void onBitmapReady(final Bitmap.Config config, final int w, final int h) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onBitmapReady(config, w, h);
                        }
                    });

                    return;
                }

                listener.onBitmapReady(config, w, h);
            }

            public void onError(final String message, final int errorDomain) {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(message, errorDomain);
                        }
                    });

                    return;
                }

                listener.onError(message, errorDomain);
            }
        };
    }

    // ---- Render bitmap support ----

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Requests a bitmap render on the next surface texture update. */
    public void requestBitmapRender() {
        // Without a bitmap there is nothing to copy into, so the request is ignored.
        if (mBitmap != null) {
            mDidRequestBitmapRender.set(true);
        }
    }

    /**
     * Returns null while the consumer has already read the current frame, another lock is held or
     * there is no bitmap. A non-null result must be paired with unlockBitmap.
     */
    public Bitmap tryLockBitmap() {
        // The fetched flag is checked before the lock is taken, so a consumer that already read
        // this frame never acquires the lock.
        if (mDidFetchLastBitmapPixels.get() || mBitmapBusy.getAndSet(true)) {
            return null;
        }

        // Without a bitmap no unlock follows, so the lock is given back at once.
        Bitmap bitmap = mBitmap;
        if (bitmap == null) {
            mBitmapBusy.set(false);
        }
        return bitmap;
    }

    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    public void unlockBitmap(boolean fetchedPixels) {
        // Marking the frame as read and requesting a render lets onSurfaceTextureUpdated copy the
        // next frame. Passing false only releases the lock.
        if (fetchedPixels) {
            mDidFetchLastBitmapPixels.set(true);
            mDidRequestBitmapRender.set(true);
        }

        mBitmapBusy.set(false);
    }

    private int mId;
    private int mWidth;
    private int mHeight;
    private boolean mDestroyed;
    private Activity mActivity;
    private TextureView mTextureView;
    private ViewGroup mParent;
    private boolean mVideoResourceHidden;
    private Handler mHandler;

    private MediaPlayer mMediaPlayer;
    private Surface mMediaPlayerSurface;
    private SurfaceTexture mSurfaceTexture;
    private boolean mDidAssignSurface;
    private String mVideoSource;
    private AtomicBoolean mAutoplay;
    private float mLeftVolume, mRightVolume;
    /**
     * Starts at 1 and increases with every loadVideo call.
     */
    private int mNextLoadRequestId = 1;
    private boolean mVideoLoading;
    private boolean mVideoPrepared;
    private boolean mVideoHasCompleted;
    private int mCurrentLoadRequestId;
    private double mLastPosition;
    private Listener mListener;
    private Listener mOriginalListener;

    /**
     * The last progress report delivered, used by the wrapper's duplicate filter.
     */
    private boolean mLastProgressPlaying;
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;

    private int mTargetBitmapFormat;

    /**
     * Volatile because the consumer reads it through tryLockBitmap outside the main-thread
     * callbacks.
     */
    private volatile Bitmap mBitmap;
    private AtomicBoolean mDidRequestBitmapRender;
    private AtomicBoolean mDidFetchLastBitmapPixels;
    private AtomicBoolean mBitmapReady;
    /**
     * Held by whichever side is currently reading or writing the bitmap pixels, or recycling the
     * bitmap.
     */
    private AtomicBoolean mBitmapBusy;
}
