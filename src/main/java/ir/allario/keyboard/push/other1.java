/*
 * Turns a push payload held in static fields of Second (type, url, title, matn, url_ax,
 * toast_text) into an action. onCreate first maps the type string to a numeric state, then a
 * second switch either hands url to an outside app and finishes, or, for "dialog", fills this
 * activity's layout with text and an image. Each hand-off branch catches ActivityNotFoundException
 * and opens a fixed fallback web page instead. The telegram branch uses isPackageInstalled to pick
 * a client app. DownloadImageFromInternet fetches the image off the main thread and sets it when
 * done.
 */
package ir.allario.keyboard.push;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.allario.keyboard.R;

import java.io.InputStream;

public class other1 extends AppCompatActivity {

    /**
     * Assigned only in the "dialog" branch, so these stay null for every other type.
     */
    Button download;
    TextView matn, title;

    PackageManager packageManager;
    /**
     * Client packages probed in the telegram branch; because every installed match overwrites the
     * target, the entry latest in this array wins when several are installed.
     */
    String[] telegramsPackageName = {
            "org.telegram.messenger",
            "ir.persianfox.messenger",
            "ir.felegram",
            "ir.teletalk.app",
            "org.telegram.igram",
            "ir.rrgc.telegram",
            "com.avina.tg",
            "com.newtele.persianimogram",
            "org.saeidgh.messenger",
            "org.gelas.messenger",
            "com.ongram",
            "org.telegram.plus",
            "org.ir.talaeii",
            "com.telegram.hame.mohamad",
            "com.anogram.telegram",
            "com.Mobograff.app",
            "org.vidogram.messenger",
            "com.mehrdad.blacktelegram",
            "com.hanista.mobogram",
            "com.hanista.mobogram.two",
            "com.hanista.mobogram.three"

    };

    /**
     * With back disabled, the finish() calls in the branches below are the only way this class
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
        // Back button does nothing on this screen.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other1);
        // A null type makes the String switch throw NullPointerException; an unknown type gives
        // -1, which matches no case below, so the layout stays shown unfilled and nothing
        // finishes.
        int state;
        switch (Second.type) {
            case "bazaar":
                state = 3;
                break;
            case "dialog":
                state = 1;
                break;
            case "instagram":
                state = 2;
                break;
            case "web":
                state = 4;
                break;
            case "telegram":
                state = 0;
                break;
            default:
                state = -1;
        }

        switch (state) {
            case 3: // Bazaar
                // If no app can handle url, the store's home page opens instead; both paths finish
                // so the activity closes right after the hand-off.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Second.url)));
                    finish();
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://cafebazaar.ir/")));
                    finish();
                }
                break;
            case 1: // Dialog
                try {
                    // These lookups work only because setContentView ran first; before it they
                    // would return null.
                    matn = findViewById(R.id.matn);
                    download = findViewById(R.id.download);
                    title = findViewById(R.id.title);
                    download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Parsed at click time, so the link is whatever Second.url holds when
                            // the button is pressed.
                            Uri webaddress = Uri.parse(Second.url);
                            Intent gotoWeb = new Intent(Intent.ACTION_VIEW, webaddress);
                            try {
                                startActivity(gotoWeb);
                            } catch (ActivityNotFoundException anf) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telegram.org")));
                            }
                            // Reached after the first or the fallback launch; if the fallback also
                            // throws, finish is skipped.
                            finish();
                        }
                    });
                    // The download runs in the background and the ImageView fills later, so the
                    // text can appear before the image.
                    new DownloadImageFromInternet(findViewById(R.id.img_tabligh)).execute(Second.url_ax);
                    final Dialog dialog = new Dialog(this);
                    title.setText(Second.title);
                    matn.setText(Second.matn);

                    dialog.setContentView(R.layout.activity_other1);
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telegram.org")));
                    finish();
                }
                break;
            case 2: // Instagram
                try {
                    // setPackage limits resolution to that one app; without it installed,
                    // startActivity throws and the website opens in its place.
                    Intent instagram = new Intent(Intent.ACTION_VIEW, Uri.parse(Second.url));
                    instagram.setPackage("com.instagram.android");
                    startActivity(instagram);
                    finish();
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/")));
                    finish();
                }
                break;
            case 4: // web
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Second.url)));
                    finish();
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")));
                    finish();
                }
                break;
            case 0: // Telegram
                try {
                    PackageManager pm = getPackageManager();
                    Intent telegram = new Intent(Intent.ACTION_VIEW, Uri.parse(Second.url));
                    telegram.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Example: if entries 0 and 18 are both installed, the target is set to entry
                    // 0 and then replaced by entry 18. If none is installed no package is set and
                    // the system chooses any handler for the URI.
                    for (int i = 0; i < telegramsPackageName.length; i++) {
                        if (isPackageInstalled(telegramsPackageName[i], pm)) {
                            telegram.setPackage(telegramsPackageName[i]);
                        }
                    }
                    startActivity(telegram);
                    // Uses the application context so the toast outlives this activity after
                    // finish.
                    Toast.makeText(getApplicationContext(), Second.toast_text, Toast.LENGTH_LONG).show();
                    finish();
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.telegram.org")));
                    finish();
                }
                break;
        }
    }

    /**
     * getPackageInfo throws for a package that is absent; any exception here is read as not
     * installed.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only urls[0] is used; extra arguments to execute are ignored.
     */
    private class DownloadImageFromInternet extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageFromInternet(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... urls) {
            String imageURL = urls[0];
            // Stays null on any failure, and decodeStream also returns null for data it cannot
            // decode, so onPostExecute then sets a null bitmap.
            Bitmap bimage = null;
            try {
                InputStream in = new java.net.URL(imageURL).openStream();
                bimage = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so Log.e never
                // receives null.
                Log.e("Error Message", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return bimage;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread, which is why the view can be touched here but not in
            // doInBackground.
            imageView.setImageBitmap(result);
        }
    }
}
