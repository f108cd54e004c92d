/*
 * Switches the locale of the context's resources from a language name written in that language,
 * such as Deutsch or Polski.
 */
package com.melvidex.sunlib.Util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageUtil
{
	public static void setLanguage(Context context, String lang)
	{
		// Default for any name not matched below, so an unknown name yields English rather than
		// leaving the locale unchanged.
		Locale locale = Locale.ENGLISH;
		
		// A null name returns with the locale untouched; the names below match ignoring case but
		// otherwise exactly, so "deutsch" selects German.
		if(lang == null){
			return;
		}
		else if (lang.equalsIgnoreCase("Suomalainen")) {
			locale = new Locale("fi", "FI");
		}
		else if (lang.equalsIgnoreCase("Français")) {
			locale = Locale.FRENCH;
		}
		else if (lang.equalsIgnoreCase("Deutsch")) {
			locale = Locale.GERMAN;
		}
		else if (lang.equalsIgnoreCase("Norsk")) {
			locale = new Locale("no", "NO");
		}
		else if (lang.equalsIgnoreCase("Polski")) {
			locale = new Locale("pl", "PL");
		}
		else if (lang.equalsIgnoreCase("Русский")) {
			locale = new Locale("ru", "RU");
		}
		else if (lang.equalsIgnoreCase("Español")) {
			locale = new Locale("es", "ES");
		}
		else if (lang.equalsIgnoreCase("Svensk")) {
			locale = new Locale("sv", "SE");
		}
		else if (lang.equalsIgnoreCase("한국어")) {
			locale = new Locale("ko", "KR");
		}
		
		Resources res = context.getResources();

		AssetManager am = res.getAssets();
		DisplayMetrics dm = res.getDisplayMetrics();

		// Copies the current configuration so only the locale differs from it, and applies it to
		// the resources the app reads its texts from.
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = locale;

		// Affects resources read after this call; texts already on screen keep their old language
		// until their views load again.
		res.updateConfiguration(conf, dm);
	}
}
