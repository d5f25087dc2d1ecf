/*
 * Shows one of three informational alert dialogs (end-user licence, legal notice, privacy policy)
 * built from app assets, each through an independent static method with no shared state. Every
 * method returns at once on a null context, picks the Spanish or English asset from the default
 * locale, reads it line by line into one string, parses that string as HTML and shows it in an
 * alert titled with the app name and carrying a single OK button. After showing, the window width
 * is forced to a dimension resource. Any exception is printed and swallowed, so callers never see
 * a failure.
 */
package app.dialogs2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.Html;

import com.elralor.asuite.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Only static methods live here, so callers use it without an instance; being abstract, it can't
 * be instantiated directly.
 */
public abstract class LegalDialogs {

    public LegalDialogs() {
    }

    /**
     * Reads the licence asset as UTF-8, while the other two methods decode their assets as cp1252.
     */
    public static void showEula(Context context) {

        if (context == null) {
            return;
        }

        try {

            InputStream istr;
            InputStreamReader rdr;

            // The language test compares the locale's language code with "es". Any other
            // language falls back to the English asset.
            AssetManager assetManager = context.getAssets();

            // uses the UTF8 html file
            if ("es".equals(Locale.getDefault().getLanguage())) {
                istr = assetManager.open("ASuite_eula_es_utf8.html");
            }
            else {
                istr = assetManager.open("ASuite_eula_en_utf8.html");
            }

            rdr = new InputStreamReader(istr, StandardCharsets.UTF_8);

            BufferedReader bufReader = new BufferedReader(rdr);

            StringBuilder builder = new StringBuilder();

            String line;

            // Non-empty lines are appended with no separator, and each empty line becomes the
            // system line separator. Lines "Hello", "world", "", "Bye" join to "Helloworld", a
            // separator, then "Bye"; once parsed as HTML the separator counts as whitespace, so
            // visible breaks have to come from markup.
            while ((line = bufReader.readLine()) != null) {
                if(line.equals("")) {
                    builder.append(System.getProperty("line.separator"));
                }
                else {
                    builder.append(line);
                }
            }

            // The text is already fully buffered in the builder, so the asset stream can be closed
            // before the dialog is built.
            istr.close();

            String text = builder.toString();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.app_name);

            // The two-argument fromHtml only exists from API 24 (N); older devices fall back to
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialogBuilder.setMessage( Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) );
            }
            else {
                alertDialogBuilder.setMessage( Html.fromHtml(text) );
            }

            // The listener is empty because an AlertDialog button dismisses the dialog by itself.
            alertDialogBuilder.setPositiveButton(
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // does nothing
                        }
                    }
            );

            Dialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            // Resizing is done after show(), once the window exists; the current height is read
            // back and passed unchanged, so only the width is set, in pixels from the
            // asuite_about_width dimension.
            int width = context.getResources().getDimensionPixelSize(R.dimen.asuite_about_width);
            int height = alertDialog.getWindow().getAttributes().height;

            alertDialog.getWindow().setLayout(width, height);

        }
        catch (Exception ex) {
            // An exception before show(), such as a missing asset, means no dialog appears; one
            // after it leaves the dialog shown at its default width.
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as showEula but with the legal-notice text asset, which is decoded as cp1252 and
     * still parsed as HTML, so any tags in it are interpreted.
     */
    public static void showLegalNotice(Context context) {

        if(context == null) {
            return;
        }

        try {

            InputStream istr;
            InputStreamReader rdr;

            AssetManager assetManager = context.getAssets();

            if ("es".equals(Locale.getDefault().getLanguage())) {
                istr = assetManager.open("ASuite_legal_notice_es.txt");
            }
            else {
                istr = assetManager.open("ASuite_legal_notice_en.txt");
            }

            rdr = new InputStreamReader(istr, "cp1252");

            BufferedReader bufReader = new BufferedReader(rdr);

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufReader.readLine()) != null) {
                if (line.equals("")) {
                    builder.append(System.getProperty("line.separator"));
                } else {
                    builder.append(line);
                }
            }

            istr.close();

            String text = builder.toString();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.app_name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialogBuilder.setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                alertDialogBuilder.setMessage(Html.fromHtml(text));
            }

            alertDialogBuilder.setPositiveButton(
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }
            );

            Dialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            int width = context.getResources().getDimensionPixelSize(R.dimen.asuite_about_width);
            int height = alertDialog.getWindow().getAttributes().height;

            alertDialog.getWindow().setLayout(width, height);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as showLegalNotice, reading the privacy-policy text asset as cp1252.
     */
    public static void showPrivacyPolicy(Context context) {

        if(context == null) {
            return;
        }

        try {

            InputStream istr;
            InputStreamReader rdr;

            AssetManager assetManager = context.getAssets();

            if ("es".equals(Locale.getDefault().getLanguage())) {
                istr = assetManager.open("ASuite_privacy_policy_es.txt");
            }
            else {
                istr = assetManager.open("ASuite_privacy_policy_en.txt");
            }

            rdr = new InputStreamReader(istr, "cp1252");

            BufferedReader bufReader = new BufferedReader(rdr);

            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = bufReader.readLine()) != null) {
                if (line.equals("")) {
                    builder.append(System.getProperty("line.separator"));
                } else {
                    builder.append(line);
                }
            }

            istr.close();

            String text = builder.toString();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.app_name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                alertDialogBuilder.setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                alertDialogBuilder.setMessage(Html.fromHtml(text));
            }

            alertDialogBuilder.setPositiveButton(
                    R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    }
            );

            Dialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();

            int width = context.getResources().getDimensionPixelSize(R.dimen.asuite_about_width);
            int height = alertDialog.getWindow().getAttributes().height;

            alertDialog.getWindow().setLayout(width, height);

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
