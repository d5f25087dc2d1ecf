/*
 * Runs under Robolectric. The tests check that LegalDialogs chooses its text by the JVM default
 * locale and shows it in an AlertDialog's message view, and that it shows no dialog when the text
 * cannot be loaded. The tests change the default locale themselves. restoreLocale puts the
 * starting locale back after each test, so later tests do not inherit the change.
 */
package app.dialogs2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LegalDialogsTest {

    /**
     * Captured when each test instance is created, before any test changes the default locale.
     */
    private final Locale initial = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(initial);
    }

    private static String shownText(Context context, Runnable show) {
        // show must create a dialog. If it does not, getLatestDialog returns null and the next
        // line fails with a NullPointerException. The context parameter is not used.
        show.run();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void showsEachLegalTextInTheDeviceLanguage() {
        // setup takes the activity through create, start and resume, so dialogs are shown from a
        // live activity context.
        Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        Locale.setDefault(Locale.ENGLISH);
        assertTrue(shownText(context, () -> LegalDialogs.showEula(context)).contains("licence agreement"));
        assertTrue(shownText(context, () -> LegalDialogs.showLegalNotice(context)).contains("legal notice"));
        assertTrue(shownText(context, () -> LegalDialogs.showPrivacyPolicy(context)).contains("privacy policy"));

        // The same three dialogs must now come up with their Spanish texts.
        Locale.setDefault(new Locale("es", "ES"));
        assertTrue(shownText(context, () -> LegalDialogs.showEula(context)).contains("Acuerdo de licencia"));
        // the plain-text assets are read as cp1252
        assertTrue(shownText(context, () -> LegalDialogs.showLegalNotice(context)).contains("La aplicación"));
        assertTrue(shownText(context, () -> LegalDialogs.showPrivacyPolicy(context)).contains("Política de privacidad"));
    }

    @Test
    public void languagesWhoseNameHoldsEsGetTheEnglishTexts() {
        Context context = Robolectric.buildActivity(android.app.Activity.class).setup().get();

        // "Indonesia" and "eesti" are the languages' own names
        for (String language : new String[] {"id", "et"}) {
            // Both languages' own names contain "es". The assertions therefore fail if Spanish is
            // chosen by matching the display name rather than the language code.
            Locale.setDefault(new Locale(language));
            assertTrue(shownText(context, () -> LegalDialogs.showEula(context)).contains("licence agreement"));
            assertTrue(shownText(context, () -> LegalDialogs.showPrivacyPolicy(context)).contains("privacy policy"));
        }
    }

    @Test
    public void showsNothingWhenTheAssetCannotBeRead() {
        Context app = RuntimeEnvironment.getApplication();
        // the framework's assets hold none of the app's texts
        Context noAssets = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        LegalDialogs.showEula(noAssets);
        LegalDialogs.showLegalNotice(noAssets);
        LegalDialogs.showPrivacyPolicy(noAssets);
        // A null context must also return quietly without showing a dialog.
        LegalDialogs.showEula(null);
        // Passes only if none of the four calls above created a dialog.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
