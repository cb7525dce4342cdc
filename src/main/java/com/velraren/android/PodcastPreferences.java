/*
 * Shows the podcast settings screen and reads one saved setting for other code. onCreate loads the
 * layout, puts a PodcastPreferencesFragment into its content container and makes the toolbar the
 * action bar with an up button, which finishes the activity. The static loadPlayMode reads the
 * stored play mode from the default shared preferences and uses STREAM when nothing is stored.
 */
package com.velraren.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{

	/**
	 * Reads the default play mode from the shared preferences.
	 *
	 * @param ctx The context to get the preferences object
	 * @return the default play mode
	 */
	public static PlayMode loadPlayMode(Context ctx)
	{
		PlayMode defPlayMode = PlayMode.STREAM;

		PlayMode playMode = defPlayMode;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (sp != null)
		{
			String pref = sp.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			// valueOf needs the stored text to match a constant name exactly, such as "STREAM";
			// any other text throws IllegalArgumentException.
			playMode = PlayMode.valueOf(pref);
		}

		return (playMode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment frag = new PodcastPreferencesFragment();
		ft.replace(R.id.podcast_pref_content, frag);
		ft.commit();

		// The toolbar must be set as the action bar before getSupportActionBar below, so that the
		// settings applied there reach this toolbar.
		if ((toolbar = (Toolbar) findViewById(R.id.toolbar)) != null)
		{
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Finishing closes the screen on up, but the item is still passed on to super.
				finish();
				break;

			default:

				break;
		}

		return (super.onOptionsItemSelected(item));
	}


	@Override
	public void onResume()
	{
		super.onResume();
	}


	@Override
	public void onStart()
	{
		super.onStart();


	}

	@Override
	public void onStop()
	{
		super.onStop();
		AdManager.onActivityStop(this);
	}

	protected Toolbar toolbar;
}
