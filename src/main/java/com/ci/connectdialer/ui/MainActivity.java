/*
 * Runs the app's main screen: a drawer, two pager tabs and a swipeable dialpad, plus the account,
 * connection, update and exit flows. onCreate finishes a second launcher instance, checks
 * authorization, then calls startApp. startApp registers this activity as the callback target for
 * StarCodeHandler, CallManager, NotificationHelper and AuthManager, builds the views, starts a
 * version fetch and starts CksTabService. Results from EditAccountActivity drive connect,
 * reconnect or disconnect on the session held by ConnectionReceiver. The status panel created by
 * onTabCreated is shared with that session. Dialpad visibility is kept in step with the floating
 * button and the tab colors through onVisibilityChanged.
 */
package com.ci.connectdialer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ci.connectdialer.AppVerifier;
import com.ci.connectdialer.core.auth.AuthManager;
import com.ci.connectdialer.core.ckslib.CksLogger;
import com.ci.connectdialer.core.ckslib.CksNativeLibrary;
import com.ci.connectdialer.core.utilities.AccountInfo;
import com.ci.connectdialer.core.utilities.AppSettings;
import com.ci.connectdialer.core.utilities.CallManager;
import com.ci.connectdialer.core.utilities.CallStateListener;
import com.ci.connectdialer.core.utilities.ConnectionReceiver;
import com.ci.connectdialer.core.utilities.CksTabService;
import com.ci.connectdialer.core.utilities.DialogUtils;
import com.ci.connectdialer.core.utilities.NotificationHelper;
import com.ci.connectdialer.core.utilities.PhoneUtils;
import com.ci.connectdialer.core.utilities.PrefsHelper;
import com.ci.connectdialer.core.utilities.StarCodeHandler;
import com.ci.connectdialer.core.utilities.SwipeGestureListener;
import com.ci.connectdialer.core.utilities.SwipeListener;
import com.ci.connectdialer.core.utilities.UpdateChecker;
import com.ci.connectdialer.core.utilities.VersionFetcher;
import com.signal.CallState;
import com.tajahmed.social.R;

