/*
 * Bridges Flutter's video player messages to native players kept in a map keyed by texture id, and
 * manages Picture-in-Picture for the host activity. create builds each player on a new surface
 * texture with its own event channel, from either a bundled asset or a URI with headers and
 * optional Widevine DRM. Most other calls look the player up by id and forward to it. PiP state is
 * spread over three parts: params that buildPipParams builds and updatePipParams applies, a
 * broadcast receiver for the PiP buttons that asks for refreshed params, and a monitor that polls
 * the activity's PiP mode on the main looper. Engine attachment sets up dependencies, the media
 * session manager and the PiP event API; activity attachment supplies the activity that PiP,
 * receiver registration and the player activity launch rely on.
 */
package io.flutter.plugins.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Android platform implementation of the VideoPlayerPlugin.
 */
public class VideoPlayerPlugin implements PluginRegistry.ActivityResultListener, FlutterPlugin, ActivityAware, Messages.VideoPlayerApi {

    /**
     * Log tag, used when the engine detaches without a prior attach.
     */
    private static final String TAG = "VideoPlayerPlugin";

    /**
     * Players keyed by the surface texture id; create is the only place that adds entries, while
     * dispose(msg) and clearPlayers remove them. An id that was never created or was already
     * disposed yields null from get.
     */
    private final LongSparseArray<VideoPlayer> players = new LongSparseArray<>();

    /**
     * Set in onAttachedToActivity and nulled in onDetachedFromActivityForConfigChanges; PiP calls,
     * receiver registration and launching PlayerActivity all go through it.
     */
    @Nullable
    private Activity activity;

    /**
     * Kept so the activity result listener can be removed again on detach.
     */
    @Nullable
    private ActivityPluginBinding activityBinding;

    /**
     * Non-null from onAttachedToEngine until onDetachedFromEngine; create and buildPipParams read
     * the context, messenger and texture registry from it.
     */
    @Nullable
    private PluginDependencies dependencies;

    /**
     * One options object passed to every player that create builds; setMixWithOthers changes its
     * field in place instead of making a new one.
     */
    private final VideoPlayerOptions options = new VideoPlayerOptions();

    /**
     * Created in onAttachedToEngine, fed by setMediaSession, released in dispose().
     */
    private MediaSessionManager mediaSessionManager;

    /**
     * Dart-side API used by onActivityResult to report why the player activity closed.
     */
    @Nullable
    private Messages.PipFlutterApi pipEventApi;

    /**
     * Non-null only while registered with the activity: registerPipReceiver creates and registers
     * it, and unregisterPipReceiver unregisters and nulls it. It holds the player that the PiP
     * buttons act on.
     */
    @Nullable
    private PipControlReceiver pipMediaControlReceiver;

    /**
     * Assigned from outside through setCacheSourceFactory; create hands it only to non-DRM URI
     * players whose headers carry X-Local.
     */
    @Nullable private c6.a_2 cacheSourceFactory;

    // Удобная переменная для хранения состояния авто-пип
    private Boolean autoEnterPipEnabled;

    // Для хранения области видео (sourceRectHint)
    private Rect sourceRectHint;



    // --------------------------- Слушатель смены пип-режима -----------------------------

    private interface PipModeListener {
        /**
         * Called by PipModeMonitor with the new mode, only when the polled mode flips and a
         * listener was supplied to attach.
         */
        void onChanged(boolean inPipMode);
    }

    // --------------------------- Интерфейсы для зависимостей -----------------------------

    private interface PackageAssetLookup {
        /**
         * Bound in onAttachedToEngine to the two-argument getLookupKeyForAsset overload; the
         * one-argument overload backs AssetLookup.
         */
        String resolvePackageAsset(String asset, String packageName);
    }

    private interface AssetLookup {
        String get(String asset);
    }

    // --------------------------- Вспомогательная структура зависимостей -----------------------------

