/*
 * Connects Java to the native "alteto" library: bind loads the library and initialises Support,
 * and after that the static native methods configure users, consent, placements, logging, textures
 * and the update cycle. Groups of int constants stand in for enums, because values cross the
 * native boundary as plain ints, and each group has a stringFrom method that names a value.
 * Callbacks go through a shared registry: each onX method stores its handler in sNativeCallbacks
 * under a fresh id and gives native code only that id. The matching private handleX method looks
 * the id up, casts the object back to its interface and forwards the arguments. The registry and
 * the id counter are static and shared by every handler kind, so ids never repeat across kinds.
 */
package alteto;

import android.content.Context;

import alteto.bind.Support;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AltetoSDK {
	
	/**
	 * Must run before any other native method in this class. Until loadLibrary has linked the
	 * library, a call to one of the native methods throws UnsatisfiedLinkError. The Support calls
	 * configure the stack mode and the context first and call init last, so init runs with both
	 * already set.
	 */
	public static void bind(Context ctx) {
		// Loads the library by its short name; the platform maps it to the shared object file
		// name. Calling bind a second time does not load the library again.
		System.loadLibrary("alteto");
		Support.setUseNativeRunnableStack(true);
		Support.setContext(ctx);
		Support.init();
	}
	
	// Java callbacks handed to native code are registered here under an integer id
	static ConcurrentHashMap<Integer, Object> sNativeCallbacks = new ConcurrentHashMap<Integer, Object>();
	/**
	 * Starts at 1, so no registered handler ever gets id 0. getAndIncrement is atomic, so
	 * concurrent registrations on different threads still get distinct ids. After
	 * Integer.MAX_VALUE registrations the counter wraps to negative values.
	 */
	static AtomicInteger sNextNativeCallbackId = new AtomicInteger(1);
	/**
	 * Returns null for an id that was never registered. The handleX methods cast the result and
	 * call it directly, so an unknown id ends in a NullPointerException. An id registered for a
	 * different handler interface ends in a ClassCastException.
	 */
	static Object unwrapFromNativeCallback (int callbackId) { return sNativeCallbacks.get(callbackId); }
	/**
	 * Every call makes a new entry, even for an object that is already registered. For example,
	 * registering the same handler twice yields ids 1 and 2, both mapped to it. ConcurrentHashMap
	 * lets registrations and lookups run on different threads without extra locking.
	 */
	static int wrapToNativeCallback (Object obj) {
		int callbackId = sNextNativeCallbackId.getAndIncrement();
		sNativeCallbacks.put(callbackId, obj);
		return callbackId;
	}

	// enum class: TextureFormat
	
	public class TextureFormat {
		/**
		 * These are compile-time constants in an inner class, so they can be read as
		 * TextureFormat.Rgb565 without an AltetoSDK instance. The ints pass to setTextureFormat,
		 * setPlacement and the bitmap callbacks as plain values, and nothing checks that they fall
		 * in range.
		 */
		public static final int Unknown = 0;
		public static final int Rgb565 = 1;
		public static final int Rgba8888 = 2;
		public static final int Bgra8888 = 3;
		public static final int Argb8888 = 4;
		public static final int Abgr8888 = 5;
	}

	/**
	 * Compares the value against each constant in turn and returns the name of the first match.
	 * For example, 3 returns "Bgra8888", while 6 or any negative value matches nothing and returns
	 * null. Callers that print the result must allow for null.
	 */
	public static String stringFromTextureFormat(int valueId) {
		if (valueId == TextureFormat.Unknown) { return "Unknown"; }
		if (valueId == TextureFormat.Rgb565) { return "Rgb565"; }
		if (valueId == TextureFormat.Rgba8888) { return "Rgba8888"; }
		if (valueId == TextureFormat.Bgra8888) { return "Bgra8888"; }
		if (valueId == TextureFormat.Argb8888) { return "Argb8888"; }
		if (valueId == TextureFormat.Abgr8888) { return "Abgr8888"; }
		return null;
	}
	
	// enum class: Gender
	
	public class Gender {
		/**
		 * Zero means Undefined here, which is not the same as in OptionalBool below, where zero is
		 * No.
		 */
		public static final int Undefined = 0;
		public static final int Male = 1;
		public static final int Female = 2;
	}

	public static String stringFromGender(int valueId) {
		if (valueId == Gender.Undefined) { return "Undefined"; }
		if (valueId == Gender.Male) { return "Male"; }
		if (valueId == Gender.Female) { return "Female"; }
		return null;
	}
	
	// enum class: OptionalBool
	
	public class OptionalBool {
		/**
		 * Undefined is -1, so 0 and 1 can act as false and true. Code that treats 0 as "not set"
		 * would read a No as undefined.
		 */
		public static final int Undefined = -1;
		public static final int Yes = 1;
		public static final int No = 0;
	}

	/**
	 * For example, 0 returns "No" and -1 returns "Undefined"; any other value, such as 2, returns
	 * null.
	 */
	public static String stringFromOptionalBool(int valueId) {
		if (valueId == OptionalBool.Undefined) { return "Undefined"; }
		if (valueId == OptionalBool.Yes) { return "Yes"; }
		if (valueId == OptionalBool.No) { return "No"; }
		return null;
	}
	
	// enum class: LogLevel
	
	public class LogLevel {
		/**
		 * The levels rise from None at 0 to Verbose at 6, so a numeric comparison can tell whether
		 * one level is more detailed than another.
		 */
		public static final int None = 0;
		public static final int Error = 1;
		public static final int Warning = 2;
		public static final int Success = 3;
		public static final int Info = 4;
		public static final int Debug = 5;
		public static final int Verbose = 6;
	}

	/**
	 * For example, 4 returns "Info", while 7 returns null.
	 */
	public static String stringFromLogLevel(int valueId) {
		if (valueId == LogLevel.None) { return "None"; }
		if (valueId == LogLevel.Error) { return "Error"; }
		if (valueId == LogLevel.Warning) { return "Warning"; }
		if (valueId == LogLevel.Success) { return "Success"; }
		if (valueId == LogLevel.Info) { return "Info"; }
		if (valueId == LogLevel.Debug) { return "Debug"; }
		if (valueId == LogLevel.Verbose) { return "Verbose"; }
		return null;
	}
	
	// enum class: MediaType
	
	public class MediaType {
		/**
		 * Zero is Unknown, so a zeroed int reads as this value rather than as a real media type.
		 */
		public static final int Unknown = 0;
		public static final int Image = 1;
		public static final int Video = 2;
		public static final int Html = 3;
		public static final int Vast = 4;
		public static final int Audio = 5;
	}

	public static String stringFromMediaType(int valueId) {
		if (valueId == MediaType.Unknown) { return "Unknown"; }
		if (valueId == MediaType.Image) { return "Image"; }
		if (valueId == MediaType.Video) { return "Video"; }
		if (valueId == MediaType.Html) { return "Html"; }
		if (valueId == MediaType.Vast) { return "Vast"; }
		if (valueId == MediaType.Audio) { return "Audio"; }
		return null;
	}
	
	// enum class: AdFormat
	
	public class AdFormat {
		/**
		 * The numbering starts at 1, and no constant has the value 0. The constant names carry the
		 * width and height, but adFormatWidth and adFormatHeight are the calls that return them.
		 */
		public static final int Video4x3 = 1;
		public static final int Video16x9 = 2;
		public static final int Banner300x250 = 3;
		public static final int Banner728x90 = 4;
		public static final int Banner160x600 = 5;
		public static final int Banner300x600 = 6;
		public static final int Banner970x250 = 7;
		public static final int Banner320x50 = 8;
		public static final int Banner320x320 = 9;
		public static final int Audio300x250 = 10;
		public static final int Audio728x90 = 11;
	}

	/**
	 * Because no format uses 0, stringFromAdFormat(0) returns null. For example, 8 returns
	 * "Banner320x50", and 12 or above returns null.
	 */
	public static String stringFromAdFormat(int valueId) {
		if (valueId == AdFormat.Video4x3) { return "Video4x3"; }
		if (valueId == AdFormat.Video16x9) { return "Video16x9"; }
		if (valueId == AdFormat.Banner300x250) { return "Banner300x250"; }
		if (valueId == AdFormat.Banner728x90) { return "Banner728x90"; }
		if (valueId == AdFormat.Banner160x600) { return "Banner160x600"; }
		if (valueId == AdFormat.Banner300x600) { return "Banner300x600"; }
		if (valueId == AdFormat.Banner970x250) { return "Banner970x250"; }
		if (valueId == AdFormat.Banner320x50) { return "Banner320x50"; }
		if (valueId == AdFormat.Banner320x320) { return "Banner320x320"; }
		if (valueId == AdFormat.Audio300x250) { return "Audio300x250"; }
		if (valueId == AdFormat.Audio728x90) { return "Audio728x90"; }
		return null;
	}
	
	// enum class: PlacementLoadingMode
	
	public class PlacementLoadingMode {
		/**
		 * Neither mode uses 0, so an uninitialised int matches no mode.
		 */
		public static final int Pool = 1;
		public static final int Standalone = 2;
	}

	public static String stringFromPlacementLoadingMode(int valueId) {
		if (valueId == PlacementLoadingMode.Pool) { return "Pool"; }
		if (valueId == PlacementLoadingMode.Standalone) { return "Standalone"; }
		return null;
	}
	
	// enum class: FallbackTextureMode
	
	public class FallbackTextureMode {
		/**
		 * None is 0 here, so a zeroed value selects None.
		 */
		public static final int None = 0;
		public static final int AfterNoAd = 1;
		public static final int RightAway = 2;
	}

	public static String stringFromFallbackTextureMode(int valueId) {
		if (valueId == FallbackTextureMode.None) { return "None"; }
		if (valueId == FallbackTextureMode.AfterNoAd) { return "AfterNoAd"; }
		if (valueId == FallbackTextureMode.RightAway) { return "RightAway"; }
		return null;
	}
	
	// enum class: LineItemType
	
	public class LineItemType {
		/**
		 * Zero is Unknown. The same ints arrive as lineItemType in the impression and
		 * placement-display callbacks.
		 */
		public static final int Unknown = 0;
		public static final int Sandbox = 1;
		public static final int Backfill = 2;
		public static final int Direct = 3;
		public static final int Network = 4;
	}

	public static String stringFromLineItemType(int valueId) {
		if (valueId == LineItemType.Unknown) { return "Unknown"; }
		if (valueId == LineItemType.Sandbox) { return "Sandbox"; }
		if (valueId == LineItemType.Backfill) { return "Backfill"; }
		if (valueId == LineItemType.Direct) { return "Direct"; }
		if (valueId == LineItemType.Network) { return "Network"; }
		return null;
	}
	
	// enum class: AdContentEvent
	
	public class AdContentEvent {
		/**
		 * Failed is -1, and the other events count up from 1, so no event has the value 0.
		 */
		public static final int Loaded = 1;
		public static final int Failed = -1;
		public static final int Visible = 2;
		public static final int Viewable = 3;
		public static final int Clicked = 4;
		public static final int NoAd = 5;
	}

	/**
	 * For example, -1 returns "Failed" and 0 returns null.
	 */
	public static String stringFromAdContentEvent(int valueId) {
		if (valueId == AdContentEvent.Loaded) { return "Loaded"; }
		if (valueId == AdContentEvent.Failed) { return "Failed"; }
		if (valueId == AdContentEvent.Visible) { return "Visible"; }
		if (valueId == AdContentEvent.Viewable) { return "Viewable"; }
		if (valueId == AdContentEvent.Clicked) { return "Clicked"; }
		if (valueId == AdContentEvent.NoAd) { return "NoAd"; }
		return null;
	}
	
	// enum class: AudioAdStatus
	
	public class AudioAdStatus {
		/**
		 * The first five statuses run from 0 to 4, and the other ten run from -1 down to -10. A
		 * sign test therefore splits the two groups, and FinishedIncomplete falls on the negative
		 * side.
		 */
		public static final int None = 0;
		public static final int Loading = 1;
		public static final int ReadyToPlay = 2;
		public static final int Playing = 3;
		public static final int FinishedComplete = 4;
		public static final int UnknownError = -1;
		public static final int NetworkError = -2;
		public static final int InvalidData = -3;
		public static final int VolumeTooLowOrMuted = -4;
		public static final int PlayingWithVolumeTooLowOrMuted = -5;
		public static final int AnotherAudioAdActive = -6;
		public static final int MissingAudioPlacement = -7;
		public static final int NoAd = -8;
		public static final int FinishedIncomplete = -9;
		public static final int VolumeUnresolved = -10;
	}

	/**
	 * For example, -7 returns "MissingAudioPlacement", and 5 or -11 returns null.
	 */
	public static String stringFromAudioAdStatus(int valueId) {
		if (valueId == AudioAdStatus.None) { return "None"; }
		if (valueId == AudioAdStatus.Loading) { return "Loading"; }
		if (valueId == AudioAdStatus.ReadyToPlay) { return "ReadyToPlay"; }
		if (valueId == AudioAdStatus.Playing) { return "Playing"; }
		if (valueId == AudioAdStatus.FinishedComplete) { return "FinishedComplete"; }
		if (valueId == AudioAdStatus.UnknownError) { return "UnknownError"; }
		if (valueId == AudioAdStatus.NetworkError) { return "NetworkError"; }
		if (valueId == AudioAdStatus.InvalidData) { return "InvalidData"; }
		if (valueId == AudioAdStatus.VolumeTooLowOrMuted) { return "VolumeTooLowOrMuted"; }
		if (valueId == AudioAdStatus.PlayingWithVolumeTooLowOrMuted) { return "PlayingWithVolumeTooLowOrMuted"; }
		if (valueId == AudioAdStatus.AnotherAudioAdActive) { return "AnotherAudioAdActive"; }
		if (valueId == AudioAdStatus.MissingAudioPlacement) { return "MissingAudioPlacement"; }
		if (valueId == AudioAdStatus.NoAd) { return "NoAd"; }
		if (valueId == AudioAdStatus.FinishedIncomplete) { return "FinishedIncomplete"; }
		if (valueId == AudioAdStatus.VolumeUnresolved) { return "VolumeUnresolved"; }
		return null;
	}
	
	// enum class: ResourceKind
	
	public class ResourceKind {
		/**
		 * The numbering starts at 1, and no kind uses 0. The ints reach Java as resourceKind in
		 * onResourceRelease.
		 */
		public static final int Image = 1;
		public static final int Webview = 2;
		public static final int Video = 3;
		public static final int Audio = 4;
	}

	public static String stringFromResourceKind(int valueId) {
		if (valueId == ResourceKind.Image) { return "Image"; }
		if (valueId == ResourceKind.Webview) { return "Webview"; }
		if (valueId == ResourceKind.Video) { return "Video"; }
		if (valueId == ResourceKind.Audio) { return "Audio"; }
		return null;
	}
	
	/**
	 * The handler takes no arguments; handleReady only finds it by id and calls it.
	 */
	public interface OnReadyHandler {
		public void onReady();
	}
	/**
	 * Registers the handler under a new id and returns whatever int nativeOnReady returns for that
	 * id. The handler stays in the registry, so calling this again with the same handler registers
	 * it once more under another id.
	 */
	public static int onReady(OnReadyHandler handler) {
		return nativeOnReady(wrapToNativeCallback(handler));
	}
	private static native int nativeOnReady(int callbackId);
	
	public interface OnImpressionHandler {
		/**
		 * format, lineItemType and the other int parameters are plain ints. Use stringFromAdFormat
		 * and stringFromLineItemType to turn the format and line item type into names.
		 */
		public void onImpression(int settingsId, String name, String adSystem, String platform, String type, double impressionRevenue, int format, String mediaType, int lineItemType);
	}
	public static int onImpression(OnImpressionHandler handler) {
		return nativeOnImpression(wrapToNativeCallback(handler));
	}
	private static native int nativeOnImpression(int callbackId);
	
	public static native void setVideoVolume(double volume);
	
	public static native void setMaxActiveAdContents(int maxActiveAdContents);
	
	public static native void setMaxConcurrentAdRequests(int maxConcurrentAdRequests);
	
	/**
	 * nextResourceId and nextRequestId return ints from native code, kept apart from the callback
	 * ids this class hands out.
	 */
	public static native int nextResourceId();
	
	public static native int nextRequestId();
	
	public static native void setUserGender(int gender);
	
	public static native void setUserAge(int age);
	
	public static native void setCoppa(boolean coppa);
	
	/**
	 * setGdprApplies and setGdprConsent take ints rather than booleans, unlike setCoppa, which
	 * takes a boolean.
	 */
	public static native void setGdprApplies(int gdprApplies);
	
	public static native void setGdprConsent(int gdprConsent);
	
	public static native void setGdprConsentString(String gdprConsentString);
	
	/**
	 * Takes a MediaType int and a flag, so each media type is switched on or off one call at a
	 * time.
	 */
	public static native void setSupportedMediaType(int mediaType, boolean isSupported);

	/**
	 * Position and visibility each take three doubles, one per axis, for the placement with the
	 * given id.
	 */
	public static native void setPlacementPosition      (int placementId, double position_x, double position_y, double position_z);
	public static native void setPlacementVisibility    (int placementId, double visibility_x, double visibility_y, double visibility_z);
	public static native void removePlacement(int placementId);
	
	public interface OnSetPlacementHandler {
		/**
		 * Its parameters match setPlacement one for one, so the same set of values is passed in
		 * both directions.
		 */
		public void onSetPlacement(int placementId, int adFormat, int loadingMode,       boolean loadOnCreation,         int fallbackTextureMode,         String viewClass,         int textureFormat);
	}
	public static int onSetPlacement(OnSetPlacementHandler handler) {
		return nativeOnSetPlacement(wrapToNativeCallback(handler));
	}
	private static native int nativeOnSetPlacement(int callbackId);
	
	public interface OnRemovePlacementHandler {
		public void onRemovePlacement(int placementId);
	}
	public static int onRemovePlacement(OnRemovePlacementHandler handler) {
		return nativeOnRemovePlacement(wrapToNativeCallback(handler));
	}
	private static native int nativeOnRemovePlacement(int callbackId);
	
	public interface OnUpdatePlacementDisplayHandler {
		public void onUpdatePlacementDisplay(int placementId, boolean hasAd, int lineItemType);
	}
	public static int onUpdatePlacementDisplay(OnUpdatePlacementDisplayHandler handler) {
		return nativeOnUpdatePlacementDisplay(wrapToNativeCallback(handler));
	}
	private static native int nativeOnUpdatePlacementDisplay(int callbackId);
	
	public interface OnCreateAdContentHandler {
		public void onCreateAdContent(int adContentId);
	}
	public static int onCreateAdContent(OnCreateAdContentHandler handler) {
		return nativeOnCreateAdContent(wrapToNativeCallback(handler));
	}
	private static native int nativeOnCreateAdContent(int callbackId);
	
	public interface OnAdContentPlacementsHandler {
		/**
		 * placementIds arrives as a Java int array and is handed to the handler as it is.
		 */
		public void onAdContentPlacements(int adContentId, int[] placementIds);
	}
	public static int onAdContentPlacements(OnAdContentPlacementsHandler handler) {
		return nativeOnAdContentPlacements(wrapToNativeCallback(handler));
	}
	private static native int nativeOnAdContentPlacements(int callbackId);
	
	public interface OnAdContentEventHandler {
		public void onAdContentEvent(int adContentId, int adContentEvent);
	}
	public static int onAdContentEvent(OnAdContentEventHandler handler) {
		return nativeOnAdContentEvent(wrapToNativeCallback(handler));
	}
	private static native int nativeOnAdContentEvent(int callbackId);
	
	public interface OnRemoveAdContentHandler {
		public void onRemoveAdContent(int adContentId);
	}
	public static int onRemoveAdContent(OnRemoveAdContentHandler handler) {
		return nativeOnRemoveAdContent(wrapToNativeCallback(handler));
	}
	private static native int nativeOnRemoveAdContent(int callbackId);
	
	/**
	 * These setters take their values straight through to native code, with no check in Java.
	 */
	public static native void                  setGameId(String gameId);
	public static native void                  setEngineName(String engineName);
	public static native void                  setEngineVersion(String engineVersion);
	public static native void                  setAdsLoadingEnabled(boolean adsLoadingEnabled);
	public static native void                  setAllowConsentDialog(boolean allowConsentDialog);
	public static native void                  setForceSandbox(boolean forceSandbox);
	/**
	 * Hands native code a ByteBuffer for the given resource id and returns its result as a
	 * boolean. The sizes reported to onBitmapReady describe the bitmap data.
	 */
	public static native boolean fetchBitmapBuffer(int resourceId, ByteBuffer buffer);

	public interface OnAltetoSdkVersionHandler {
		public void onAltetoSdkVersion(String sdkVersion);
	}
	public static int onAltetoSdkVersion(OnAltetoSdkVersionHandler handler) {
		return nativeOnAltetoSdkVersion(wrapToNativeCallback(handler));
	}
	private static native int nativeOnAltetoSdkVersion(int callbackId);
	
	public interface OnAudioAdStatusHandler {
		public void onAudioAdStatus(int placementId, int status);
	}
	public static int onAudioAdStatus(OnAudioAdStatusHandler handler) {
		return nativeOnAudioAdStatus(wrapToNativeCallback(handler));
	}
	private static native int nativeOnAudioAdStatus(int callbackId);

	public interface OnResourceReleaseHandler {
		public void onResourceRelease(int resourceId, int resourceKind);
	}
	public static int onResourceRelease(OnResourceReleaseHandler handler) {
		return nativeOnResourceRelease(wrapToNativeCallback(handler));
	}
	private static native int nativeOnResourceRelease(int callbackId);
	
	/**
	 * Each handleX method follows the same pattern: it fetches the object registered under
	 * callbackId, casts it to its own handler interface and forwards the remaining arguments
	 * unchanged. Passing an id of the wrong kind throws ClassCastException.
	 */
	private static void handleReady (int callbackId) { ((OnReadyHandler) unwrapFromNativeCallback(callbackId)).onReady(); }
	private static void handleImpression (int callbackId, int settingsId, String name, String adSystem, String platform, String type, double impressionRevenue, int format, String mediaType, int lineItemType) { ((OnImpressionHandler) unwrapFromNativeCallback(callbackId)).onImpression(settingsId, name, adSystem, platform, type, impressionRevenue, format, mediaType, lineItemType); }
	/**
	 * The argument order is the same as in OnSetPlacementHandler.onSetPlacement and setPlacement,
	 * so a change to one of the three must be made to all of them.
	 */
	private static void handleSetPlacement                     (int callbackId, int placementId, int adFormat, int loadingMode,       boolean loadOnCreation,         int fallbackTextureMode,         String viewClass,         int textureFormat) { ((OnSetPlacementHandler) unwrapFromNativeCallback(callbackId)).onSetPlacement                     (placementId, adFormat, loadingMode,       loadOnCreation,         fallbackTextureMode,         viewClass,         textureFormat); }
	private static void handleRemovePlacement(int callbackId, int placementId) { ((OnRemovePlacementHandler) unwrapFromNativeCallback(callbackId)).onRemovePlacement(placementId); }
	private static void handleUpdatePlacementDisplay(int callbackId, int placementId, boolean hasAd, int lineItemType) { ((OnUpdatePlacementDisplayHandler) unwrapFromNativeCallback(callbackId)).onUpdatePlacementDisplay(placementId, hasAd, lineItemType); }
	private static void handleCreateAdContent(int callbackId, int adContentId) { ((OnCreateAdContentHandler) unwrapFromNativeCallback(callbackId)).onCreateAdContent(adContentId); }
	/**
	 * Passes the array reference itself to the handler, without copying it in Java.
	 */
	private static void handleAdContentPlacements(int callbackId, int adContentId, int[] placementIds) { ((OnAdContentPlacementsHandler) unwrapFromNativeCallback(callbackId)).onAdContentPlacements(adContentId, placementIds); }
	private static void handleAdContentEvent(int callbackId, int adContentId, int adContentEvent) { ((OnAdContentEventHandler) unwrapFromNativeCallback(callbackId)).onAdContentEvent(adContentId, adContentEvent); }
	private static void handleRemoveAdContent(int callbackId, int adContentId) { ((OnRemoveAdContentHandler) unwrapFromNativeCallback(callbackId)).onRemoveAdContent(adContentId); }
	private static void handleAltetoSdkVersion(int callbackId, String sdkVersion) { ((OnAltetoSdkVersionHandler) unwrapFromNativeCallback(callbackId)).onAltetoSdkVersion(sdkVersion); }
	private static void handleAudioAdStatus(int callbackId, int placementId, int status) { ((OnAudioAdStatusHandler) unwrapFromNativeCallback(callbackId)).onAudioAdStatus(placementId, status); }
	private static void handleResourceRelease(int callbackId, int resourceId, int resourceKind) { ((OnResourceReleaseHandler) unwrapFromNativeCallback(callbackId)).onResourceRelease(resourceId, resourceKind); }
	
	/**
	 * Takes a placement id and a two-coordinate interaction point, unlike the three axes used by
	 * setPlacementPosition.
	 */
	public static native void emitPlacementInteract(int placementId, double interactPos_x, double interactPos_y);
	
	/**
	 * The two flags pass straight through. The result arrives later through the onAudioAdStatus
	 * callback as an AudioAdStatus int.
	 */
	public static native void requestAudioAd(int placementId,       boolean showChooser,                boolean useVolumeFallback);
	
	public static native void setLogLevel(int logLevel);
	
	public static native void setLogColorsEnabled(boolean logColorsEnabled);
	
	public static native void setTextureFormat(int defaultTextureFormat);

    /**
     * createThread, init, dispose and update are implemented in the native library and can only be
     * called after bind has loaded it.
     */
    public static native void   createThread();

    /**
     * Returns an int from native code; this class does not check it.
     */
    public static native  int   init();
    public static native void   dispose();
    public static native void   update                       (double deltaTime);
    
    public static native void setPlacement(int placementId, int adFormat, int loadingMode, boolean loadOnCreation, int fallbackTextureMode, String viewClass, int textureFormat);
    
    public interface OnBitmapReadyHandler {
        /**
         * The handler receives the texture id, its size, a TextureFormat int, a row alignment and
         * the total byte size. This lets a caller size a ByteBuffer before calling
         * fetchBitmapBuffer.
         */
        public void onBitmapReady(int textureId, int width, int height, int textureFormat, int rowAlignment, int byteSize);
    }
    public static int onBitmapReady(OnBitmapReadyHandler handler) {
        return nativeOnBitmapReady(wrapToNativeCallback(handler));
    }
    private static native int nativeOnBitmapReady(int callbackId);
    /**
     * Follows the same lookup-cast-forward pattern as the other handleX methods, with the
     * arguments in the order the interface declares.
     */
    private static void handleBitmapReady(int callbackId, int textureId, int width, int height, int textureFormat, int rowAlignment, int byteSize) {
        ((OnBitmapReadyHandler) unwrapFromNativeCallback(callbackId)).onBitmapReady(textureId, width, height, textureFormat, rowAlignment, byteSize);
    }

    /**
     * These queries take an AdFormat int and return what the native library computes for it. Java
     * keeps no table of widths or heights.
     */
    public static native boolean         adFormatIsVideo                   (int adFormat);
    public static native boolean         adFormatIsAudio                   (int adFormat);
    public static native boolean         adFormatIsBanner                  (int adFormat);
    public static native int             adFormatWidth                     (int adFormat);
    public static native int             adFormatHeight                    (int adFormat);

	/**
	 * A Thread whose run method gives control to native code. run does not return until
	 * nativeThreadLoop returns, so the thread lives as long as the native loop does.
	 */
	protected static class AltetoThread extends Thread {
		public AltetoThread() {}
		/**
		 * Nothing runs in Java after the native loop, so when nativeThreadLoop returns, the thread
		 * ends.
		 */
		@Override public void run() { nativeThreadLoop(); }
		private static native void nativeThreadLoop();
	}
}
