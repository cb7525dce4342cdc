package com.velraren.android;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen photo viewer that pages through one gallery's assets and offers caption toggling,
 * sharing and setting a photo as wallpaper.
 */
public class Photogallery_1590025038_0f27db4385_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	private int permissionRequestCode;


	/**
	 * Shows the success toast only while a direct wallpaper set is pending, so wallpaper changes
	 * made elsewhere stay silent. Clearing the flag limits it to one toast per set.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context ctx, Intent intent)
		{
			if (wallpaperInProgress)
			{
				Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperInProgress = false;
			}
		}
	}



	/**
	 * Builds one PhotoViewerFragment per entry of the photo_files array. It keeps weak references
	 * so the caption toggle can reach pages that are still alive off-screen.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{


		/* Constructors */

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}


		/* ----- State ------ */

		//
		// Weak references to the Fragment instances by position, so they can be
		// accessed individually without keeping them from being garbage collected.
		//
		Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();


		/* PagerAdapter implementation */

		@Override
		public final Fragment getItem(int pos)
		{
			// The files, titles and captions arrays are indexed by the same position, so they must
			// have the same length and order. Returns null when resources are unavailable.
			Resources res = getResources();
			if (res != null)
			{
				String[] photoFiles = res.getStringArray(R.array.Photogallery_1590025038_0f27db4385_photo_files);
				String[] photoTitles = res.getStringArray(R.array.Photogallery_1590025038_0f27db4385_photo_titles);
				String[] photoCaptions = res.getStringArray(R.array.Photogallery_1590025038_0f27db4385_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null)
				{
					String mediaRoot = "Photogallery_1590025038_0f27db4385/gallery_1/";

					return (PhotoViewerFragment.newInstance(mediaRoot+photoFiles[pos], photoTitles[pos], photoCaptions[pos], captionsVisible, viewerSettings));
				}
			}

			return null;
		}

		@Override
		public final int getCount()
		{
			// The page count comes from photo_files alone, so titles and captions need at least as
			// many entries.
			return (getResources().getStringArray(R.array.Photogallery_1590025038_0f27db4385_photo_files).length);
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// Every item is cast to PhotoViewerFragment. setFragmentCaptions also calls this
			// method, so the weak reference is refreshed on each call.
			Object instance = super.instantiateItem(container, position);
			if (instance != null)
			{
				PhotoViewerFragment fragment = (PhotoViewerFragment)instance;

				// Replace any previous reference for this position.
				WeakReference<Fragment> fragmentRef = fragmentReferences.get(Integer.valueOf(position));
				if (fragmentRef != null)
					fragmentRef.clear();
				fragmentReferences.put(Integer.valueOf(position), new WeakReference<Fragment>(fragment));
			}

			return (instance);
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			// The map entry is kept but cleared, so later lookups for this position yield null and
			// are skipped.
			super.destroyItem(container, position, object);

			// Always clean up the reference
			WeakReference<Fragment> fragmentRef = fragmentReferences.get(Integer.valueOf(position));
			if (fragmentRef != null)
				fragmentRef.clear();
		}
	} // class PhotoPagerAdapter



	int selectedIndex = -1;

	/// When true, the initial photo index is read from the launching intent.
	private boolean useIntentIndex = true;

	/// When set to true, the "Set as Wallpaper" feature will be enabled.
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();

	/// When set to true, the "Share" feature will be enabled.
	private boolean shareEnabled = true;

	/// When true, captions are allowed on photos.
	private boolean captionsAllowed = true;



	// Shows a confirmation once the wallpaper has changed after it was set directly.
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	// True while the wallpaper is being set directly.
	private boolean wallpaperInProgress = false;


	// Maintain a synchronized state object for all fragments
	// to track whether captions are set to visible or not.
	private boolean captionsVisible = captionsAllowed;

	/**
	 * Stays null until onCreate, which runs before the pager creates any fragment.
	 */
	CaptionHelper viewerSettings = null;


	/**
	 * Uniquely generates a file name with the prescribed extension.
	 *
	 * @param dir Full path to the directory where the file will be created.
	 * @param filename The initial filename with no extension.
	 * @param ext The extension for the final filename: including the starting '.', e.g. ".jpg"
	 * @return A file:// URI string for a file in the given directory that does not exist yet.
	 */
	private static String uniqueFilePath(String dir, String filename,  String ext)
	{
		String outFilename = filename + ext;
		File outFile = new File(dir, outFilename);
		int n = 0;
		while (outFile.exists())
		{
			n++;
			outFilename = filename + n + ext;
			outFile = new File(dir, outFilename);
		}

		return ("file://" + dir + File.separator + outFilename);
	}


	/**
	 * Copies the current photo to the Pictures directory.
	 *
	 * @param index Index of the current photo.
	 * @param forWallpaper Used for generating an appropriate file name.
	 * @return The URI of the target file, or null if no target could be made.
	 */
	private Uri copyPhotoToPictures(int index, boolean forWallpaper)
	{
		Uri outUri = null;
		String path = getPhotoAssetPath(index);
		if (path != "")
		{
			Uri contentUri = Uri.parse(path);
			if (contentUri != null)
			{
				File outDir;

				String filename = contentUri.getLastPathSegment();
				// Photo file names must contain a '.'; the extension is cut from the last one.
				String ext = filename.substring(filename.lastIndexOf("."));

				// Wallpaper copies keep only the extension, so "beach.png" is saved as
				// "wallpaper.png", then "wallpaper1.png", and so on.
				if (forWallpaper)
				{
					String filePrefix = "wallpaper";
					String fileExt = ext;
					if (filename == null || "".equals(filename))
					{
						filePrefix = "wallpaper";
						fileExt = ".jpg";
					}
					else
					{
						fileExt = filename.substring(filename.lastIndexOf("."));
						filePrefix = "wallpaper";
					}
					filename = filePrefix;
					ext = fileExt;
				}
				else
				{
					if (filename == null || "".equals(filename))
					{
						filename = "image";
						ext = ".jpg";
					}
				}

				// getExternalStoragePublicDirectory needs API level 8; older builds assemble the
				// same Pictures path by hand.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				{
					outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator+"MAHER ZAIN-\u0627\u0644\u0645\u0646\u0634\u062f \u0645\u0627\u0647\u0631 \u0632\u064a\u0646");
				}
				else
				{
					outDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "MAHER ZAIN-\u0627\u0644\u0645\u0646\u0634\u062f \u0645\u0627\u0647\u0631 \u0632\u064a\u0646");
				}


				if (!outDir.exists())
					outDir.mkdirs();

				String outPath = outDir.getAbsolutePath();
				if (outPath != null)
					outPath = uniqueFilePath(outPath, filename, ext);

				Uri outPathUri = null;
				File outFile = null;
				if (outPath != null)
				{
					outPathUri = Uri.parse(outPath);
					if (outPathUri != null)
						outFile = new File(outPathUri.getPath());

				}
				// The target URI is returned only when the copy below succeeds.
				outUri = outPathUri;

				if (outFile != null)
				{
					AssetFileDescriptor fd = null;
					try {
						// AssetManager.openFd works only for assets stored uncompressed in the
						// APK.
						fd = getResources().getAssets().openFd(path);

						copyStream(fd, outFile);

						// Ask the media scanner to index the new file.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outPathUri);
						sendBroadcast(mediaScanIntent);

					} catch (IOException e) {
						e.printStackTrace();
						outUri = null;
					}
				}
			}
		}

		return outUri;
	}


	/**
	 * Returns the MediaStore content URI for a file. If the file has no row yet (the scan is
	 * asynchronous), a row is inserted; returns null if the file does not exist.
	 */
	private static Uri getMediaStoreUri(Context context, File file)
	{
		String filepath = file.getAbsolutePath();
		Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ", new String[] {filepath}, null);
		try
		{
			if (c != null && c.moveToFirst())
			{
				int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
			}
			else if (file.exists())
			{
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filepath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}


	/**
	 * Requests the storage permission if needed, then sets the current photo as wallpaper.
	 */
	private void setWallpaperFromCurrent()
	{
		// Request code 2 must match the case handled in onRequestPermissionsResult.
		permissionRequestCode = 2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial, a rationale dialog is shown first, and only its positive
			// button triggers the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						switch(i)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Photogallery_1590025038_0f27db4385_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;

							default:
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
		}
		else
		{
			setWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * Out-of-range positions are ignored, so passing the page after the last one is harmless.
	 * instantiateItem may create the fragment if none exists yet.
	 */
	private void setFragmentCaptions(int position, boolean showCaption, boolean invalidateCache)
	{
		// Try to synchronize all the fragments in the pager.
		PhotoViewerFragment frag = null;
		if (position >= 0 && position < pagerAdapter.getCount())
		{
			frag = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
			if (frag != null)
			{
				frag.setCaptionVisibility(showCaption, invalidateCache);
			}
		}
	}


	/**
	 * Internal function to copy a media asset to external storage using the associated FileDescriptor.
	 * @param fd The descriptor of the asset to copy.
	 * @param outFile The file where the copy buffer will be saved.  Assumes that the correct file access permissions are in place.
	 * @throws IOException If reading the asset or writing the file fails.
	 */
	private static void copyStream(AssetFileDescriptor fd, File outFile) throws IOException
	{
		OutputStream destStream = null;
		InputStream assetStream = null;

		try
		{
			// Get the data from the selected asset
			assetStream = new BufferedInputStream(fd.createInputStream());

			// Write the data out via a copy buffer
			byte[] buffer = new byte[8192];
			destStream = new BufferedOutputStream(new FileOutputStream(outFile));
			int bytesRead = 0;
			while ((bytesRead = assetStream.read(buffer)) != -1)
			{
				destStream.write(buffer, 0, bytesRead);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				// Close the I/O streams
				if (assetStream != null)
					assetStream.close();
				if (destStream != null)
					destStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}


	private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		builder.create().show();
	}


	/**
	 * Creates an Intent that we can pass to the Android sharing feature to share
	 * the photo. The photo is first copied to internal storage and shared through the file provider.
	 *
	 * @param ind The index of the photo <b>within the assets list.</b>
	 * @return An Intent prepared with the photo's Uri and the correct action.
	 *
	 */
	private Intent createShareIntent(int ind)
	{
		if (shareEnabled)
		{
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");

			final String imageAsset = getPhotoAssetPath(ind);
			if (imageAsset != "")
			{
				String ext = imageAsset.substring(imageAsset.lastIndexOf("."));
				final String filename = System.currentTimeMillis() + ext;
				final File outFile = new File(getFilesDir(), filename);

				// Flow:  Create a local copy for sharing
				try
				{
					final byte buf[] = new byte[1024];
					try (InputStream is = getAssets().open(imageAsset);
						 FileOutputStream fos = new FileOutputStream(outFile))
					{
						do
						{
							int numRead = is.read(buf, 0, buf.length);
							if (numRead <= 0)
								break;
							fos.write(buf, 0, numRead);

						} while (true);
					}

					// Now we can share!
					Uri uri = FileProviderWrapper.getUriForFile(getApplicationContext(), (getPackageName() + ".provider"), outFile);

					// Update with flags
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, uri);

				} catch (Exception ex) {

					// Any failure while copying or building the URI yields no share intent.
					return null;
				}

				return intent;
			}

		}

		return null;
	}


	/**
	 * Creates a chooser that can be used to share the current photo to an external
	 * app via <code>startActivity</code>.
	 *
	 * @param ind The index of the photo <b>within the assets list.</b>
	 * @return The prepared chooser Intent.
	 *
	 */
	private Intent createShareChooser(int ind)
	{
		if (shareEnabled)
		{
			final Intent shareIntent = createShareIntent(ind);
			if (shareIntent != null)
				return (Intent.createChooser(shareIntent, getString(R.string.share_using)));
		}

		return null;
	}


	/**
	 * Returns the asset path relative to the assets root, or "" for an out-of-range index; callers
	 * test for "". The prefix must match mediaRoot in PhotoPagerAdapter.getItem.
	 */
	private String getPhotoAssetPath(int ind)
	{
		String[] photoFiles = getResources().getStringArray(R.array.Photogallery_1590025038_0f27db4385_photo_files);
		if ( !((ind < 0) || (ind >= photoFiles.length)) && (photoFiles[ind] != "") )
		{
			return ("Photogallery_1590025038_0f27db4385/gallery_1/"+photoFiles[ind]);
		}

		return ("");
	}

	/**
	 * Sets the wallpaper associated with the given photo index.
	 * @param ind The index of the photo <b>within the assets list.</b>
	 */
	private void setWallpaper(int ind)
	{
		// On API 9 and later, or when WallpaperCompat reports chooser support, the chooser is
		// always used. The direct setStream path runs only on older builds.
		if (wallpaperEnabled)
		{
			if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) || WallpaperCompat.supportsChooser())
				setAsWallpaperWithChooser(ind);

			else
			{
				String filename = getPhotoAssetPath(ind);
				if (filename != "")
				{
					// The flag is set before setStream so WallpaperReceiver reports the change
					// this call causes, and it is reset on failure.
					wallpaperInProgress = true;
					try (InputStream is = getResources().getAssets().open(filename))
					{
						WallpaperManager wpManager = WallpaperManager.getInstance(this);
						wpManager.setStream(is);

						getActivityTitleForAnalytics();
					} catch (IOException e) {

						wallpaperInProgress = false;

						String errStr = getString(R.string.failed_to_set_wallpaper);
						Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Invokes the chooser to set the photo as wallpaper, falling back to setting it
	 * directly when no activity can handle the request.
	 * @param ind The index of the photo <b>within the assets list.</b>
	 */
	private void setAsWallpaperWithChooser(int ind) {

		if (wallpaperEnabled)
		{
			String imageAsset = getPhotoAssetPath(ind);
			if (imageAsset != "")
			{
				// The photo is copied to public storage first, and the chooser gets a MediaStore
				// content URI rather than a private asset path.
				Uri imageUri = copyPhotoToPictures(ind, wallpaperEnabled);
				if (imageUri == null)
				{
					Toast.makeText(this, getString(R.string.failed_to_set_wallpaper), Toast.LENGTH_LONG).show();
					return;
				}
				File f = new File(imageUri.getPath());
				Uri fileUri = getMediaStoreUri(this,f);
				if (fileUri != null)
				{
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
					intent.setDataAndType(fileUri, "image/*");
					intent.putExtra("mimeType", "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();

					try
					{
						startActivity(chooser);
						return;
					}
					catch (ActivityNotFoundException ex)
					{
						if (WallpaperCompat.hasAlternateSetter())
						{
							WallpaperCompat.openAlternateSetter(this);
							return;
						}


						try
						{
							String filename = getPhotoAssetPath(ind);
							if (filename != "")
							{
								wallpaperInProgress = true;
								try (InputStream is = getResources().getAssets().open(filename))
								{
									WallpaperManager wpManager = WallpaperManager.getInstance(this);
									wpManager.setStream(is);

									getActivityTitleForAnalytics();
								} catch (IOException e) {

									wallpaperInProgress = false;

									String errStr = getString(R.string.failed_to_set_wallpaper);
									Toast.makeText(this, errStr, Toast.LENGTH_LONG).show();
								}
							}
						}
						catch (NullPointerException npe)
						{
							// Ignored.
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Photogallery_1590025038_0f27db4385_activity_title));
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Photo");
	}



	/**
	 * Forces the pinned variant of the two unpinned detail styles; any other style passes through
	 * unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int baseTheme = super.getDetailOverridesResId();
		if (baseTheme == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
			baseTheme = R.style.DetailOverrides_PinnedWithBackgroundImage;
		else if (baseTheme == R.style.DetailOverrides_UnpinnedNoImage)
			baseTheme = R.style.DetailOverrides_PinnedNoImage;

		return (baseTheme);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (this.getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return (true);
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		return (parentChecker.canReachParent(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	@Override
	public void onBackPressed()
	{

		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = viewPager.getCurrentItem();
		if (index != -1)
		{

			// Group ids must match those used in onCreateContextMenu: 1 is wallpaper and 3 is
			// share. Group 2 is consumed with no action.
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperEnabled)
						setWallpaperFromCurrent();
					return (true);

				case 2:
					return (true);

				case 3:
					if (shareEnabled)
					{
						Intent shareChooser = createShareChooser(index);
						if (shareChooser != null)
							startActivity(shareChooser);
					}
					return (true);

				default:
					break;
			}
		}

		return (super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the Toolbar's title
		//
			setToolbarTitle(R.string.Photogallery_1590025038_0f27db4385_activity_title);

		// Restore the captions state, defaulting to whether captions are allowed
		//

			captionsVisible = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAllowed;

		// Prepare the settings handed to each photo fragment.
		viewerSettings = CaptionHelper.create(this);


		// Listen for wallpaper changes
		//
		IntentFilter f = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(wallpaperReceiver, f);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager)this.findViewById(R.id.pager);

		// Set sensible margins
		viewPager.setPageMargin( (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) );

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// "index_position" selects the starting page after the adapter is set. A missing value or
		// -1 leaves the first page.
		if (useIntentIndex)
		{
			Bundle arguments = getIntent().getExtras();
			int index = -1;
			if (arguments != null)
				index = arguments.getInt("index_position", -1);
			if (index != -1)
				viewPager.setCurrentItem(index, false);
		}

		// Load the content ad.
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		// Be picky about which items we allow.
		//
		if (wallpaperEnabled)
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);

		if (shareEnabled)
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the viewer options.
		//
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null)
		{
			// Remove the captions option when captions are not allowed.
			if (!captionsAllowed)
				menu.removeItem(R.id.captions);

			// Remove the wallpaper option when wallpapers are disabled.
			if (!wallpaperEnabled)
				menu.removeItem(R.id.set_as_wallpaper);
		}

		// Share is added in code rather than from the menu resource so it appears only when
		// sharing is enabled.
		if (shareEnabled)
		{
			MenuItem menuItem = menu.add(
					Menu.NONE,                  // Group
					R.id.share,                  // ID
					Menu.NONE,                  // Order
					R.string.options_menu_share  // Title
			);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad, AdConfig.AdPosition.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

			switch (item.getItemId())
			{
				case R.id.captions:
								  {
									  captionsVisible = !captionsVisible;
									  int index = viewPager.getCurrentItem();
									  // Only the visible page invalidates its cache. Other pages
									  // are reached through the adapter's weak references, so
									  // pages whose fragments were destroyed pick up the state
									  // when recreated.
									  setFragmentCaptions(index, captionsVisible, true);

									  // Update the captions of all the other pages as well
									  for (int i = 0; i < pagerAdapter.getCount(); i++)
									  {
										  PhotoViewerFragment pagerFragment = null;
										  WeakReference<Fragment> fragRef = pagerAdapter.fragmentReferences.get(Integer.valueOf(i));
										  if (fragRef != null)
											  pagerFragment = (PhotoViewerFragment)fragRef.get();
										  if (i != index && pagerFragment != null)
											  pagerFragment.setCaptionVisibility(captionsVisible, false);
									  }

									  eventHandled = true;
								  }

								  break;
				case R.id.set_as_wallpaper:
				{
					eventHandled = true;
					setWallpaperFromCurrent();
				}
				break;
				case R.id.share:

					Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
					if (shareChooser != null)
						startActivity(shareChooser);
					eventHandled = true;
					break;
				default:
					break;
			}


		if (!eventHandled)
			eventHandled = super.onOptionsItemSelected(item);

		return (eventHandled);
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// Keep the captions of the current and the next page in sync.
		setFragmentCaptions(position, captionsVisible, false);
		setFragmentCaptions(position+1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		viewPager.activeView = null;

		setFragmentCaptions(position, captionsVisible, false);
	}


	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

			case 2:
				// The result arrays are empty when the request is interrupted. Denial does
				// nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setWallpaper(viewPager.getCurrentItem());
				}
				break;
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore the captions state
		if (savedInstanceState != null)
		{
			// Uses the same key as onSaveInstanceState.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean("CaptionState", captionsVisible);
		}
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

	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}


	PhotoViewPager viewPager;
	PhotoPagerAdapter pagerAdapter;
}
