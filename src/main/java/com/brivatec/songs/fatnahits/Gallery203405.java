/*
 * Shows a grid of photo thumbnails stored as app assets, opens a detail screen when one is tapped,
 * and offers context-menu actions to set a photo as wallpaper or share it. onCreate sizes square
 * thumbnails from the display and wires GalleryAdapter, whose ThumbnailHolder sends taps to
 * onPhotoClick and builds a context menu carrying the photo position as the item id.
 * onContextItemSelected decodes that id; for wallpaper it first checks storage permission, keeping
 * pendingPosition so onRequestPermissionsResult can resume. setAsWallpaper either streams the
 * asset into WallpaperManager or copies it to public Pictures and launches an attach-data chooser.
 * wallpaperPending links a request to WallpaperReceiver, which is registered in onCreate and
 * unregistered in onDestroy.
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
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery203405 extends AndromoActivity implements PhotoClickListener
{
	/**
	 * Shared by every instance of this screen; the two flags below are static so the static
	 * ThumbnailHolder can read them when building its context menu.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
	private static boolean canShare = true;
	/**
	 * Decided once when the class loads, so it stays fixed for the life of the process.
	 */
	private static boolean canSetWallpaper = ! DeviceCapabilities.isWallpaperUnsupported();

	GalleryAdapter adapter;
	int styleId = -1;
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * Position remembered across the asynchronous permission request, because the result callback
	 * receives no position of its own.
	 */
	private int pendingPosition;
	/**
	 * Set to 2 before each request, which is the case onRequestPermissionsResult handles; any
	 * other code goes to the base class.
	 */
	int permissionRequestCode;
	private int lastPosition = -1;
    /**
     * Raised just before this screen writes a wallpaper and lowered after the confirmation toast
     * or on failure, so the receiver reacts only to changes this screen started.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects the grid layout and its spacing in onCreate; 0 or any other value selects a
	 * vertical list.
	 */
	private int layoutType = 1;

	/**
	 * Listens for the system wallpaper-changed broadcast; clearing the flag after the toast gives
	 * one toast per request, and changes made by other apps show nothing.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if(wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
		}
	}

	/**
	 * Binds one thumbnail per entry of the index-files array, while the full-size path comes from
	 * a second array in getPhotoPath; both are read with the same position, so the two arrays must
	 * list photos in the same order.
	 */
	public static final class GalleryAdapter extends RecyclerView.Adapter
	{

		int photoArrayId = R.array.Gallery203405_photo_index_files;

		private final LayoutInflater inflater;
		Resources resources;
		String[] photoPaths;
		private CaptionStore imageLoader = null;
		private int thumbnailSize;
        private PhotoClickListener clickListener;

		public GalleryAdapter(Context context, int size, PhotoClickListener listener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = CaptionStore.getInstance(context);
			resources = context.getResources();
			photoPaths = resources.getStringArray(photoArrayId);
			thumbnailSize = size;
            clickListener = listener;
		}

		@Override
		public final int getItemCount()
		{
			return photoPaths.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			ThumbnailHolder entryHolder = (ThumbnailHolder) holder;

			if(entryHolder != null)
			{
				if(entryHolder.thumbnail != null)
				{
					// Asset-relative path of the thumbnail; the tag records which file this
					// recycled view now waits for, so a view rebound to another position is not
					// confused with its earlier file.
					String filename = "Gallery203405" + File.separator + "gallery_978677_833090_203405" + File.separator + photoPaths[position];
					ThumbnailRequest request = new ThumbnailRequest(entryHolder.thumbnail, filename);
					entryHolder.thumbnail.setTag(filename);
					BitmapDrawable drawable = imageLoader.getBitmap(filename, request);
					// A drawable returned at once is shown directly and the tag cleared; otherwise
					// the view keeps the tag and the request object that holds it.
					if(drawable != null)
					{
						entryHolder.thumbnail.setImageDrawable(drawable);
						entryHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			// Every holder gets the same square size computed in onCreate, and the activity as
			// click listener.
			return new ThumbnailHolder(v, thumbnailSize, clickListener);
		}

		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			public ThumbnailHolder(View itemView, int thumbnailSize, PhotoClickListener listener)
			{
				super(itemView);
				clickListener = listener;
				itemView.setOnClickListener(this);
				// The context menu is attached only when at least one action exists, so a menu
				// with just a header is never shown.
				if(canSetWallpaper || canShare)
				{
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if(thumbnail != null)
				{
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v)
			{
				if(clickListener != null)
				{
					// The position is read at click time, not captured at bind time, so it follows
					// items as the adapter changes.
					int position = getAdapterPosition();
					clickListener.onPhotoClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				// The menu item id carries the adapter position and the group id picks the action
				// (1 wallpaper, 3 share); onContextItemSelected decodes both.
				if(canSetWallpaper)
                {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }

				if(canShare)
                {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
			}
		}
	}

	private static String uniqueFileUri(String directory, String name, String ext)
	{
		String fileName = name + ext;
		File test = new File(directory, fileName);
		int index = 0;
		while(test.exists())
		{
			index += 1;
			fileName = name + index + ext;
			test = new File(directory, fileName);
		}

		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Copies the asset in 8 KB chunks until read returns -1; failures are printed and rethrown so
	 * the caller can delete the target file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFd, File file) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;

		try
		{
			byte[] buf = new byte[8192];
			is = new BufferedInputStream(assetFd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			int len;
			while((len = is.read(buf)) != -1)
			{
				os.write(buf, 0, len);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Closing the buffered output flushes its last bytes, so an error here can mean an
			// incomplete file and is rethrown too.
			try
			{
				if(is != null)
				{
					is.close();
				}
				if(os != null)
				{
					os.close();
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Copies one full-size asset into a "davido songs" folder under the public Pictures directory
	 * under a name not yet taken, asks the media scanner to index it, and returns the file Uri.
	 */
	private Uri exportPhotoToStorage(int position, boolean isWallpaper)
	{
		String filename = getPhotoPath(position);
		Uri fileUri = null;
		if(filename != "")
		{
			Uri sourceUri = Uri.parse(filename);

			if(sourceUri != null)
			{
				String sourceFileName = sourceUri.getLastPathSegment();
				// The extension keeps its dot: "beach.png" gives ".png".
				String fileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
				String fileNameStart = sourceFileName;

				// Wallpaper copies are named "wallpaper" plus the source extension, so repeated
				// exports become wallpaper.jpg, wallpaper1.jpg; other exports keep the source file
				// name.
				if(isWallpaper)
				{
                    fileNameStart = "wallpaper";
                    if(sourceFileName != null && !"".equals(sourceFileName))
					{
						fileExtension = sourceFileName.substring(sourceFileName.lastIndexOf("."));
					}
					else
					{
						fileExtension = ".jpg";
					}
				}
				else if(sourceFileName == null || "".equals(sourceFileName))
				{
					fileNameStart = "image";
					fileExtension = ".jpg";
				}

				File targetDirectory;
				// getExternalStoragePublicDirectory exists from API 8; older devices get the same
				// Pictures path built by hand under the storage root.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					targetDirectory = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES) + File.separator + "davido songs");
				}
				else
				{
					targetDirectory = new File(Environment.getExternalStorageDirectory()
							+ File.separator + Environment.DIRECTORY_PICTURES + File.separator + "davido songs");
				}
				if(!targetDirectory.exists())
				{
					targetDirectory.mkdirs();
				}

				String targetDirPath = targetDirectory.getAbsolutePath();
				if(targetDirPath != null)
				{
					targetDirPath = uniqueFileUri(targetDirPath, fileNameStart, fileExtension);
				}

				fileUri = targetDirPath != null ? Uri.parse(targetDirPath) : null;
				File targetFile = fileUri != null ? new File(fileUri.getPath()) : null;

				if(targetFile != null)
				{
					try
					{
						// openFd needs the asset to be stored uncompressed in the package; any
						// IOException during the copy deletes the target file.
						copyAssetToFile(getResources().getAssets().openFd(filename), targetFile);
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
						// The broadcast only queues a scan, so the MediaStore row may not exist
						// yet when setAsWallpaper queries it; that method inserts a row itself
						// when the query finds none.
						sendBroadcast(mediaScanIntent);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						targetFile.delete();
					}
				}
			}
		}
		// Returns null when the photo has no path. If the copy fails, it still returns the target
		// Uri, but the partial file is deleted, so no file stands at it.
		return fileUri;
	}

	/**
	 * Returns the asset-relative path of the full-size photo at this position, or "" when the
	 * array entry is empty; callers check for "" before using it.
	 */
	private String getPhotoPath(int position)
	{
		String filename = "";
		String[] photoPaths = getResources().getStringArray(R.array.Gallery203405_photo_files);
		if(photoPaths[position] != "")
		{
			filename = "Gallery203405" + File.separator + "gallery_978677_833090_203405" + File.separator + photoPaths[position];
		}
		return filename;
	}

	private void setAsWallpaper(int position)
	{
		if(!canSetWallpaper)
        {
            return;
        }

		// Below API 9, unless WallpaperSetter prefers the chooser, the asset is streamed straight
		// into WallpaperManager and no file is copied to storage.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSetter.isChooserPreferred())
		{
			String path = getPhotoPath(position);
			if(path != "")
			{
				try
				{
					// Raised before setStream so the wallpaper-changed broadcast that follows
					// finds it set; an IOException lowers it and shows a failure toast.
					wallpaperPending = true;
					InputStream is = getResources().getAssets().open(path);
					WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
					try
					{
						wallpaperManager.setStream(is);
					}
					finally
					{
						is.close();
					}
					getActivityTitleForAnalytics();
				}
				catch(IOException e)
				{
	                wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

        if(canSetWallpaper)
        {
            String path = getPhotoPath(position);
            if (path != "")
            {
                // canSetWallpaper is true on this path, so the copy gets a "wallpaper" file name.
                Uri fileUri = exportPhotoToStorage(position, canSetWallpaper);

                File file = new File(fileUri.getPath());
                String realPath = file.getAbsolutePath();
                // Looks up the copied file in MediaStore by its absolute path; an existing row
                // gives a content Uri built from its _ID, otherwise a new row is inserted for the
                // file if it exists on disk.
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]
					{MediaStore.Images.Media._ID},
					MediaStore.Images.Media.DATA + "=? ",
					new String[]
					{realPath}, null);
                Uri uri = null;
                if (cursor != null && cursor.moveToFirst())
                {
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                }
                else if (file.exists())
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, realPath);
                    uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
                if (cursor != null)
                {
                    cursor.close();
                }

                if (uri != null)
                {
                    // ACTION_ATTACH_DATA on the content Uri lets the user pick an app to set the
                    // image with; the grant flags let that app open the Uri.
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(uri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try
                    {
                        startActivity(chooserIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
						// no chooser target: fall back to setting the wallpaper directly
						if(WallpaperSetter.isFallbackAvailable())
						{
							WallpaperSetter.showFallback(this);
						}
						else
						{
							// Same direct WallpaperManager write as the older-device branch, used
							// when no activity can handle the chooser and no WallpaperSetter
							// fallback exists.
							try
							{
								if(path != "")
								{
									try
									{
										wallpaperPending = true;
										InputStream is = getResources().getAssets().open(path);
										WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
										try
										{
											wallpaperManager.setStream(is);
										}
										finally
										{
											is.close();
										}
										getActivityTitleForAnalytics();
									}
									catch(IOException ioex)
									{
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							}
							catch(NullPointerException npex)
							{
							}
						}
                    }
                }
            }
        }
	}

    /**
     * Opens the detail screen for the tapped photo, passing its position as "index_position"; the
     * class is loaded by name, so if it cannot be found the tap does nothing.
     */
    @Override
	public final void onPhotoClick(int position)
	{
        try
		{
			Class<?> clazz = Class.forName("com.brivatec.songs.fatnahits.Gallery203405_Content");
			Intent intent = new Intent(this, clazz);
			// CLEAR_TOP brings an existing detail screen to the front and removes screens above
			// it, rather than stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.start(this, intent);
		}
		catch(ClassNotFoundException e)
		{
			// ignore
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery203405_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id is the adapter position set in onCreateContextMenu, and the group id selects the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if(position != RecyclerView.NO_POSITION)
		{
			switch(item.getGroupId())
			{
				case 1:
				{
					if(canSetWallpaper)
					{
						// Position and request code are saved before any permission prompt because
						// the answer arrives later in onRequestPermissionsResult.
						permissionRequestCode = 2;
						pendingPosition = position;
						if(ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)
								!= PackageManager.PERMISSION_GRANTED)
						{
							// permission is not granted

							// Should we show an explanation?
							if(ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								// Show an expanation to the user *asynchronously* -- don't block
								// this thread waiting for the user's response! After the user
								// sees the explanation, try again to request the permission.

								String message = getString(R.string.file_save_permission_request);
								// OK on the rationale dialog starts the system request; Cancel
								// does nothing, leaving pendingPosition unused.
								DialogInterface.OnClickListener onPermissionRequestClick = new DialogInterface.OnClickListener()
								{
									@Override
									public final void onClick(DialogInterface dialog, int which)
									{
										switch(which)
										{
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery203405.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														permissionRequestCode);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												break;
											default:
												break;
										}
									}
								};

								new AlertDialog.Builder(this)
										.setMessage(message)
										.setPositiveButton(android.R.string.ok, onPermissionRequestClick)
										.setNegativeButton(android.R.string.cancel, onPermissionRequestClick)
										.create()
										.show();
							}
							else
							{
								// No explanation needed, we can request the permission.
								ActivityCompat.requestPermissions(this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
							}
						}
						else
						{
							// permission was granted
							setAsWallpaper(pendingPosition);
						}
					}
					return true;
				}
				// This screen's menu never adds group 2; the item is consumed without action.
				case 2: // no action
				{
					return true;
				}
				case 3:
				{
					if(canShare)
					{
						// The share Uri points at the asset through the app's FileAssetProvider
						// authority, so nothing is copied to storage and no permission prompt is
						// needed; the type is always image/jpeg whatever the file's extension.
						Intent intent = canShare ? new Intent(Intent.ACTION_SEND) : null;
						intent.setType("image/jpeg");
						String filename = getPhotoPath(position);
						if(filename != "")
						{
							intent.putExtra(Intent.EXTRA_STREAM,
									Uri.parse("content://com.brivatec.songs.fatnahits.provider.FileAssetProvider/" + filename));
							intent = Intent.createChooser(intent, getString(R.string.share_using));
						}
						else
						{
							intent = null;
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
					return true;
				}
				default:
				{
					return super.onContextItemSelected(item);
				}
			}
		}
		return super.onContextItemSelected(item);
	}

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // Registered before anything else in setup and removed in onDestroy, so a wallpaper change
        // the user started can be confirmed while this screen exists.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

		if(styleId == -1)
		{
			styleId = ColorResolver.resolveToolbarTheme(this);
		}

		setToolbarTitle(R.string.Gallery203405_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		if(recyclerView != null)
		{
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			// Example: a 1000×1800 display gives min(333, 600) = 333 and 1000 / 333 = 3 columns;
			// since 3 < 3.003 the count rises to 4 and the size becomes 1000 / 4 = 250, so the
			// columns fill the width. On 1080×1920 the result is 3 columns of 360.
			thumbnailSize = Math.min(display.getWidth() / 3,
					display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if(columnCount < display.getWidth() / (double) thumbnailSize)
			{
				columnCount += 1;
			}
			thumbnailSize = display.getWidth() / columnCount;

			recyclerView.setHasFixedSize(true);
			switch(layoutType)
			{
				case 0:
				{
					layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1:
				{
					layoutManager = new GridLayoutManager(this, columnCount);
					break;
				}
				default:
				{
					layoutManager = new LinearLayoutManager(this);
					break;
				}
			}
			recyclerView.setLayoutManager(layoutManager);
			// The adapter receives the recalculated size, so every holder sizes its thumbnail to
			// one column width.
			adapter = new GalleryAdapter(this, thumbnailSize, this);

			if(layoutType == 1)
			{
				// Spacing is added only to the grid; the list layout gets none.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}

			recyclerView.setAdapter(adapter);
		}

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The ad container may be absent from the layout; AdLoader receives whatever findViewById
		// returned.
		AdLoader.loadAds(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Reloads ads into the same container when the base activity signals a delayed ad load.
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering the same receiver instance that onCreate registered keeps the activity
        // from leaking it after it is destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
										   int[] grantResults)
	{
		// Case 2 matches permissionRequestCode from the wallpaper menu; empty result arrays mean
		// the request was cancelled, and a denial simply does nothing.
		switch(requestCode)
		{
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if(grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setAsWallpaper(pendingPosition);
				}
				return;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		// Supplies this screen's layout through the base activity's no-argument hook.
		setContentView(R.layout.photo_index_main);
	}
}
