package com.melsatro.calc1.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the currencies as a "µ"-separated string. Each entry starts with a 3-letter code, contains
 * " - ", and ends with ";" followed by the rate. Rates are refreshed over HTTP and saved to the
 * default shared preferences.
 */
public class CurrencyManager {

    private Context context;

    public String updateTime;
	public String currencyList;
	public String currentCurrency;
	public String defaultCurrency;

    public CurrencyManager(Context context, String updateTime, String currencyList, String defaultCurrency, String currentCurrency, String decimalSeparator) {
    this.context = context;
	this.updateTime = updateTime;
	this.currencyList = currencyList;
	this.defaultCurrency = defaultCurrency;
	this.currentCurrency = currentCurrency;
    }


    // Given a URL, establishes an HttpUrlConnection and retrieves
    // the web page content as a InputStream, which it returns as
    // a string.
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        // On ne lit que les 5000 premiers caractères du flux de retour
        int len = 5000;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Gives up after 15 s without a connection or 10 s without data.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Démarrer la requête
            conn.connect();
            int response = conn.getResponseCode();
            Log.d("downloadUrl", "Réponse du serveur : " + response);
            is = conn.getInputStream();

            // Convertir le InputStream en chaîne
            return readStream(is, len);
            
        // Ne pas oublier de fermer le InputStream après l'utilisation
        } finally {
            if (is != null) {
                is.close();
            } 
        }
    }

    // Lire InputStream en le convertissant en String (au plus "len" caractères, lus morceau par
    // morceau jusqu'à la fin du flux ; la fin inutilisée du tampon reste à '\0')
    public String readStream(InputStream stream, int len) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int count = 0, read;
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1) {
            count += read;
        }
        return new String(buffer);

    }
    
    
    /**
     * Keeps the first numberErased entries in place and sorts the rest by the text after " - ".
     * Example with 1: "EUR - Euro;1µUSD - Dollar;2µAUD - Aus;3µ" becomes "EUR - Euro;1µAUD -
     * Aus;3µUSD - Dollar;2µ". Entries with the same text after " - " collapse into one.
     */
    public void sortCurrencies (int numberErased) {
    List<String> headCurrencies = new ArrayList<String>();

	// Enlever les n premiers mots du String pour le tri
	String[] lists = currencyList.split("µ");
	for (int i = 0; i < numberErased; i++) {
	 headCurrencies.add(lists[i]);
	}

	
	// Convertir le String==> tableau ==> Map
	TreeMap<String, String> map = new TreeMap<String, String>();

	// Extraire les devises après les n premières, qui ne sont pas triées:
	String[] words = currencyList.split("µ");

	for (int i = numberErased; i < words.length; i++) {
		String codeAndName[] = words[i].split(" - ");
	     map.put(codeAndName[1], codeAndName[0]);
	    }
	

	currencyList="";
	// Restitution des devises écartées en début de liste.
	for (int i = 0; i < headCurrencies.size(); i++) {
		currencyList += headCurrencies.get(i) + "µ";
	}

	// Ajouter les paires triées à une chaîne complète.  
		for(Map.Entry<String, String> entry:map.entrySet()){
			// Every entry is rebuilt with a trailing "µ", so the result always ends with "µ".
			currencyList+=entry.getValue()+ " - " + entry.getKey() + "µ";
			}
		
		
	   
    }



          // Uses AsyncTask to create a task away from the main UI thread. This task takes a
          // URL string and uses it to create an HttpUrlConnection. Once the connection
          // has been established, the AsyncTask downloads the contents of the webpage as
          // an InputStream. Finally, the InputStream is converted into a string, which is
          // passed to onRatesReceived by the AsyncTask's onPostExecute method.
          public class RateDownloadTask extends AsyncTask<String, Void, String> {
              @Override
              protected String doInBackground(String... urls) {

                  // params comes from the execute() call: params[0] is the url.
                  try {
                      return downloadUrl(urls[0]);
                  } catch (IOException e) {
                      // This message is one line, while onRatesReceived needs at least two, so the
                      // stored rates stay unchanged.
                      return "Unable to retrieve web page. URL may be invalid.";
                  }
              }
              // onPostExecute transmet le résultat pour la mise à jour des cotations.
              @Override
              protected void onPostExecute(String result) {
                  onRatesReceived(result);
              }
          }

          public void fetchRates(String currencies) {
        	// Récupérer les valeurs dans Yahoo Finance, par exemple: http://download.finance.yahoo.com/d/quotes.csv?s=XOFEUR=X+XOFUSD=X+XOFGBP=X&f=l1&e=.csv 
            // => retourne: 6.5774 \n 0.7115 \n 0.8239 \n  
        	  
        	  NetworkUtils networkUtils = new NetworkUtils();
              
              String urlString="";
              String[] currencyEntries = currencies.split("µ");
              // The first three characters of each entry are its code. Each code becomes
              // "<code>XOF=X" and the pairs are joined with "+", e.g. "EURXOF=X+USDXOF=X+". One
              // response line is expected per pair.
              urlString = "http://download.finance.yahoo.com/d/quotes.csv?s=" + currencyEntries[0].substring(0,3);
              urlString = urlString + "XOF=X+";
              for (int i = 1; i < currencyEntries.length; i++) {
                  urlString = urlString + currencyEntries[i].substring(0,3); 
                  urlString = urlString + "XOF=X+"; 
              }
              urlString += "&f=l1&e=.csv";
              // With no connection nothing is requested, and the saved rates remain.
              if (networkUtils.isConnected(context)) {	
                   new RateDownloadTask().execute(urlString);
        }
    }
       
    public void selectCurrencies (String selCurrency, String topCurrency) {
       // The first 14 entries keep their order; the rest are sorted.
       sortCurrencies(14); // Mise à jour de la liste de devises triées
        
       SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			
		// An empty time becomes "1" ms after the epoch, which is more than a day ago, so rates are
		// fetched below.
		if (updateTime.equals("") ) {
			updateTime="1";
			editor.putString("timeMajCurrencies", updateTime);
			editor.commit();
		}
				
		if (!topCurrency.equals("")) { //  Si nécessaire, on positionne la devise choisie en haut de liste.
									// Extraire la devise qui va être mise en haut de liste
				Pattern pattern = Pattern.compile("(" + topCurrency + ".*?;.*?µ)");
				Matcher matcher = pattern.matcher(currencyList);
				if (matcher.find()) {
					currencyList = matcher.replaceFirst(""); // On vire la devise trouvée
					currencyList = matcher.group(1) + currencyList; // On l'insère en tête de liste. Cette version est utilisée dans la comparaison.
					topCurrency = matcher.group(1).substring(0, 3);
					
				}
			} 

			
		 // This runs after topCurrency, so a found selCurrency ends up first and topCurrency
		 // second. When none is given or no entry matches, the previous default currency is kept.
		 if (!selCurrency.equals("")) { //  Si nécessaire, on positionne la devise choisie en haut de liste.
					// Extraire la devise qui va être mise en haut de liste
						Pattern pattern = Pattern.compile("(" + selCurrency + ".*?;.*?µ)");
						Matcher matcher = pattern.matcher(currencyList);
						if (matcher.find()) {
							currencyList = matcher.replaceFirst(""); // On vire la devise trouvée
							currencyList = matcher.group(1) + currencyList; // On l'insère en tête de liste. Cette version est utilisée dans la comparaison.
							selCurrency = matcher.group(1).substring(0, 3);
							
						}
						else {
							 selCurrency=defaultCurrency;
						}
		 } else {
			 selCurrency=defaultCurrency;
		 }
          
           // Sauvegarder la liste des devises dans "currencyList":
           editor.putString("stringCurrencies", currencyList);
           defaultCurrency=selCurrency;
           editor.putString("defaultCurrency", defaultCurrency);
           editor.commit();
           currentCurrency=selCurrency;  
                             
            // Remettre à jour les cotations si la dernière remontait à plus de 24 heures
            if (System.currentTimeMillis() - Long.valueOf(updateTime) > 1000 * 60 * 60 * 24) {
            fetchRates(currencyList);
            }
                          
        }
           
        public void onRatesReceived (String result) {
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
           String resultCurrencies[] = currencyList.split("µ");
           String resultParts[] = result.split("\n");
           // Rates are applied only when the response has one more line than the list has entries.
           // For example, 3 currencies need 4 lines.
           if (resultParts.length == (resultCurrencies.length + 1)) {
           
        // Mise à jour de chaque devise via chaque résultat remonté et stocké dans le tableau "resultParts" (à condition que celui-ci soit bien formaté)
           String entries[] = currencyList.split("µ");
           // Both indexes stay 0 when no entry contains the code.
           int xofIndex = 0;
           int xafIndex = 0;
           for (int i = 0; i < entries.length; i++) {
				if (entries[i].contains("XAF")) {
					xafIndex = i;
				}
				if (entries[i].contains("XOF")) {
					xofIndex = i;
				}
           }
           
           // The entry containing "XOF" takes the rate received for the entry containing "XAF".
           resultParts[xofIndex] = resultParts[xafIndex];
           for (int i = 0; i < entries.length; i++) {
               // Remplacer la valeur de cotation en fin de ligne : XX;xx ==> XX;[nouvelle valeur]
        	   entries[i] = entries[i].replaceFirst(";.*", ";" + resultParts[i]);
           }
           currencyList = "";
           for (int i = 0; i < entries.length; i++) {
				currencyList += entries[i] + "µ";
           }
           
           
          // Sauvegarder la liste des devises dans "currencyList":
           AppSettings.currencyList = currencyList;
          editor.putString("stringCurrencies", AppSettings.currencyList);
           defaultCurrency = currentCurrency; 
           AppSettings.defaultCurrency = defaultCurrency;
           editor.putString("defaultCurrency", AppSettings.defaultCurrency);
           // Saved as milliseconds so selectCurrencies can compare it with the current time.
           updateTime =  Long.toString(System.currentTimeMillis()); // On marque la mise à jour du fichier
           AppSettings.currencyUpdateTime = updateTime;
           editor.putString("timeMajCurrencies", AppSettings.currencyUpdateTime); // Modification de la date à sauvegarder
           editor.commit();
           }
        }

}
