/*
 * Robolectric tests that measure AspectRatioImageView under different flags and measure specs,
 * read the span count ColumnGridLayoutManager settles on after a layout pass, check that
 * DetachingRecyclerView drops its adapter once removed, and read bundled assets back through
 * FileAssetProvider. The measure helper always sets a fresh 200x100 drawable before measuring, so
 * every expected size follows a 2:1 ratio. spanCounts reads the count twice, once on each side of
 * an idle of the main looper, so each check sees the value before and after layout.
 */
package com.velraren.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The custom views and the asset provider: AspectRatioImageView, ColumnGridLayoutManager,
 * DetachingRecyclerView and FileAssetProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Measures the view with a 200x100 drawable and returns "width x height". */
    private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(200);
        d.setIntrinsicHeight(100);
        view.setImageDrawable(d);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    /**
     * Builds the view from an attribute set in code. flags is always set, and any further attrs
     * must hold at least three values, used in order as heightRatio, parentViewId and widthRatio.
     */
    private static AspectRatioImageView inflate(String flags, String... attrs) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSetBuilder set = Robolectric.buildAttributeSet().addAttribute(R.attr.flags, flags);
        if (attrs.length > 0)
            set.addAttribute(R.attr.heightRatio, attrs[0]).addAttribute(R.attr.parentViewId, attrs[1]).addAttribute(R.attr.widthRatio, attrs[2]);
        return new AspectRatioImageView(activity, set.build());
    }

    @Test
    public void aspectRatioImageViewKeepsTheDrawableRatio() {
        int w400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST);
        int h300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);
        ViewGroup page = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.photo_viewer_fragment, null);
        // With AT_MOST bounds of 400x300 the view takes the full 400 width and derives a height of
        // 400 / 2 = 200, which stays under 300.
        assertEquals("400x200", measure((AspectRatioImageView) page.findViewById(R.id.photo), w400, h300));

        int exact400 = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        int exact300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        // Flag 1: the exact width 400 gives a height of 400 / 2 = 200, and the exact height of 300
        // is not used.
        assertEquals("height from width", "400x200", measure(inflate("1"), exact400, exact300));
        // Flag 2: the exact height 300 gives a width of 300 * 2 = 600, which the test expects even
        // though the width spec is exactly 400.
        assertEquals("width from height", "600x300", measure(inflate("2"), exact400, exact300));

        // An ancestor 1000 wide with width ratio 0.5 and padding 20 bounds the width to 480.
        AspectRatioImageView view = inflate("3", "1", "@id/pager", "0.5");
        view.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(view.getContext());
        // The id matches the parentViewId attribute, so the view can find this frame among its
        // ancestors. The frame is made its parent before measure is called.
        parent.setId(R.id.pager);
        parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        parent.addView(view);
        int exact1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        // A content width of 480 gives a content height of 480 / 2 = 240, and adding 20 of padding
        // on each axis gives 500x260.
        assertEquals("500x260", measure(view, exact1000, exact1000));
    }

    /** Span counts of a grid of 3 in a view of the given width: before layout, then once laid out. */
    private static String spanCounts(Activity activity, int width) {
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(grid);
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 500));
        // Read before the looper runs, so no layout has happened yet.
        int before = grid.getSpanCount();
        // Idling the main looper runs the layout pass queued by setContentView, and the second
        // read sees whatever the manager recounted during that pass.
        shadowOf(Looper.getMainLooper()).idle();
        return before + "," + grid.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
    public void columnGridRecountsOnceLaidOutInPortrait() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // 360dp at xxhdpi, which is 3 px per dp, gives 1080 px.
        assertEquals(1080, ScreenUtils.getScreenWidth(activity));
        assertEquals("3,3", spanCounts(activity, 1000));
        // Columns of 1080 / 3 = 360 fit 6 times into 2160.
        assertEquals("3,6", spanCounts(activity, 2160));
    }

    @Test
    @Config(qualifiers = "land")
    public void columnGridKeepsItsCountInLandscape() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // In portrait, twice the screen width would fit 6 columns, but in landscape the count is
        // expected to stay 3 after layout.
        assertEquals("3,3", spanCounts(activity, 2 * ScreenUtils.getScreenWidth(activity)));
    }

    @Test
    public void audioPlayerListDropsItsAdapterWhenDetached() throws Exception {
        Host.bindServices();
        Activity activity = Robolectric.buildActivity(Audioplayer_1589992202_35d1d2c10b.class).setup().get();
        Host.settle(1000);
        DetachingRecyclerView list = (DetachingRecyclerView) activity.findViewById(R.id.recycler);
        // While attached, the list holds an adapter. Removing it from its parent detaches it, and
        // the next assertion expects the adapter to be gone.
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }

    /**
     * Reads the whole stream into a byte array and then closes it. The loop ends when read returns
     * -1 at the end of the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    @Test
    public void fileAssetProviderServesBundledAssets() throws Exception {
        // The same relative path names the asset in AssetManager and follows the provider's
        // authority in the content URI.
        String path = "Photogallery_1590025038_0f27db4385/gallery_1/photo_2.png";
        Uri uri = Uri.parse("content://com.velraren.android.assets/" + path);
        // The reference bytes come straight from AssetManager, and every provider result is
        // compared with them.
        byte[] bundled = read(RuntimeEnvironment.getApplication().getAssets().open(path));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The row must give the last path segment as the display name and the bundled byte count
        // as the size. try-with-resources closes the cursor.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("photo_2.png", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bundled.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(bundled, read(resolver.openInputStream(uri)));
        // The typed descriptor opened with the wildcard type must give the same bytes as the plain
        // stream.
        assertArrayEquals(bundled, read(resolver.openTypedAssetFileDescriptor(uri, "*/*", null).createInputStream()));

        Uri missing = Uri.parse("content://com.velraren.android.assets/none.png");
        try {
            // A missing asset must raise FileNotFoundException with a message that names the full
            // URI.
            resolver.openInputStream(missing);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals("Unable to open file: " + missing, e.getMessage());
        }
    }
}
