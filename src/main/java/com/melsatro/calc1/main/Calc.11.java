package com.melsatro.calc1.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.melsatro.calc1.free.R;
import java.math.BigDecimal;
import java.util.ArrayList;

public class Calc extends Activity implements View.OnClickListener
{
	private static TextView display;

	private static int mtCount = 0;

	private Button clearButton;
	private Button equalButton;
	private Button totalButton;

	private boolean autoLaunchedBase;

	private BigDecimal exchangeRate;

	private LinearLayout mainLayout;

	// AdMob
	private com.google.android.gms.ads.e adView;

	private ActionBar actionBar;

	private ListView listView;

	private LinearLayout keypadLayout;

	private String appVersion;

	private CalcLineAdapter adapter;

	private int currentIndex;

	private long TimeStart;

	private Button percentButton;
	private Button memoryPlusButton;
	private Button switchClavierButton;

	private int lastAction;

	/**
	 * Stream 5 is AudioManager.STREAM_NOTIFICATION; 100 is the maximum tone volume.
	 */
	final ToneGenerator toneGenerator = new ToneGenerator(5, 100);

	private final Context context = this;

	private final FormulaHelper formulaHelper = new FormulaHelper();

	private final StringBuilder expression2;

	private int pointeur;
	private int toModify;

	private boolean busy;

	private int tmpChrono;

	private String entryText;

	// Liste d'historique
	private ArrayList<CalcLine> oldCalculi;

	// Titre de l'application
	private String titre;

	private String md5All;

	private String maDevise;
	private String defaultCurrency;

	private String extraStr5;

	private boolean preferencesFlag;

	private boolean autoSave;

	private boolean backDoublePress;
	private boolean canRedo;