/**
 * Application main class with Main Activity
 *
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,
        AuthManager.AuthCallback,
        VersionFetcher.VersionFetchTask.VersionCallback,
        SwipeListener,
        NotificationHelper.NotificationProvider,
        StarCodeHandler.AccountResetListener,
        CallManager.UiListener,
        Dialpad.OnDialpadVisibilityListener {
    /**
     * Indexed by pager position in getPageTitle, so these two entries must stay in the same order
     * as the fragments getItem creates; a position above 1 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TAB_TITLES = new String[]{"RECENT", "CONTACTS"};
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView menuToggle;
    private TabLayout tabLayout;
    /**
     * Both this and dialpad stay null until initDialpad runs inside startApp, which is skipped for
     * a duplicate launcher or a failed authorization; the null checks elsewhere cover that case.
     */
    private DialerHandler dialpadController;
    private Dialpad dialpad;
    private FloatingActionButton fabMainPad;

    /**
     * Stays null until the second onTabCreated call. From then on it is always a StatusPanel,
     * which the cast in onDestroy relies on.
     */
    private CallStateListener statusListener;
    /**
     * True between onResume and onPause; resetAndExit also clears it.
     */
    private boolean resumed = false;
    /**
     * Set when request 9938 (the in-call screen) returns; onStart reads it to keep an open dialpad
     * and then clears it, so it affects only the next onStart.
     */
    private boolean returningFromIncall = false;
    /**
     * Built in initDialpad; both the dialpad's touch listener and dispatchTouchEvent feed events
     * to it, so swipes reach onSwipe.
     */
    private GestureDetector gestureDetector = null;
    /**
     * Makes onResume launch the splash screen only once per activity instance.
     */
    private boolean firstResume = true;
    /**
     * Counts onTabCreated calls whatever their position; the count reaching 2 creates the status
     * panel.
     */
    private int tabCount = 0;
    /**
     * Becomes true only when an account is missing and the editor is launched; while an account
     * exists it stays false, so the check repeats on every resume.
     */
    private boolean accountChecked = false;
    /**
     * Set by AuthManager's success callback, onSuccess.
     */
    private boolean serviceReady = false;
    private int unusedCounter = 0;

    /**
     * This method initializes TabLayout.
     *
     */
    private void setupTabs() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter takes the framework FragmentManager because the v13 FragmentPagerAdapter
        // works with android.app fragments.
        viewPager.setAdapter(new TabPagerAdapter(getFragmentManager()));
        tabLayout = (TabLayout) findViewById(R.id.tab_layout_top);

        // setupWithViewPager creates one tab for each adapter page, titled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Selecting or reselecting any tab hides the dialpad. The listener only reads dialpad when
        // a tab event fires, so it can be added here before initDialpad assigns the field.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                          @Override
                          public void onTabSelected(TabLayout.Tab tab) {
                              dialpad.setVisibility(View.GONE);
                          }

                          @Override
                          public void onTabUnselected(TabLayout.Tab tab) {
                          }

                          @Override
                          public void onTabReselected(TabLayout.Tab tab) {
                              dialpad.setVisibility(View.GONE);
                          }
                      }
        );
        // Unselected tab text uses colorPrimary and the selected tab is white, the same pair
        // onVisibilityChanged restores when the dialpad is hidden.
        tabLayout.setTabTextColors(this.getResources().getColor(R.color.colorPrimary),
                Color.WHITE);
    }

    /**
     * This method displays update menu item in Navigation Drawer Layout.
     *
     */
    private void showUpdateMenuItem() {
        // Does nothing unless AppSettings reports a newer version; the version string comes from
        // the same settings, not from the caller.
        if (AppSettings.isDialerUpdateAvailable(this)) {
            // menuToggle is assigned in initDrawer, which startApp runs before this method.
            if (menuToggle != null) {
                menuToggle.setImageResource(R.drawable.ic_menu_update_white_36dp);
            }
            String version = AppSettings.getLastDialerVersionUpdate(this);
            int color = Color.parseColor("#B71C1C");
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // Picks the fifth drawer item by position rather than by its id, so reordering the
            // drawer menu changes which item gets restyled.
            MenuItem updateMenu = navigationView.getMenu().getItem(4);
            String title = "Update App" + " (" + version + ")";
            SpannableString spanString = new SpannableString(title);
            // The span covers the whole title, from 0 to its length, so the text and the appended
            // version share one color.
            spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), 0);
            updateMenu.setTitle(spanString);
            // SRC_IN paints the icon's opaque pixels in the same color while keeping its shape.
            updateMenu.getIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            updateMenu.setVisible(true);
        }
    }

    /**
     * This method starts the splash screen activity.
     *
     */
    private void startSplash(boolean start) {
        Intent i = new Intent(this, SplashActivityNew.class);
        // SINGLE_TOP reuses a splash instance already on top instead of stacking a second one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // SplashActivityNew reads this flag and cuts its timer from 10000 ms to 1000 ms when it is
        // true. onResume passes true only when checkAccountSetup has just launched the account
        // editor.
        i.putExtra("SplashTimeout", start);
        startActivity(i);
    }

    /**
     * When user opens app from application drawer
     * and this activity has running instance in the back stack,
     * our instance shall be finished and second recently opened instance
     * will get focus.
     *
     * @return true if duplicate activity has been launched
     */
    private boolean finishIfDuplicateLauncher() {
        // isTaskRoot is false when other activities sit below this one in the task.
        if (!isTaskRoot()
                && getIntent() != null) {
            Intent intent = getIntent();
            String action = intent.getAction();

            // Only a MAIN action with the LAUNCHER category counts. buildLauncherIntent builds
            // that same pair, so a notification tap also lands here when this instance is not the
            // task root.
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                    && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return true;
            }
        }
        return false;
    }

    /**
     * This method initializes DialerHandler.
     *
     */
    private void initDialpad() {
        dialpadController = new DialerHandler(this);
        dialpadController.initViews();
        dialpad = dialpadController.getDialpad();
        dialpad.setOnDialpadVisibilityListener(this);
        SwipeGestureListener sg = new SwipeGestureListener();
        sg.setSwipeListener(this);
        // SwipeGestureListener calls back into onSwipe through the listener set just above.
        gestureDetector = new GestureDetector(this, sg);
        // Returning true consumes every touch on the dialpad so views beneath it do not react,
        // while the detector still sees each event.
        dialpad.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        fabMainPad = (FloatingActionButton) findViewById(R.id.fab_main_pad);
        fabMainPad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The floating button only opens the dialpad; hiding it is done by swipes, tab
                // changes and the back key.
                dialpad.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * This method initializes application controllers.
     *
     */
    private void initServices() {
        // Each of these holders keeps this activity as its callback target, for account reset,
        // in-call UI, notification building and authentication results. startApp calls this first,
        // before the service is started.
        StarCodeHandler.getInstance().setListener(this);
        CallManager.setUiListener(this);
        NotificationHelper.setProvider(this);
        AuthManager.setListener(this);
    }

    /**
     * This method checks account setup.
     *
     */
    private boolean checkAccountSetup() {
        // Returns true only on the call that launches the new-account editor. For example, with no
        // account on the first resume it returns true and starts request 9936; on later resumes
        // accountChecked is true and it returns false.
        boolean accountCreated = false;
        if (!accountChecked) {
            if (!AppSettings.hasAccount(this)) {
                accountCreated = true;
                accountChecked = true;
                createNewAccount();
            }
        }
        return accountCreated;
    }

    /**
     * This method edit username or password.
     *
     */
    private void editExistingAccount() {
        Intent sipIntent = new Intent(this, EditAccountActivity.class);
        sipIntent.putExtra("new_account", false);
        sipIntent.putExtra("account_name", AppSettings.loadCurrentAccount(this).getName());
        // Request code 9937; onActivityResult handles it the same way as 9936.
        startActivityForResult(sipIntent, 9937);
    }

    /**
     * This method create new account.
     *
     */
    private void createNewAccount() {
        Intent i = new Intent(this, EditAccountActivity.class);
        i.putExtra("new_account", true);
        i.putExtra("account_name", AppSettings.nextAccountName(this));
        // Request code 9936, also used by onAccountCleared and the drawer's account item.
        startActivityForResult(i, 9936);
    }

    /**
     * This method closes the session.
     *
     */
    private void disconnect() {
        ConnectionReceiver.closeSession();
    }

    /**
     * This method connects the session.
     *
     */
    private void connect() {
        // The listener is set before connecting so the session reports to the current status
        // panel. It is null until the second tab has been created.
        ConnectionReceiver.getSession().setStatusListener(getStatusListener());
        ConnectionReceiver.getSession().connect();
    }

    /**
     * This method reconnects the session.
     *
     */
    private void reconnect() {
        // Hands over the same listener as connect before asking the session to reconnect.
        ConnectionReceiver.getSession().setStatusListener(getStatusListener());
        ConnectionReceiver.getSession().reconnect();
    }

    /**
     * This method initializes Navigation Drawer Layout.
     *
     */
    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);

        // The drawer header is the first header view of the navigation view.
        View navHeader = navigationView.getHeaderView(0);
        TextView t = (TextView) navHeader.findViewById(R.id.drawerAppNameTv);
        // The font is loaded from assets on each call; SplashActivity and SplashActivityNew load
        // the same file.
        Typeface tf = Typeface.createFromAsset(getAssets(), "MTCORSVA.ttf");
        t.setTypeface(tf);
        t.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes before any item's action runs, including the exit prompt.
                drawerLayout.closeDrawers();
                if (menuItem.getItemId() == R.id.nav_reconnect) {
                    // Calls the session directly, without setting the status listener as the
                    // private reconnect method does.
                    ConnectionReceiver.getSession().reconnect();
                } else if (menuItem.getItemId() == R.id.nav_ivr) {
                    if (!isFinishing()) {
                        // An empty stored value, which is also the default, means no IVR number is
                        // set.
                        String val = PrefsHelper.getString(MainActivity.this, AppSettings.dialerIvrKey, "");
                        if (!val.equals("")) {
                            // The call is placed with the fixed name "IVR" and an id of -1.
                            ConnectionReceiver.getSession().placeCall("IVR", val, -1);
                        } else {
                            DialogUtils.showMessage(MainActivity.this, "No IVR assigned");
                        }
                    }
                } else if (menuItem.getItemId() == R.id.nav_account_settings) {
                    // The editor opens in new-account mode (9936) or edit mode (9937), depending
                    // on whether an account exists.
                    if (!AppSettings.hasAccount(MainActivity.this))
                        createNewAccount();
                    else
                        editExistingAccount();
                } else if (menuItem.getItemId() == R.id.nav_about) {
                    showAbout();
                } else if (menuItem.getItemId() == R.id.nav_update) {
                    UpdateChecker.openMarketPage(MainActivity.this);
                } else if (menuItem.getItemId() == R.id.nav_call_records) {
                    openCallRecords();
                } else if (menuItem.getItemId() == R.id.nav_exit) {
                    confirmExit(MainActivity.this);
                }
                // Returning true marks every item as handled, even one with no matching branch.
                return true;
            }
        });
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        // showUpdateMenuItem may later replace this view's image with the update icon.
        menuToggle = (ImageView) findViewById(R.id.drawerToggleMenu);
        menuToggle.setOnClickListener(this);
    }

    /**
     * This method shows application about screen.
     *
     */
    private void showAbout() {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.about_view, null);
        TextView dev = (TextView) view.findViewById(R.id.aboutVersion);
        // The app's version name is formatted into the versionAbout string resource.
        dev.setText(String.format(getString(R.string.versionAbout), PhoneUtils.getVersionName(this)));
        ImageView fb = (ImageView) view.findViewById(R.id.about_fb);
        ImageView twitter = (ImageView) view.findViewById(R.id.about_twitter);
        ImageView gplus = (ImageView) view.findViewById(R.id.about_gplus);
        // The three social icons route to onClick, which opens the matching URL resource.
        fb.setOnClickListener(this);
        twitter.setOnClickListener(this);
        gplus.setOnClickListener(this);
        DialogUtils.showViewDialog(this, null, view);
    }

    /**
     * This method starts the file manager activity.
     *
     */
    private void openCallRecords() {
        Intent intent = new Intent(this, FileManagerActivity.class);
        startActivity(intent);
    }

    @Override
    public Notification buildNotification(String alert, long date) {
        Notification n = null;
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.drawable.ic_call_white_48dp)
                    .setContentIntent(buildLauncherIntent())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(alert);

            n = builder.build();
            // Plain assignment replaces any flags the builder set with FLAG_NO_CLEAR alone, so
            // clearing all notifications does not remove this one.
            n.flags = Notification.FLAG_NO_CLEAR;
        } catch (Exception ex) {
            n = null;
        }
        return n;
    }

    @Override
    public void onSuccess() {
        serviceReady = true;
    }

    /**
     * This method is responsible to show or hide dial pad.
     *
     */
    @Override
    public void onSwipe(int direction) {
        // The direction is passed to setVisibility unchanged, so it is read as a View visibility
        // constant such as View.VISIBLE or View.GONE.
        if (dialpad != null) {
            dialpad.setVisibility(direction);
        }
    }

    /**
     * This method is called to provide exit confirmation.
     *
     */
    public void confirmExit(final Context context) {
        // The context is cast to Activity; any other context throws ClassCastException, which the
        // catch below logs.
        try {
            // No dialog is built for an activity that is already finishing.
            if (!((Activity) context).isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(context);

                dialog
                        .setTitle(R.string.app_name)
                        .setIcon(R.drawable.ic_call_made_black_18dp)
                        .setMessage("Want to exit?")
                        .setCancelable(true)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming exit runs the full reset, which ends with finishing
                                // the activity.
                                resetAndExit();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        ).show();
            }
        } catch (Exception e) {
            Log.e("", e.toString());
        }
    }

    public void onAccountEvent(AccountInfo info) {
    }

    @Override
    public void onVersionFetched(String version) {
        // showUpdateMenuItem takes its state from AppSettings rather than from the version passed
        // in.
        if (UpdateChecker.checkForUpdate(this, version)) {
            showUpdateMenuItem();
        }
    }

    /**
     * This method sends a contact call request to the session.
     *
     */
    public void placeCall(String name, String destination, long id) {
        // A '|' separates the fields in the string sent to the session, so any pipe in the name
        // becomes a space.
        name = name.replaceAll("[|]", " ");
        // Keeps only digits, '*', '#' and ','. For example, name "A|B", destination "+1 (555) 12#"
        // and id 42 are forwarded as "A B|155512#|42".
        destination = destination.replaceAll("[^\\d*#,]", "");
        ConnectionReceiver.getSession().forwardStatus(CallState.JContact,
                name + "|" + destination + "|" + id);
    }

    /**
     * This method opens url.
     *
     */
    public final void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // startActivity throws ActivityNotFoundException when no installed app can view the URL.
        startActivity(i);
    }

    @Override
    public void onFailure() {
        // The Handler binds to the calling thread's looper and shows the dialog after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                DialogUtils.showCustomConfirm(MainActivity.this, "Use Connect Dialer", "To use in this country please install Connect Dialer.", "Download", "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Download opens the developer page and then resets and exits; Cancel does
                        // nothing and leaves the app running.
                        UpdateChecker.openDeveloperPage(MainActivity.this);
                        resetAndExit();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }, 1000);
    }

    @Override
    public int getNotificationId() {
        // The string resource id serves only as a fixed integer notification id.
        return R.string.service_running;
    }

    public void showDialpad(int view) {
        if (dialpad != null) {
            dialpad.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This method opens the in-call screen.
     *
     */
    @Override
    public void onUiUpdate() {
        // The application context comes from CksTabService; when it is null, no in-call screen is
        // opened.
        Context c = CksTabService.getAppContext();
        if (c != null) {
            Intent intent = new Intent();
            intent.setClass(c, IncallActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 9938 makes onActivityResult set returningFromIncall. Both CallManager
            // and onResume trigger this method.
            startActivityForResult(intent, 9938);
        }
    }

    @Override
    public void onVisibilityChanged(int visibility) {
        // While the dialpad is visible, the button hides and both tab text states use
        // colorPrimary, so the selected tab is not highlighted. GONE restores the button and
        // colors; any other value, such as INVISIBLE, changes nothing.
        if (visibility == View.VISIBLE) {
            fabMainPad.setVisibility(View.GONE);
            tabLayout.setTabTextColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorPrimary));
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorPrimaryDark));
        } else if (visibility == View.GONE) {
            fabMainPad.setVisibility(View.VISIBLE);
            tabLayout.setTabTextColors(this.getResources().getColor(R.color.colorPrimary),
                    Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        }
    }

    @Override
    public void onAccountCleared() {
        // A reset from StarCodeHandler sends the user to the new-account editor under request
        // 9936.
        createNewAccount();
    }

    public void selectTab(int position) {
        // getTabAt returns null outside the range 0 to 1, so other positions throw here.
        tabLayout.getTabAt(position).select();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Super runs first so child views receive touches normally. The value returned is the
        // gesture detector's, so the activity reports a touch as consumed only when the detector
        // handled it.
        super.dispatchTouchEvent(e);
        return gestureDetector.onTouchEvent(e);
    }

    public void onTabCreated(int position) {
        tabCount++;
        // The StatusPanel is created when the second tab is created only. Later calls keep the
        // same listener.
        if (tabCount == 2) {
            statusListener = new StatusPanel(this);
            ConnectionReceiver.getSession().setStatusListener(statusListener);
        }
    }

    /**
     * This is initial method when app is started.
     *
     */
    public void startApp() {
        // Order matters: the layout must be set before the drawer, tabs and dialpad look up their
        // views. selectTab follows initDialpad because the tab listener reads dialpad.
        // showUpdateMenuItem needs the drawer, and the service starts last.
        initServices();
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        PhoneUtils.checkAppVersionChanged(getApplicationContext());
        setContentView(R.layout.activity_main);
        initDrawer();
        setupTabs();
        initDialpad();
        selectTab(0);
        CksNativeLibrary.getInstance();
        showUpdateMenuItem();
        // Runs in the background and reports back through onVersionFetched.
        new VersionFetcher.VersionFetchTask(this, this).execute();
        startService(new Intent(getApplicationContext(), CksTabService.class));
    }

    public void resetAndExit() {
        // Clears two stored network keys and the account extras before stopping the service and
        // the session.
        PrefsHelper.putString(this, "auth_ip_1", "");
        PrefsHelper.putString(this, "dns_ip_custom", "");
        AppSettings.dropAccountExtras(this);
        CallManager.resetCallState();
        stopService(new Intent(getApplicationContext(), CksTabService.class));
        ConnectionReceiver.closeSession();
        CksLogger.clearLog();
        // Calling super bypasses this class's onBackPressed, which would otherwise show the exit
        // prompt again; the default behavior finishes the activity.
        super.onBackPressed();
        resumed = false;
    }

    public CallStateListener getStatusListener() {
        // Returns null until the second tab has been created.
        return statusListener;
    }

    public void showInternalError() {
        // The dialog's only button runs resetAndExit; onCreate shows it when AppVerifier rejects
        // the app, and in that case startApp never ran.
        DialogUtils.showTitledMessageWithButton(this, "Internal Error", "Please contact with your provider", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetAndExit();
            }
        });
    }

    public PendingIntent buildLauncherIntent() {
        Context context = CksTabService.getAppContext();
        // Action and category match a launcher intent, so a tap while an instance already exists
        // goes through finishIfDuplicateLauncher.
        Intent appIntent = new Intent(this, MainActivity.class);
        appIntent.setAction(Intent.ACTION_MAIN);
        appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and flags 0, so each call matches and reuses an existing equal
        // PendingIntent rather than creating a new one.
        return PendingIntent.getActivity(context, 0,
                appIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both account requests, new (9936) and edit (9937), return a "result" extra.
        if (requestCode == 9936 || requestCode == 9937) {
            // The extra is read before the result code is checked, so the editor must return data
            // carrying a non-null result.
            String result = data.getStringExtra("result");
            if (resultCode == Activity.RESULT_OK) {
                // For example, RESULT_OK with "reconnect" calls reconnect; an unknown result
                // string still reaches onAccountEvent below.
                if (result.equals("connect")) {
                    connect();
                } else if (result.equals("reconnect")) {
                    reconnect();
                } else if (result.equals("disconnect")) {
                    disconnect();
                }
                onAccountEvent(AppSettings.loadCurrentAccount(this));
            } else if (resultCode == Activity.RESULT_CANCELED && result.equals("no_account")) {
                resetAndExit();
            }
        } else if (requestCode == 9938) {
            returningFromIncall = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then hides a visible dialpad, and only then asks to
        // exit.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (dialpad.getVisibility() == View.VISIBLE) {
            dialpad.setVisibility(View.GONE);
        } else {
            confirmExit(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Receives clicks from the toolbar toggle and the about dialog's icons; other ids fall to
        // default.
        switch (v.getId()) {
            case R.id.drawerToggleMenu:
                if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                break;

            case R.id.about_fb:
                openUrl(getString(R.string.fb_url));
                break;
            case R.id.about_twitter:
                openUrl(getString(R.string.twitter_url));
                break;
            case R.id.about_gplus:
                openUrl(getString(R.string.gplus_url));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("ApplicationStarted", "Initial");
        // The duplicate check runs before anything else, so a finished duplicate never registers
        // listeners or starts the service.
        if (!finishIfDuplicateLauncher()) {
            Log.e("ApplicationStarted", "Single Instance");
            if (AppVerifier.isAppAuthorized(this, R.string.app_name, R.drawable.ic_launcher)) {
                // These AuthManager flags are static and outlive a single activity, so they are
                // reset before startApp.
                AuthManager.sessionReady = false;
                AuthManager.authenticated = false;
                startApp();
            } else {
                showInternalError();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Non-null only after onTabCreated has assigned a StatusPanel, so the cast holds.
        if (statusListener != null) {
            ((StatusPanel) statusListener).refresh();
        }
        // dialpadController is null when startApp did not run.
        if (dialpadController != null) {
            dialpadController.releaseTone();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The account check runs before the splash so the splash timeout reflects whether the
        // editor was just launched.
        boolean showingLogin = checkAccountSetup();
        if (firstResume) {
            firstResume = false;
            startSplash(showingLogin);
        }
        // If CallManager reports registration but the native library is not ready, the session
        // connects again, without setting the status listener.
        if ((CallManager.currentState == CallState.ERegistered)
                && !CksNativeLibrary.getInstance().IsReady()) {
            ConnectionReceiver.getSession().connect();
        }
        // A call still in progress reopens the in-call screen on each resume.
        if (CallManager.callInProgress) {
            onUiUpdate();
        }

        if (dialpadController != null) {
            dialpadController.hideKeyboard();
            // Re-applies the button and tab colors for the dialpad's current visibility.
            onVisibilityChanged(dialpad.getVisibility());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        onAccountEvent(AppSettings.loadCurrentAccount(this));
        // A dialpad left open is hidden on each start, unless the activity is coming back from the
        // in-call screen.
        if (dialpad != null && dialpad.getVisibility() == View.VISIBLE && !returningFromIncall) {
            dialpad.setVisibility(View.GONE);
        }
        returningFromIncall = false;
    }

    /**
     * This class extends pager adapter used for TabLayout.
     *
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int item) {
            // Positions outside 0 and 1 return null; getCount keeps the pager within that range.
            Fragment fragment = null;
            switch (item) {
                case 0:
                    // FragmentPagerAdapter calls getItem only when the fragment for that position
                    // is not already in the manager.
                    fragment = new CallsFragment();
                    break;
                case 1:
                    fragment = new ContactsFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TAB_TITLES[position];
        }
    }
}
