/*
 * Plays one internet radio stream inside a foreground service and keeps a notification and the
 * main screen's controls in step with it. onStartCommand checks the network, builds the
 * notification and player on the first start only, then hands the intent's action to handleAction,
 * which exits or toggles play; the notification's buttons send those actions back to this same
 * service. Play state sits in static fields, so MainActivity can call isPaused without binding,
 * and onDestroy resets them so the next start begins fresh. Headphone unplugging and an incoming
 * ring pause through the same pausePlayback path as the notification button.
 */
package codeservice.lt.radijogama.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import codeservice.lt.radijogama.R;
import codeservice.lt.radijogama.activities.MainActivity;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

public class RadioService extends Service {
	// Service kelios konstantos
	private static final String ACTION_EXIT = "action_notification_exit";
	/**
	 * Both actions are set on the notification button intents in buildRemoteViews and matched
	 * case-insensitively in handleAction.
	 */
	private static final String ACTION_PAUSE_PLAY = "action_notification_pause_play";
	private static final String NOTIFICATION_CHANEL_ID = "CodeService_RadijoGAMA";

	//Kintamieji kurie keičiasi leidimo ir sustabdymo metu
	private static boolean paused;
	private static Notification notification;
	/**
	 * Counts players built since the last onDestroy. While it is zero, onStartCommand builds the
	 * notification and player; after that, repeat start commands only run their action.
	 */
	private static int playerStartCount;
	/**
	 * startForeground and every notify call share this id, so showNotification replaces the
	 * foreground notification instead of adding another.
	 */
	private static int notificationId = 1;

	//Kintamieji
    private SimpleExoPlayer player;
	/**
	 * Created in registerReceivers and handed to unregisterReceiver in onDestroy.
	 */
	private NoisyReceiver noisyReceiver;
	/**
	 * One listener object per service, so the same instance is passed to LISTEN_CALL_STATE and
	 * later to LISTEN_NONE to detach it.
	 */
	private CallStateListener phoneStateListener = new CallStateListener();
	/**
	 * Static and set in showNotification; onDestroy cancels all notifications through it only if
	 * it was set.
	 */
	private static NotificationManager notificationManager;


