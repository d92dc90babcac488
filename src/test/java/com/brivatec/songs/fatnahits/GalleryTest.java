/*
 * Robolectric tests that drive the photo grid (Gallery203405) and the pager viewer
 * (Gallery203405_Content) through real screen actions: clicks, swipes, options menu items and
 * context menu picks. Each test builds an activity, waits on the main looper with pumpUntil or
 * settle, and then checks views, started intents, content resolver reads, media store rows, the
 * wallpaper and toasts. setUp creates a Host before any activity starts, so shared storage is
 * mounted and the media store wrapper is in place. The small helpers locate the grid, its cells
 * and thumbnails, and unwrap chooser intents. The last two tests exercise AspectRatioImageView
 * measurement and CaptionStore's decode delivery directly.
 */
package com.brivatec.songs.fatnahits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The photo gallery and viewer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

  /**
   * Asset folder prefix that holds the gallery photos; tests compare bytes the app serves or sets
   * against photo_1.jpg here and request photo_2_thumb.jpg from it.
   */
  private static final String DIR = "Gallery203405/gallery_978677_833090_203405/";
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // Only the constructor's effects matter: it mounts shared storage, puts HostMediaStore in
    // front of Robolectric's media store and binds the audio services, and these stay in effect
    // for the test.
    new Host();
  }

  /**
   * Checks the condition and, while it is false, runs every task queued on the main looper and
   * sleeps 10 ms so background work can post back; the assertion fails on the 501st check, after
   * at least 5 seconds of sleeping.
   */
  private static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; !condition.getAsBoolean(); i++) {
      assertTrue("timed out", i < 500);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  private static Activity openGallery() throws InterruptedException {
    // setup() takes the activity through create, start and resume, but the grid fills
    // asynchronously, so the wait for three children is what makes cell() and thumbnail() usable
    // at positions 0 to 2.
    Activity gallery = Robolectric.buildActivity(Gallery203405.class).setup().get();
    pumpUntil(() -> grid(gallery).getChildCount() == 3);
    return gallery;
  }

  private static GridView grid(Activity gallery) {
    // The grid is the first child of the R.id.recycler group, not that view itself.
    return (GridView) ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(0);
  }

  /** The cell's own view; the row frame around it carries the spacing. */
  private static View cell(Activity gallery, int position) {
    // getChildAt counts laid-out children, so this matches the adapter position only while item 0
    // is the first one shown, as with the three photos here.
    return ((ViewGroup) grid(gallery).getChildAt(position)).getChildAt(0);
  }

  private static ImageView thumbnail(Activity gallery, int position) {
    return (ImageView) cell(gallery, position).findViewById(R.id.thumbnail);
  }

  /** Long press on view, then picks the context menu item of that group. */
  private static void pickContext(Activity activity, View view, int group) {
    // createContextMenu fills the menu as a long press would, through the onCreateContextMenu
    // callbacks of the view and its parents.
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    view.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        // FEATURE_CONTEXT_MENU makes Activity route the item to onContextItemSelected; only the
        // first item in the group is picked.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
        return;
      }
    }
    throw new AssertionError("no group " + group);
  }

  private static void settle() {
    // Moves the main looper's clock on by a second, running delayed tasks such as page scrolls and
    // caption fades that idle() alone leaves pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  private static Intent chosen(Activity activity) {
    // Share and set-as start a chooser whose EXTRA_INTENT holds the real intent;
    // getNextStartedActivity also takes it off the queue, so consecutive calls see consecutive
    // starts.
    return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
  }

  private static String text(View page, int id) {
    return ((TextView) page.findViewById(id)).getText().toString();
  }

  @Test
  public void gridShowsThumbnailsDecodedFromAssets() throws Exception {
    Activity gallery = openGallery();
    // 320x470 display: a third of 320 is 106, 320 / 106 rounds up to 4 columns of 80 px.
    pumpUntil(() -> thumbnail(gallery, 2).getDrawable() != null);
    assertEquals(4, grid(gallery).getNumColumns());
    // The bitmap keeps its 160 px width; only the view is sized to the 80 px column.
    assertEquals(160, ((BitmapDrawable) thumbnail(gallery, 1).getDrawable()).getBitmap().getWidth());
    assertEquals(80, thumbnail(gallery, 1).getWidth());
    // 4 dp of spacing at density 1: 2 px on each side of a cell.
    assertEquals(2, grid(gallery).getChildAt(1).getPaddingLeft());
  }

  @Test
  public void tapOpensViewerOnThatPhotoAndSwipingMovesOn() throws Exception {
    Activity gallery = openGallery();
    cell(gallery, 1).performClick();
    // The started intent is fed unchanged into the viewer, so the position it carries picks the
    // first page shown.
    Intent open = shadowOf(gallery).getNextStartedActivity();
    Gallery203405_Content viewer = Robolectric.buildActivity(Gallery203405_Content.class, open).setup().get();
    assertEquals(1, viewer.pager.getCurrentItem());
    // The pager holds one child per photo in position order, so child 1 is the tapped photo's
    // page.
    View page = viewer.pager.getChildAt(1);
    assertEquals("Green square", text(page, R.id.title));
    assertEquals("The second photo.", text(page, R.id.caption));
    // Title and caption are set at once, but the photo decodes off the main thread, hence the
    // wait.
    pumpUntil(() -> ((ImageView) page.findViewById(R.id.photo)).getDrawable() != null);

    // A drag at y 200 from x 300 to 20: seven moves 40 px apart and 10 ms apart, then release, a
    // 280 px leftward stroke over 80 ms that the pager takes as a turn to the next page.
    long t = SystemClock.uptimeMillis();
    viewer.pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
    for (int x = 260; x >= 20; x -= 40) {
      viewer.pager.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 200, 0));
    }
    viewer.pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20, 200, 0));
    // The page scroll has to finish before the current item is read.
    settle();
    assertEquals(2, viewer.pager.getCurrentItem());
    // Reading the third page's title checks that the swipe landed on the right photo's data, not
    // only on index 2.
    PhotoViewerFragment third = (PhotoViewerFragment) viewer.pagerAdapter.instantiateItem(viewer.pager, 2);
    assertEquals("Blue triangle", text(third.getView(), R.id.title));
  }

  @Test
  public void captionsMenuHidesCaptionsOnEveryPageAcrossRecreation() {
    // Starting on index_position 1 puts the middle page on screen, so pages exist on both sides
    // and all three are checked.
    ActivityController<Gallery203405_Content> controller = Robolectric.buildActivity(
        Gallery203405_Content.class, new Intent(app, Gallery203405_Content.class).putExtra("index_position", 1)).setup();
    // One toggle must hide captions on every page, not only the visible one.
    shadowOf(controller.get()).clickMenuItem(R.id.captions);
    settle();
    assertCaptions(controller.get(), View.GONE);
    // recreate builds a new activity from saved state, so the hidden setting must survive in that
    // state; controller.get() then returns the new instance.
    controller.recreate();
    assertCaptions(controller.get(), View.GONE);
    shadowOf(controller.get()).clickMenuItem(R.id.captions);
    settle();
    assertCaptions(controller.get(), View.VISIBLE);
  }

  /**
   * Requires exactly three pager children; each captions view must have the given visibility and
   * an alpha of exactly 1, so any fade has ended with the view fully opaque.
   */
  private static void assertCaptions(Gallery203405_Content viewer, int visibility) {
    assertEquals(3, viewer.pager.getChildCount());
    for (int i = 0; i < 3; i++) {
      View captions = viewer.pager.getChildAt(i).findViewById(R.id.captions);
      assertEquals(visibility, captions.getVisibility());
      assertEquals(1f, captions.getAlpha(), 0f);
    }
  }

  @Test
  public void shareHandsOnAContentUriThatServesTheAssetBytes() throws Exception {
    // With no index extra the viewer starts on the first photo, whose asset is photo_1.jpg.
    Gallery203405_Content viewer = Robolectric.buildActivity(Gallery203405_Content.class).setup().get();
    shadowOf(viewer).clickMenuItem(R.id.share);
    // The chooser's inner intent carries a content Uri; reading it through the resolver must give
    // the asset's bytes unchanged, with type image/jpeg.
    Uri stream = chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream served = app.getContentResolver().openInputStream(stream);
        InputStream asset = app.getAssets().open(DIR + "photo_1.jpg")) {
      assertTrue(java.util.Arrays.equals(asset.readAllBytes(), served.readAllBytes()));
    }
    assertEquals("image/jpeg", app.getContentResolver().getType(stream));

    // Context group 3 on the first page shares as well and must give the same Uri.
    pickContext(viewer, viewer.pager.getChildAt(0), 3);
    assertEquals(stream, chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM));

    Activity gallery = openGallery();
    // Group 3 on grid cell 2 shares the third photo; its Uri differs from the first only by
    // photo_3 in place of photo_1.
    pickContext(gallery, cell(gallery, 2), 3);
    assertEquals(Uri.parse(stream.toString().replace("photo_1", "photo_3")),
        chosen(gallery).getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void wallpaperAsksForStorageThenExportsAndOffersSetAs() throws Exception {
    // The export target, a file under the public Pictures folder.
    File exported = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "davido songs/wallpaper.jpg");
    // With storage writes denied, context group 1 on cell 2 must ask for the permission and write
    // nothing yet.
    shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    Activity gallery = openGallery();
    pickContext(gallery, cell(gallery, 2), 1);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(exported.exists());

    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // The result is delivered by hand with request code 2; a grant value of 0 is
    // PERMISSION_GRANTED, and it resumes the pending export.
    gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
    // After export the set-as intent, ACTION_ATTACH_DATA, goes out inside a chooser.
    Intent setAs = chosen(gallery);
    assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
    assertEquals(7700, exported.length());
    Uri row;
    // The row is found by its _data path, which the media store keeps only because HostMediaStore
    // writes it back after insert; the set-as intent must point at that row.
    try (Cursor found = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
        new String[] {exported.getPath()}, null)) {
      assertTrue(found.moveToFirst());
      row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, found.getLong(0));
    }
    assertEquals(row, setAs.getData());
  }

  @Test
  public void withoutSetAsTakerSetsWallpaperDirectlyAndToastsOnceItChanges() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // checkActivities(true) makes startActivity throw when nothing resolves the intent, so with no
    // set-as handler the viewer sets the wallpaper itself.
    shadowOf(app).checkActivities(true);
    Gallery203405_Content viewer = Robolectric.buildActivity(Gallery203405_Content.class).setup().get();
    pickContext(viewer, viewer.pager.getChildAt(0), 1);
    // HostWallpaperManager broadcasts ACTION_WALLPAPER_CHANGED after storing the stream; idling
    // delivers it, and exactly one success toast must follow.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, ShadowToast.shownToastCount());
    assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    // HostWallpaperManager keeps the wallpaper as a temp file that getWallpaperFile opens
    // read-only; its bytes must match the first photo's asset.
    try (InputStream set = new ParcelFileDescriptor.AutoCloseInputStream(
             WallpaperManager.getInstance(app).getWallpaperFile(WallpaperManager.FLAG_SYSTEM));
         InputStream asset = app.getAssets().open(DIR + "photo_1.jpg")) {
      assertArrayEquals(asset.readAllBytes(), set.readAllBytes());
    }
  }

  /**
   * The drawable is 2:1 and padding adds 10 to each axis; with only width constrained, 300 leaves
   * 290 of content, which needs 145 of height, plus 10 gives 155.
   */
  @Test
  public void aspectRatioImageViewFitsTheConstrainedSides() {
    // 200x100 drawable; padding 5 all round.
    assertEquals("300x155", measure("width", null, 300, 500));
    // Height 200 leaves 190 of content height, 380 wide at 2:1, plus 10 gives 390.
    assertEquals("390x200", measure("height", null, 500, 200));
    // Both sides constrained: 390 of content width would need 195 high, but only 100 fits, so
    // height rules: 100 high, 200 wide, 210x110 with padding.
    assertEquals("210x110", measure("width|height", null, 400, 110));
    // Anchor 400 wide with width ratio 0.5 caps the content at 200 - 10 = 190.
    assertEquals("200x105", measure("width|height", "0.5", 400, 400, R.id.pager));
    // No ancestor up to the window carries the anchor id, so nothing caps the content.
    assertEquals("400x205", measure("width|height", "0.5", 400, 400, R.id.photo));
  }

  private String measure(String constrain, String widthRatio, int width, int height) {
    // Anchor id R.id.pager matches the ratioAnchor the attributes name.
    return measure(constrain, widthRatio, width, height, R.id.pager);
  }

  /**
   * ratioAnchor always names R.id.pager, so anchorId alone decides whether the anchor is found
   * among the view's ancestors.
   */
  private String measure(String constrain, String widthRatio, int width, int height, int anchorId) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.constrain, constrain);
    if (widthRatio != null) {
      attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioAnchor, "@id/pager");
    }
    AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    view.setPadding(5, 5, 5, 5);
    FrameLayout anchor = new FrameLayout(app);
    anchor.setId(anchorId);
    anchor.addView(view);
    // The frame becomes a fresh activity's 400x400 content, giving the view a parent chain up to
    // the window; the ratio takes the anchor's width, 0.5 of 400 being 200.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(anchor, new ViewGroup.LayoutParams(400, 400));
    // Both specs are EXACTLY, yet the measured size differs from them, so the view's onMeasure
    // sets its own size.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  @Test
  public void decodedPhotoFillsOnlyAViewStillShowingItAndIsCachedAfter() throws Exception {
    CaptionStore store = CaptionStore.getInstance(app);
    ImageView recycled = new ImageView(app);
    ImageView kept = new ImageView(app);
    String path = DIR + "photo_2_thumb.jpg";
    // The store's decodes are held back until both requests are in, so neither finds it cached.
    List<Runnable> decodes = new ArrayList<>();
    // decoder is a private Executor field; replacing it with a list's add queues each decode
    // instead of running it.
    Field decoder = CaptionStore.class.getDeclaredField("decoder");
    decoder.setAccessible(true);
    decoder.set(store, (Executor) decodes::add);
    // The tag is what decides, when a decode finishes, whether a view still wants that bitmap.
    recycled.setTag(path);
    kept.setTag(path);
    assertNull(store.getBitmap(path, new ThumbnailRequest(recycled, path)));
    assertNull(store.getBitmap(path, new ThumbnailRequest(kept, path)));
    // Retagging acts as a grid cell reused for another photo before its decode finishes.
    recycled.setTag(DIR + "photo_3_thumb.jpg");
    // The decodes run on the test thread; results reach the views through the main looper, hence
    // the pump.
    decodes.forEach(Runnable::run);
    pumpUntil(() -> kept.getDrawable() != null);
    assertNull(recycled.getDrawable());
    // A later lookup with no request returns the cached result that the kept view shows.
    assertEquals(kept.getDrawable(), store.getBitmap(path, null));
  }
}
