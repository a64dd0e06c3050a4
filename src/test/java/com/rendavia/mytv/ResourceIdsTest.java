/*
 * Walks every nested class of R by reflection and, for each int field outside R.styleable, checks
 * that the app's resources resolve that number to the same type and entry name. Numbers the
 * resources lack throw NotFoundException and are skipped, so the final count of 26 pins how many R
 * entries are actually packaged.
 */
package com.rendavia.mytv;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /** Each packaged resource sits at the number that R.java gives its name. */
    @Test
    public void packagedResourcesKeepRJavaNumbers() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int packaged = 0;
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // R.styleable's int fields are attribute indices, not resource ids, so they would
                // not resolve.
                if (field.getType() != int.class || type == R.styleable.class) {
                    continue;
                }
                try {
                    assertEquals(type.getSimpleName() + "/" + field.getName(),
                            resources.getResourceTypeName(field.getInt(null)) + "/" + resources.getResourceEntryName(field.getInt(null)));
                    packaged++;
                } catch (Resources.NotFoundException notPackaged) {
                    // R.java names more than the code uses
                }
            }
        }
        assertEquals(26, packaged);
    }
}
