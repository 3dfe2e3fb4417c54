/*
 * Downloads an image from a URL on a shared background thread pool, scales it down to fit a
 * maximum size, converts it to a requested bitmap config, then publishes it on the main looper and
 * notifies a listener. Render code reads the result through tryLockBitmap and unlockBitmap, which
 * lock on two atomic flags: ready (published) and busy (held). The busy flag is set when load
 * starts and cleared when the result is published or an error is reported, and destroyBitmap waits
 * on it before recycling. load may be called once per instance, and it reads the config set by
 * initBitmap, so that call comes first for the config to apply.
 */
package alteto.support.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import alteto.support.resource.RenderBitmapResource;
import alteto.support.resource.Resource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageResource extends Resource implements RenderBitmapResource {
    private Bitmap mBitmap;
    /**
     * Set once the final bitmap is published and never cleared here; after destroyBitmap, readers
     * are kept out because busy stays set instead.
     */
    private AtomicBoolean mBitmapReady;
    /**
     * True while a reader holds the bitmap, while a load is in flight, and permanently after
     * destroyBitmap recycles the bitmap.
     */
    private AtomicBoolean mBitmapBusy;
    private boolean mDidRequestLoad;
    private boolean mDestroyed;
    private Listener mListener;
    private Handler mHandler;

    private int mMaxWidth;
    private int mMaxHeight;
    private int mTargetBitmapFormat;
    private Bitmap.Config mBitmapConfig;

    public interface Listener {
        void onError(String message, int errno);
        void onImageLoaded();
        void onBitmapReady(Bitmap.Config config, int width, int height);
    }

    /**
     * Shared by every instance and created on the first load call; a cached pool gives each
     * concurrent download its own thread.
     */
    private static ExecutorService sExecutor = null;

    public ImageResource(int resourceId, int maxWidth, int maxHeight) {
        super(resourceId);
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mBitmap = null;
        mBitmapBusy = new AtomicBoolean(false);
        mBitmapReady = new AtomicBoolean(false);
        mTargetBitmapFormat = 0;
        mDidRequestLoad = false;
        mListener = null;
        mDestroyed = false;
        // Bound to the main looper, so listener callbacks, publishing of the bitmap and destroy
        // retries all run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public void initBitmap(Bitmap.Config config, int format) {
        mTargetBitmapFormat = format;
        mBitmapConfig = config;
    }

    @Override
    public Bitmap tryLockBitmap() {
        // getAndSet both tests and takes the lock in one atomic step, so two callers can't both
        // get the bitmap; a caller that gets non-null must later call unlockBitmap.
        if (mBitmapReady.get() && !mBitmapBusy.getAndSet(true)) {
            return mBitmap;
        }
        return null;
    }

    @Override
    public void requestBitmapRender() {}

    @Override
    public int getTargetBitmapFormat() {
        return mTargetBitmapFormat;
    }

    @Override
    public void unlockBitmap(boolean rendered) {
        // Clears busy whatever the rendered flag says.
        mBitmapBusy.set(false);
    }

    public void load(final String url, final Listener listener) {
        if (mDidRequestLoad) {
            throw new RuntimeException("Trying to load an image multiple times for the same resource id: " + mResourceId);
        }
        mListener = listener;
        mDidRequestLoad = true;

        // Taken before the background work starts, so tryLockBitmap returns null and destroyBitmap
        // waits while the download runs; each error path below clears it on the main thread.
        mBitmapBusy.set(true);

        if (null == sExecutor) {
            sExecutor = Executors.newCachedThreadPool();
        }

        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Download, resize and config conversion all run on a pool thread; only results
                // are handed back through mHandler.
                Bitmap bitmap = loadInBackground(url);

                if (null == bitmap) {
                    // BAIL!
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mListener) {
                                mListener.onError("Failed to download bitmap from url: " + url, ALTETO_NETWORK_ERROR);
                            }
                            mBitmapBusy.set(false);
                        }
                    });
                    return;
                }

                // Returns the same object when no scaling was needed, so the original is recycled
                // only when a scaled copy replaced it.
                final Bitmap finalBitmap = ensureBitmapWithinSize(bitmap, mMaxWidth, mMaxHeight);
                if (null == finalBitmap) {
                    // BAIL!
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mListener) {
                                mListener.onError("Failed to resize bitmap downloaded from url: " + url, ALTETO_DECODING_ERROR);
                            }
                            mBitmapBusy.set(false);
                        }
                    });
                    return;
                } else if (finalBitmap != bitmap){
                    // need to recycle the original bitmap
                    bitmap.recycle();
                }

                // Same pattern as the resize step: the intermediate is recycled only when the
                // conversion produced a separate copy.
                final Bitmap finalFinalBitmap = ensureBitmapConfig(finalBitmap, mBitmapConfig);
                if (null == finalFinalBitmap) {
                    // BAIL!
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mListener) {
                                mListener.onError("Failed to resize bitmap downloaded from url: " + url, ALTETO_DECODING_ERROR);
                            }
                            mBitmapBusy.set(false);
                        }
                    });
                    return;
                } else if (finalFinalBitmap != finalBitmap) {
                    // need to recycle the original bitmap
                    finalBitmap.recycle();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Destroyed while loading: destroyBitmap found no bitmap to recycle, so
                        // this one is freed here instead of being published.
                        if (mDestroyed) {
                            finalFinalBitmap.recycle();
                            return;
                        }
                        mBitmap = finalFinalBitmap;
                        mBitmapReady.set(true);
                        mBitmapBusy.set(false);

                        if (null != mListener) {
                            mListener.onImageLoaded();
                            mListener.onBitmapReady(
                                    mBitmap.getConfig(),
                                    mBitmap.getWidth(),
                                    mBitmap.getHeight()
                            );
                        }
                    }
                });
            }
        });
    }

    /**
     * Any Throwable, from a malformed URL, a failed connection or a failed read, is caught, so
     * failure always comes back as null; decodeStream also returns null for data it can't decode.
     */
    Bitmap loadInBackground(String url) {
        Bitmap result = null;
        HttpURLConnection connection = null;

        try {
            URL imageUrl = new URL(url);
            connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            BitmapFactory.Options options = new BitmapFactory.Options();

            // Only a preference to the decoder, which may still pick another config, so
            // ensureBitmapConfig checks the result later.
            options.inPreferredConfig = mBitmapConfig;

            result = BitmapFactory.decodeStream(input, null, options);

            input.close();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Also on an error status or a failed read, so the connection and its stream are not
            // left open.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * Keeps the aspect ratio by using the smaller of the two ratios, e.g. 2000x1000 into 1024x1024
     * gives rw 0.512, rh 1.024, ratio 0.512, result 1024x512; a bitmap within both bounds is
     * returned as is, and a throw (such as a zero maximum producing a zero-sized target) yields
     * null.
     */
    Bitmap ensureBitmapWithinSize(Bitmap src, int maxWidth, int maxHeight) {
        Bitmap result;
        try {
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();
            if (srcWidth > maxWidth || srcHeight > maxHeight) {
                float rw = (maxWidth * 1.0f) / srcWidth;
                float rh = (maxHeight * 1.0f) / srcHeight;
                float ratio = Math.min(rw, rh);
                result = Bitmap.createScaledBitmap(src, Math.round(srcWidth * ratio), Math.round(srcHeight * ratio), true);
            } else {
                result = src;
            }
        } catch (Throwable e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns src itself when the config already matches, otherwise a new immutable copy; copy can
     * return null for an unsupported conversion, and that null or a throw makes the caller report
     * a decoding error.
     */
    Bitmap ensureBitmapConfig(Bitmap src, Bitmap.Config config) {
        Bitmap result;
        try {
            if (src.getConfig() != config) {
                result = src.copy(config, false);
            } else {
                result = src;
            }
        } catch (Throwable e) {
            result = null;
            e.printStackTrace();
        }
        return result;
    }

    public void destroyBitmap() {
        if (null == mBitmap) return;

        // While busy, the recycle is retried every 100 ms on the main looper until the holder
        // unlocks, so a bitmap being rendered or still loading is never recycled. The lock is
        // taken in the same step as the check and kept, so no reader gets the bitmap any more.
        if (!mBitmapBusy.compareAndSet(false, true)) {
            // BUSY
            // retry until the bitmap is unlocked
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    destroyBitmap();
                }
            }, 100);
        } else {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Returns early on repeat calls. mDestroyed is set before destroyBitmap so a load still in
     * flight recycles its own result, and mListener is cleared last so error posts still queued
     * skip their callbacks.
     */
    public void destroy() {
        if (mDestroyed) return;

        mDestroyed = true;

        removeInstance(mResourceId);

        destroyBitmap();

        mListener = null;
    }
}
