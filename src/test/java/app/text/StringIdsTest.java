package app.text;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.remote.StringResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringIdsTest {

    @Test
    public void hardCodedStringIdsResolveToTheirTexts() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Today", context.getString(StringIds.today));
        assertEquals("Yesterday", context.getString(StringIds.yesterday));
        assertEquals("at", context.getString(StringIds.prepositionAt));
        assertEquals("Your changes have been saved.", context.getString(StringResources.changesSaved));
    }
}
