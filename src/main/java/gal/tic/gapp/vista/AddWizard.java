/*
 * Runs a ticket creation wizard on a pager whose tabs start locked. Picking a category unlocks the
 * tabs, enables swiping and jumps to page 2, and a send button later submits the ticket. The
 * selection arrives through onSuccess from the pager's adapter, while server answers for the
 * category fetch and the ticket creation arrive through onResponse, told apart by request code.
 * The page listener installed in onSuccess switches the bottom button between a NEXT and a SEND
 * mode, and a layout listener hides the navigation while the soft keyboard covers more than 15% of
 * the screen.
 */
package gal.tic.gapp.vista;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapter.TabsAdapter;
import app.callback.ApiCallback;
import app.callback.SuccessCallback;
import app.cyravia.util.AppUtils;
import app.cyravia.util.GappDataCache;
import app.cyravia.util.TicketApiLauncher;
import app.ticket.AddTicketContentFragment;
import app.ticket.CategoryFragment;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.customItems.LockableViewPager;
import gal.tic.gapp.elementos.Category;
import gal.tic.gapp.elementos.CategoryFilter;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.elementos.TokenState;
import gal.tic.gapp.full.WhiteLabel.R;

import java.util.Objects;

/**
 * Activity that will hold the adding wizard
 */
public class AddWizard extends BaseActivity implements SuccessCallback,ApiCallback {

    /**
     * Tab index that stays locked until a category is picked; it is also the page on which the
     * button switches to SEND mode.
     */
    private final static int INITIAL_STEP = 1;
    /**
     * Request code of the category fetch; ticket creation uses the literal 1, so the two codes
     * must stay distinct for onResponse to route answers.
     */
    private final static int LOAD_CATEGORIES = 2;

    private LockableViewPager viewPager;
    private LinearLayout tabStrip;
    private TabLayout tabLayout;
    private ConstraintLayout mainTreeLayout;
    private TextView headerText;
    private ConstraintLayout cancelTab;
    private ConstraintLayout nextButton;
    private TextView sendText;
    /**
     * Stays false until onSuccess; it decides whether the next button reappears after the keyboard
     * closes and whether NEXT moves to page 2.
     */
    private boolean categorySelected;
    private AddTicketContentFragment categoryFragment;
    private CategoryFragment detailsFragment;
    /**
     * Once true, onResponse ignores every later answer, so the login screen is launched only once
     * even if several requests fail with an invalid session.
     */
    private boolean tokenInvalid = false;
    private GlpiUser user;
    private ConfigGapp config;
    /**
     * Kept so a later category selection can remove the old listener before adding a new one.
     */
    private ViewPager.OnPageChangeListener pageListener;

    /**
     * Cancel the ticket addition
     * @param view current clicked view
     */
    public void closeWindow(View view){
        finish();
    }

    /**
     * Handles the touch on the tabs once a category is selected
     * @param view swiped view
     * @param fingerEvent motion event registered
     * @return boolean value for the event consumed
     */
    private boolean onTabTouch(View view, MotionEvent fingerEvent){
        // Returns whatever the activity's own onTouchEvent reports, unlike the locking listener in
        // onCreate, which always returns true and so swallows the touch.
        view.performClick();
        return super.onTouchEvent( fingerEvent );
    }

