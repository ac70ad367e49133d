/*
 * Inflates the app's layouts and formats one of its strings under a plain Application, so only the
 * resources are used and the app's own class is never created. Each check confirms that an id
 * exists in its layout and has the expected widget type.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's resources and the first commit's R.java agree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    /**
     * A null root gives the inflated tree no parent; the returned view is the layout's root.
     */
    private View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void splashLayoutHoldsTheViewsTheCodeLooksUp() {
        View root = inflate(R.layout.activity_splash_screen);
        assertTrue(root.findViewById(R.id.splashscreen) instanceof RelativeLayout);
        // LayoutParams of this type show that the logo's parent is a RelativeLayout.
        assertTrue(root.findViewById(R.id.splash_logo).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertTrue(root.findViewById(R.id.splash_logo_container) instanceof RelativeLayout);
        assertTrue(root.findViewById(R.id.splashscreenBackground) instanceof ImageView);
        assertTrue(root.findViewById(R.id.app_name) instanceof TextView);
        assertTrue(root.findViewById(R.id.loadingSpinner) instanceof ProgressBar);
        assertTrue(root.findViewById(R.id.info2) instanceof TextView);
    }

    @Test
    public void dialogLayoutAndStringsResolveByTheirPinnedIds() {
        View root = inflate(R.layout.dialog_toast);
        assertTrue(root.findViewById(R.id.positiveButton) instanceof Button);
        assertTrue(root.findViewById(R.id.toast_title) instanceof TextView);
        Application app = RuntimeEnvironment.getApplication();
        // The argument is filled into the update warning, and the whole formatted German text is
        // compared.
        assertEquals("Das Update ist 5 MB groß. Jetzt herunterladen?", app.getString(R.string.update_warning, "5 MB"));
    }
}
