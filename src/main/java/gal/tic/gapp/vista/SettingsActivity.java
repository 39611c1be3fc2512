/*
 * Hosts the settings screen: onCreate attaches a preference fragment and loads the config and the
 * "perfil" shared preferences, and onResume attaches click handlers to the fragment's preferences
 * by key each time the screen comes back. Tapping the language entry opens a dialog of languages,
 * and picking a different code stores it and restarts at the login screen with the task cleared.
 * The password-recovery dialog checks an e-mail address and starts a reset task, whose result
 * returns through onResponse with type 0 and is shown in an information or error dialog. Other
 * entries open their own activities, and back ends the screen with result code 2.
 */
package gal.tic.gapp.vista;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.DialogTitle;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import androidx.preference.PreferenceFragmentCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.core.util.PatternsCompat;

import com.google.android.material.textfield.TextInputLayout;

import app.adapter.LanguageAdapter;
import app.cyravia.task.ResetPasswordTask;
import app.callback.ApiCallback;
import app.cyravia.util.ListUtils;
import app.config2.GappConfig;

import gal.tic.gapp.customItems.BaseActivity;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.elementos.LanguageElement;
import gal.tic.gapp.full.WhiteLabel.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements ApiCallback {

	private ConfigGapp config;
	private SharedPreferences perfil;

	/**
	 * matches() requires the whole text to fit the e-mail pattern, not just a part of it.
	 */
	private boolean isValidEmail(CharSequence email) {
		return PatternsCompat.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Runs when a row of the language list is tapped. The code at pos is compared with the stored
	 * one (default "def"), so tapping the language already selected does nothing and the dialog
	 * stays open. A new code is saved with apply(), LoginActivity is started with NEW_TASK and
	 * CLEAR_TOP, and this activity finishes.
	 */
	private void onLanguageSelected(LanguageAdapter langAdapter, AdapterView<?> adapterView, View view, int pos, long id) {
		String code = langAdapter.getItem(pos).getCode();
		String old = perfil.getString("Locale.Helper.Selected.Language", "def");
		if (!code.equals(old)) {
			perfil.edit().putString("Locale.Helper.Selected.Language", code).apply();
			Intent i = new Intent(SettingsActivity.this, LoginActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
	}

	private boolean showLanguageDialog(Preference preference) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setView(R.layout.language_window)
				.setTitle(getString(R.string.select_language));
		// Seeds the key with "def" on first use so the system-default entry is marked selected and
		// later reads agree.
		if (!perfil.contains("Locale.Helper.Selected.Language"))
			perfil.edit().putString("Locale.Helper.Selected.Language", "def").apply();
		String oldCode = perfil.getString("Locale.Helper.Selected.Language", "def");

		LanguageElement.LanguageElementFactory factory = LanguageElement.factory;
		ArrayList<LanguageElement> list = new ArrayList<>();
		// Each entry gets a flag saying whether it matches the stored code; for example a stored
		// "gl" marks only the galician entry. The system-default entry sits at index 0 of the
		// list.
		list.add(LanguageElement.createSystemDefault(oldCode.equals("def"), getString(R.string.sys_default)));
		list.add(factory.english(oldCode.equals("en")));
		list.add(factory.galician(oldCode.equals("gl")));
		list.add(factory.spanish(oldCode.equals("es")));
		list.add(factory.portuguese(oldCode.equals("pt")));
		list.add(factory.russian(oldCode.equals("ru")));
		list.add(factory.french(oldCode.equals("fr")));
		list.add(factory.polish(oldCode.equals("pl")));
		list.add(factory.italian(oldCode.equals("it")));
		list.add(factory.chinese(oldCode.equals("zh")));
		list.add(factory.croatian(oldCode.equals("hr")));
		list.add(factory.catalan(oldCode.equals("ca")));
		list.add(factory.german(oldCode.equals("de")));
		list.add(factory.turkish(oldCode.equals("tr")));

		LanguageAdapter langAdapter = new LanguageAdapter(this, ListUtils.sortAfterFirst(list));
		AlertDialog dialog = builder.create();
		// The dialog is shown before the findViewById calls because the views from setView are
		// inflated only once it is shown.
		dialog.show();

		DialogTitle tv = dialog.findViewById(R.id.alertTitle);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setPadding(0, 0, 0, 30);
		tv.setTextSize(24);
		tv.setTextColor(getColor(R.color.settings_language_header_text));
		TextView translateGapp = dialog.findViewById(R.id.language_advertising);
		// The prompt text is wrapped in an HTML link; the LinkMovementMethod set below is what
		// lets a tap on it open the link.
		translateGapp.setText(HtmlCompat.fromHtml("<a href=\"https://hosted.weblate.org/projects/gapp/gapp-selfservice/\">" + getString(R.string.translate_gapp) + "</a>", HtmlCompat.FROM_HTML_MODE_COMPACT));
		translateGapp.setClickable(true);
		translateGapp.setFocusable(true);
		translateGapp.setPadding(8, 8, 8, 8);
		translateGapp.setTextSize(15);
		translateGapp.setLinkTextColor(getColor(R.color.settings_language_translate_text));
		translateGapp.setGravity(Gravity.CENTER_HORIZONTAL);
		translateGapp.setMovementMethod(LinkMovementMethod.getInstance());
		ListView languageList = dialog.findViewById(R.id.language_listview);

		languageList.setAdapter(langAdapter);
		// The adapter is captured by the lambda so the handler can map the tapped position back to
		// a language code.
		languageList.setOnItemClickListener((parent, view, pos, id) -> onLanguageSelected(langAdapter, parent, view, pos, id));
		// Returning true tells the preference that the click was handled; the open* methods below
		// return true for the same reason.
		return true;
	}


	private boolean openAboutScreen(Preference preference) {
		startActivity(new Intent(this, AboutActivity.class));
		return true;
	}

	private boolean openAdvancedSettings(Preference preference) {
		startActivity(new Intent(this, AdvancedSettingsActivity.class));
		return true;
	}

	private boolean openUserManagement(Preference preference) {
		startActivity(new Intent(this, UserManagement.class));
		return true;
	}

	/**
	 * Runs on the Send button. A valid address starts ResetPasswordTask on the thread pool, with
	 * this activity as callback and 0 as the value onResponse checks, then closes the dialog. An
	 * invalid one leaves the dialog open and shows an error under the field.
	 */
	private void sendPasswordRecovery(TextInputLayout layout, AlertDialog dialog, View v) {
		if (isValidEmail(layout.getEditText().getText())) {
			new ResetPasswordTask(layout.getEditText().getText().toString(), null, null, this,
					0, config).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			dialog.dismiss();
		} else
			layout.setError(getString(R.string.valid_email));
	}

	private boolean showRecoverPasswordDialog(Preference preference) {
		// configure alert dialog
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.recover_password))
			.setView(R.layout.recover_password_textbox)
			.setNeutralButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss())
			.setPositiveButton(getString(R.string.send), null)
			.create();
		// getButton and findViewById only return the dialog's views after show().
		alertDialog.show();
		// configure layout
		TextInputLayout layout = alertDialog.findViewById(R.id.user_recover_text);
		// Colours the text blue or red while typing, depending on whether the address is currently
		// valid.
		layout.getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The error message is cleared on every keystroke and reappears only on the next
				// Send with an invalid address.
				if (isValidEmail(layout.getEditText().getText()))
					layout.getEditText().setTextColor(SettingsActivity.this.getColor(R.color.blue_planned));
				else
					layout.getEditText().setTextColor(SettingsActivity.this.getColor(R.color.red_rating));
				layout.setError(null);
			}
		});
		// Replacing the positive button's click listener after show() stops it from always closing
		// the dialog, so an invalid address keeps the dialog open.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> sendPasswordRecovery(layout, alertDialog, v));
		// fix buttons color
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.alertdialog_button_accept));
		alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(getColor(R.color.alertdialog_button_cancel));
		DialogTitle tv = alertDialog.findViewById(R.id.alertTitle);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setPadding(0, 0, 0, 30);
		tv.setTextSize(24);
		tv.setTextColor(getColor(R.color.alertdialog_button_accept));
		return true;
	}

	/**
	 * Sets result code 2 before finishing, so the launching activity receives 2 as the result.
	 */
	@Override // back button
	public void onBackPressed() {
		this.setResult(2);
		finish();
	}

	/**
	 * Only inflates the preference tree from root_preferences; all click handling is attached from
	 * the activity in onResume.
	 */
	public static class SettingsFragment extends PreferenceFragmentCompat implements DialogPreference.TargetFragment {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			setPreferencesFromResource(R.xml.root_preferences, rootKey);
		}
	}

	/**
	 * Kept so onResume can look up preferences by key.
	 */
	private SettingsFragment settingsFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		settingsFragment = new SettingsFragment();
		// commit() schedules the transaction rather than running it at once, so the preferences
		// are looked up later in onResume rather than here.
		getSupportFragmentManager().beginTransaction().replace(R.id.settings, settingsFragment)
			.commit();
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.title_activity_settings);
		}
		// config is filled by GappConfig.configure and later handed to ResetPasswordTask.
		config = new ConfigGapp();
		GappConfig.configure(this, config);
		// The "perfil" store holds the selected language code and the limit_configuration flag
		// read in onResume.
		perfil = getSharedPreferences("perfil", Context.MODE_PRIVATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Handlers are attached again on every resume; each set call replaces the previous
		// listener, so repeats do not stack.
		Preference language = settingsFragment.findPreference("language");
		Preference appVersion = settingsFragment.findPreference("app_version");
		Preference genNewUser = settingsFragment.findPreference("new_user");
		Preference recoverPassword = settingsFragment.findPreference("recover_user");
		Preference advanced = settingsFragment.findPreference("advanced");
		PreferenceCategory options = (PreferenceCategory) settingsFragment.findPreference("user_options");
		// When limit_configuration is true the whole user_options category is disabled; nothing
		// here enables it again.
		if (perfil.getBoolean("limit_configuration", false))
			options.setEnabled(false);
		// Below API 26 the language entry is disabled and its summary explains why, instead of
		// opening the dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			language.setEnabled(false);
			language.setSummary(getString(R.string.function_available_android));
		} else {
			language.setSummary(LanguageElement.factory.displayNameOf(perfil.getString("Locale.Helper.Selected.Language", "def"), getString(R.string.sys_default))); // obtiene texto para opción seleccionada
			language.setOnPreferenceClickListener(this::showLanguageDialog);
		}
		appVersion.setOnPreferenceClickListener(this::openAboutScreen);
		advanced.setOnPreferenceClickListener(this::openAdvancedSettings);
		genNewUser.setOnPreferenceClickListener(this::openUserManagement);
		recoverPassword.setOnPreferenceClickListener(this::showRecoverPasswordDialog);
	}

	@Override
	public void onResponse(int type, boolean success, @NotNull GlpiApiError response, Object secondaryResponse) {
		if (type == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(getString((success) ? R.string.information : R.string.error))
				.setMessage((success) ? (String) secondaryResponse : response.toString())
				.setPositiveButton(getString(R.string.ok), null).create();
			alertDialog.show();
			// The OK button gets an explicit dismiss listener after show(), matching the other
			// dialogs in this class.
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> alertDialog.dismiss());
			alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.alertdialog_button_accept));
			DialogTitle tv = alertDialog.findViewById(R.id.alertTitle);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setPadding(0, 0, 0, 30);
			tv.setTextSize(24);
			if (success)
				tv.setTextColor(getColor(R.color.alertdialog_button_accept));
			else
				tv.setTextColor(getColor(R.color.alertdialog_button_cancel));
		}
	}

}
