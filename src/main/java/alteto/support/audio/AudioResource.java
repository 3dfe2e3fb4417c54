/*
 * Loads one audio clip per resource id, then plays it and reports progress and errors through a
 * Listener. The clip is either streamed from its URL by MediaPlayer or downloaded into memory
 * first. load runs the download and player setup on a shared static thread pool. Player callbacks
 * and a repeating 250 ms poll run on a main-looper Handler and feed onProgress, which wrapListener
 * sends on to the main thread. finish releases the player, temp file and data source once, and
 * destroy calls it and ends the polling loop.
 */
package alteto.support.audio;

import android.content.Context;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import alteto.support.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Playback state is read and changed from main-looper runnables, but initMediaPlayer and the
 * download run on the pool thread.
 */
public class AudioResource extends Resource {
    /**
     * Created lazily by the first load and shared by all instances for downloads, player setup and
     * temp-file deletion.
     */
    private static ExecutorService sExecutor;
    /**
     * Seconds before the end at which polling counts playback as complete, for example 9.95 s or
     * later for a 10 s clip.
     */
    private static double COMPLETE_THRESHOLD = 0.05;
    /**
     * Polling period in seconds, turned into 250 ms by Math.round(0.25 * 1000).
     */
    private static double PROGRESS_INTERVAL = 0.25;

    private Context mContext;
    private boolean mDidRequestLoad = false;
    private Listener mListener = null;

    private byte[] mAudioData = null;
    private String mAudioUrl = null;
    private MediaPlayer mMediaPlayer = null;
    private MediaDataSource mMediaDataSource = null;
    private File mTemporaryFile = null;
    private boolean mPlayRequested = false;
    private boolean mAudioLoading = false;
    private boolean mAudioHasCompleted = false;
    private boolean mAudioPrepared = false;
    private boolean mFinished = false;
    private Handler mHandler;
    private boolean mDestroyed = false;
    /**
     * The last values passed on by wrapListener, kept so that identical main-thread progress
     * reports are dropped.
     */
    private boolean mLastProgressPlaying;
    private boolean mLastProgressComplete;
    private double mLastProgressPosition;
    private double mLastProgressDuration;
    private float mLeftVolume;
    private float mRightVolume;
    private FileInputStream mFileInputStream;
    private ByteArrayInputStream mAudioInputStream;

    public interface Listener {
        void onError(String message, int kind);
        void onProgress(boolean playing, boolean complete, double position, double duration);
    }

    public AudioResource(int resourceId, Context context) {
        super(resourceId);
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        mLastProgressPlaying = false;
        mLastProgressComplete = false;
        mLastProgressPosition = 0.0;
        mLastProgressDuration = 0.0;
        // Default is volume 0.75 centred, which gives 0.75 on both channels.
        setAudioVolumeAndPan(0.75f, 0.0f);
        initProgressTracker();
    }

    /**
     * Panning lowers only the opposite channel in proportion. With volume 0.75 and pan -0.5, left
     * stays 0.75 and right becomes 0.5 * 0.75 = 0.375. With pan 1.0 the left channel becomes 0.
     * The values are kept so that a player created later by initMediaPlayer picks them up.
     */
    public void setAudioVolumeAndPan(float volume, float pan) {
        float leftVolume;
        float rightVolume;
        leftVolume = volume;
        rightVolume = volume;
        if(pan < 0.0f) {
            rightVolume = (pan + 1.0f) * volume;
        } else if(pan > 0.0f) {
            leftVolume = (1.0f - pan) * volume;
        }
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        if(mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    /**
     * The runnable reposts itself every interval until mDestroyed is set, so polling runs from
     * construction to destroy, on the main looper.
     */
    private void initProgressTracker() {
        final Runnable progressTask = new Runnable() {
          @Override
          public void run() {
              if(!mDestroyed) {
                  checkProgress();
                  mHandler.postDelayed(this, Math.round(PROGRESS_INTERVAL * 1000));
              }
          }
        };
        mHandler.postDelayed(progressTask, Math.round(PROGRESS_INTERVAL * 1000));
    }

    /**
     * Returns early after finish, before prepare, once finished playback has stopped, or with no
     * listener. When the position is within COMPLETE_THRESHOLD of the duration it marks
     * completion, reports it, and only on that first transition schedules finish 100 ms later, so
     * the final report goes out before the player is released.
     */
    private void checkProgress() {
        if(mFinished) return;
        if(!mAudioPrepared) return;
        if(!mMediaPlayer.isPlaying() && mAudioHasCompleted) return;
        if(mListener == null) return;

        final double position = mMediaPlayer.getCurrentPosition() / 1000.0;
        final double duration = mMediaPlayer.getDuration() / 1000.0;
        // Captured before the update so that finish is scheduled only on the transition, not on
        // every later poll.
        final boolean alreadyComplete = mAudioHasCompleted;
        // Treat playback as complete once it is within the threshold of the end
        if(!mAudioHasCompleted) {
            if (position >= duration - COMPLETE_THRESHOLD) {
                mAudioHasCompleted = true;
            }
        }
        mListener.onProgress(mMediaPlayer.isPlaying(), mAudioHasCompleted, position, duration);
        if(mAudioHasCompleted && !alreadyComplete) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
    }

    /**
     * Can be called only once per instance. With autoplay the player streams straight from the URL
     * and starts when prepared. Without autoplay the whole file is downloaded into memory first
     * and the player only reports its initial position. A failed download reports a network error
     * and skips the player setup.
     */
    public void load(final String url, final boolean autoplay, Listener listener) {
        if(mDidRequestLoad) {
            throw new RuntimeException("Trying to load audio multiple times for the same resource id: " + mResourceId);
        }
        // Installed before any background work so that every error and progress call from the pool
        // thread is redirected to the main thread.
        mListener = wrapListener(listener);
        mDidRequestLoad = true;

        mAudioLoading = true;
        mAudioUrl = url;
        if(autoplay) {
            mPlayRequested = true;
        }
        if(sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(!autoplay) {
                    mAudioData = downloadAudio(url);
                    if(mAudioData == null) {
                        if(mListener != null) {
                            mListener.onError("Failed to download audio from url: " + url, ALTETO_NETWORK_ERROR);
                        }
                        return;
                    }
                } else {
                    mAudioData = null;
                }
                if(!initMediaPlayer()) {
                    if(mListener != null) {
                        // A player failure is a decoding error, against a network error for a
                        // download failure.
                        mListener.onError("Failed to initialize media player for audio from url: " + url, ALTETO_DECODING_ERROR);
                    }
                }
            }
        });
    }

