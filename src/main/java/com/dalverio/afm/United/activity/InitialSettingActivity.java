/*
 * Lets a first-time user pick a display language, then saves it with the unit and a flag to show
 * the tutorial, applies the language and opens MainActivity. Both indices are 1-based, and 0 means
 * not yet chosen. The choice dialog converts to and from 0-based list positions, and moveToNext
 * refuses to continue while either index is still 0.
 */
package com.dalverio.afm.United.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalverio.afm.United.preference.Preference;
import com.dalverio.afm.United.preference.PreferenceManager;
import com.dalverio.afm.United.view.AfmChoiceItemDialog;
import com.dalverio.alcofindUnited.R;
import com.melvidex.sunlib.Util.LanguageUtil;
import com.melvidex.sunlib.view.BasicButton;

public class InitialSettingActivity extends BaseActivity {

	// Fields
	private BasicButton mBtnLanguage;
	private BasicButton mBtnUnit;
	private BasicButton mBtnOk;

	/**
	 * 1-based position in R.array.language, and 0 until the user picks one, which blocks
	 * moveToNext.
	 */
	private int mLanguageIndex = 0;
	private int mUnitIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial_setting);

		initializeUI();
	}

	/**
	 * Initialize UI
	 */
	@Override
	protected void initializeUI() {
		super.initializeUI();

		// Language buttons
		mBtnLanguage = findViewById(R.id.btn_initial_setting_language);
		mBtnLanguage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLanguageList();
			}
		});

		// Unit buttons: hidden, the first unit is used by default
		mBtnUnit = findViewById(R.id.btn_initial_setting_unit);
		mBtnUnit.setVisibility(View.GONE);
		// Preset to 1 because the hidden button means the unit is never picked here, so moveToNext
		// only waits for a language.
		mUnitIndex = 1;
		mBtnUnit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUnitList();
			}
		});

		// Ok buttons
		mBtnOk = findViewById(R.id.btn_initial_setting_ok);
		mBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				moveToNext();
			}
		});
	}

	/**
	 * Show language list.
	 */
	private void showLanguageList(){
		String[] languageList = getResources().getStringArray(R.array.language);
		AfmChoiceItemDialog dialog;
		// Passes the current index minus one as the preselected row, so it is -1 before any choice
		// and 0 after the first language was picked (index 1).
		dialog = new AfmChoiceItemDialog(this, languageList, mLanguageIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
			@Override
			public void onSelectItem(int position) {
				String[] languageList = getResources().getStringArray(R.array.language);
				mBtnLanguage.setText(languageList[position]);
				// Stored 1-based, so picking row 2 gives index 3.
				mLanguageIndex = position + 1;
			}
		});

		dialog.show();
	}

	/**
	 * Show unit list.
	 */
	private void showUnitList(){
		String[] unitList = getResources().getStringArray(R.array.unit);
		AfmChoiceItemDialog dialog;
		dialog = new AfmChoiceItemDialog(this, unitList, mUnitIndex - 1, new AfmChoiceItemDialog.OnItemSelectListener() {
			@Override
			public void onSelectItem(int position) {
				String[] unitList = getResources().getStringArray(R.array.unit);
				mBtnUnit.setText(unitList[position]);
				mUnitIndex = position + 1;
			}
		});

		dialog.show();
	}

	/**
	 * Move to main activity.
	 */
	private void moveToNext(){
		// Ignores the tap until a language has been chosen.
		if(0 == mLanguageIndex || 0 == mUnitIndex) {
			return;
		}

		// Save the initial settings
		Preference pref = PreferenceManager.getInstance(this).getSetting();
		pref.showTutorial = true;
		pref.language = mLanguageIndex;
		pref.unit = mUnitIndex;
		PreferenceManager.getInstance(this).saveSetting(pref);
		// Converts back to a 0-based array position to get the language string; the guard above
		// ensures the index is at least 1 here.
		LanguageUtil.setLanguage(this, getResources().getStringArray(R.array.language)[mLanguageIndex - 1]);

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Removes this screen from the back stack, so Back from MainActivity does not return to
		// it.
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
}