	//Paleidžiama kai ausinukai ar skambutis pavojingai keičia garso išvedimą. Pauzėja
	private class NoisyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This broadcast comes when audio output is about to switch away, such as headphones
			// being unplugged, so pausing keeps the stream off the speaker.
			if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
				pausePlayback();
		}
	}

	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String number) {
			super.onCallStateChanged(state, number);
			// Only ringing pauses; going off-hook or back to idle does not resume, so playback
			// restarts only from the screen or notification.
			if (state == TelephonyManager.CALL_STATE_RINGING)
				pausePlayback();
		}
	}

    //Kadangi servisai paleidus programėlę veikia background'e kartu paleidžiama priskiriama ForeGround tarnyba
    private void startForegroundNotification() {
        // A new service starts in the playing state, so the first showNotification draws the pause
        // button.
        paused = false;
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("Sample Wave");
        mBuilder.setContentText("Radio");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.build();

        // Runs from onCreate, so the service is in the foreground before onStartCommand starts the
        // player.
        startForeground(notificationId, buildNotification());
    }

    //skirta API 26 naujiems androidams, kad veiktų Foreground tarnyba
    private Notification buildNotification() {
        Notification notificationAux = null;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int importance ;

        // From API 26 a notification must name a channel. The channel is created only while
        // getNotificationChannel returns null, with low importance and no sound so the
        // notification stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(NOTIFICATION_CHANEL_ID);
            if (mChannel == null) {
                importance = NotificationManager.IMPORTANCE_LOW;
                mChannel = new NotificationChannel(NOTIFICATION_CHANEL_ID, "ExampleSoft Example FM", importance);
                mChannel.setDescription("ExampleSoft_ExampleFM");
                mChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANEL_ID);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            mBuilder.setContentTitle("Example FM");
            mBuilder.setSmallIcon(R.drawable.ic_radio_logo);
            mBuilder.setContentText(getString(R.string.app_name));
            mBuilder.setAutoCancel(false);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setTicker("Example FM");
            notificationAux = mBuilder.build();
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // Below API 26 there are no channels, so the platform builder is used directly.
            return new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Example FM")
                    .setContentText("Example FM Tavo telefone!")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        return notificationAux;
    }

    //Sukuriama continuous susiejimas su remoteViews
    private RemoteViews buildRemoteViews(){
        // Becomes the notification's contentView in showNotification, giving it exit and
        // play/pause buttons.
        RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.radio_notification);
        //Resursų priskyrimas kiekvienam view objektui
        mRemoteViews.setImageViewResource(R.id.logo_imageView, R.mipmap.ic_launcher);
        mRemoteViews.setImageViewResource(R.id.exit_imageButton, R.drawable.ic_exit);
        // The button shows the action a tap would take: play while paused, pause while playing.
        mRemoteViews.setImageViewResource(R.id.not_pause_play_imageButton, paused ? R.drawable.ic_notification_play : R.drawable.ic_notification_pause);

        //Servisas skirtas atlikti veiksmus
		Intent intent = new Intent(getApplicationContext(), RadioService.class);
        //Priskiriamas intentas mygtukui
		intent.setAction(ACTION_EXIT);
		// A tap sends ACTION_EXIT to onStartCommand, then handleAction calls stopSelf and
		// onDestroy clears the notification and player.
		mRemoteViews.setOnClickPendingIntent(R.id.exit_imageButton, PendingIntent.getService(getApplicationContext(), 1, intent, 0));
        //Priskiriamas intentas pauzės/grojimo mygtukui
		intent = new Intent(intent).setAction(ACTION_PAUSE_PLAY);
		// Both PendingIntents use request code 1, each with its own Intent. They stay distinct
		// because their actions differ, and the action is part of Intent matching.
		mRemoteViews.setOnClickPendingIntent(R.id.not_pause_play_imageButton, PendingIntent.getService(getApplicationContext(), 1, intent, 0));
        return mRemoteViews;
    }

    /**
     * MainActivity reads this to pick its icon and, on a click, to decide between restarting and
     * stopping the service.
     */
    public static boolean isPaused(){
        return paused;
    }


    //Nustatoma kuris veiksmas reikalingas įvykdyti
	private void handleAction(Intent intent) {
        // Intents with no action, like the one MainActivity starts, pass through doing nothing;
        // onStartCommand has already started playback for them.
        if(intent != null)
            if (intent.getAction() != null)
                if (intent.getAction().equalsIgnoreCase(ACTION_EXIT))
                    stopSelf();
                else if (intent.getAction().equalsIgnoreCase(ACTION_PAUSE_PLAY))
                    if (paused)
                        startPlayback();
                    else
                        pausePlayback();
	}

    /**
     * Without a network the toast is shown and paused stays true, so the notification keeps its
     * play button.
     */
    private void startPlayback(){
        if(isNetworkAvailable()){
            paused = false;
            startPlayer();
            showNotification();
            MainActivity.setPauseIcon();
        }else{
            showNetworkError();
        }
    }

	/**
	 * The player is stopped but kept; startPlayer releases it before building the next one.
	 */
	private void pausePlayback() {
        if (player != null)
            player.stop();
        paused = true;
        // Like the other MainActivity calls here, this changes nothing while no screen is shown.
        MainActivity.setPlayIcon();
        showNotification();
	}



	//Šiame sklype registruojami gaunami broadcast'ai
	private void registerReceivers() {
		// Called only from onCreate, so one receiver is registered per service instance.
		noisyReceiver = new NoisyReceiver();
		registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Called first in onDestroy, so no pause callbacks reach a service that is being torn down.
	 */
	private void unregisterReceivers() {
		unregisterReceiver(noisyReceiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

    /**
     * Rebuilds the whole notification on every call; with the shared id it replaces the current
     * one. It uses its own channel, created once on API 26 and above.
     */
    private void showNotification(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notificationManager.getNotificationChannel("CodeService_Pulsas_channel_1");
            if (mChannel == null) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                mChannel = new NotificationChannel("CodeService_Pulsas_channel_1", "ExampleSoft Sample Wave channel", importance);
                mChannel.setDescription("ExampleSoft_SampleWave_first_channel");
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "CodeService_Pulsas_channel_1");
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);
            mBuilder.setContentTitle("Sample Wave");
            mBuilder.setSmallIcon(R.drawable.ic_radio_logo);
            mBuilder.setContentText(getString(R.string.app_name));
            mBuilder.setAutoCancel(false);
            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setTicker("Sample Wave");
            notification = mBuilder.build();
        } else {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            notification = new Notification.Builder(getApplicationContext())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Sample Wave")
                    .setContentText("Radio")
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // The custom layout replaces the standard collapsed view, so its buttons reflect the
        // current paused value.
        notification.contentView = buildRemoteViews();
        notificationManager.notify(notificationId, notification);
    }


	private void startPlayer() {
        // The stream address comes from the radio_hq_url string resource.
        final Uri uri = Uri.parse(getResources().getString(R.string.radio_hq_url));
		MainActivity.setPauseIcon();
		// A player stopped by a pause is released before a new one takes its place.
		if (player != null)
			player.release();
		// A fresh player for each start, with playWhenReady set so sound begins as soon as
		// preparation completes.
		player = new SimpleExoPlayer.Builder(this).build();

		player.setMediaItem(MediaItem.fromUri(uri));
		player.setPlayWhenReady(true);
		playerStartCount++;

		// Most callbacks only defer to the interface defaults or are empty; onPlayerStateChanged
		// alone drives the spinner and network check.
		player.addListener(new Player.EventListener() {
			@Override
			public void onEvents(Player source, Player.Events events) {
				Player.EventListener.super.onEvents(source, events);
			}

			@Override
			public void onSeekProcessed() {

			}

			@Override
			public void onMediaItemTransition(MediaItem mediaItem, int reason) {
				Player.EventListener.super.onMediaItemTransition(mediaItem, reason);
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				Player.EventListener.super.onPlayerError(error);
			}

			@Override
			public void onAvailableCommandsChanged(Player.Commands commands) {
				Player.EventListener.super.onAvailableCommandsChanged(commands);
			}

			@Override
			public void onPlaybackParametersChanged(PlaybackParameters parameters) {

			}

			@Override
			public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
				Player.EventListener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
			}

			@Override
			public void onPlaybackSuppressionReasonChanged(int reason) {
				Player.EventListener.super.onPlaybackSuppressionReasonChanged(reason);
			}

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int state) {
				// 2 - grotuvas buferiuoja
				if(player.getPlaybackState() == Player.STATE_BUFFERING){
					// Buffering with no network is treated as lost connection: toast, then
					// stopSelf, whose onDestroy resets the screen's icon and hides the spinner.
					// With a network the screen shows its spinner; any other state hides it.
					if (!isNetworkAvailable()){
						showNetworkError();
						stopSelf();
					}else{
						MainActivity.showProgressBar();
					}
				}else {
					MainActivity.hideProgressBar();
				}
			}

            @Override
			public void onIsLoadingChanged(boolean isLoading) {
				Player.EventListener.super.onIsLoadingChanged(isLoading);
			}

			@Override
			public void onPlaybackStateChanged(int state) {
				Player.EventListener.super.onPlaybackStateChanged(state);
			}

			@Override
			public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
				Player.EventListener.super.onPlayWhenReadyChanged(playWhenReady, reason);
			}

			@Override
			public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {

			}

			@Override
			public void onTimelineChanged(Timeline timeline, int reason) {
				Player.EventListener.super.onTimelineChanged(timeline, reason);
			}

			@Override
			public void onStaticMetadataChanged(List<Metadata> metadataList) {
				Player.EventListener.super.onStaticMetadataChanged(metadataList);
			}

			@Override
			public void onIsPlayingChanged(boolean isPlaying) {
				Player.EventListener.super.onIsPlayingChanged(isPlaying);
			}

			@Override
			public void onMediaMetadataChanged(MediaMetadata metadata) {
				Player.EventListener.super.onMediaMetadataChanged(metadata);
			}

			@Override
			public void onShuffleModeEnabledChanged(boolean enabled) {

			}

			@Override
			public void onRepeatModeChanged(int repeatMode) {

			}
		});
		// Prepared once the listener is in place, so that it hears the first buffering.
		player.prepare();
	}


	/**
	 * getActiveNetworkInfo returns null when no network is active, and the result is true only if
	 * that network is both connected and available.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
	}

	private void showNetworkError() {
		Toast.makeText(this, "Patikrinkite interneto ryšį", Toast.LENGTH_LONG).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundNotification();
		// Any exception from registration is swallowed, so playback goes on without whichever
		// pause trigger failed to register.
		try {
			registerReceivers();
		} catch (Exception ignored) {}
	}

    @Override
    public void onDestroy() {
        unregisterReceivers();
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        // Stop then release frees the player's resources before the service goes away.
        if (player != null) {
            player.stop();
            player.release();
        }
        // These calls change nothing while no screen is shown; a screen opened later reads the
        // state in initViews.
        MainActivity.setPlayIcon();
        MainActivity.hideProgressBar();
        stopForeground(true);
        // Resetting the statics lets the next instance rebuild: a zero count makes its first
        // onStartCommand create a player, and paused false matches a fresh start.
        playerStartCount = 0;
        paused = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Trace: MainActivity starts the service, count is 0, so the notification and player are
        // built and count becomes 1; its action-less intent then does nothing. A later pause tap
        // skips the block, since count is 1, and toggles in handleAction. MainActivity's
        // stop-then-start restart passes through onDestroy, so count is 0 again and a new player
        // is built.
        if (isNetworkAvailable()) {
            if (playerStartCount == 0) {
                showNotification();
                startPlayer();
            }
            handleAction(intent);
        } else {
            showNetworkError();
            stopSelf();
        }
        // The system does not recreate the service after killing it; playback resumes only when
        // something starts it again.
        return START_NOT_STICKY;
    }
}
