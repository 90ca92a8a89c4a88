/*
 * Lists letterhead PDFs or logo images, as chosen by the typeFichiers extra, and returns the
 * chosen file name to the caller in the name extra. onCreate picks the base directory and help
 * text and prepares a collapsible help panel. onResume rebuilds the list each time from the base
 * directory, followed by matching files from the public Downloads folder, which appear under a
 * '***' header and are indented by seven spaces. Tapping an entry returns it, after first copying
 * a Downloads file into the base directory. A long press offers preview, and for non-default files
 * in the base directory also rename and delete. chosenFileName carries the current choice through
 * all these paths and is returned on Back.
 */
package com.melsatro.calc1.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatro.calc1.free.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListeFichiers extends ListActivity {

	/**
	 * Either AppSettings.templatesDirectory or AppSettings.logosDirectory; file names are appended
	 * to it directly, so it has to end with a separator.
	 */
	private String baseDirectory;
	/**
	 * Backing list of fileAdapter, holding plain names, the '***' header and seven-space-indented
	 * Downloads names; context-menu positions index straight into it.
	 */
	private List<String> fileNames;
	private ArrayAdapter<String> fileAdapter = null;
	/**
	 * Name returned to the caller: it starts as the nomFichierChoisi extra and is updated by
	 * preview, rename and tap.
	 */
	private String chosenFileName;
	private final Context activityContext = this;
	/**
	 * 'pdf' selects letterhead mode; any other value is treated as logo/image mode.
	 */
	private String fileType;
	private File directory;
	/**
	 * Entry under the current long press; set in onCreateContextMenu and read later by the menu
	 * actions and their dialogs.
	 */
	private String selectedFileName;

	/**
	 * Full height of the help panel, measured once after the first layout; it stays 0 until then.
	 */
	private int hauteurAide = 0;
	private String aideHtml;
	private LinearLayout HLAide;
	private Button BTAide;
	private TextView TVAide;

	/**
	 * True when neither folder gave a file; it decides context-menu registration and makes a tap
	 * return an empty name.
	 */
	private boolean listeVide = false;

	// fonction pour peupler la fenetre avec la liste des fichiers
	private void fillFiles() {

		if (fileType.equals("pdf")) {
			FileManager fileManager = new FileManager(activityContext);
			// Copy failures are only logged, so the listing below still runs.
			try { // On fait une copie du modele de devis par defaut
				fileManager.copyFacture(getString(R.string.invoicePdf_raw));
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			FileManager fileManager = new FileManager(activityContext);
			try {
				// logo par défaut
				fileManager.copyAsset("logos/Calc1-full.png",
						AppSettings.logosDirectory + "Calc1-full.png");
				fileManager.copyAsset("logos/Calc1-free.png",
						AppSettings.logosDirectory + "Calc1-free.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Assumed empty until either loop below adds a file.
		listeVide = true;
		// Clearing is needed because onResume calls this repeatedly; without it every resume would
		// duplicate all entries.
		fileNames.clear();

		// fichiers du repertoire
		directory = new File(baseDirectory);
		// mkdirs creates a missing base directory; listFiles can still return null on failure,
		// hence the null check below.
		directory.mkdirs();

		// dirFiles sert a stocker le contenu du repertoire
		File[] dirFiles = directory.listFiles();

		if (dirFiles != null && dirFiles.length != 0) {
			for (File file : dirFiles) {
				// on remplit la liste des noms
				fileNames.add(file.getName());
				listeVide = false;
			}
		}

		// fichiers du downloads
		directory = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Downloads files are filtered by extension after lower-casing with Locale.US, so matching
		// does not change with the device locale.
		if (fileType.equals("pdf")) {

			File[] dirFichiers = directory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return (filename.toLowerCase(Locale.US).endsWith(".pdf"));
				}
			});

			if (dirFichiers != null) {
				if (dirFichiers.length != 0) {
					// The header is added only when at least one file matches; the seven leading
					// spaces of each entry are how later code recognises Downloads files and
					// strips them with substring(7).
					fileNames.add("*** Download directory ↴");
					for (File file : dirFichiers) {
						fileNames.add("       " + file.getName());
						listeVide = false;
					}
				}
			}
		} else {
			File[] dirFichiers = directory.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return (filename.toLowerCase(Locale.US).endsWith(".jpeg") | filename
							.toLowerCase(Locale.US).endsWith(".jpg") | filename
							.toLowerCase(Locale.US).endsWith(".png"));
				}
			});

			if (dirFichiers != null) {
				if (dirFichiers.length != 0) {
					fileNames.add("*** Download directory ↴");
					for (File file : dirFichiers) {
						fileNames.add("       " + file.getName());
						listeVide = false;
					}
				}
			}
		}

		// on rajoute le menu contextuel si la liste n'est pas vide
		if (listeVide) {
			unregisterForContextMenu(getListView());
		} else {
			registerForContextMenu(getListView());
		}

		fileAdapter.notifyDataSetChanged();
	}

	// ouvrir un fichier pdf
	public void openFile(String fichierAOuvrir) {

		// Check that a suitable viewer app is installed
		final PackageManager packageManager = getPackageManager();
		// An intent with only the MIME type and no data is enough for queryIntentActivities to
		// tell whether any viewer exists.
		Intent viewerProbe = new Intent(Intent.ACTION_VIEW, null);

		if (fileType.equals("pdf")) {
			viewerProbe.setType("application/pdf");
		} else {
			viewerProbe.setType("image/*");

		}
		List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(
				viewerProbe, PackageManager.MATCH_DEFAULT_ONLY);
		if (resInfoList.size() > 0) {

			File fichier = new File(fichierAOuvrir);

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);

			// The file is shared as a FileProvider content URI with a read grant; the authority
			// must match the app's declared provider, or getUriForFile throws.
			Uri uri = FileProvider.getUriForFile(this,
					"com.melsatro.calc1.free.provider", fichier);

			if (fileType.equals("pdf")) {
				intent.setDataAndType(uri, "application/pdf");
			} else {
				intent.setDataAndType(uri, "image/*");
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		} else {

			// pas de visionneuse PDF disponible

			String message, titre;
			// The PDF message contains a market link and the dialog renders HTML, so the link can
			// be tapped.
			if (fileType.equals("pdf")) {
				titre = getString(R.string.impossible_devis);
				message = getString(R.string.toPreview_devis)
						+ " <a href=\"market://details?id=com.adobe.reader\">"
						+ "Acrobat reader" + "</a>.";

			} else {
				titre = getString(R.string.impossible_devis);
				message = getString(R.string.badFileFormat_import);
			}

			DialogHelper.buildHtmlDialog(this, android.R.drawable.ic_dialog_alert, titre, message)
					.show();
		}
	}

	// fonction montrer/cacher aide
	public void montreCacheAide(View view) {

		Animation heightAnimation;
		if (HLAide.isShown()) {

			if (fileType.equals("pdf")) {
				BTAide.setText(getString(R.string.addLetterhead_listeFichiers));
			} else {
				BTAide.setText(getString(R.string.addLogo_listeFichiers));
			}

			heightAnimation = new HeightAnimation(HLAide, hauteurAide,
					0);
			heightAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationRepeat(Animation animation) {
				}

				// Visibility becomes GONE only when the collapse finishes, so the panel visibly
				// shrinks instead of vanishing at once.
				public void onAnimationEnd(Animation animation) {
					HLAide.setVisibility(View.GONE);
				}
			});
		} else {

			BTAide.setText(getString(R.string.helpOff_main));

			heightAnimation = new HeightAnimation(HLAide, 0, hauteurAide);
			// Made VISIBLE before the expand starts, because a GONE view would not be drawn during
			// the animation.
			HLAide.setVisibility(View.VISIBLE);
		}
		HLAide.startAnimation(heightAnimation);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case 0:

			// voir

			PackageManager packageManager;
			ComponentName importComponent;

			if (fileType.equals("pdf")) {
				packageManager = getPackageManager();
				importComponent = new ComponentName(this, ImportModeles.class);
			} else {
				packageManager = getPackageManager();
				importComponent = new ComponentName(this, ImportImages.class);
			}

			// The import component for the current type is disabled before the viewer is launched;
			// onStop enables both again.
			packageManager.setComponentEnabledSetting(importComponent,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);

			// une entrée du Download est indentée de 7 espaces et reste dans le Download
			boolean telecharge = selectedFileName.startsWith("   ");
			// Example: '       a.pdf' opens Downloads/a.pdf once the seven spaces are dropped,
			// while 'a.pdf' opens baseDirectory + 'a.pdf'.
			openFile(telecharge ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + selectedFileName.substring(7) : baseDirectory + selectedFileName);

			// renvoie le nom du fichier choisi (un fichier du Download n'est pas encore copié)
			if (!telecharge) chosenFileName = selectedFileName;
			return true;

		case 1:

			// renommer

			InputFilter filtre = new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					// EXCLUS lists forbidden characters separated by ';', so ';' is forbidden too.
					// One forbidden character rejects the whole inserted text, returning "" and
					// showing a toast that names the character; returning null accepts the text
					// unchanged.
					String listeInterdits = this.EXCLUS;
					for (int i = start; i < end; i++) {
						int indiceCar = listeInterdits.indexOf(source
								.charAt(i));
						if (listeInterdits.indexOf(source.charAt(i)) != -1) {
							Toast.makeText(
									activityContext,
									getString(R.string.illegalCharacter_fichiers)
											+ " ( "
											+ listeInterdits.substring(
													indiceCar, indiceCar + 1)
											+ " )", Toast.LENGTH_SHORT).show();
							return "";
						}
					}
					return null;
				}

				// condition de refus
				private String EXCLUS = "¨;.;\\;/;:;*;?;\";`;µ;<;>;|;";

			};

			// on sépare le nom du fichier de son extension
			String[] nameParts = selectedFileName.split("\\.(?=[^\\.]+$)");
			// The split happens only at the last dot, because the lookahead allows no further dot
			// after it: 'logo.v2.png' gives 'logo.v2' and 'png'.
			String extension = nameParts[1];
			String nomFichier = nameParts[0];

			// boite de dialogue de reception
			LayoutInflater mInflater = LayoutInflater.from(this);

			View layoutSaisieUnique = mInflater.inflate(
					R.layout.modif_nom_fichier, null);

			final EditText saisieUniquefichiers = (EditText) layoutSaisieUnique
					.findViewById(R.id.modifFileName);
			// pour pas partager son texte avec autres applications
			saisieUniquefichiers.setLongClickable(false);
			// Together with the disabled long click, the filter checks typed text as it is
			// entered.
			saisieUniquefichiers.setFilters(new InputFilter[] { filtre });

			// enleve l'extension du fichier pour pas la modifier
			saisieUniquefichiers.setText(nomFichier);

			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);

			AlertDialog.Builder alertDialog;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				alertDialog = new AlertDialog.Builder(this);
			} else {
				alertDialog = new AlertDialog.Builder(this);
			}

			// creation boite de saisie
			alertDialog.setView(layoutSaisieUnique);
			// Not cancelable, so the dialog closes only through Ok or Cancel, and both of them
			// hide the keyboard.
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							String saisieString = saisieUniquefichiers.getText()
									.toString();

							// suppression espaces avant et apres nom de fichier
							saisieString = saisieString.trim();
							// suppression de certains caractères : micro, point
							// virgule
							saisieString = saisieString.replaceAll("[µ;]", "");

							saisieString = saisieString.replaceAll(" \\n",
									"\n");

							// An unchanged name skips the rename; otherwise the file is renamed
							// inside baseDirectory and keeps its original extension.
							if (!saisieString.equals(nomFichier)) {
								File from = new File(
										ListeFichiers.this.baseDirectory,
										selectedFileName);
								// on ajoute l'extension du fichier saisie
								File to = new File(
										ListeFichiers.this.baseDirectory,
										saisieString + "." + extension);

								// on evite qu'il existe deja un fichier du meme
								// nom
								if (to.exists()) {
									// Finds the first free numbered name: if 'devis.pdf' exists,
									// try 'devis (1).pdf', then 'devis (2).pdf', and so on.
									int incr = 1;
									do {
										to = new File(
												ListeFichiers.this.baseDirectory,
												saisieString + " (" + incr
														+ ")" + "." + extension);
										incr = incr + 1;
									} while (to.exists());
								}

								// After the rename, the list entry at the long-pressed position
								// and chosenFileName take the new name, so a later Back returns
								// the renamed file.
								from.renameTo(to);
								// on remplace le nom de fichier precedent par
								// le nouveau dans liste
								ListeFichiers.this.fileNames.set(info.position,
										to.getName());

								// on renvoie le nom du fichier choisi
								chosenFileName = to.getName();

								ListeFichiers.this.fileAdapter
										.notifyDataSetChanged();

							}
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									saisieUniquefichiers.getWindowToken(), 0);
							dialog.cancel();
						}
					});
			alertDialog.setNegativeButton(getString(R.string.cancel_alert),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									saisieUniquefichiers.getWindowToken(), 0);
							dialog.cancel();
						}
					});
			alertDialog.create().show();

			return true;
		case 2:

			// suppression

			// creation boite de supression
			AlertDialog.Builder alertDialogBuilder;
			// From Honeycomb on, the confirmation uses the Holo light theme; older versions get
			// the default builder.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				alertDialogBuilder = new AlertDialog.Builder(this);
			} else {
				alertDialogBuilder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_LIGHT);
			}
			// creer boite de dialogue
			alertDialogBuilder.setTitle(R.string.delete_alert);
			alertDialogBuilder.setMessage(R.string.areYouSure_alert);
			alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setPositiveButton(R.string.yes_alert,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {

							// suppression du fichier
							String fileName = ListeFichiers.this.baseDirectory
									+ ListeFichiers.this.selectedFileName;
							File file = new File(fileName);
							// The entry is removed by position and the adapter is refreshed,
							// without rescanning the folders.
							file.delete();

							// on enleve le fichier de la liste observable
							ListeFichiers.this.fileNames.remove(info.position);

							// remplir fenetre
							ListeFichiers.this.fileAdapter
									.notifyDataSetChanged();
							dialog.cancel();
						}
					});
			alertDialogBuilder.setNegativeButton(R.string.no_alert,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			// afficher la confirmation
			AlertDialog confirmDialog = alertDialogBuilder.create();
			confirmDialog.show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	// appelé au premier lancement de l'activité
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// nom du fichier choisi
		Bundle extras = getIntent().getExtras();
		// Both extras are required: nomFichierChoisi, which may be an empty string, and
		// typeFichiers.
		chosenFileName = extras.getString("nomFichierChoisi");

		fileType = extras.getString("typeFichiers");

		String nomFichier = "";
		// A non-empty current choice is added to the title: 'logo.png' appends ' (logo.png)'.
		if (!chosenFileName.equals("")) {
			nomFichier = " (" + chosenFileName + ")";
		}

		if (fileType.equals("pdf")) {
			// fixer le titre
			setTitle(getString(R.string.chooseLetterhead_listeFichiers)
					+ nomFichier);

			// repertoire de base du pdf
			baseDirectory = AppSettings.templatesDirectory;

			// Aide
			FileManager fileManager = new FileManager(activityContext);
			aideHtml = fileManager.readRawResource(R.raw.string_aideimportentete);
		} else {
			// fixer le titre
			setTitle(getString(R.string.chooseLogo_listeFichiers)
					+ nomFichier);

			// repertoire de base du logo
			baseDirectory = AppSettings.logosDirectory;

			// Aide
			FileManager fileManager = new FileManager(activityContext);
			aideHtml = fileManager.readRawResource(R.raw.string_aideimportlogo);
		}

		// initialiser une liste vide qui sera utilisee pour le remplissage
		fileNames = new ArrayList<String>();

		// The adapter wraps fileNames directly, so later list edits only need
		// notifyDataSetChanged.
		fileAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, fileNames);

		setListAdapter(fileAdapter);

		fileAdapter.notifyDataSetChanged();

		// ListActivity requires this layout to contain a ListView with the id android.R.id.list.
		setContentView(R.layout.fichiers_main);
		// initialiser le fichier xml avec la page d'aide
		TVAide = (TextView) findViewById(R.id.TV_aide);
		// LinkMovementMethod makes the links in the help HTML tappable.
		TVAide.setMovementMethod(LinkMovementMethod.getInstance());

		// bouton d'affichage de l'aide
		BTAide = (Button) findViewById(R.id.BT_aide);
		if (fileType.equals("pdf")) {
			BTAide.setText(getString(R.string.addLetterhead_listeFichiers));
		} else {
			BTAide.setText(getString(R.string.addLogo_listeFichiers));
		}

		// Newlines become <br> because Html.fromHtml ignores plain line breaks.
		TVAide.setText(Html.fromHtml(aideHtml.replaceAll("(?:\n)", "<br>")));

		// initialiser le layout contenant l'aide
		HLAide = (LinearLayout) findViewById(R.id.LA_Aide);

		// recuperer la hauteur du layout
		hauteurAide = HLAide.getHeight();
		// on recupere la hauteur reelle une fois que la page s'affiche
		// n'est executè qu'au premier affichage
		HLAide.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					// Runs on the first layout pass, when getHeight can return the real height (it
					// is 0 before layout). It stores the panel's full height while the panel is
					// still visible, removes itself so later layouts cannot overwrite the value,
					// then hides the panel. The removal method was renamed at Jelly Bean, hence
					// the version branch.
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						// recup hauteur de la page une fois affichee
						hauteurAide = HLAide.getHeight();

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							HLAide.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						} else {
							HLAide.getViewTreeObserver()
									.removeOnGlobalLayoutListener(this);
						}
						// on cache l'aide
						HLAide.setVisibility(View.GONE);
					}
				});
	}

	// menu contextuel
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Stores the long-pressed entry and builds the menu according to its prefix.
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selectedFileName = fileNames.get(info.position);

		// test si l'element selectionne appartient au repertoire Downloads
		if ((selectedFileName.substring(0, 3).equals("***"))
				| (selectedFileName.substring(0, 3).equals("   "))) {

			// proposer un menu contextuel pour les fichiers dans download
			if ((selectedFileName.substring(0, 3).equals("   "))) {
				// Downloads entries get only a preview item; the '***' header gets no items at
				// all.
				menu.setHeaderTitle(selectedFileName);

				// voir
				menu.add(0, 0, 0, R.string.preview_paramDevis);
			}

		} else {
			menu.setHeaderTitle(selectedFileName);

			// voir
			menu.add(0, 0, 0, R.string.preview_paramDevis);

			// on interdit la suppression ou renommage du fichier fourni par defaut
			boolean notDefault;

			// The default template or logo, named by AppSettings.headerFileNameValue or
			// AppSettings.logoFileName, can be previewed but not renamed or deleted.
			if (fileType.equals("pdf")) {
				notDefault = !selectedFileName
						.equals(AppSettings.headerFileNameValue);
			} else {
				notDefault = !selectedFileName
						.equals(AppSettings.logoFileName);
			}

			if (notDefault) {

				// The item ids 1 and 2 must match the cases in onContextItemSelected.
				menu.add(0, 1, 1, getString(R.string.rename_fichiers));
				menu.add(0, 2, 2, getString(R.string.delete_alert));
			}
		}
	}

	// bouton back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns chosenFileName with RESULT_OK instead of cancelling, so a preview or rename
		// still reaches the caller.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {

			Intent intent = new Intent();
			intent.putExtra("name", chosenFileName);
			setResult(RESULT_OK, intent);
			finish();
		}

		// Back is always reported as handled; other keys fall through to the default handling.
		return KeyEvent.KEYCODE_BACK == event.getKeyCode() || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);

		// The text is read from the row view, so Downloads entries still carry their seven-space
		// indent at this point.
		String selElt = ((TextView) v.findViewById(android.R.id.text1))
				.getText().toString();

		// Tapping the header row does nothing and leaves the activity open.
		if (!selElt.substring(0, 3).equals("***")) {

			// test si le fichier selectionne est dans le repertoire Downloads
			Intent intent = new Intent();

			if (selElt.substring(0, 3).equals("   ")) {

				if (selElt.substring(0, 3).equals("   ")) {
					// on enleve l'indentation des fichiers du download
					selElt = selElt.substring(7, selElt.length());

					// quand la sélection n'est pas repertoire Download, on
					// copie le fichier choisi dans le repertoire modeles
					String destination;
					FileManager fileManager = new FileManager(activityContext);
					try {
						// The Downloads file is copied into the base directory, and the name that
						// copyFileUnique returns is what the caller receives.
						destination = fileManager
								.copyFileUnique(
										Environment
												.getExternalStoragePublicDirectory(
														Environment.DIRECTORY_DOWNLOADS)
												.toString()
												+ "/"
												+ selElt,// source
										baseDirectory + selElt,// destination
										false);

						// on renvoie le fichier rajoute
						selElt = destination;

					} catch (IOException e) {
						e.printStackTrace();

						// une liste vide donne le pointeur null a l'appel
						listeVide = false;
						// copie impossible : le choix précédent reste
						selElt = chosenFileName;
					}
				}
			}

			// on transmet l'information a l'activité appelante
			intent.putExtra("name", listeVide ? "" : selElt);
			// When fillFiles found no files, an empty name is returned.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	// a chaque reprise de l'activite
	@Override
	public void onResume() {
		// Refilling on every resume picks up files that were added or removed while the activity
		// was in the background.
		super.onResume();
		// remplir la liste des fichiers
		fillFiles();
	}

	// fin d'activite
	@Override
	public void onStop() {
		// Both import components are enabled again, undoing the disable done before a preview,
		// whichever of the two was actually disabled.
		super.onStop();
		// reactiver composants

		PackageManager pmModeles = getPackageManager();
		ComponentName cnModeles = new ComponentName(this, ImportModeles.class);
		pmModeles.setComponentEnabledSetting(cnModeles,//
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);

		PackageManager pmImages = getPackageManager();
		ComponentName cnImages = new ComponentName(this, ImportImages.class);
		pmImages.setComponentEnabledSetting(cnImages,//
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}
}