    /**
     * Dependency injection container holding onto the minimum set of dependencies necessary for
     * interacting with the rest of the Flutter system.
     */
    private static final class PluginDependencies {
        final BinaryMessenger messenger;
        final  Context context;
        final AssetLookup assetLookup;
        final PackageAssetLookup packageAssetLookup;
        final  TextureRegistry textureRegistry;

        PluginDependencies(
                Context context,
                BinaryMessenger messenger,
                AssetLookup assetLookup,
                PackageAssetLookup packageAssetLookup,
                TextureRegistry textureRegistry) {

            this.context = context;
            this.messenger = messenger;
            this.assetLookup = assetLookup;
            this.packageAssetLookup = packageAssetLookup;
            this.textureRegistry = textureRegistry;
        }

        /**
         * Registers this plugin as the handler for every VideoPlayerApi message on the given
         * messenger; tearDownChannels passes null to unregister them.
         */
        void setUpChannels(@Nullable VideoPlayerPlugin plugin, BinaryMessenger messenger) {
            Messages.VideoPlayerApi.setUp(messenger, plugin);
        }

        void tearDownChannels(BinaryMessenger messenger) {
            Messages.VideoPlayerApi.setUp(messenger, null);
        }
    }

    // --------------------------- Инициализация flutter-плагина --------------------------------------------

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        final FlutterInjector injector = FlutterInjector.instance();

        // Both lookups are method references to getLookupKeyForAsset; the interface signatures
        // decide which overload each one binds to.
        dependencies = new PluginDependencies(
                binding.getApplicationContext(),
                binding.getBinaryMessenger(),
                injector.flutterLoader()::getLookupKeyForAsset,
                injector.flutterLoader()::getLookupKeyForAsset,
                binding.getTextureRegistry()
        );

        dependencies.setUpChannels(this, binding.getBinaryMessenger());

        mediaSessionManager = new MediaSessionManager(dependencies.context);

        pipEventApi = new Messages.PipFlutterApi(dependencies.messenger);