	private int tipIndex;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// While an operation is in progress (busy, or pointeur or toModify not -1), any menu item
		// cancels that operation instead of running its own action.
		if((busy | pointeur != -1 | toModify != -1)){
					
			cancelCurrentOperation();
			
			return true;
			
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(Calc.this,AlertDialog.THEME_HOLO_LIGHT);
		
	    builder.setTitle("Calc'1 - free : " + Debut.getVersionName(context));
		
	    builder.setIcon(android.R.drawable.btn_star_big_off);
	    
	    if(item.getItemId() == R.id.what) {
			
			Toast toast = Toast.makeText(Calc.this, titre, Toast.LENGTH_LONG);
			
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			
			toast.show();
			
			return true;
			
		}

		else if(item.getItemId() == R.id.preferences) {

			// Dernier résultat en formulaire
			entryText = expression2.toString();
			// Strips trailing dots, commas and zeros, e.g. "12.50" becomes "12.5" and "3.00"
			// becomes "3". expression2 is rewritten with the trimmed text.
			entryText = entryText.replaceAll("[.,0]+$", "");
			expression2.delete(0, expression2.length());
			expression2.append(entryText);

			// The group separator is replaced before the decimal mark, so entryText carries "m"
			// and "d" in their place.
			entryText = entryText.replace(CalcSettings.maSeparer, "m");
			entryText = entryText.replace(CalcSettings.maVirgule, "d");

			boolean ttPointe = false;
			String ttPointePar = "";

			// Only the first history line whose status contains "oat" supplies ttPointePar. If
			// none matches, ttPointe stays false and the label stays empty.
			for (CalcLine oldCalc : oldCalculi) {
				if (oldCalc.status.contains("oat")) {
					ttPointe = true;
					ttPointePar = oldCalc.label;
					break;
				}
			}

			Intent intent = new Intent(Calc.this, Preference.class);

			intent.putExtra("ttPointe", ttPointe);

			intent.putExtra("ttPointePar", ttPointePar);

			preferencesFlag = true;

			// Request code 2 tells this result apart from the DevisActivity one started with code
			// 1.
			startActivityForResult(intent, 2);

			return true;

		}
		
		else if(item.getItemId() == R.id.nbDec0) {
			
			setPrefs(0);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec1) {
			
			setPrefs(1);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec2) {
			
			setPrefs(2);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec3) {
			
			setPrefs(3);
			
			return true;
			
		}

		else if(item.getItemId() == R.id.nbDec4) {
			
			setPrefs(4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.nbDec5) {
			
			setPrefs(5);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.nbDec6) {
			
			setPrefs(6);
			
			return true;
			
		}
		
		else if (item.getItemId() == R.id.help) {

		    FileManager fM = new FileManager(context);
		    
		    String s1 = fM.readRawResource(R.raw.string_quoideneuf).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +appVersion);
		    
		    String s2 = fM.readRawResource(R.raw.string_aideznous).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +appVersion);
		    
		    String s3 = fM.readRawResource(R.raw.string_histovers).replace("\u00b501", getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +appVersion);
			
		    // Drops the first 32 characters of the joined text. If the text is shorter than 32
		    // characters, this throws StringIndexOutOfBoundsException.
		    String helpMessage = (s1 + fM.readRawResource(R.raw.string_aidevideo) + fM.readRawResource(R.raw.string_aidecalc) + s2 + s3).substring(32);
		    
			final AlertDialog dialog = DialogHelper.buildHtmlDialog(Calc.this, android.R.drawable.ic_menu_help, "Calc'1 - free : " + Debut.getVersionName(context),
					helpMessage.replaceAll("(?:\n)", "<br>"));

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dl, int keyCode, KeyEvent event) {
					// With undoWithVolume on, volume-up only closes the help dialog. Returning
					// false leaves all other keys to default handling.
					if (CalcSettings.undoWithVolume) {
						if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
							dialog.dismiss();

							return true;

						} else {

							return false;

						}

					} else {

						return false;

					}

				}
			});
			
			dialog.show();
			
			return true;

		}

		else if(item.getItemId() == R.id.commentaireDb) {
			
		    Intent i = new Intent(Intent.ACTION_VIEW,
		    
		    Uri.parse("market://details?id=" + getPackageName()));
		    
		    startActivity(i);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.enquete) {
			
		    Intent i = new Intent(Intent.ACTION_VIEW,
		    
		    Uri.parse(getString(R.string.questionnaireLink_menu) + "free" + " : " + Debut.getVersionName(context) + " - " +appVersion));
		    
		    startActivity(i);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.suggestionDb) {
			
		    Intent i = new Intent(Intent.ACTION_SENDTO);
		    // Spaces in the subject are encoded as %20 because the text is parsed as a URI.
		    i.setData(Uri.parse(("mailto:support@calc.example?subject=Calc'1 - free : " + Debut.getVersionName(context)).replace(" ", "%20")));
		    Intent i2 = Intent.createChooser(i,getString(R.string.write_title));
		    
		    startActivity(i2);
		    
			return false;
			
		}
		
		else if(item.getItemId() == R.id.partagerDb) {
			
		    Intent share = new Intent(Intent.ACTION_SEND);
		    share.setType("text/plain");
		    share.putExtra(Intent.EXTRA_TEXT,"https://market.android.com/details?id=com.melsatro.calc1.free&feature=featured-apps#?t=W251bGwsMSwyLDIwMywiY29tLmhlYWx0aHRhcC51c2VyaHRleHByZXNzIl0.");
		    Intent i2 = Intent.createChooser(share,getString(R.string.shareWith_message));

		    startActivity(i2);
		    
			return false;
			
		}
		
		else if (item.getItemId() == R.id.nouv) {
			
			// On an empty history, nothing is saved; only autoLaunchedBase is set.
			if (oldCalculi.size() != 0) {

				if (autoLaunchedBase) {
					
					autoBackup(formulaHelper.createFormula(), 2);
									
					clearAll(true);
					
					titre = getString(R.string.newCalc_menu);
					
				} else {
					
					// Asks through a save dialog when extraStr5 is empty, is the tip calculation,
					// edit_calculus is purchased, or it is "Import" with export_excel purchased.
					// Otherwise it saves the current line and clears without asking.
					if (extraStr5.equals("")
							| extraStr5
									.equals("Ne pas effacer: Tip calculation")
							| CalcSettings.inAppPurchasesList.contains("edit_calculus")
							| (CalcSettings.inAppPurchasesList.contains("export_excel") & extraStr5
									.equals("Import"))) {
						
						saveBeforeAction(builder, "new");
						
					} else {
						
						saveCurrentLine();
						
						clearAll(true);
						
					}
					
				}
				
			} else {
				
				autoLaunchedBase = true;
				
			}
			
			toggleDisplay(1, 0);
			
			refreshScreen();
			
			return true;
			
		}

		else if(item.getItemId() == R.id.open) {
			
			// A | (!A & H) reduces to A | H, so this opens at once only when autoLaunchedBase is
			// false and the salted hash of the history differs from md5All. Otherwise it opens
			// when at least 2000 ms have passed since TimeStart, or when toastIfDue returns true.
			// Because of ||, toastIfDue runs only when both earlier tests fail.
			if (!(autoLaunchedBase | (!autoLaunchedBase & md5All.equals(saltedHash(formulaHelper.createContent(oldCalculi)))))
					|| TimeStart + 2000 <= System.currentTimeMillis()
					|| toastIfDue(getString(R.string.pressAgain_toast))) {
				
				onLeave(builder);
				
			}
			
			return true;
			
		}

		else if(item.getItemId() == R.id.send) {
			
	    	// The quote screen needs mounted external storage. A duration of 0 is
	    	// Toast.LENGTH_SHORT.
	    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	    	{

				// Rien n'est fait

				Toast.makeText(Calc.this,
						getString(R.string.opeCanceled_mail), 0)
						.show();

	    	}
			
			else {
				
			    Intent intent = new Intent(Calc.this, DevisActivity.class);
			    
			    intent.putExtra("formules", formulaHelper.createFormulas(oldCalculi));
			    
				intent.putExtra("todevise", maDevise);
				
				intent.putExtra("fromdevise", defaultCurrency);
				
				// The rate goes out as a float, so BigDecimal digits beyond float precision are
				// lost.
				intent.putExtra("taux", exchangeRate.floatValue());
			    
			    startActivityForResult(intent, 1);
			    
			}
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom1) {
			
			// Zoom items map to offsets -4 through 12 in steps of 2. This matches the check
			// formula in onPrepareOptionsMenu.
			setZoom(-4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom2) {
			
			setZoom(-2);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom3) {
			
			setZoom(0);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom4) {
			
			setZoom(2);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom5) {
			
			setZoom(4);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom6) {
			
			setZoom(6);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom7) {
			
			setZoom(8);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom8) {
			
			setZoom(10);
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.zoom9) {
			
			setZoom(12);
			
			return false;
			
		} 
		
		else if(item.getItemId() == R.id.totGen) {
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Calc.this).edit();

			// Toggles the overall total and stores it under "overAllTotal". commit() writes
			// synchronously.
			CalcSettings.showOverallTotal = !CalcSettings.showOverallTotal;
			
			editor.putBoolean("overAllTotal", CalcSettings.showOverallTotal);

			editor.commit();
			
			addSubtotals(context, oldCalculi, "");
			
			invalidateOptionsMenu();
			
			adapter.notifyDataSetChanged();
			
			// A position equal to the size scrolls to the last row.
			listView.setSelection(oldCalculi.size());
			
			display.setText(CalcSettings.zeroDecimal);
			
			resetDisplay();
			
			return false;
			
		}

		else if(item.getItemId() == R.id.quit) {
			
			boolean intoQuit = true;
			
			if (oldCalculi.size() != 0){
				
				if (autoLaunchedBase) {
					
					autoBackup(formulaHelper.createFormula(), 1);
					
				} else {
				
				    if (extraStr5.equals("") 
				      | extraStr5.equals("Ne pas effacer: Tip calculation")
				      | CalcSettings.inAppPurchasesList.contains("edit_calculus") 
				      | (CalcSettings.inAppPurchasesList.contains("export_excel") & extraStr5.equals("Import"))){
				    	
						saveBeforeAction(builder, "quit");
						
						// The save dialog takes over the quit, so finishing here is skipped.
						intoQuit = false;
						
					} else {
						
						saveCurrentLine();
						
						clearAll(true);
						
					}
					
				}
				
			}
			
			if (intoQuit){
			
				finishWithResult(autoSave, true);
				
			}
			
			return true;
			
		}
		
		else if(item.getItemId() == R.id.theme) {
			
			CalcSettings.updatesAvailable = true;
			
			if (CalcSettings.startTheme == 0) {
				
				CalcSettings.startTheme = 1;

				setTheme(R.style.Theme_Calc_white);
				
			} else {
				
				CalcSettings.startTheme = 0;

				setTheme(R.style.Theme_Calc);
				
			}
			
			// recreate() only schedules the restart, so the preference write below still runs in
			// this call.
			recreate();
			
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
            
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Calc.this).edit();
            
	        editor.putInt("themeDebut", CalcSettings.startTheme);
	        
	        editor.commit();
			
			return false;
			
		}
		
		else if(item.getItemId() == R.id.undo) {
			
			// Records the time of this undo. The open item compares against it for its 2000 ms
			// window.
			TimeStart = System.currentTimeMillis();
			
			undo();

			return false;
			
		}

		else if(item.getItemId() == R.id.redo) {
			
			goForward();
			
			return false;
			
		}
		
		else if(item.getItemId() == R.id.exit) {
			
			cancelCurrentOperation();
			
		}
		
		return false;
		
	}

	@Override
	public void onPause() {
		
		super.onPause();
		
		restoreAudio();
		
		// The ad view can be absent, so it is paused only when it exists.
		if (adView != null) {
			adView.b();
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu m) {

		m.findItem(R.id.what).setTitle(titre);

		// Item i is checked when zoomValue equals (i - 2) * 2: item 0 is -4, item 4 is 4, item 8
		// is 12.
		for (int i = 0; i < 9; i++) {

			m.findItem(R.id.zoom).getSubMenu().getItem(i)
					.setChecked((CalcSettings.zoomValue == ((i - 2) * 2)) ? true : false);

		}

		// All seven decimal items are unchecked first, so at most one ends up checked. If
		// maPreference matches no case, none is.
		m.findItem(R.id.nbDec).getSubMenu().getItem(0).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(1).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(2).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(3).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(4).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(5).setChecked(false);

		m.findItem(R.id.nbDec).getSubMenu().getItem(6).setChecked(false);

		// The number of zeros after the dot is the decimal count, e.g. ".00" checks item 2.
		switch (CalcSettings.maPreference) {

		case ".":

			m.findItem(R.id.nbDec).getSubMenu().getItem(0).setChecked(true);

			break;

		case ".0":

			m.findItem(R.id.nbDec).getSubMenu().getItem(1).setChecked(true);

			break;

		case ".00":

			m.findItem(R.id.nbDec).getSubMenu().getItem(2).setChecked(true);

			break;

		case ".000":

			m.findItem(R.id.nbDec).getSubMenu().getItem(3).setChecked(true);

			break;

		case ".0000":

			m.findItem(R.id.nbDec).getSubMenu().getItem(4).setChecked(true);

			break;

		case ".00000":

			m.findItem(R.id.nbDec).getSubMenu().getItem(5).setChecked(true);

			break;

		case ".000000":

			m.findItem(R.id.nbDec).getSubMenu().getItem(6).setChecked(true);

			break;

		}

		// The full menu on a green bar shows only when no operation is pending, and the clear
		// button is not "C" or tmpChrono is 0. Otherwise the bar turns dark gold, shows a tip and
		// keeps only the exit item.
		if (!busy & pointeur == -1
				& toModify == -1
				& (!clearButton.getText().toString().equals("C") | (clearButton
						.getText().toString().equals("C") & tmpChrono == 0))) {
			
			actionBar.setDisplayShowCustomEnabled(false);
			
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#006400")));
			
			m.setGroupVisible(R.id.allExceptExit, true);

			m.findItem(R.id.exit).setVisible(false);
			
			if (oldCalculi.size() == 0) {
				
				m.findItem(R.id.what).setVisible(false);

				m.findItem(R.id.send).setVisible(false);
				
				if (autoLaunchedBase)
					m.findItem(R.id.nouv).setVisible(false);
				else
					m.findItem(R.id.nouv).setVisible(true);
				
				m.findItem(R.id.zoom).setVisible(false);

			} else {
				
				m.findItem(R.id.send).setVisible(true);

				m.findItem(R.id.zoom).setVisible(true);

			}
			
			// The overall-total item needs mtCount above 1. While the total is shown, it is hidden
			// again if any line status contains "oat".
			if (mtCount > 1) {
				
				m.findItem(R.id.totGen).setVisible(true);

				if (!CalcSettings.showOverallTotal)

					m.findItem(R.id.totGen).setIcon(
							R.drawable.ic_action_t_magenta);

				else {

					m.findItem(R.id.totGen)
							.setIcon(R.drawable.ic_action_t_yellow);

					for (CalcLine oldCalc : oldCalculi) {
						if (oldCalc.status.contains("oat")) {

							m.findItem(R.id.totGen).setVisible(false);

							break;

						}

					}

				}

			} else {

				m.findItem(R.id.totGen).setVisible(false);
				
			}
			
			if (backDoublePress){
				
				m.findItem(R.id.undo).setIcon(R.drawable.ic_action_undo_actif);
				
				m.findItem(R.id.undo).setEnabled(true);

			} else {
				
				m.findItem(R.id.undo).setEnabled(false);
				
			}
			
			if (canRedo){
				
				m.findItem(R.id.redo).setIcon(R.drawable.ic_action_redo_actif);
				
				m.findItem(R.id.redo).setEnabled(true);

			} else {
				
				m.findItem(R.id.redo).setEnabled(false);
				
			}

		} else {

			actionBar.setDisplayShowCustomEnabled(true);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			
			View vue = inflater.inflate(R.layout.titleview, null);
			
			// Astuce affichée à tour de rôle dans la barre de titre
			tipIndex++;
			
			// tipIndex starts at 0 and cycles 1, 2, 3, 1, so each menu refresh in this state shows
			// the next tip.
			if (tipIndex == 4) tipIndex =1;
			
			switch (tipIndex)
			{
			
				case 1:
						((TextView) vue.findViewById(R.id.title)).setText
						("\u263a : " + getText(R.string.backUndoRedo_help));
			
					break;
				
				case 2:
					((TextView) vue.findViewById(R.id.title)).setText
					("\u263a : " + getText(R.string.verticalSwipe_help));
				break;
			
				case 3:
					((TextView) vue.findViewById(R.id.title)).setText
					("\u263a : " + getText(R.string.seeNewSettings_help));
				break;	
				
			}
			
			getActionBar().setCustomView(vue);
			
			vue.setSelected(true);
			
			actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#B8860B"))); 

			m.setGroupVisible(R.id.allExceptExit, false);

			m.findItem(R.id.exit).setVisible(true);
		
		}
		
		m.findItem(R.id.theme).setTitle(
				(CalcSettings.startTheme == 0) ? getString(R.string.themeDbWhite_menu)
						: getString(R.string.themeDbBlack_menu));

		return super.onPrepareOptionsMenu(m);

	}
	
    class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    	/**
    	 * The distance is in pixels and the velocity threshold in pixels per second, as
    	 * GestureDetector reports them.
    	 */
    	private static final int SWIPE_MIN_DISTANCE = 120;
    	
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onDown(MotionEvent e) {

            return false;

        }

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Any exception, including a null e1, is logged and the fling is ignored.
			try {
				
				float diffAbs  = e2.getY() - e1.getY();
				
                float diff = e2.getX() - e1.getX();
                
                float velocity = Math.abs(velocityX);
                
				// The larger of the two deltas picks the axis. Horizontal flings currently do
				// nothing.
				if (Math.abs(diff) > Math.abs(diffAbs)) {
					
                    if (Math.abs(diff) > SWIPE_MIN_DISTANCE && velocity > SWIPE_THRESHOLD_VELOCITY) {
                    	
                        if (diff > 0) { // droite
                        	
                        } else { // gauche
                        	
                        }
                        
                    }
                    
                } else {
                	
                	velocity = Math.abs(velocityY);
                	
                    if (Math.abs(diffAbs) > SWIPE_MIN_DISTANCE && velocity > SWIPE_THRESHOLD_VELOCITY) {
                    	
                        // Screen Y grows downward, so a downward fling shows the previous
                        // operation and an upward one the next.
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
			
			// The fling is never reported as consumed.
			return false;
			
		}
       
    }
	
}
