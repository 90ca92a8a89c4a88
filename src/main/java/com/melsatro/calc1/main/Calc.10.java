package com.melsatro.calc1.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Calc extends Activity implements View.OnClickListener {

    /**
     * Volume-key undo and redo only run when at least this long has passed since lastButtonTime. A
     * press within 2000 ms goes to onKeyPressed instead.
     */
    private static final long DOUBLE_PRESS_MS = 2000L;

    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    private final Context context = this;
    private final AppSettings dataStore = new AppSettings(this.context);
    private final IdGenerator idGenerator = new IdGenerator();

    private static Calc instance;
    private static TextView display;

    private com.google.android.vending.licensing.a_2 licenseChecker;

    private final StringBuilder expression2;

    private int currentIndex;

    private boolean isNew;
    private boolean busy;
    private boolean[] keyFlags;
    private boolean[] entryFlags;
    private boolean[] operatorFlags;
    private boolean[] resultFlags;
    private boolean canRedo;

    private int lineNumber;
    private int lastIndex;
    private int editIndex;
    private int insertIndex;
    private int editMode;
    private int editMode3;

    private ListView listView;
    View.OnTouchListener listTouchListener;
    private int selectedRow;
    private LinearLayout keypadLayout;
    private Button clearButton;
    private Button multiplyButton;
    private Button totalButton;
    private LinearLayout commentsLayout;

    private Button actionButton;
    private Button validPlusButton;
    private Button buttonK;
    private Button buttonM;
    private Button dotButton;
    private Button digit8Button;
    private Button deleteButton;
    private Button backspaceButton2;

    private String documentTitle;
    private ArrayList<CalcLine> history;
    private ArrayList<UndoState> undoHistory;
    private String title;
    private Integer calculationId;

    private boolean autoSave;
    private boolean preferencesInProgress;

    private int colCursor;
    private int listPosition;
    private int cursorA;

    private String md5All;
    private String md5AllNoDates;
    private String md5VariablesBefore;
    private String md5DatesBefore;

    private int baseTextSize;
    private ActionBar actionBar;
    private com.google.android.gms.ads.e adView;

    private String systemVariable5;
    private String systemVariable4;

    private GestureDetector detector;
    private int editMode4;
    private ResultAdapter adapter;
    private long lastButtonTime;

    private boolean saved;

    private boolean editing;
    private boolean editing2;
    private boolean win;
    private boolean animateAdd;
    private boolean animateRemove;
    private int itemCount;
    private int previousItemCount;
    private int childCount;
    private int previousVisibleCount;

    private String appVersion;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private View.OnLongClickListener totalLongClickListener;
    private View.OnLongClickListener multLongClickListener;
    private View.OnLongClickListener clearLongClickListener;

    class SwipeListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false leaves the touch unconsumed, so the list still scrolls and handles
            // item clicks while the detector watches the same events.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            try {
                // diffAbs is the signed vertical travel despite its name. For example, from y=300
                // to y=450 it is 150, which is past the 120 px minimum, and being positive
                // (downward) it shows the previous operation if the vertical speed exceeds 200
                // px/s.
                float diffAbs = e2.getY() - e1.getY();
                float diff = e2.getX() - e1.getX();

                e1.getY();
                e2.getY();

                // Only the dominant axis is considered. A mostly horizontal fling is measured but
                // triggers nothing, and only vertical flings move between operations.
                if (Math.abs(diff) > Math.abs(diffAbs)) {
                    if ((Math.abs(diff) > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
                        if (diff > 0) {
                            // Swipe right
                        } else {
                            // Swipe left
                        }
                    }

                } else {
                    if ((Math.abs(diffAbs) > SWIPE_MIN_DISTANCE)
                            && (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY)) {
                        if (diffAbs > 0) {
                            showPreviousOperation();
                        } else {
                            showNextOperation();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Always returns false, so even a recognised swipe is also passed on to the list.
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        // Tags are compared by reference, as set on the entry field and the list background
        if ((view.getTag() != "saisie") & (view.getTag() != "fondliste")) {
            handleClick(view);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        refreshLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The static instance and display are shared across the class, and later Calc activities
        // overwrite them.
        Calc.instance = this;

        // This static flag is read before loadPreferences runs below, so it holds whatever
        // AppSettings already had.
        setContentView(!AppSettings.listRightAligned ? R.layout.calculette : R.layout.calculettegaucher);

        this.detector = new GestureDetector(this, new SwipeListener());

        // We set the on touch listener
        this.listTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return Calc.this.detector.onTouchEvent(event);
            }
        };

        LinearLayout lineaire = findViewById(R.id.linearLayout6);
        try {
            // Forces the overflow menu even on devices with a menu key
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is private to the platform. If it is missing or inaccessible, the
            // exception is ignored and the default menu-key behaviour stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        //Properties of the application are loaded
        this.dataStore.loadPreferences();

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // appVersion receives the SIM country code, which is empty when none is available.
        this.appVersion = tm.getSimCountryIso();

        //Top display (action Bar)
        this.actionBar = this.getActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#006400"));
        this.actionBar.setBackgroundDrawable(colorDrawable);
        this.actionBar.setDisplayShowTitleEnabled(false);
        this.actionBar.setDisplayShowHomeEnabled(false);

        this.totalButton = findViewById(R.id.buttonTot);
        this.totalButton.clearFocus();

        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.totalButton.setAllCaps(false);
        }

        // Long Click + listener on the total button
        this.totalButton.setOnLongClickListener(totalLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The loop stops at the first line whose code is MT or MP. The tax dialog opens
                // only when no such line exists, including when the history is empty.
                boolean flag = false;
                for (CalcLine element : Calc.this.history) {
                    flag = element.code.equals("MT");
                    if (flag | element.code.equals("MP")) {
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    vibrateIfEnabled();

                    openTaxDialog();

                }
                // The long click is consumed, so no regular click follows, and the pressed look is
                // cleared by hand.
                Calc.this.totalButton.setPressed(false);
                return true;
            }
        });

        this.multiplyButton = findViewById(R.id.buttonMult);
        this.multiplyButton.clearFocus();

        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.multiplyButton.setAllCaps(false);
        }
        // LongClick + listener on X button
        this.multiplyButton.setOnLongClickListener(multLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // When the operator flag at currentIndex is set, returning false leaves the press
                // to the normal click handling.
                if (!Calc.this.operatorFlags[Calc.this.currentIndex]) {
                    vibrateIfEnabled();

                    onButtonPressed(2131240958);
                    Calc.this.multiplyButton.setPressed(false);
                    return true;

                }
                return false;
            }
        });

        ViewTreeObserver vto = (findViewById(R.id.buttonC)).getViewTreeObserver();
        vto.addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                View buttonC = findViewById(R.id.buttonC);
                // Text size follows the measured height of the C button. For example, a 150 px
                // button gives 60. The listener stays registered, so sizes are recomputed before
                // each draw.
                Calc.this.baseTextSize = (int) (buttonC.getMeasuredHeight() / 2.5f);
                applyTextSizes();

                // Returning true lets the current frame draw.
                return true;
            }
        });

        this.clearButton = findViewById(R.id.buttonC);
        // Buttons without caps
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        } else {
            this.clearButton.setAllCaps(false);
        }
        this.clearButton.clearFocus();
        // Long click + listener on C button
        this.clearButton.setOnLongClickListener(clearLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Calc.this.editing = false;
                Calc.this.win = false;

                vibrateIfEnabled();

                // Clear all
                if (Calc.this.expression2.length() == 0 | Calc.display.getText().toString().equals("")) {
                    if (Calc.this.insertIndex != -1) {
                        Calc.this.history.remove(Calc.this.insertIndex);
                        Calc.this.scrollToEntry(Calc.this.insertIndex, 0, false, "", 1, false);
                        Calc.this.insertIndex = -1;

                    } else if (Calc.this.editIndex != -1) {
                        Calc.this.scrollToEntry(Calc.this.editIndex, 0, false, "", 1, false);
                        Calc.this.editIndex = -1;
                        Calc.this.editMode3 = -1;
                    } else {
                        // Delete the whole list
                        if (AppSettings.askConfirmation) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(Calc.this, AlertDialog.THEME_HOLO_LIGHT);
                            dialog.setTitle(R.string.delete_alert);
                            dialog.setMessage(Calc.this.getString(R.string.areYouSureDeleteAllRows_alert) + " (" + Calc.this.history.size() + ")");
                            dialog.setIcon(android.R.drawable.ic_delete);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(R.string.yes_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int sumthin) {
                                    // After clearing, both cursors return to 0 and an undo state
                                    // is recorded, so the clear itself can be undone.
                                    Calc.this.clearAll(false);
                                    Calc.this.cursorA = 0;
                                    Calc.this.colCursor = 0;
                                    Calc.this.pushUndoState(0, 99);
                                }
                            });

                            dialog.setNegativeButton(R.string.no_alert, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            final AlertDialog alert = dialog.create();
                            // With volume undo enabled, volume up only dismisses this confirmation
                            // and never confirms the deletion.
                            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                @Override
                                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                                    if (AppSettings.undoWithVolume && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                        alert.dismiss();
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            alert.show();

                        } else {
                            Calc.this.clearAll(false);
                            Calc.this.cursorA = 0;
                            Calc.this.colCursor = 0;
                            Calc.this.pushUndoState(0, 99);
                        }
                    }
                }

                // If the block above already removed the inserted row, insertIndex is -1 by now,
                // so this falls through to resetting the entry.
                if ((Calc.this.insertIndex != -1) & Calc.display.getText().toString().equals("")) {
                    Calc.this.scrollToEntry(Calc.this.insertIndex, 0, false, "", 1, false);
                    Calc.this.history.remove(Calc.this.insertIndex);
                    Calc.this.insertIndex = -1;

                } else {
                    Calc.this.editIndex = -1;
                    Calc.this.expression2.delete(0, Calc.this.expression2.length());
                    // An emptied entry shows the decimal-zeros placeholder rather than a blank
                    // field.
                    Calc.display.setText(AppSettings.decimalZeros);
                    Calc.this.resetDisplay();
                    Calc.this.animateButtonPress(Calc.display);
                }
                // The menu is rebuilt because item visibility depends on the history size and
                // isNew.
                Calc.this.invalidateOptionsMenu();

                Calc.this.clearButton.setPressed(false);
                return true;
            }
        });

        this.resetDisplay();

        this.listView = this.findViewById(R.id.list);

        this.listView.setDivider(AppSettings.themeBackground);
        this.listView.setDividerHeight(1);
        this.listView.setBackgroundColor(AppSettings.colorBlack);

        // Layout observer animating the list when items are added or removed
        this.listView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Calc.this.listView.setOnTouchListener(listTouchListener);

                        // The counts from the previous layout pass are kept, because the remove
                        // animation compares those older values.
                        Calc.this.previousItemCount = Calc.this.itemCount;
                        Calc.this.previousVisibleCount = Calc.this.childCount;

                        Calc.this.itemCount = Calc.this.listView.getCount();
                        Calc.this.childCount = Calc.this.listView.getChildCount();

                        // The add animation runs only when the list holds more items than it
                        // shows. For example, 12 items with 9 visible rows animate, while 5 items
                        // in 5 rows do not.
                        if (Calc.this.animateAdd) {

                            if (Calc.this.itemCount != Calc.this.childCount) {
                                Animation animationList = AnimationUtils.loadAnimation(Calc.this.context, R.anim.liste);
                                Calc.this.listView.startAnimation(animationList);
                            }

                            Calc.this.animateAdd = false;
                        }
                        if (Calc.this.animateRemove) {

                            if (Calc.this.previousItemCount != Calc.this.previousVisibleCount) {
                                Animation animationListUp = AnimationUtils.loadAnimation(Calc.this.context, R.anim.liste_sup);
                                Calc.this.listView.startAnimation(animationListUp);
                            }
                            Calc.this.animateRemove = false;
                        }
                    }
                });

        //Calculation list : long Click listener
        this.listView.setOnItemLongClickListener(itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long id) {
                showLineContextMenu(position);

                return true;
            }
        });

        //Calculation list : resume calculation on click
        this.listView.setOnItemClickListener(itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                recalcItem(position);
            }
        });

        // When the selected item changes, the row is selected unless the flag skips it once
        this.listView.setOnItemSelectedListener(itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View view, final int position, long arg3) {

                // editing2 suppresses exactly one selection callback and is then reset.
                if (!Calc.this.editing2) {
                    selectRow(position);
                }
                Calc.this.editing2 = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        //load previous calculations on the on create beginning
        if (savedInstanceState != null | !AppSettings.savedFormulas.equals("")) {
            this.dataStore.loadPreferences();

            this.undoHistory = this.idGenerator.parseUndoStates(AppSettings.savedUndoCalcList);

            this.calculationId = AppSettings.savedCalcId;
            this.title = AppSettings.savedCalcTitle;
            this.documentTitle = AppSettings.savedCalcPrefs;
            refreshTitle();
            this.systemVariable5 = AppSettings.savedString5;
            this.systemVariable4 = AppSettings.savedString4;
            this.preferencesInProgress = AppSettings.savedPreferencesInProgress;
            this.md5AllNoDates = AppSettings.savedMd5NoDatesBefore;
            this.md5All = AppSettings.savedMd5AllBefore;
            this.md5VariablesBefore = AppSettings.savedMd5VariablesBefore;
            this.md5DatesBefore = AppSettings.savedMd5DatesBefore;
            this.isNew = AppSettings.savedNewCalc;
            this.lineNumber = AppSettings.savedLineNumber;
            this.autoSave = AppSettings.savedUndoActive;
            this.canRedo = AppSettings.savedRedoActive;
            this.lastIndex = AppSettings.savedSelectedLine;
            this.editMode = AppSettings.savedKeypadVisible;
            this.listPosition = AppSettings.savedFormulaListPos;
            this.history = this.idGenerator.parseLines(AppSettings.savedFormulas);

            fillList(Calc.this.context, Calc.this.history, 0, true, "");

            this.invalidateOptionsMenu();

            //Calculation position
            showCalculation(lastIndex, "", 1, true);

            //Highlight of the last calculation
            this.selectedRow = this.lastIndex;
            this.listView.setSelection(this.selectedRow - 1);

            //Display
            Calc.display.setText(AppSettings.decimalZeros);
            this.resetDisplay();

            //Keypad
            if (this.editMode == 0) {
                setKeypadMode(2, this.lastIndex);
            }

            // The stored formulas are blanked after restoring, so a later start with no saved
            // state takes the loadFormula path. commit writes synchronously.
            AppSettings.savedFormulas = "";
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("savedFormules", AppSettings.savedFormulas);
            editor.commit();

        } else {
            this.isNew = false;
            this.loadFormula();
        }

        final DefAnalytics application = (DefAnalytics) getApplication();
        com.google.android.gms.analytics.k t = application.getTracker(DefAnalytics.TrackerId.APP_TRACKER);
        t.a(true);
        t.f("Calc");
        t.a(new com.google.android.gms.analytics.e().a());

    }

    /**
     * The same unlicensed dialog is built for every id. Offline, it offers a recheck button whose
     * empty handler just dismisses. Online, it shows the counter instead.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        String result = "";
        final NetworkUtils veriCo = new NetworkUtils();
        final boolean connected = veriCo.isConnected(this.context);

        Dialog dialogResult = null;
        if (!connected) {
            result = getString(R.string.canRecheck_license);
            dialogResult = new AlertDialog.Builder(this).setTitle(getString(R.string.unlicensed_dialog_title)).setMessage(result).setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This opens the store page for this package and then closes the app.
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));

                    Calc.this.startActivity(marketIntent);

                    Calc.this.closeApp();

                }
            }).setNegativeButton(getString(R.string.quit_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Calc.this.closeApp();
                }
            }).setNeutralButton(getString(R.string.recheck_license), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    Calc.this.closeApp();
                    return true;
                }
            }).create();

        } else {
            result = getString(R.string.unlicensed_dialog_body) + " - (" + AppSettings.unusedCounter + ")";
            dialogResult = new AlertDialog.Builder(this).setTitle(getString(R.string.unlicensed_dialog_title)).setMessage(result).setPositiveButton(getString(R.string.buy_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + getPackageName()));

                    Calc.this.startActivity(marketIntent);

                    Calc.this.closeApp();

                }
            }).setNegativeButton(getString(R.string.quit_menu), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    Calc.this.closeApp();
                }
            }).setCancelable(false).setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    Calc.this.closeApp();
                    return true;
                }
            }).create();
        }

        return dialogResult;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);

        //If no calculation then we can't publish and we cant make more
        MenuItem item = null;
        // With an empty history the "what" item is hidden, and "nouv" is hidden while the
        // calculation is new.
        if (this.history.size() == 0) {
            item = menu.findItem(R.id.what);
            item.setVisible(false);
            item = menu.findItem(R.id.nouv);
            if (this.isNew) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        } else {
            // This item is picked by position, so it depends on the item order in the menu
            // resource.
            item = menu.getItem(3);
            item.setVisible(true);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.adView != null) {
            this.adView.a();
        }

        //Stop license service

        if (this.licenseChecker != null) {
            Log.i("License", "distroy checker");
            this.licenseChecker.a();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back or menu during an insert, edit, busy state, or a C label in mode 1 cancels the
        // current entry and consumes the key. An idle menu key is left to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK | keyCode == KeyEvent.KEYCODE_MENU) {

            // Back or menu cancels the current edit
            if ((this.busy) | (this.insertIndex != -1) | (this.editIndex != -1) | (this.clearButton.getText().toString().equals("C") & (this.editMode == 1))) {
                this.removeCurrent();

                return true;

            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return false;
            } // When back button is pressed in the main layout then we leave the application or we load a formula on edit mode
            else {
                if (this.editMode == 1) {

                    //Alert dialogue before leaving
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setTitle("Calc'1 - free : " + Debut.getVersionName(context));
                    this.onLeave(dialog);

                } else {
                    if (this.history.size() > 0) {
                        this.recalcItem(this.history.size() - 1);
                    } else {
                        finishWithResult(this.saved, false);
                    }
                }

                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (AppSettings.undoWithVolume) {
                // When volume undo is on, the key is consumed even when nothing happens, so the
                // system volume never changes while an entry is being edited or inserted.
                if (this.busy | (this.insertIndex != -1) | (this.editIndex != -1)) {
                    return true;
                }
                if (this.canRedo) {
                    // Redo runs only when the last button press was at least 2 s ago. A faster
                    // press goes to onKeyPressed and resets the display.
                    if (System.currentTimeMillis() - this.lastButtonTime >= DOUBLE_PRESS_MS) {
                        this.goForward();
                    } else {
                        this.onKeyPressed();
                        this.resetDisplay();
                    }
                } else {
                    this.onKeyPressed();
                }
                return true;
            } else {
                return false;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (AppSettings.undoWithVolume) {
                // While an entry is in progress, volume up acts like tapping the clear button, and
                // it does so only if that button is enabled. Undo is reached only from the idle
                // state.
                if (this.busy | (this.insertIndex != -1) | (this.editIndex != -1) | (this.clearButton.getText().toString().equals("C"))) {
                    if (this.clearButton.isEnabled()) {
                        this.clearButton.performClick();
                    }

                    return true;
                }
                if (this.autoSave) {
                    if (System.currentTimeMillis() - this.lastButtonTime >= DOUBLE_PRESS_MS) {
                        this.undo();
                    } else {
                        this.onKeyPressed();
                        this.resetDisplay();
                    }
                } else {
                    this.onKeyPressed();
                }
                return true;
            } else {
                return false;
            }

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            // This is matched by simple class name. A missing method is only logged, and any other
            // reflection failure is rethrown.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (NoSuchMethodException e) {
                    Log.e("IconsOverflow", "onMenuOpened", e);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

}
