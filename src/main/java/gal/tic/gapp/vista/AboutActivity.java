/*
 * Builds an information screen with several parts: a toolbar with back navigation and an optional
 * rating menu, a version line, a list of link rows, two footer texts with HTML anchors, and social
 * logos plus phone and title texts that open external pages or the dialer. onCreate looks up every
 * view first and then calls the footer and listener helpers, which dereference those fields. Rows
 * go through handleListItemClick, whose second row opens a dialog whose choices go through
 * onLibrarySelected. Analytics events are logged only while GappSettings.isSoundOn() is true, the
 * same check that decides whether the analytics instance is created.
 */
package gal.tic.gapp.vista;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.core.text.util.LinkifyCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.cyravia.util.BuildFlavor;
import app.cyravia.util.CustomDialog;
import app.cyravia.util.GappSettings;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.full.WhiteLabel.R;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Activity to show the app information, SDK licences ,etc...
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {
    //Analytics
    private FirebaseAnalytics firebaseAnalytics;
    //Logos
    private ImageView facebookLogo;
    /**
     * The logos and the phone and title texts all share this activity as click listener; onClick
     * tells them apart by view id.
     */
    private ImageView instagramLogo;
    private ImageView linkedinLogo;
    private ImageView youtubeLogo;
    private ImageView twitterLogo;
    //Texts
    private TextView phoneText;
    private TextView dialogTitleText;
    private TextView teclibText;
    /**
     * Both footer texts get their anchors in setupFooterLinks, not in onClick.
     */
    private TextView ticgalText;

    /**
     * Binds the click listener to all possible clickable instances of the layout.
     */
    private void bindClickListeners(){
        // Each view listed here needs a matching case in onClick, keyed on the same layout id, or
        // its taps do nothing.
        youtubeLogo.setOnClickListener(this);
        twitterLogo.setOnClickListener(this);
        linkedinLogo.setOnClickListener(this);
        instagramLogo.setOnClickListener(this);
        facebookLogo.setOnClickListener(this);
        youtubeLogo.setOnClickListener(this);
        phoneText.setOnClickListener(this);
        dialogTitleText.setOnClickListener(this);
    }

    /**
     * Click listener handler for the main items of the page
     * @param parent the adapter
     * @param viewClicked clicked view
     * @param position clicked position
     * @param id row id of the clicked item
     */
    private void handleListItemClick(AdapterView parent, View viewClicked, int position, long id) {
        // Rows map to actions by position: 0 opens the kudos page in a browser, 1 the libraries
        // dialog, 2 and 3 the legal page, and any other position does nothing. Reordering the rows
        // built in onCreate changes what each row does.
        Intent intent;
        switch (position) {
            case 0:
                // ACTION_VIEW with an https Uri lets the system pick a browser; startActivity
                // throws ActivityNotFoundException when no installed app handles the intent.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplecorp.example/en/gapp-kudos/"));
                startActivity(intent);
                break;
            case 1:
                showLibrariesDialog();
                break;
            case 2:
            case 3:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplecorp.example/en/gapp-legal-license/"));
                startActivity(intent);
        }
    }

    /**
     * Click listener handler for the libraries
     * @param arrayAdapter the adapter for the libraries list
     * @param dialogInterface the current dialog
     * @param position the clicked position
     */
    private void onLibrarySelected(ArrayAdapter arrayAdapter, DialogInterface dialogInterface, int position) {
        Intent intent;
        // The choice is matched on the label text, so the strings added in showLibrariesDialog
        // must equal these cases exactly; an unmatched label simply does nothing.
        switch (arrayAdapter.getItem(position).toString()){
            case "Google Licences":
                // This is the only entry handled inside the app, through the Play Services open
                // source licences screen; the other entries open the project pages externally.
                intent = new Intent(this, OssLicensesMenuActivity.class);
                startActivity(intent);
                break;
            case "Picasso":
                intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://github.com/square/picasso"));
                startActivity(intent);
                break;
            case "PhotoView":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/chrisbanes/PhotoView"));
                startActivity(intent);
                break;
            case "ThreeTenABP":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/JakeWharton/ThreeTenABP"));
                startActivity(intent);
                break;
            case "Android Week View":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/thellmund/Android-Week-View"));
                startActivity(intent);
                break;
            case "Android Signature Pad":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://github.com/gcacace/android-signaturepad"));
                startActivity(intent);
                break;
        }
    }

    /**
     * Shows the open libraries dialog with the libraries supported by the app.
     */
    private void showLibrariesDialog(){
        // Entries are added in a fixed display order that differs from the switch order in
        // onLibrarySelected, which does not matter because matching is by text.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> adaptador;
        builder.setIcon(R.drawable.button_drawer_manual);
        builder.setTitle(getString(R.string.open_libraries));
        adaptador = new ArrayAdapter<>(this, R.layout.list_compound_item_generic);
        adaptador.add("ThreeTenABP");
        adaptador.add("Picasso");
        adaptador.add("PhotoView");
        adaptador.add("Android Week View");
        adaptador.add("Google Licences");
        // The signature pad entry exists only in the full build flavor; its case in
        // onLibrarySelected is then unreachable in other flavors.
        if(BuildFlavor.INSTANCE.isFull()) adaptador.add("Android Signature Pad");

        // The lambda captures the adapter so onLibrarySelected can read back the label at the
        // tapped position.
        builder.setAdapter(adaptador, (dialogInterface, position) -> onLibrarySelected(adaptador, dialogInterface, position));
        builder.show();
    }

    /**
     * Handle the behaviour when the user clicks into some text that redirects to the given link.
     */
    private void setupFooterLinks(){
        //Format the links and set the value
        teclibText.setText(HtmlCompat.fromHtml("<a href=\"https://glpi-project.org/\">GLPI</a> developed by " +
                "<a href=\"https://www.teclib-edition.com/\">Teclib\'</a>",HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Linkify.ALL additionally scans the text for plain web addresses, emails and phone
        // numbers.
        LinkifyCompat.addLinks(teclibText, Linkify.ALL);
        // Without LinkMovementMethod the anchor spans would be drawn as links but would not react
        // to taps.
        teclibText.setMovementMethod(LinkMovementMethod.getInstance());
        ticgalText.setText(HtmlCompat.fromHtml("<a href=\"https://examplecorp.example/gapp/\">Gapp</a> developed by " +
                "<a href=\"https://examplecorp.example/\">ExampleCorp</a>",HtmlCompat.FROM_HTML_MODE_COMPACT));
        LinkifyCompat.addLinks(ticgalText, Linkify.ALL);
        ticgalText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // Every branch starts an external activity first and then logs a distinct analytics event
        // name when the sound flag is on.
        switch (view.getId()){
            case R.id.logo_facebook:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/ExampleCorp"));
                startActivity(intent);
                // The field is only assigned in onCreate under this same condition, so the guard
                // keeps logEvent off a null instance.
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_facebook", null);
                break;
            case R.id.logo_instagram:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.instagram.com/examplecorp/"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_instagram", null);
                break;
            case R.id.logo_linkedin:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.linkedin.com/company/examplecorp/"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_linkedin", null);
                break;
            case R.id.logo_twitter:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/examplecorp"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_twitter", null);
                break;
            case R.id.logo_youtube:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/channel/ExampleCorpChannel"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_youtube", null);
                break;
            case R.id.dialog_tlf:
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is required.
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15555550100"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_tlf_call", null);
                break;
            case R.id.dialog_title:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplecorp.example/"));
                startActivity(intent);
                if(GappSettings.isSoundOn())
                    firebaseAnalytics.logEvent("link_ticgal_homepage", null);
                break;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views must be looked up before setupFooterLinks and bindClickListeners run, since both
        // dereference the fields assigned here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        dialogTitleText = findViewById(R.id.dialog_title);
        facebookLogo = findViewById(R.id.logo_facebook);
        instagramLogo = findViewById(R.id.logo_instagram);
        linkedinLogo = findViewById(R.id.logo_linkedin);
        twitterLogo = findViewById(R.id.logo_twitter);
        youtubeLogo = findViewById(R.id.logo_youtube);
        phoneText = findViewById(R.id.dialog_tlf);
        //Textviews
        TextView textVer = findViewById(R.id.about_textver);
        teclibText = findViewById(R.id.about_teclib);
        ticgalText = findViewById(R.id.about_ticgal);
        //Conteiner
        ListView listView = findViewById(R.id.list_view_about);
        //Toolbar
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        LinearLayout socialMediaLayout = findViewById(R.id.social_media_bar);
        ConstraintLayout contactContainer = findViewById(R.id.contact);
        if(GappSettings.isSoundOn())
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Set texts
        textVer.setText(getString(R.string.version) + ": " + getString(R.string.appver));
        setupFooterLinks();
        bindClickListeners();
        //Change color of the footer
        getWindow().setNavigationBarColor(getColor(R.color.about_footer2_background));
        //Add actions to open websites
        ArrayList<String> itemsLista = new ArrayList<>();
        itemsLista.add(getString(R.string.translation_kudos));
        itemsLista.add(getString(R.string.open_libraries));
        itemsLista.add(getString(R.string.terms_service) + " - " + "Gapp");
        ((Toolbar) findViewById(R.id.about_toolbar)).setTitle(getString(R.string.app_name) + " - Enterprise");
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, R.layout.list_compound_item, itemsLista);
        listView.setAdapter(adaptador);
        listView.setOnItemClickListener((parent, viewClicked, position, id) -> handleListItemClick(parent, viewClicked, position, id));
        //Set toolbar
        setSupportActionBar(toolbar);
        // requireNonNull throws if no action bar is attached; the up arrow enabled here arrives in
        // onOptionsItemSelected as android.R.id.home.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The rating menu is inflated only while the vibration setting is on; returning true shows
        // the menu even when nothing was inflated.
        if(GappSettings.isVibrationOn()){
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.rate_us, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses in action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            case R.id.rating_us:
                // After showing the rating dialog the case breaks out, so the superclass result is
                // returned instead of true.
                CustomDialog.Companion.showRating(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
