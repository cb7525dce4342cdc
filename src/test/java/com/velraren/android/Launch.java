/*
 * Runs as a JUnit test. It picks the activity, binds services through Host, builds the activity to
 * its visible state and settles for three seconds of real time. It then walks the decor view
 * printing texts and draws the view into an ARGB bitmap saved as a PNG.
 */
package com.velraren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start under Robolectric, as the host starts it (not a test of the suite): launches the
 * MAIN/LAUNCHER activity of the manifest (or the one named by -Dactivity=ClassName), lets it settle,
 * prints the texts visible in its window and writes a screenshot to target/ClassName.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        // An empty value, the default, selects the manifest's launcher activity.
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            // Takes the first match. With no launcher activity declared the list is empty and this
            // call fails.
            name = found.get(0).activityInfo.name;
            intent = main.setClassName(RuntimeEnvironment.getApplication(), name);
        }
        else {
            // A name without a dot gets the app's package, so
            // -Dactivity=Audioplayer_1589992202_35d1d2c10b becomes
            // com.velraren.android.Audioplayer_1589992202_35d1d2c10b.
            if (!name.contains("."))
                name = "com.velraren.android." + name;
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(name);
        // Called before the activity is built, so the activity's bindService reaches AudioService.
        Host.bindServices();
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        Host.settle(3000);
        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:");
        printTexts(decor);
        // Sized from the decor's laid-out size. Native graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Written to the directory named by the buildDir property, target by default, under the
        // class's simple name.
        File png = new File(System.getProperty("buildDir", "target"), name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality value is ignored for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown())
            return;
        // Empty TextViews print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
