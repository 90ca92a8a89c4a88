/*
 * Robolectric tests of rate updates and converted amounts. setUp stores stale rates with update
 * time "1" and makes AsyncTask run on the calling thread, so each download finishes inside the
 * call and only its main-looper result needs an idle. Requests reach a local Python rates server
 * through the JVM HTTP proxy properties. tearDown clears those properties and stops the process so
 * no test inherits another's routing.
 */
package com.melsatro.calc1.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatro.calc1.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	// 16 entries with stale rates: the first 14 keep their order, the last two get sorted.
	static final String STALE = "EUR - Euro;0.5µUSD - US Dollar;0.5µGBP - Pound;0.5µCHF - Swiss Franc;0.5µ"
			+ "JPY - Yen;0.5µCAD - Canadian Dollar;0.5µAUD - Australian Dollar;0.5µCNY - Yuan;0.5µINR - Rupee;0.5µ"
			+ "BRL - Real;0.5µMAD - Dirham;0.5µTND - Dinar;0.5µXAF - CFA Franc BEAC;0.5µXOF - CFA Franc BCEAO;0.5µ"
			+ "ZAR - Rand;0.5µDKK - Danish Krone;0.5µ";

	private Application app;
	private SharedPreferences prefs;
	/**
	 * Set by startRatesServer; it stays null in tests without a server, which tearDown checks.
	 */
	private Process server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// An update time of "1" lies far more than 24 hours back, so the stored rates count as
		// stale and a fetch is due.
		prefs.edit().putString("langageSystem", Locale.getDefault().toString())
				.putString("stringCurrencies", STALE).putString("defaultCurrency", "EUR")
				.putString("timeMajCurrencies", "1").commit();
		// The download runs on the calling thread; onPostExecute still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, which is closed again so the server or a
		// closed-port test can use its number.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// The app keeps its URL; the JVM's proxy setting sends the request to the stand-in (or to a closed port).
	private void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private void startRatesServer() throws Exception {
		int port = freePort();
		// The script gets the port and the rates table; stderr is merged into stdout so a single
		// stream carries the readiness line.
		server = new ProcessBuilder("python3", "stubs/rates-server/rates_server.py", "--port", Integer.toString(port),
				"--rates", "stubs/rates-server/rates.csv").redirectErrorStream(true).start();
		// The server prints one line once it listens.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// The proxy is set only after the server listens, so no request goes out earlier.
		proxyTo(port);
	}

	static void assertStartsWith(String prefix, String text) {
		// Compares only the first prefix.length() characters, or the whole text when it is
		// shorter, so a short text fails with a diff rather than an exception.
		assertEquals(prefix, text.substring(0, Math.min(prefix.length(), text.length())));
	}

	// Opens a stored calculation (100 on an M+ line, then its total) as Debut does.
	private Calc open(String documentSettings) {
		// The formulas hold an M+ line of 100 and an MT line whose detail is 100.00.
		// documentSettings carries fromDevise and toDevise in the same µ-separated form.
		Intent intent = new Intent(app, Calc.class)
				.putExtra("Formules", "abc;1700000000000;Lunch;100;M+;0µabd;1700000000001;;100.00;MT;0µ")
				.putExtra("Titre", "Trip").putExtra("prefsCalcul", documentSettings).putExtra("Id", 1)
				.putExtra("str5", "").putExtra("str4", "").putExtra("posDsListFormule", 1);
		Calc calc = Robolectric.buildActivity(Calc.class, intent).setup().get();
		// Idles so the update's result, posted to the main looper, is applied before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return calc;
	}

	@Test
	public void openingACalculationWithStaleRatesUpdatesThemFromTheRatesServer() throws Exception {
		startRatesServer();
		// Opening a document whose currency is XOF, while the rates are stale, starts the download
		// during setup.
		open("fromDevise;XOFµtoDevise;USDµ");
		// The document's currency first, its target second, then the first 14 in order and the rest
		// sorted; rates are XOF per unit from the table, and XOF takes the rate received for XAF.
		String expected = "XOF - CFA Franc BCEAO;1µUSD - US Dollar;607.367593µEUR - Euro;655.957µGBP - Pound;771.714118µ"
				+ "CHF - Swiss Franc;690.481053µJPY - Yen;4.09973125µCAD - Canadian Dollar;446.229252µ"
				+ "AUD - Australian Dollar;397.549697µCNY - Yuan;84.0970513µINR - Rupee;7.28841111µBRL - Real;121.473519µ"
				+ "MAD - Dirham;60.7367593µTND - Dinar;194.645994µXAF - CFA Franc BEAC;1µDKK - Danish Krone;87.9298928µ"
				+ "ZAR - Rand;32.79785µ";
		assertEquals(expected, prefs.getString("stringCurrencies", ""));
		assertEquals(expected, AppSettings.currencyList);
		// The document currency becomes the stored default, and the update time changes so "1" no
		// longer marks the rates stale.
		assertEquals("XOF", prefs.getString("defaultCurrency", ""));
		assertNotEquals("1", prefs.getString("timeMajCurrencies", "1"));
	}

	@Test
	public void startingTheServiceUpdatesTheRates() throws Exception {
		startRatesServer();
		// startCommand with flags 0 and start id 1 runs the update, after which the service must
		// stop itself.
		MajCurByGvc service = Robolectric.buildService(MajCurByGvc.class).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		String rates = prefs.getString("stringCurrencies", "");
		assertStartsWith("EUR - Euro;655.957µUSD - US Dollar;607.367593µ", rates);
		assertEquals(rates, AppSettings.currencyList);
		assertNotEquals("1", AppSettings.currencyUpdateTime);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void withTheRatesServerDownTheRatesStay() throws Exception {
		// Proxying to a port where nothing listens makes the download fail, so the update time and
		// the 0.5 rates must stay as stored.
		proxyTo(freePort());
		new CurrencyManager(app, "1", STALE, "EUR", "EUR", "").selectCurrencies("EUR", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", prefs.getString("timeMajCurrencies", ""));
		assertStartsWith("EUR - Euro;0.5µUSD - US Dollar;0.5µ", prefs.getString("stringCurrencies", ""));
		// Fresh rates (under 24 h old) are not fetched at all.
		startRatesServer();
		// With the update time set to now, nothing is fetched even though the server runs, and the
		// 0.5 rates remain.
		new CurrencyManager(app, Long.toString(System.currentTimeMillis()), STALE, "EUR", "EUR", "").selectCurrencies("EUR", "");
		shadowOf(Looper.getMainLooper()).idle();
		assertStartsWith("EUR - Euro;0.5µUSD - US Dollar;0.5µ", prefs.getString("stringCurrencies", ""));
	}

	// Rates fetched less than 24 h ago: opening the calculation uses them as stored.
	private void storeFreshRates() {
		// Stores table values for EUR and USD and stamps the current time, so no download starts.
		prefs.edit().putString("stringCurrencies", STALE.replace("EUR - Euro;0.5", "EUR - Euro;655.957")
				.replace("USD - US Dollar;0.5", "USD - US Dollar;607.367593"))
				.putString("timeMajCurrencies", Long.toString(System.currentTimeMillis())).commit();
	}

	private static View totalRow(Calc calc) {
		ListView list = (ListView) calc.findViewById(R.id.list);
		// Row 1 is the MT total line from open's formulas.
		return list.getAdapter().getView(1, null, list);
	}

	@Test
	public void aCalculationWithTwoCurrenciesShowsConvertedAmounts() {
		storeFreshRates();
		View total = totalRow(open("fromDevise;EURµtoDevise;USDµ"));
		// 100 EUR at 655.957 / 607.367593 XOF
		assertEquals("108.00 (USD)", ((TextView) total.findViewById(R.id.tv_Autre)).getText().toString());
		assertEquals(" - (EUR) ↴", ((TextView) total.findViewById(R.id.tv_Libelle)).getText().toString());
	}

	@Test
	public void theRowMenuChoosesTheTargetCurrency() {
		storeFreshRates();
		Calc calc = open("");
		// Per the test's name, action 8 on row 0 opens the target-currency choice.
		CalcTest.rowMenu(calc, 0, 8);
		// "No conversion", then the stored list: EUR, USD...
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("108.00 (USD)", ((TextView) totalRow(calc).findViewById(R.id.tv_Autre)).getText().toString());
	}

	@Test
	public void networkStateIsRecordedOnChangeOrAfterHalfAnHour() {
		// Resetting the static state and time makes the first call record unconditionally.
		AppSettings.lastNetworkState = "";
		AppSettings.lastNetworkEventTime = 0;
		NetworkUtils network = new NetworkUtils();
		network.updateNetworkState(app);
		// The test environment's default active network is recorded as MOBILE, and the send time
		// matches the static field.
		assertEquals("MOBILE", prefs.getString("derEtatReseau", ""));
		long first = prefs.getLong("derEnvoiEventReseau", 0);
		assertEquals(AppSettings.lastNetworkEventTime, first);
		// Same state within 30 minutes: nothing is written.
		prefs.edit().putString("derEtatReseau", "kept").commit();
		network.updateNetworkState(app);
		assertEquals("kept", prefs.getString("derEtatReseau", ""));
		// Removing the active network is a state change, so NORESEAU is written at once despite
		// the recent write.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		network.updateNetworkState(app);
		assertEquals("NORESEAU", prefs.getString("derEtatReseau", ""));
	}

	@Test
	public void choosingOnlyATargetCurrencyKeepsTheDefaultOne() {
		// An empty default with USD as target leaves defaultCurrency at EUR.
		new CurrencyManager(app, Long.toString(System.currentTimeMillis()), STALE, "EUR", "EUR", "").selectCurrencies("", "USD");
		assertEquals("EUR", prefs.getString("defaultCurrency", ""));
	}
}