    /**
     * Reads the whole response body into memory in 1 KB chunks until read returns -1. Any
     * exception, such as a bad URL, an error status or an interrupted read, is printed and gives
     * null, which the caller treats as a download failure.
     */
    byte[] downloadAudio(String url) {
        byte[] data = null;
        HttpURLConnection urlConnection = null;
        try {
            URL audioUrl = new URL(url);
            urlConnection = (HttpURLConnection) audioUrl.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int read;
            byte[] buffer = new byte[1024];
            while((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            data = outputStream.toByteArray();
            outputStream.close();
            inputStream.close();
        } catch(Throwable e) {
            e.printStackTrace();
        } finally {
            // Also on a failed status or read, so the connection and its stream are not left open.
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    /**
     * Builds the player from the in-memory bytes when present, or otherwise from mAudioUrl. It
     * applies the stored volumes and registers callbacks that each repost to the main looper
     * before touching state, then starts asynchronous preparation. Returns false if any step
     * throws, and true once prepareAsync has been called, before preparation finishes.
     */
    boolean initMediaPlayer() {
        try {
            Log.e("ALTETO", "AUDIO CREATE MEDIA PLAYER");
            mMediaPlayer = new MediaPlayer();
            if(mAudioData != null) {
                mAudioInputStream = new ByteArrayInputStream(mAudioData);
                if(mAudioInputStream.markSupported()) {
                    mAudioInputStream.mark(mAudioData.length);
                }
                // API 23 and later can read the bytes directly through a MediaDataSource.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mMediaDataSource = new ByteArrayMediaDataSource(mAudioData);
                    mMediaPlayer.setDataSource(mMediaDataSource);
                } else {
                    // Older APIs cannot play from memory, so go through a temporary cache file
                    mTemporaryFile = File.createTempFile("alteto-audio-" + mResourceId, null, mContext.getCacheDir());
                    FileOutputStream fileOutputStream = new FileOutputStream(mTemporaryFile);
                    try {
                        fileOutputStream.write(mAudioData);
                    } finally {
                        fileOutputStream.close();
                    }
                    // The stream is kept open in mFileInputStream because the player uses its file
                    // descriptor, and finish closes it.
                    mFileInputStream = new FileInputStream(mTemporaryFile);
                    mMediaPlayer.setDataSource(mFileInputStream.getFD());
                }
            } else {
                mMediaPlayer.setDataSource(mAudioUrl);
            }
            mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mediaPlayer) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Destroyed while the player was set up off the main thread: finish
                            // may have run before the player existed, so it runs again to release
                            // it instead of playing.
                            if(mDestroyed) {
                                mFinished = false;
                                finish();
                                return;
                            }
                            mAudioLoading = false;
                            Log.e("ALTETO", "AUDIO PREPARED");
                            mAudioPrepared = true;
                            // A play or pause issued while loading has updated mPlayRequested, so
                            // the last one made before preparation decides whether playback starts
                            // here.
                            if(mPlayRequested) {
                                play();
                            } else if(mListener != null) {
                                mListener.onProgress(false, false, mediaPlayer.getCurrentPosition() / 1000.0, mediaPlayer.getDuration() / 1000.0);
                            }
                        }
                    });
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, final int what, final int extra) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Likewise for a player that fails to prepare after destroy.
                            if(mDestroyed) {
                                mFinished = false;
                                finish();
                                return;
                            }
                            mAudioLoading = false;
                            if(mListener != null) {
                                // A server-died error is reported as a network error, every other
                                // code as a decoding error.
                                mListener.onError("Error in media player with url: " + mAudioUrl + " / " + what + " / " + extra, what == MediaPlayer.MEDIA_ERROR_SERVER_DIED ? ALTETO_NETWORK_ERROR : ALTETO_DECODING_ERROR);
                            }
                        }
                    });
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it.
                    return true;
                }
            });
            // Covers reaching the end between polls, and reports position equal to duration. The
            // flag check makes sure that finish is not triggered a second time if polling already
            // marked completion.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mediaPlayer) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final boolean alreadyComplete = mAudioHasCompleted;
                            mAudioHasCompleted = true;
                            if (mListener != null) {
                                mListener.onProgress(false, true, mediaPlayer.getDuration() / 1000.0, mediaPlayer.getDuration() / 1000.0);
                            }
                            if (mAudioHasCompleted && !alreadyComplete) {
                                finish();
                            }
                        }
                    });
                }
            });
            mMediaPlayer.setLooping(false);
            // Completes on a player thread and lands in onPrepared or onError above.
            mMediaPlayer.prepareAsync();
        } catch(Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Pausing during load cancels an autoplay or a play request that has not yet started.
     */
    public void pause() {
        if(mAudioLoading) {
            mPlayRequested = false;
        }
        if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Starts only a prepared player that is not already playing. During load it only records the
     * request for onPrepared. Once finish has run, it does nothing because mAudioPrepared is false
     * and mAudioLoading stays unchanged.
     */
    public void play() {
        if(mMediaPlayer != null && mAudioPrepared && !mMediaPlayer.isPlaying()) {
            try {
                mMediaPlayer.start();
                if(mListener != null) {
                    mListener.onProgress(true, false, mMediaPlayer.getCurrentPosition() / 1000.0, mMediaPlayer.getDuration() / 1000.0);
                }
            } catch(Throwable e) {
                e.printStackTrace();
                if(mListener != null) {
                    mListener.onError("Error when starting media player playback with source: " + mAudioUrl + " / " + e, ALTETO_DECODING_ERROR);
                }
            }
        } else if(mAudioLoading) {
            mPlayRequested = true;
        }
    }

    /**
     * Runs its body only once because of mFinished, which the prepared and error callbacks reset
     * after destroy so that a player created later still gets released. A player still playing
     * reports a last stopped position before stop, unless the resource is being destroyed. It also
     * closes the descriptor stream and data source and drops the bytes.
     */
    void finish() {
        if(mFinished) return;
        mFinished = true;
        mAudioPrepared = false;
        if(mMediaPlayer != null) {
            if(mMediaPlayer.isPlaying()) {
                if(!mDestroyed) {
                    if (mListener != null) {
                        mListener.onProgress(false, mAudioHasCompleted, mMediaPlayer.getCurrentPosition() / 1000.0, mMediaPlayer.getDuration() / 1000.0);
                    }
                }
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if(mFileInputStream != null) {
            try {
                mFileInputStream.close();
            } catch(Throwable e) {
                e.printStackTrace();
            }
            mFileInputStream = null;
        }
        if(mTemporaryFile != null) {
            final File tempFile = mTemporaryFile;
            mTemporaryFile = null;
            // sExecutor is non-null here because a temp file is only created by initMediaPlayer,
            // which runs on that pool. The delete runs off the calling thread.
            sExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        tempFile.delete();
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        if(mMediaDataSource != null) {
            try {
                mMediaDataSource.close();
            } catch(Throwable e) {
                e.printStackTrace();
            }
            mMediaDataSource = null;
        }
        mAudioData = null;
    }

    /**
     * Calls made off the main looper are reposted to it unchanged. Progress calls made on the main
     * looper reach the real listener only when some value differs from the last one passed on, for
     * example when a repeated paused position arrives from polling.
     */
    Listener wrapListener(final Listener listener) {
        return new Listener() {
            @Override
            public void onProgress(final boolean playing, final boolean complete, final double position, final double duration) {
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    if(mLastProgressPlaying != playing
                            || mLastProgressComplete != complete
                            || mLastProgressPosition != position
                            || mLastProgressDuration != duration) {
                        mLastProgressPlaying = playing;
                        mLastProgressComplete = complete;
                        mLastProgressPosition = position;
                        mLastProgressDuration = duration;
                        listener.onProgress(playing, complete, position, duration);
                    }
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(playing, complete, position, duration);
                        }
                    });
                }
            }
            @Override
            public void onError(final String error, final int kind) {
                if(Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onError(error, kind);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error, kind);
                        }
                    });
                }
            }
        };
    }

    /**
     * The listener is cleared before finish, so no progress or error reaches the caller after
     * destroy. Setting mDestroyed also stops the polling loop at its next run.
     */
    public void destroy() {
        if(mDestroyed) return;
        mDestroyed = true;
        mListener = null;
        finish();
        removeInstance(mResourceId);
    }

    class ByteArrayMediaDataSource extends MediaDataSource {
        private byte[] data;

        public ByteArrayMediaDataSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            if(position >= data.length) return -1;
            if(position + size > data.length) {
                size = size - ((int)((position + size) - data.length));
            }
            System.arraycopy(data, (int)position, buffer, offset, size);
            return size;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public void close() {

        }
    }
}
