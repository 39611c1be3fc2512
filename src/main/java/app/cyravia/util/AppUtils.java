/*
 * Static helpers for an Android app: flagging a rating prompt once a stored due day has passed,
 * starting document downloads when write permission to storage is granted, turning rich edit text
 * into HTML, formatting byte sizes, building short error codes from stack traces, and showing
 * toasts, error dialogs and snackbars. The methods share no state. When the permission is missing,
 * both download methods only request it with request code 1 and start nothing.
 */
package app.cyravia.util;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import app.cyravia.task.FileDownloadTask;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;
import gal.tic.gapp.elementos.ConfigGapp;
import gal.tic.gapp.elementos.Document;
import gal.tic.gapp.elementos.GlpiUser;
import gal.tic.gapp.full.WhiteLabel.R;
import org.threeten.bp.LocalDateTime;

import java.util.Locale;
import java.util.Objects;

public class AppUtils {
	
	/**
	 * Sets the "rating_ask" flag in the "perfil" preferences once the stored due day is before
	 * now, and only while GappSettings.isVibrationOn() is true; any exception, such as an
	 * unparsable stored date, is swallowed.
	 */
	public static void showRatingPromptIfDue(Context context){
		try{
			SharedPreferences prefs = context.getSharedPreferences("perfil", Context.MODE_PRIVATE);
			if(GappSettings.isVibrationOn()){
				// With no stored due day, LocalDateTime.MIN is used, which is always before now,
				// so the flag is set on the first check.
				String dia = prefs.getString("rating_due_day", LocalDateTime.MIN.toString());
				Objects.requireNonNull(dia);
				LocalDateTime vencimiento = LocalDateTime.parse(dia);
				if(vencimiento.isBefore(LocalDateTime.now())) prefs.edit().putBoolean("rating_ask", true).apply();
			}
		}catch(Exception e){

		}
	}

	@Deprecated
	public static void downloadDocument(Context context, Document document, GlpiUser glpiUser){
		// Enqueues the file with the system DownloadManager into the public Downloads folder,
		// sending the user's session token as a header. The permission branch casts context to
		// Activity, so a non-Activity context fails there.
		if (context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(document.getHref()));
			request.setTitle(document.getFileName());
			request.addRequestHeader("Content-Type", "application/json");
			request.addRequestHeader("Session-Token", glpiUser.getAuthToken());
			request.addRequestHeader("App-Token", "YOUR_APP_TOKEN");
			request.addRequestHeader("Accept", "application/octet-stream");
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, document.getFileName());
			request.setMimeType("*/*");
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			downloadManager.enqueue(request);
		} else {
			// Request permission
			ActivityCompat.requestPermissions((Activity) context, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	/**
	 * Starts the async task to download a file
	 *
	 * @param context      the current context
	 * @param documentName the name of the document
	 * @param documentUrl  the url of the document to download
	 * @param glpiUser     the GLPI user
	 * @param configGapp   the gapp configuration
	 */
	public static void startDownloadTask(Context context, final String documentName, final String documentUrl, GlpiUser glpiUser, ConfigGapp configGapp) {
		if (context.checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			FileDownloadTask task = new FileDownloadTask(context, documentName, documentUrl, glpiUser, configGapp);
			// Runs on the shared thread pool rather than the default serial executor, so it does
			// not wait behind other AsyncTasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// Request permission
			ActivityCompat.requestPermissions((Activity) context, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
		}
	}
	
	public static String getHtmlText(TextInputEditText editText) {
		editText.clearComposingText();
		if (TextUtils.isEmpty(editText.getText())) {
			return "";
		} else {
			// Strips newlines from the HTML and gives every paragraph an explicit left-to-right
			// direction attribute.
			String html = HtmlCompat.toHtml((Spanned) Objects.requireNonNull(editText.getText()), HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)
					.replaceAll("\\n", "")
					.replaceAll("<p>", "<p dir=\"ltr\">");
			// Drops the final four characters, which removes the closing </p> of the last
			// paragraph.
			return html.substring(0, html.length() - 4);
		}
	}
	
	/**
	 * Example: size 1536 with SI false gives unit 1024 and exp 1, so the prefix is "Ki" and
	 * 1536/1024 yields "1.5 KiB". With SI true, 1500 gives "1.5 kB", and any size below the unit,
	 * such as 999, gives "999 B".
	 */
	public static String formatFileSize(long size, boolean SI) throws NumberFormatException {
		int unit = SI ? 1000 : 1024;
		if (size < unit) return size + " B";
		// exp is the whole power of unit that fits in size, and charAt(exp - 1) picks its prefix
		// letter.
		int exp = (int) (Math.log(size) / Math.log(unit));
		String pre = (SI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (SI ? "" : "i");
		return String.format(Locale.getDefault(), "%.1f %sB", size / Math.pow(unit, exp), pre);
	}
	
	public static boolean isHelpdeskUser(GlpiUser glpiUser){
		return glpiUser.getUsername().equalsIgnoreCase("helpdesk");
	}
	
	public static boolean isPackageInstalled(final String packagename, final PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Build an error message to report to user
	 *
	 * @param e         the exception to process.
	 * @param errorCode the error code
	 * @param tag       the classname tag
	 * @return the formatted error message
	 */
	public static String buildErrorMessage(final Exception e, final String errorCode, final String tag) {
		// Show info about error
		StringBuilder builder = new StringBuilder();
		builder.append("Error ");
		builder.append(errorCode);
		// The first frame whose class name contains tag adds its line number, then the line of the
		// frame before it. For a match at frame 0, index -1 throws and only one number is kept.
		// With no match, the result is just the code and the message, e.g. "Error E3 -> msg".
		for (int i = 0; i < e.getStackTrace().length; i++) {
			if (e.getStackTrace()[i].getClassName().contains(tag)) {
				builder.append("-").append(e.getStackTrace()[i].getLineNumber());
				try {
					builder.append("-").append(e.getStackTrace()[i - 1].getLineNumber());
				} catch (Exception ignore) {

				}
				break;
			}
		}
		builder.append(" -> ").append(e.getMessage());
		return builder.toString();
	}
	
	public static void showToast(Context context, String message) {
		Toast toast = android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	
	public static void showError(Activity activity, String message) {
		new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(message)
				.setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Only String or Spanned messages are shown; any other type is ignored without notice.
	 */
	public static void showSnackbar(View coordinatorView, Object message){
		if(message instanceof String){
			Snackbar.make(coordinatorView, (String)message, Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		}else if(message instanceof Spanned){
			Snackbar.make(coordinatorView, (Spanned)message, Snackbar.LENGTH_LONG)
					.setAction("Action", null).show();
		}
	}
}
