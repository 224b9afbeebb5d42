package com.bravovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first commit's R classes are compiled as they are: each resource they name that exists
 *  must sit at the id written there, and the ones the code uses must exist. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test public void namedResourcesKeepTheirIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int found = 0;
        for (Class<?> type : new Class<?>[] {R.color.class, R.drawable.class, R.id.class, R.layout.class,
                R.mipmap.class, R.raw.class, R.string.class, R.style.class, R.xml.class,
                androidx.coordinatorlayout.R.id.class, androidx.coordinatorlayout.R.style.class}) {
            for (Field f : type.getDeclaredFields()) {
                // Styles are named with dots where R has underscores.
                String name = type.getSimpleName().equals("style") ? f.getName().replace('_', '.') : f.getName();
                int id = res.getIdentifier(name, type.getSimpleName(), "com.bravovan.app");
                if (id == 0) continue;
                assertEquals(type.getName() + "." + f.getName(), f.getInt(null), id);
                found++;
            }
        }
        for (int used : new int[] {R.layout.ew_widget, R.id.ew_card, R.id.ew_hit, R.id.ew_hitbox,
                R.color.ew_splash_bg, R.raw.ew_india_map, R.style.AppTheme_NoActionBar}) {
            assertTrue(res.getResourceName(used).startsWith("com.bravovan.app:"));
        }
        assertEquals(39, found);
    }
}