    /**
     * Shows the next button and moves to the details page
     */
    private void showNextButton(){
        nextButton.setVisibility(View.VISIBLE);
        // Uses index 2 rather than INITIAL_STEP; the page listener sets the button mode for
        // whatever page this lands on.
        viewPager.setCurrentItem(2, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_wizard_activity);
        // ThreeTenABP must be initialised with a Context before its date-time classes are used on
        // this screen.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this);
        //Reads the input
        user = (GlpiUser) getIntent().getParcelableExtra("USER");
        config = getIntent().getParcelableExtra("CONFIG");
        //Boolean categorySelected
        categorySelected = false;
        //References
        cancelTab = findViewById(R.id.cancel_tab);
        sendText = findViewById(R.id.send_text);
        headerText = findViewById(R.id.cabecera);
        mainTreeLayout = findViewById(R.id.main_tree_layout);
        nextButton = findViewById(R.id.wizard_next_button);
        viewPager = findViewById(R.id.view_pager);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager(),1);
        // Registers this activity as the adapter's SuccessCallback, which is how onSuccess
        // receives the chosen category.
        adapter.setListener(this);
        //Sets the adapter
        viewPager.setAdapter(adapter);
        tabLayout = findViewById(R.id.tabs);
        //Links the tabs with the ViewPager
        tabLayout.setupWithViewPager(viewPager, true);
        //Locks the ability of the user to change the ViewPager with the TabLayout
        tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        // Returning true consumes every touch on this tab, so tapping it cannot switch pages until
        // onSuccess replaces the listener.
        tabStrip.getChildAt(INITIAL_STEP).setOnTouchListener((view, fingerEvent) -> {
            view.performClick();
            return true;
        });
        //Little patch to disable the swipe
        viewPager.setSwipeable(false);
        //Button invisible
        nextButton.setVisibility(View.INVISIBLE);
        //Hides the navigation while the keyboard is shown
        mainTreeLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> updateNavigationVisibility()
        );
        //The category page lists the cached categories, loaded here for an incident
        TicketApiLauncher.fetchItilCategories(CategoryFilter.forIncident(), this, LOAD_CATEGORIES, user, config);
    }

    /**
     * These static accessors take the wizard explicitly; the listener lambdas in onSuccess call
     * them with AddWizard.this.
     */
    public static TextView getSendText(AddWizard wz) {
        return wz.sendText;
    }

    public static TextView getHeaderText(AddWizard wz) {
        return wz.headerText;
    }

    public static ConstraintLayout getNextButton(AddWizard wz) {
        return wz.nextButton;
    }

    public static boolean isTextInputActive(AddWizard wz) {
        // Delegates to isKeyboardVisible inherited from BaseActivity.
        return wz.isKeyboardVisible();
    }

    public static boolean isCategorySelected(AddWizard wz) {
        return wz.categorySelected;
    }

    public static LockableViewPager getViewPager(AddWizard wz) {
        return wz.viewPager;
    }

    public static AddTicketContentFragment getCategoryFragment(AddWizard wz) {
        return wz.categoryFragment;
    }

    public static ConfigGapp getConfig(AddWizard wz) {
        return wz.config;
    }

    public static GlpiUser getUser(AddWizard wz) {
        return wz.user;
    }

    @Override
    public void onResponse(int requestCode, boolean succeed, @org.jetbrains.annotations.NotNull GlpiApiError apiError, Object response) {
        if(!tokenInvalid) {
            // An invalid session sends the user to the login screen; the flags start it in a new
            // task and clear the existing one, so back cannot return to this wizard.
            if (TextUtils.equals("ERROR_SESSION_TOKEN_INVALID", apiError.getErrorCode(""))) {
                tokenInvalid = true;
                Intent i = new Intent(this, LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The current user travels to the login screen inside a TokenState extra.
                TokenState savedIntState = new TokenState(
                        user,
                        0,
                        0
                );
                //We put the token state
                i.putExtra("token_state", savedIntState);
                startActivity(i);
                finish();
            } else if (requestCode == 1) {
                if (succeed) {
                    finish();
                } else {
                    AppUtils.showToast(this, apiError.toString());
                }
            } else if (requestCode == LOAD_CATEGORIES) {
                if (succeed) {
                    // A category page built before the answer lists the cache as it was then.
                    ListView categories = findViewById(R.id.fragment_list_category);
                    // The list is null when it is not in the current view hierarchy; in that case
                    // nothing is refreshed here.
                    if (categories != null)
                        categories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_checked, GappDataCache.getCategories()));
                } else {
                    AppUtils.showToast(this, apiError.toString());
                }
            }
        }
    }

    /**
    *Hides the navigation views while the keyboard is shown
    */
    private void updateNavigationVisibility(){
        // The visible frame excludes the keyboard, so its bottom edge rises when the keyboard
        // opens.
        Rect r = new Rect();
        mainTreeLayout.getWindowVisibleDisplayFrame(r);
        int screenHeight = mainTreeLayout.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;


        // The keyboard counts as open when it takes more than 15% of the root height: with a
        // height of 2000 and a frame bottom of 1200 the gap 800 exceeds 300 and the navigation
        // hides, while a bottom of 1900 leaves 100 and keeps it shown.
        if (keypadHeight > screenHeight * 0.15) {
            tabLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            cancelTab.setVisibility(View.GONE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            // The next button returns only once a category is chosen; before that it stays
            // invisible but still takes up space.
            nextButton.setVisibility(categorySelected ? View.VISIBLE : View.INVISIBLE);
            cancelTab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(Object extra) {
        //Allows the tab scrolling
        tabStrip.getChildAt(INITIAL_STEP).setOnTouchListener((view, fingerEvent) -> onTabTouch(view, fingerEvent));
        viewPager.setSwipeable(true);
        //Sets the category
        categorySelected = true;
        // Assumes the fragment at index 1 of the fragment manager's list is the content page;
        // anything else there makes this cast throw ClassCastException.
        categoryFragment = (AddTicketContentFragment) getSupportFragmentManager().getFragments().get(1);
        categoryFragment.setCategory((Category) extra);
        // Posting defers the jump to page 2 until this callback has returned and the new page
        // listener is registered, so the jump triggers onPageSelected.
        new Handler().post(this::showNextButton);
        // Without removal, each new selection would stack another listener and every page change
        // would run all of them.
        if (pageListener != null)
            viewPager.removeOnPageChangeListener(pageListener);
        pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //Unused
            }

            @Override
            public void onPageSelected(int position) {
                // On the details page the button becomes SEND: white text on the dark primary
                // colour, with a click that creates the ticket.
                if (position == INITIAL_STEP){
                    sendText.setText("SEND");
                    sendText.setTextColor(getColor(R.color.white));
                    headerText.setText(R.string.additional_info);
                    nextButton.setBackgroundColor(getColor(R.color.colorPrimaryDark));
                    //Set action for sending ticket
                    nextButton.setOnClickListener(view -> {
                        EditText editTextTitle = getCategoryFragment(AddWizard.this).getTitleBox().getEditText();
                        // requireNonNull throws if the title box has no EditText; the text box
                        // below is checked the same way.
                        String ticketTitle = Objects.requireNonNull(editTextTitle).getText().toString();
                        EditText editTextButton = getCategoryFragment(AddWizard.this).getTextBox().getEditText();
                        String ticketText = Objects.requireNonNull(editTextButton).getText().toString();
                        int categoryId = getCategoryFragment(AddWizard.this).getCategory().getElementId();
                        //We make the call
                        TicketApiLauncher.createTicket(ticketTitle,
                                ticketText,
                                categoryId,
                                -1,
                                1,
                                getConfig(AddWizard.this).getMaxRetries(),
                                AddWizard.this,
                                1,
                                getUser(AddWizard.this),
                                getConfig(AddWizard.this));

                    });
                } else {
                    // toggleSoftInput flips the keyboard state, so it is called only when the
                    // keyboard is showing, closing it on other pages.
                    if(isTextInputActive(AddWizard.this)) {
                        InputMethodManager imm = (InputMethodManager) AddWizard.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    sendText.setText("NEXT");
                    sendText.setTextColor(getColor(R.color.black));
                    headerText.setText(getString(R.string.choose_category));
                    nextButton.setBackgroundColor(getColor(R.color.grey_notfound));
                    //Set the action for going to the details
                    nextButton.setOnClickListener(view -> {
                        // Inside this listener a category is already chosen, so NEXT always moves
                        // to page 2.
                        if(isCategorySelected(AddWizard.this))
                            getViewPager(AddWizard.this).setCurrentItem(2,true);
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //Unused
            }
        };
        // The listener fires only on later page changes; if the pager already shows page 2, the
        // button keeps its previous mode until the next change.
        viewPager.addOnPageChangeListener(pageListener);
    }

}