        // Lets Dart embed a SurfaceView showing an already-created player, chosen by the textureId
        // creation param.
        binding.getPlatformViewRegistry().registerViewFactory("PlayerView", new PlayerViewFactory());
    }

    /**
     * create reads this field when a player is built, so a new factory affects only players
     * created afterwards.
     */
    public void setCacheSourceFactory(c6.a_2 source) {
        cacheSourceFactory = source;
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Log.wtf only logs; execution goes on to the lines below.
        if (dependencies == null) {
            Log.wtf(TAG, "Detached from the engine before registering to it.");
        }
        // The receiver goes before the channels are torn down, unless onDetachedFromActivity has
        // dropped it already. dispose() runs after dependencies is nulled, which works because
        // updatePipParams(null) never reads dependencies.
        unregisterPipReceiver();
        dependencies.tearDownChannels(binding.getBinaryMessenger());
        dependencies = null;
        // Disposes every player, releases the media session, clears the PiP params and stops
        // monitor polling.
        dispose();
    }

    // --------------------------- Реализация Activity Aware -------------------------------

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityBinding = binding;
        activity = binding.getActivity();
        // Registers for activity results so PlayerActivity's result reaches onActivityResult.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // The PiP receiver's player and the monitor stay set and move to the recreated activity on
        // reattach.
        if (pipMediaControlReceiver != null) activity.unregisterReceiver(pipMediaControlReceiver);
        // Polling stops because it reads the activity that is going away; the monitor keeps its
        // player so polling can resume on reattach.
        if (pipMonitor != null) pipMonitor.detach();
        // The activity is nulled last because unregistering the receiver above still needs it.
        activityBinding.removeActivityResultListener(this);
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Reuses the attach path to pick up the new activity and add the result listener again.
        onAttachedToActivity(binding);
        if (pipMediaControlReceiver != null) {
            // The player is saved first because registerPipReceiver replaces the receiver with a
            // fresh one that holds no player.
            VideoPlayer player = pipMediaControlReceiver.player;
            registerPipReceiver();
            pipMediaControlReceiver.setPlayer(player);
        }
        // startMonitoring reads the new activity's current PiP mode as its baseline before
        // polling.
        if (pipMonitor != null) pipMonitor.startMonitoring();
    }

    @Override
    public void onDetachedFromActivity() {
        // The shared teardown has already unregistered the receiver; dropping both references here
        // means a later attach does not restore them.
        onDetachedFromActivityForConfigChanges();
        pipMediaControlReceiver = null;
        pipMonitor = null;
    }

    /**
     * Проверяет, можно ли входить в Picture-in-Picture
     * @return true, если поддержка есть
     */
    private boolean isPipSupported() {
        // PiP needs API 26 (O), an attached activity, and the device PiP feature; if any is
        // missing, the result is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity != null
                && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @Override
    public void enterPictureInPicture(@NonNull Messages.EnterPipMessage msg) {
        // Below O the call returns without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        VideoPlayer player = players.get(msg.getTextureId());
        // Params carrying this player's buttons are built before entering, so the PiP window opens
        // with them.
        PictureInPictureParams params = buildPipParams(player);
        activity.enterPictureInPictureMode(params);
        // Marks the player as in PiP right away instead of waiting for the monitor's next poll.
        player.setPipMode(true);
        // The monitor is created once and reused until something nulls it.
        if (pipMonitor == null) {
            pipMonitor = new PipModeMonitor();
        }

        PipModeListener listener;
        // With auto-enter on, no listener is given, so the monitor keeps polling after PiP ends;
        // in manual mode onPipModeChanged stops and drops the monitor on exit.
        if(Boolean.TRUE.equals(autoEnterPipEnabled))
        {
            listener = null;
        }
        else
        {
            listener = this::onPipModeChanged;
        }
        // attach restarts polling only when this player differs from the one the monitor already
        // holds.
        pipMonitor.attach(player, listener);
        // The receiver is registered once and then shared; setPlayer below retargets its buttons
        // to this player.
        if (pipMediaControlReceiver == null) {
            registerPipReceiver();
        }
        pipMediaControlReceiver.setPlayer(player); // всегда!
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0, which openPlayerActivity uses, is handled; other codes return false
        // so other listeners can take them.
        if (requestCode != 0) return false;
        Messages.PipCloseReason reason;
        // RESULT_OK maps to CLOSED, PlayerActivity.RESULT_ENDED to ENDED, and any other code to
        // UNSPECIFIED.
        switch (resultCode) {
            case Activity.RESULT_OK:
                reason = Messages.PipCloseReason.CLOSED; break;
            case PlayerActivity.RESULT_ENDED:
                reason = Messages.PipCloseReason.ENDED; break;
            default:
                reason = Messages.PipCloseReason.UNSPECIFIED;
        }
        Messages.PipClosedMessage event = new Messages.PipClosedMessage.Builder().setReason(reason).build();
        // Both the success and the error reply are ignored.
        pipEventApi.onPipClosed(event, new Messages.Reply<Void>() {
            @Override
            public void success(Void result) {}
            @Override
            public void error(Throwable error) {}
        });
        // Returning true marks the result as consumed by this plugin.
        return true;
    }

    // --------------------------- Вспомогательные методы для PipModeMonitor -----------------------

    private void onPipModeChanged(boolean inPipMode) {
        // Only the exit from PiP matters; nulling the monitor makes the next enterPictureInPicture
        // create a new one.
        if (!inPipMode) {
            pipMonitor.detach();
            pipMonitor = null;
        }
    }

    @Override
    public void initialize() {
        // Disposes and removes every existing player.
        clearPlayers();
    }

    @Override
    public void disablePipControls(@NonNull Messages.TextureMessage msg) {
        // The texture id is not used; the one receiver shared by all players is unregistered.
        unregisterPipReceiver();
    }

    @Override
    public void dispose(@NonNull Messages.TextureMessage msg) {
        // The player is disposed before its entry is removed from the map.
        players.get(msg.getTextureId()).dispose();
        players.remove(msg.getTextureId());
        // Passing null resets PiP to no actions and, on S and later, turns auto-enter off,
        // whichever player was disposed.
        updatePipParams(null);
    }


    @Override
    public Messages.PositionMessage position(@NonNull Messages.TextureMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());
        // The position is read first; each position poll then also calls sendBufferingUpdate on
        // the player.
        long pos = player.getPosition();
        Messages.PositionMessage result = new Messages.PositionMessage.Builder().setPosition(pos).setTextureId(msg.getTextureId()).build();
        player.sendBufferingUpdate();
        return result;
    }

    @Override
    public Messages.BooleanMessage isPictureInPictureSupported(@NonNull Messages.TextureMessage msg) {
        // The texture id is not used; the answer comes from isPipSupported alone.
        boolean isSupported = isPipSupported();
        Messages.BooleanMessage result = new Messages.BooleanMessage();
        result.setValue(isSupported);
        return result;
    }

    /**
     * Supplies the media DRM for DefaultDrmSessionManager and sets its securityLevel property to
     * L3. UnsupportedDrmException is rethrown unchecked so this fits the method-reference provider
     * used in create.
     */
    private static ExoMediaDrm buildWidevineDrm(UUID uuid) {
        try {
            FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
            mediaDrm.setPropertyString("securityLevel", "L3");
            return mediaDrm;
        } catch (UnsupportedDrmException e) {
            throw new RuntimeException(e);
        }
    }

    // Строит PictureInPictureParams с управляющими кнопками и авто-переходом, если нужно

    private PictureInPictureParams buildPipParams(VideoPlayer player) {
        // A null player yields params with no actions and, on S and later, auto-enter off and no
        // source rect; updatePipParams(null) uses this to clear the controls.
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
        if (player == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder
                        .setAutoEnterEnabled(false)
                        .setSourceRectHint(null);
            }
            builder.setActions(Collections.emptyList());
            return builder.build();
        }

        // Must equal the action in the IntentFilter in registerPipReceiver, or the buttons'
        // broadcasts would not reach the receiver.
        final String ACTION_NAME = "com.example.videoapp.pip_media_control";

        // Chooses both the play/pause icon and that button's request code.
        boolean isPlaying = player.isPlaying();

        // Each PendingIntent gets its own request code (0, 11 or 12, and 2). The intents differ
        // only in extras, which PendingIntent matching ignores, so the codes keep them apart.
        RemoteAction rewindAction = new RemoteAction(
                Icon.createWithResource(activity, android.R.drawable.ic_media_rew),
                activity.getString(R.string.pip_rewind_title),
                activity.getString(R.string.pip_rewind_description),
                PendingIntent.getBroadcast(
                        dependencies.context,
                        0,
                        new Intent(ACTION_NAME).setPackage(activity.getPackageName()).putExtra("action_type", "rewind"),
                        PendingIntent.FLAG_IMMUTABLE)
        );

        // Both states send action_type "pause"; only the icon and the request code change with
        // isPlaying.
        RemoteAction playPauseAction = new RemoteAction(
                isPlaying
                        ? Icon.createWithResource(activity, android.R.drawable.ic_media_pause)
                        : Icon.createWithResource(activity, android.R.drawable.ic_media_play),
                activity.getString(R.string.pip_toggle_title),
                activity.getString(R.string.pip_toggle_description),
                PendingIntent.getBroadcast(
                        dependencies.context,
                        isPlaying ? 11 : 12,
                        new Intent(ACTION_NAME).setPackage(activity.getPackageName()).putExtra("action_type", "pause"),
                        PendingIntent.FLAG_IMMUTABLE)
        );

        // setPackage limits the broadcast to this app, and FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and later.
        RemoteAction forwardAction = new RemoteAction(
                Icon.createWithResource(activity, android.R.drawable.ic_media_ff),
                activity.getString(R.string.pip_forward_title),
                activity.getString(R.string.pip_forward_description),
                PendingIntent.getBroadcast(
                        dependencies.context,
                        2,
                        new Intent(ACTION_NAME).setPackage(activity.getPackageName()).putExtra("action_type", "forward"),
                        PendingIntent.FLAG_IMMUTABLE)
        );

        builder.setActions(
                List.of(rewindAction,playPauseAction,forwardAction)
        );
        // Auto-enter and the source rect are applied only after setAutoEnterPip has set the flag
        // at least once. sourceRectHint stays null until bounds arrive.
        if (autoEnterPipEnabled != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder
                    .setAutoEnterEnabled(autoEnterPipEnabled)
                    .setSourceRectHint(sourceRectHint);
        }
        return builder.build();
    }

    @Override
    @NonNull
    public Messages.TextureMessage create(@NonNull Messages.CreateMessage msg) {
        // The texture id becomes the id returned to Dart, the key in players, and the suffix of
        // the event channel name.
        TextureRegistry.SurfaceTextureEntry handle = dependencies.textureRegistry.createSurfaceTexture();
        // For example, texture id 3 gives the channel flutter.io/videoPlayer/videoEvents3.
        final EventChannel eventChannel =
                new EventChannel(dependencies.messenger, "flutter.io/videoPlayer/videoEvents" + handle.id());

        final VideoPlayer player;
        // Asset players use the package-qualified lookup when a package name is given and the
        // plain lookup otherwise.
        if (msg.getAsset() != null) {
            String assetLookupKey;
            if (msg.getPackageName() != null) {
                assetLookupKey = dependencies.packageAssetLookup.resolvePackageAsset(msg.getAsset(), msg.getPackageName());
            } else {
                assetLookupKey = dependencies.assetLookup.get(msg.getAsset());
            }
            // Asset players get no format hint, empty headers, no cache factory and no DRM.
            player =
                    new VideoPlayer(
                            dependencies.context,
                            eventChannel,
                            handle,
                            "asset:///" + assetLookupKey,
                            null,
                            new HashMap<>(),
                            options,
                            null,
                            null);

        } else {
            Map<String, String> httpHeaders = msg.getHttpHeaders();
            // A source counts as local only without DRM and with any non-null X-Local header
            // value; only then is cacheSourceFactory passed.
            boolean isLocalFile = msg.getDrm() == null && httpHeaders.get("X-Local") != null;

            DefaultDrmSessionManager drmSessionManager = null;

            // The license is fetched over HTTP from the message's URL. The Widevine UUID comes
            // from Util, and buildWidevineDrm creates the media DRM for it.
            if (msg.getDrm() != null) {
                Messages.DrmMessage widevine = msg.getDrm();
                HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(widevine.getLicenseUrl(), new DefaultHttpDataSource.Factory());
                drmSessionManager = new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(Util.getDrmUuid("widevine"), VideoPlayerPlugin::buildWidevineDrm)
                        .build(drmCallback);
            }

            player =
                    new VideoPlayer(
                    dependencies.context,
                    eventChannel,
                    handle,
                    msg.getUri(),
                    msg.getFormatHint(),
                    httpHeaders,
                    options,
                    isLocalFile ? cacheSourceFactory : null,
                            drmSessionManager
            );
        }
        // The player is registered before the receiver and monitor are pointed at it.
        players.put(handle.id(), player);
        // An existing receiver is retargeted, so the most recently created player gets the PiP
        // buttons.
        if (pipMediaControlReceiver != null) { // Если BroadcastReceiver уже создан
            pipMediaControlReceiver.setPlayer(player);
        }
        // A monitor that is polling switches to the new player with a null listener, so a listener
        // set for manual PiP is replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pipMonitor != null && pipMonitor.isMonitoring())
        {
            pipMonitor.attach(player, null);
        }


        return new Messages.TextureMessage.Builder().setTextureId(handle.id()).build();
    }

    @Override
    @NonNull
    public Messages.BooleanMessage isAutoPipSupported() {
        // Auto-enter needs API 31 (S) on top of general PiP support.
        boolean isSupported = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isPipSupported())
            isSupported = true;
        Messages.BooleanMessage msg = new Messages.BooleanMessage();
        msg.setValue(isSupported);
        return msg;
    }

    @Override
    public void setVolume(@NonNull Messages.VolumeMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());
        player.setVolume(msg.getVolume());
    }

    @Override
    public void play(@NonNull Messages.TextureMessage textureMessage) {
        VideoPlayer player = players.get(textureMessage.getTextureId());
        player.play();
        // Rebuilds the params so the PiP toggle icon and request code match the new playing state.
        updatePipParams(player);
    }

    @Override
    public void closePlayerActivity(@NonNull Messages.TextureMessage textureMessage) {
        VideoPlayer player = players.get(textureMessage.getTextureId());
        // Finishes PlayerActivity only when this texture's player is the one stored in the holder;
        // finishActivity(0) matches the request code used to start it.
        if (ActivePlayerHolder.getInstance().getPlayer() != player) return;
        activity.finishActivity(0);
    }

    @Override
    public void setupAnalytics(@NonNull Messages.AnalyticsMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());

        ha.f_2 playerData = new ha.f_2();
        playerData.y(msg.getEnvironmentKey());
        playerData.z("Sample Android Player");
        playerData.A(msg.getViewerId());

        ha.g_2 videoData = new ha.g_2();
        // The video and series ids are passed as their toString forms.
        videoData.C(msg.getVideoId().toString());
        videoData.E(msg.getSeriesId().toString());
        videoData.D(msg.getVideoTitle());

        ha.e_2 customerData = new ha.e_2();
        customerData.t(playerData);
        customerData.u(videoData);

        // The three objects built above are handed to the player along with the application
        // context.
        player.setupAnalytics(dependencies.context, customerData);
    }

    @Override
    public void openPlayerActivity(@NonNull Messages.TextureMessage textureMessage) {
        VideoPlayer player = players.get(textureMessage.getTextureId());
        // Stores the player in the process-wide holder; closePlayerActivity later compares against
        // it.
        ActivePlayerHolder.getInstance().setPlayer(player);

        Intent intent = new Intent(activity, PlayerActivity.class);
        // Request code 0 ties this launch to onActivityResult and finishActivity(0).
        activity.startActivityForResult(intent, 0);
    }


    @Override
    public void seekTo(@NonNull Messages.PositionMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());
        player.seekTo(msg.getPosition().intValue());
    }

    @Override
    public void resetTrack(@NonNull Messages.TextureMessage textureMessage) {
        // Resetting is setTrack with null.
        players.get(textureMessage.getTextureId()).setTrack(null);
    }

    @Override
    public void pause(@NonNull Messages.TextureMessage textureMessage) {
        VideoPlayer player = players.get(textureMessage.getTextureId());
        player.pause();
        // Refreshes the params so the PiP toggle shows the play icon after pausing.
        updatePipParams(player);
    }

    @Override
    public void setPlaybackSpeed(@NonNull Messages.PlaybackSpeedMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());
        player.setPlaybackSpeed(msg.getSpeed());
    }

    @Override
    public void setSegments(@NonNull Messages.SegmentsMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());

        ArrayList<Segment> segments = new ArrayList<>();

        for(Messages.SegmentMessage segment : msg.getSegments())
        {
            // Converts seconds to milliseconds; for example, a start of 12 becomes 12000.
            segments.add(new Segment(
                    segment.getStartSeconds() * 1000,
                    segment.getTitle()
            ));
        }

        player.setSegments(segments);
    }

    @Override
    public void setTrack(@NonNull Messages.TrackMessage msg) {
        players.get(msg.getTextureId()).setTrack(msg.getTrack());
    }


    @Override
    public void setMixWithOthers(@NonNull Messages.MixWithOthersMessage msg) {
        // Applies to all players through the shared options object; the message carries no texture
        // id.
        options.mixWithOthers = msg.getMixWithOthers();
    }


    @Override
    public void setLooping(@NonNull Messages.LoopingMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());
        player.setLooping(msg.getIsLooping());
    }

    @Override
    public void setMediaSession(@NonNull Messages.MediaSessionMessage msg) {
        VideoPlayer player = players.get(msg.getTextureId());

        // A null title clears the session and ignores the other fields.
        if(msg.getTitle() == null) {
            mediaSessionManager.clear();
            return;
        }

        MediaMetadataModel controllerDataModel = new MediaMetadataModel();

        controllerDataModel.artworkUrl = msg.getArtworkUrl();
        controllerDataModel.artist = msg.getArtist();
        controllerDataModel.title = msg.getTitle();
        controllerDataModel.album = msg.getAlbum();
        mediaSessionManager.setMetadata(controllerDataModel);
        // Metadata is set before the player's ExoPlayer is bound to the session.
        mediaSessionManager.setPlayer(player.getExoPlayer());
    }

    @Override
    public void setAutoEnterPip(@NonNull Messages.AutoPipMessage msg) {
        // Below S the whole call is ignored, including any bounds in the message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;

        VideoPlayer player = players.get(msg.getTextureId());

        // Обновляем ключ авто-входа
        boolean enabled = Boolean.TRUE.equals(msg.getAutoEnter());
        // A null or false autoEnter both count as disabled, and the flag is shared by all players.
        autoEnterPipEnabled = enabled;

        // Сохраняем sourceRectHint если пришло
        if (msg.getLeft() != null && msg.getTop() != null && msg.getWidth() != null && msg.getHeight() != null) {
            // Bounds are rounded separately. For example, left 10.4 with width 100.2 gives left 10
            // and right round(110.6) = 111. If any bound is missing, the previous rect is kept.
            sourceRectHint = new Rect(
                    (int) Math.round(msg.getLeft()), // left
                    (int) Math.round(msg.getTop()), // top
                    (int) Math.round(msg.getLeft() + msg.getWidth()), // right = left + width
                    (int) Math.round(msg.getTop() + msg.getHeight()) // bottom = top + height
            );
        }

        // Обновляем params (важно, чтобы сразу применить сменённые настройки к системе)
        updatePipParams(player);

        // Включаем ресивер и pip-монитор или отключаем pip-монитор
        if (enabled) {
            // Enabling ensures the receiver and monitor follow this player; the monitor gets no
            // listener, so it keeps polling across PiP exits.
            if (pipMediaControlReceiver == null) {
                registerPipReceiver();
            }
            pipMediaControlReceiver.setPlayer(player);
            if (pipMonitor == null) {
                pipMonitor = new PipModeMonitor();
            }
            pipMonitor.attach(player, null);
        } else {
            // Disabling stops and drops the monitor, but the receiver stays registered.
            if (pipMonitor != null) {
                pipMonitor.detach();
                pipMonitor = null;
            }
        }
    }

    /**
     * Each call creates a fresh receiver that holds no player; its refreshPipParams callback
     * rebuilds the params after a button press.
     */
    private void registerPipReceiver() {
        pipMediaControlReceiver = new PipControlReceiver(this::refreshPipParams);

        // Registered on the activity, so unregisterPipReceiver must use the same activity.
        // RECEIVER_NOT_EXPORTED keeps out broadcasts from other apps.
        ContextCompat.registerReceiver(activity,
                pipMediaControlReceiver,
                new IntentFilter("com.example.videoapp.pip_media_control"),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Polls the activity's PiP mode every 500 ms on the main looper, pushing each change to
     * player.setPipMode and, if set, to the listener.
     */
    private class PipModeMonitor {
        private VideoPlayer player;
        private PipModeListener listener;
        private boolean isInPipMode = false;
        private Runnable tickRunnable;
        private android.os.Handler handler;

        /**
         * Does nothing for the same player, so the listener is unchanged too. For a new player, it
         * replaces the listener, cancels any pending tick and starts polling with a fresh
         * baseline.
         */
        public void attach(VideoPlayer player, PipModeListener listener) {
            if (player != this.player) {
                this.player = player;
                this.listener = listener;
                detach();
                startMonitoring();
            }
        }

        /**
         * Removing all pending callbacks and nulling the handler ends the polling loop. The player
         * is kept, so isMonitoring returns false until startMonitoring runs again.
         */
        public void detach() {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            tickRunnable = null;
        }

        public boolean isMonitoring() {
            return player != null && tickRunnable != null && handler != null;
        }

        /**
         * The baseline stops the first tick from reporting a mode that is already current; the
         * first check is posted immediately.
         */
        private void startMonitoring() {
            // Получаем изначальное состояние PiP-режима
            isInPipMode = activity.isInPictureInPictureMode();
            handler = new android.os.Handler(Looper.getMainLooper());
            tickRunnable = this::checkPipMode;
            handler.post(tickRunnable);
        }

        /**
         * For example, if the mode goes from false to true, setPipMode(true) and then
         * onChanged(true) run once, and later ticks see no change.
         */
        private void checkPipMode() {
            boolean currentPip = activity.isInPictureInPictureMode();
            if (isInPipMode != currentPip) {
                isInPipMode = currentPip;
                player.setPipMode(isInPipMode);
                // Уведомляем listener если он задан (для ручного пип)
                if (listener != null) {
                    listener.onChanged(isInPipMode);
                }
            }
            // A tick already running during detach sees a null handler and does not re-post, so
            // the loop stops.
            if (handler != null) {
                handler.postDelayed(tickRunnable, 500);
            }
        }
    }

    // Обновляет/устанавливает параметры PIP с учетом последней информации
    private void updatePipParams(@Nullable VideoPlayer player) {
        // Without O, an activity or the PiP feature, the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
            PackageManager pm = activity.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try {
                    PictureInPictureParams params = buildPipParams(player);
                    activity.setPictureInPictureParams(params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when no receiver is registered.
     */
    public void unregisterPipReceiver() {
        if (pipMediaControlReceiver != null) {
            activity.unregisterReceiver(pipMediaControlReceiver);
            pipMediaControlReceiver = null;
        }
    }
    /**
     * Players are disposed before the session is released and the PiP params are cleared; the
     * monitor is stopped but kept.
     */
    public void dispose() {
        clearPlayers();
        mediaSessionManager.release();
        updatePipParams(null);
        if(pipMonitor != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                pipMonitor.detach();
        }
    }

    /**
     * Method-reference target passed to each PipControlReceiver.
     */
    private void refreshPipParams(@Nullable VideoPlayer player) {
        updatePipParams(player);
    }

    private void clearPlayers() {
        // Each player is disposed before the map is cleared; LongSparseArray is walked by index
        // with valueAt.
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).dispose();
        }
        players.clear();
    }

    /**
     * Created lazily and nulled on manual PiP exit, when auto-enter is disabled, and on full
     * activity detach.
     */
    private PipModeMonitor pipMonitor;

    /**
     * Shows an existing player by pointing its ExoPlayer at a new SurfaceView.
     */
    class PlayerPlatformView implements PlatformView {
        private final SurfaceView surfaceView;

        @SuppressLint("SetTextI18n")
        PlayerPlatformView(Context context, int id, Map<String, Object> params) {
            // The id is read as an Integer and widened to long for the lookup.
            Integer textureId = (Integer) params.get("textureId");
            VideoPlayer player = players.get(textureId);
            surfaceView = new SurfaceView(context);
            // A secure surface keeps its content out of screenshots and off non-secure displays.
            surfaceView.setSecure(true);
            player.getExoPlayer().setVideoSurfaceView(surfaceView);
        }

        @Override
        public View getView() {
            return surfaceView;
        }

        @Override
        public void dispose() {}
    }

    class PlayerViewFactory extends PlatformViewFactory {
        PlayerViewFactory() {
            // StandardMessageCodec decodes the creation params from Dart; create casts them to a
            // map.
            super(StandardMessageCodec.INSTANCE);
        }

        @NonNull
        @Override
        public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) args;
            return new PlayerPlatformView(context, id, params);
        }
    }

}
