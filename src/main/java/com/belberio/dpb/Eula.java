package com.belberio.dpb;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Displays an EULA ("End User License Agreement") that the user has to accept before using the application. Your application should call
 * {@link Eula#show(android.app.Activity)} in the onCreate() method of the first activity. If the user accepts the EULA, it will never be shown
 * again. If the user cancels it, {@link android.app.Activity#finish()} is invoked on your activity.
 */
class Eula {
	/**
	 * Callback to receive "EULA agreed to" events instead of catching intents.
	 */
	interface OnEulaAgreedTo {
		/**
		 * Called when the user clicks OK to a EULA.
		 */
		public abstract void onEulaAgreedTo();
	}

	/**
	 * The file name and key prefix are both "eula", so the flag is stored as "eula.accepted" in
	 * the "eula" file.
	 */
	private static final String EULA_PREFIX = "eula";
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = EULA_PREFIX + ".accepted";

	/**
	 * This field is reassigned on every call, and the OK handler uses the value from the most
	 * recent show.
	 */
	static SharedPreferences preferences;

	/**
	 * Displays the EULA if necessary. This method should be called from the onCreate() method of your main Activity.
	 * The Eula will be displayed as a dialog. If the user cancels it, 
	 * the activity will be finished.
	 *
	 * @param activity The Activity to finish if the user cancels the EULA.
	 * @return Whether the user has agreed already.
	 */
	static boolean show(final Activity activity) {

		preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);

		// Nothing here clears the flag, so once accepted the dialog is skipped from then on.
		if(!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {

			final Dialog dialog = new Dialog(activity);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_welcomeeula);
			
			Button btn = (Button) dialog.findViewById(R.id.ok);
			btn.setOnClickListener(new View.OnClickListener() {
			   @Override
				public void onClick(View v) {
					Eula.accept(preferences);
					dialog.dismiss();
					// The callback only fires when the activity implements OnEulaAgreedTo.
					if(activity instanceof OnEulaAgreedTo) ((OnEulaAgreedTo) activity).onEulaAgreedTo();
				}	
			});
			TextView eulaLink= (TextView) dialog.findViewById(R.id.eulalink);
			eulaLink.setMovementMethod(LinkMovementMethod.getInstance());
			eulaLink.setText(activity.getResources().getText(R.string.eula_link));
			eulaLink.setLinkTextColor(Color.parseColor("#ebebeb"));

			// Cancelling the dialog, for example with back, finishes the calling activity.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Eula.refuse(activity);
				}
			});
			dialog.show();
			// Returning false tells the caller that acceptance is still pending while the dialog
			// is showing.
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores the EULA as being accepted by the user.
	 *
	 * @param preferences The application preferences.
	 */
	private static void accept(SharedPreferences preferences) {
		// commit writes synchronously, so the flag is stored before the callback runs.
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	/**
	 * Finishes the activity when the EULA wasn't agreed to.
	 *
	 * @param activity The Activity to finish.
	 */
	private static void refuse(Activity activity) {

		activity.finish();

	}
}
