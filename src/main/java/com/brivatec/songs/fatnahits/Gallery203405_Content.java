/*
 * Shows a swipeable pager of photos bundled as assets, where each page is a PhotoViewerFragment
 * built from the file, title and caption at the same index of three string arrays. Caption
 * visibility is one activity-wide flag: it is kept in instance state, passed to each new fragment,
 * and pushed to live fragments when toggled or while pages scroll. Share wraps an ACTION_SEND for
 * the current asset in a chooser. Set-as-wallpaper first needs write-storage permission, then
 * either streams the asset into WallpaperManager or copies it to a public Pictures folder, finds
 * or adds its MediaStore row, and offers an ACTION_ATTACH_DATA chooser. A receiver registered in
 * onCreate and unregistered in onDestroy shows a success toast after a direct set.
 */
package com.brivatec.songs.fatnahits;

import android.Manifest;
import android.app.AlertDialog;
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
import android.os.Build;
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

public class Gallery203405_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;

	/**
	 * When true, onCreate reads the "index_position" intent extra and opens the pager on that page
	 * without animation.
	 */
	private boolean readIndexExtra = true;
	/**
	 * Evaluated once per instance; when false the wallpaper menu item and context item are left
	 * out and setAsImage does nothing.
	 */
	private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
	private boolean shareEnabled = true;
	private boolean captionsDefault = true;

	/**
	 * Final so that the same instance is registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set to true only just before a direct WallpaperManager.setStream call, and cleared by the
	 * receiver or by an IOException. The ACTION_ATTACH_DATA route never sets it, so no toast
	 * follows that route.
	 */
	private boolean wallpaperPending = false;
	private boolean captionsVisible = captionsDefault;
	/**
	 * Stays null until onCreate, which assigns it before the adapter is attached, because getItem
	 * hands it to every fragment it creates.
	 */
	private CaptionStore captionStore = null;

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// Only the first wallpaper-changed broadcast after a direct set shows the toast;
			// resetting the flag keeps later wallpaper changes silent.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		// Map to keep track of registered fragments in memory
		Map<Integer, WeakReference<Fragment>> fragmentRefs =
				new HashMap<>();

		@Override
		public final int getCount()
		{
			// The title and caption arrays must have at least as many entries as the file array,
			// since getItem indexes all three with the same position.
			return getResources().getStringArray(R.array.Gallery203405_photo_files).length;
		}

		public PhotoPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		// Returns the fragment for the page at the specified position
		@Override
		public final Fragment getItem(int position)
		{
			// Returns null if the resources or any of the three arrays are unavailable.
			Fragment result = null;
			Resources res = getResources();
			if (res != null)
			{
				String[] files = res.getStringArray(R.array.Gallery203405_photo_files);
				String[] titles = res.getStringArray(R.array.Gallery203405_photo_titles);
				String[] captions = res.getStringArray(R.array.Gallery203405_photo_captions);
				if (files != null && titles != null && captions != null)
				{
					String file = files[position];
					String title = titles[position];
					String caption = captions[position];
					// Uses the same asset prefix as getPhotoPath, so the page and the share and
					// wallpaper actions point at the same asset. The current captionsVisible value
					// is captured here, so pages created after a toggle already match it.
					result = PhotoViewerFragment.newInstance("Gallery203405/gallery_978677_833090_203405/" + file, title, caption, captionsVisible, captionStore);
				}
			}
			return result;
		}

		// Called when the PagerAdapter requests an item instantiation
		@Override
		public final Object instantiateItem(ViewGroup container, int position)
		{
			// The superclass returns the fragment the manager already holds for this position, and
			// calls getItem only when none exists, so refreshPageCaptions can call this without
			// creating duplicates.
			Object result = super.instantiateItem(container, position);
			if (result != null)
			{
				// Remember the reference to the instantiated fragment
				PhotoViewerFragment fragment = (PhotoViewerFragment) result;
				// Clear out any currently existing entry for the position
				WeakReference<Fragment> currentReference = fragmentRefs.get(position);
				if (currentReference != null)
				{
					currentReference.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return result;
		}

		/**
		 * Called to remove a page when it is no longer needed.
		 */
		@Override
		public final void destroyItem(ViewGroup container, int position, Object object)
		{
			// Call the superclass to destroy the page
			super.destroyItem(container, position, object);

			// Remove the reference to the associated fragment
			WeakReference<Fragment> currentReference = fragmentRefs.get(position);
			if (currentReference != null)
			{
				currentReference.clear();
			}
		}
	}

	int currentPosition = -1;

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			// The "CaptionState" key is read back both in onCreate and in onRestoreInstanceState.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Defaults to true when the bundle has no saved key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery203405_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected int getDetailOverridesResId()
	{
		int baseResources = super.getDetailOverridesResId();
		// Replaces each unpinned detail style with its pinned counterpart, and passes any other
		// style through unchanged.
		if (baseResources == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		if (baseResources == R.style.DetailOverrides_UnpinnedNoImage)
		{
			return R.style.DetailOverrides_PinnedNoImage;
		}
		return baseResources;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery203405_activity_title);

		// The flag is restored here so the value is set before the adapter below can build pages;
		// onRestoreInstanceState later reads the same key again.
		if (savedInstanceState != null)
		{
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		else
		{
			captionsVisible = captionsDefault;
		}

		captionStore = CaptionStore.getInstance(this);

		// Register for the WALLPAPER_CHANGED intent
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_WALLPAPER_CHANGED);
		// Each registration must be matched by the unregisterReceiver in onDestroy, and
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(wallpaperReceiver, intentFilter);

		pagerAdapter = new PhotoPagerAdapter(
				getSupportFragmentManager());
		pager = (PhotoViewPager) findViewById(R.id.pager);
		// Converts a 16dp gap between pages into pixels for this screen, for example 32px at
		// density 2.0.
		pager.setPageMargin((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, getResources()
						.getDisplayMetrics()));
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);

		if (readIndexExtra)
		{
			Bundle extras = getIntent().getExtras();
			int selectedIndex = -1;
			if (extras != null)
			{
				// -1 means the extra is absent, and the pager then stays on page 0.
				selectedIndex = extras.getInt("index_position", -1);
			}
			if (selectedIndex != -1)
			{
				pager.setCurrentItem(selectedIndex, false);
			}
		}

		AdSettings.AdPlacement placement = AdSettings.AdPlacement.CONTENT;
		// onDelayedAdLoad repeats this same load into the same layout.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), placement);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the menu resource, then removes any item whose feature is switched off.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsDefault)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		if (shareEnabled)
		{
			// The share item is added in code, and its R.id.share id is the one
			// onOptionsItemSelected matches.
			MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
				startActivity(createShareIntent(pager.getCurrentItem()));
				return true;
			case R.id.set_as_wallpaper:
				setAsWallpaper();
				return true;
			case R.id.captions:
				captionsVisible = !captionsVisible;
				int currentPosition = pager.getCurrentItem();
				// Only the current page animates the change (isTransition true); the loop below
				// updates the other live pages instantly.
				refreshPageCaptions(currentPosition, captionsVisible, true);
				// Walks every position, skipping the current page and any position whose weak
				// reference is missing or cleared. Pages built later receive the new flag through
				// getItem.
				for (int position = 0; position < pagerAdapter.getCount(); ++position)
				{
					Fragment registeredFragment = null;
					WeakReference<Fragment> reference = pagerAdapter.fragmentRefs.get(position);
					if (reference != null)
					{
						registeredFragment = reference.get();
					}
					PhotoViewerFragment fragment = (PhotoViewerFragment) registeredFragment;
					if (position != currentPosition && fragment != null)
					{
						fragment.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled)
		{
			// The group ids 1 and 3 are what onContextItemSelected switches on; both items share
			// item id 0.
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int currentPage = pager.getCurrentItem();
		if (currentPage != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperEnabled)
					{
						setAsWallpaper();
					}
					return true;
				// Group 2 is consumed with no action.
				case 2:
					return true;
				case 3:
					if (shareEnabled)
					{
						Intent shareIntent = createShareIntent(currentPage);
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					return true;
				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// During a drag, both the page being left and the page after it are refreshed so the
		// incoming page matches. With 10 photos, position 9 makes nextPage 10, which
		// refreshPageCaptions ignores.
		refreshPageCaptions(position, captionsVisible, false);
		int nextPage = position + 1;
		refreshPageCaptions(nextPage, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		pager.pendingState = null;
		refreshPageCaptions(position, captionsVisible, false);
	}

	private void refreshPageCaptions(int index, boolean captionsVisible, boolean isTransition)
	{
		// Accepts only indexes from 0 to getCount()-1.
		if (index >= 0 && index < pagerAdapter.getCount())
		{
			// Returns the existing fragment or creates one through getItem, and records it in
			// fragmentRefs.
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, index);
			if (fragment != null)
			{
				fragment.setCaptionsVisible(captionsVisible, isTransition);
			}
		}
	}

	/**
	 * Streams the asset into the file in 8 KB chunks, closing both streams in finally. Any
	 * IOException is logged and rethrown to the caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFile, File destFile) throws IOException
	{
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			byte[] buffer = new byte[8192];
			inputStream = new BufferedInputStream(assetFile.createInputStream());
			outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

			// read returns -1 at end of stream, and only the n bytes it actually read are written.
			for (int n; (n = inputStream.read(buffer)) != -1;)
			{
				outputStream.write(buffer, 0, n);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}

				if (outputStream != null)
				{
					outputStream.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	private static String uniqueFilePath(String directoryPath, String fileNameStart, String fileExtension)
	{
		String fileName = fileNameStart + fileExtension;
		File destFile = new File(directoryPath, fileName);
		int appendIndex = 0;
		while (destFile.exists())
		{
			++appendIndex;
			fileName = fileNameStart + appendIndex + fileExtension;
			destFile = new File(directoryPath, fileName);
		}
		return "file://" + directoryPath + File.separator + fileName;
	}

	/**
	 * Copies the asset into a public Pictures subfolder and asks the media scanner to index it.
	 * Returns the destination URI even when the copy throws, so callers cannot use the result to
	 * tell whether the file exists; a failed copy's partial file is deleted.
	 */
	private Uri copyImageToPictures(int imageIndex, boolean isWallpaper)
	{
		Uri result = null;
		String sourcePath = getPhotoPath(imageIndex);
		// getPhotoPath returns this same "" literal for an out-of-range index, so this reference
		// check catches that case.
		if (sourcePath != "")
		{
			Uri sourceUri = Uri.parse(sourcePath);
			if (sourceUri != null)
			{
				String destFileName = sourceUri.getLastPathSegment();
				String destFileNameStart = destFileName;
				// Takes the extension from the last dot, dot included; for example "sunset.png"
				// gives ".png".
				String destFileExtension = destFileName.substring(destFileName.lastIndexOf("."));
				if (isWallpaper)
				{
					if (destFileName == null || "".equals(destFileName))
					{
						destFileNameStart = "wallpaper";
						destFileExtension = ".jpg";
					}
					else
					{
						destFileExtension = destFileName.substring(destFileName.lastIndexOf("."));
						// For wallpapers, the name keeps the asset's extension but starts with
						// "wallpaper", giving for example "wallpaper.png" or "wallpaper1.png".
						destFileNameStart = "wallpaper";
					}
				}
				else
				{
					if (destFileName == null || "".equals(destFileName))
					{
						destFileNameStart = "image";
						destFileExtension = ".jpg";
					}
				}
				File directory = null;
				// Both branches resolve to the same fixed subfolder of the public Pictures
				// directory; before API 8 the path is built by hand from the external storage
				// root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "davido songs");
				}
				else
				{
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_PICTURES + File.separator + "davido songs");
				}
				if (!directory.exists())
				{
					directory.mkdirs();
				}
				String destFilePath = directory.getAbsolutePath();
				String destFileUri = null;
				if (destFilePath != null)
				{
					destFileUri = uniqueFilePath(destFilePath, destFileNameStart, destFileExtension);
				}
				Uri destFileUriParsed = null;
				File destFile = null;
				if (destFileUri != null)
				{
					destFileUriParsed = Uri.parse(destFileUri);
					if (destFileUriParsed != null)
					{
						destFile = new File(destFileUriParsed.getPath());
					}
				}
				if (destFile != null)
				{
					try
					{
						copyAssetToFile(getResources().getAssets().openFd(sourcePath), destFile);
						result = destFileUriParsed;
						// Asks the media scanner to index the new file. Scanning may not finish
						// before setAsImage queries MediaStore, which is why that method can also
						// insert the row itself.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
					}
					catch (IOException e)
					{
						result = destFileUriParsed;
						e.printStackTrace();
						destFile.delete();
					}
				}
				else
				{
					result = destFileUriParsed;
				}
			}
		}
		return result;
	}

	/**
	 * Returns a chooser that wraps an image/jpeg ACTION_SEND, or null when sharing is disabled or
	 * the index has no photo.
	 */
	private Intent createShareIntent(int imageIndex)
	{
		if (shareEnabled)
		{
			Intent result = null;
			if (shareEnabled)
			{
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				String sourcePath = getPhotoPath(imageIndex);
				if (sourcePath != "")
				{
					// The stream URI is the provider authority followed by the asset-relative
					// path, for example
					// ".../FileAssetProvider/Gallery203405/gallery_978677_833090_203405/a.jpg".
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.brivatec.songs.fatnahits.provider.FileAssetProvider/" + sourcePath));
					result = shareIntent;
				}
			}
			if (result != null)
			{
				return Intent.createChooser(result, getString(R.string.share_using));
			}
		}
		return null;
	}

	private String getPhotoPath(int index)
	{
		// Builds the asset-relative path for a page index, and returns "" for an index outside the
		// file array.
		String[] photoFiles = getResources().getStringArray(R.array.Gallery203405_photo_files);
		if (index >= 0
				&& index < photoFiles.length
				&& photoFiles[index] != "")
		{
			return "Gallery203405/gallery_978677_833090_203405/" + photoFiles[index];
		}
		return "";
	}

	private void setAsWallpaper()
	{
		// Must stay equal to the case 2 in onRequestPermissionsResult; the direct request below
		// passes the literal 2 for the same reason.
		storagePermissionRequestCode = 2;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains it: OK requests the permission and Cancel
			// does nothing.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Gallery203405_Content.this, new String[]
										{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, storagePermissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener);
				builder.create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
			}
		}
		else
		{
			setAsImage(pager.getCurrentItem());
		}
	}

	private int storagePermissionRequestCode;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
			{
				// grantResults is empty when the request is interrupted. On grant, the page
				// applied is whichever one is current when the result arrives.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsImage(pager.getCurrentItem());
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
	}

	/**
	 * Takes one of two routes. Before Gingerbread, unless the chooser is preferred, it streams the
	 * asset straight into WallpaperManager. Otherwise it copies the photo to Pictures, finds or
	 * creates its MediaStore entry, and lets another app set it through an ACTION_ATTACH_DATA
	 * chooser. If no app handles that chooser, it uses WallpaperSetter's fallback or a direct set.
	 */
	private void setAsImage(int imageIndex)
	{
		if (wallpaperEnabled)
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperSetter.isChooserPreferred())
			{
				String photoPath = getPhotoPath(imageIndex);
				if (photoPath != "")
				{
					try
					{
						// The flag is raised before setStream so the resulting wallpaper-changed
						// broadcast produces the success toast.
						wallpaperPending = true;
						InputStream wallpaperAsset =
								getResources().getAssets().open(photoPath);
						WallpaperManager wallpaperManager =
								WallpaperManager.getInstance(this);
						try
						{
							wallpaperManager.setStream(wallpaperAsset);
						}
						finally
						{
							wallpaperAsset.close();
						}
						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				if (wallpaperEnabled)
				{
					String photoPath = getPhotoPath(imageIndex);
					if (photoPath != "")
					{
						// copyImageToPictures returns the destination URI even when the copy
						// failed, so the insert below first checks that the file exists.
						Uri destUri = copyImageToPictures(imageIndex, wallpaperEnabled);
						File destFile = new File(destUri.getPath());
						Uri contentUri = null;
						String destFilePath = destFile.getAbsolutePath();
						// Looks up the copied file by its DATA path. A row already made by the
						// scanner is reused through its _ID; otherwise a new row is inserted for
						// the path.
						Cursor cursor = getContentResolver().query(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
								new String[] { destFilePath }, null);
						if (cursor != null && cursor.moveToFirst())
						{
							int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
							contentUri = Uri.withAppendedPath(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						}
						else if (destFile.exists())
						{
							ContentValues content = new ContentValues();
							content.put(MediaStore.Images.Media.DATA, destFilePath);
							contentUri = getContentResolver().insert(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
						}
						if (cursor != null)
						{
							cursor.close();
						}
						if (contentUri != null)
						{
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(contentUri, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Lets the app chosen in the chooser read the content URI.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
									| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try
							{
								startActivity(chooserIntent);
							}
							catch (ActivityNotFoundException ex)
							{
								if (WallpaperSetter.isFallbackAvailable())
								{
									WallpaperSetter.showFallback(this);
								}
								else
								{
									try
									{
										String photoPath2 = getPhotoPath(imageIndex);
										if (photoPath2 != "")
										{
											// Same direct stream route as the pre-Gingerbread
											// branch, used when no activity can handle the chooser
											// and no fallback exists.
											wallpaperPending = true;
											InputStream wallpaperAsset = getResources()
													.getAssets().open(photoPath2);
											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											try
											{
												wallpaperManager.setStream(wallpaperAsset);
											}
											finally
											{
												wallpaperAsset.close();
											}
											getActivityTitleForAnalytics();
										}
									}
									catch (IOException e)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
									catch (NullPointerException e)
									{
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
