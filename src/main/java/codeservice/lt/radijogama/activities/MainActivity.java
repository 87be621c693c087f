package codeservice.lt.radijogama.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import codeservice.lt.radijogama.R;
import codeservice.lt.radijogama.services.RadioService;

//Pagrindinė aktyvi activity pagr koda

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
	/**
	 * Static so RadioService can reach these views through the static methods below. They point
	 * at the views of whichever instance last ran initViews, until that instance is destroyed.
	 */
	private static ImageView playPauseButton;
	private static ProgressBar progressBar;
    private Intent serviceIntent;

	private void initViews () {
		//Tvarkoma notifikacinė juosta
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			// Lets the window draw under the status bar. The flag is only set on KITKAT and newer.
			window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		//Nustatomas grojimo/pauzės mygtukas
		playPauseButton = findViewById(R.id.play_pause_button);
        playPauseButton.setOnClickListener(this);

		progressBar = findViewById(R.id.loading_progressBar);

		//Servisas kuris veikia background'e
		serviceIntent = new Intent(MainActivity.this, RadioService.class);

		//Jeigu servisas neveikia mygtukas keičia savo stilių
		if(isServiceRunning(RadioService.class) && !RadioService.isPaused())
			playPauseButton.setImageResource(R.drawable.ic_pause);
		else
			playPauseButton.setImageResource(R.drawable.ic_play);
	}


	//Patikrina ar servisas tikrai veikia
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit means no running service is left out before the
        // class-name match.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    //Sklepas tarp aktiivtiy, gauna informaciją iš servico
    public static void hideProgressBar(){
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    public static void showProgressBar(){
        if(progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing while no screen is shown: the next one reads the state in initViews.
     */
    public static void setPauseIcon(){
        if(playPauseButton != null)
            playPauseButton.setImageResource(R.drawable.ic_pause);
    }

    public static void setPlayIcon(){
        if(playPauseButton != null)
            playPauseButton.setImageResource(R.drawable.ic_play);
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play_pause_button) {
            if(!isServiceRunning(RadioService.class)){
                playPauseButton.setImageResource(R.drawable.ic_pause);
				startService(serviceIntent);
            }else{
                if(RadioService.isPaused()){
                    // Stopping before starting runs onDestroy, which resets playerStartCount to 0.
                    // The next onStartCommand then builds a fresh player instead of resuming the
                    // old one.
                    stopService(serviceIntent);
                    startService(serviceIntent);
                    playPauseButton.setImageResource(R.drawable.ic_pause);
                }else{
					playPauseButton.setImageResource(R.drawable.ic_play);
                    stopService(serviceIntent);
                }
            }
        }
    }


	//Paleidžiamas kai yra šaukimas activity
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Set before super.onCreate so the theme applies before the layout is inflated.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		// Volume keys change the music stream even while nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);
		initViews();
		//Patikrinama ar tuo metu radio servisas neveikia
		if(!isServiceRunning(RadioService.class)) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            startService(serviceIntent);
        }
	}

	// The service outlives this screen, so the screen's views are let go here.
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (findViewById(R.id.play_pause_button) == playPauseButton) {
			playPauseButton = null;
			progressBar = null;
		}
	}
}
