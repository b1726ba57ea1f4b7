/*
 * Account dialog showing the linked user, the active set's status and an account message, with
 * buttons that open account web pages. refreshAccountViews redraws everything: it runs the header,
 * set button and message updaters, then sets the account button and name, all reading from
 * accountView, so that view must be inflated first. A configuration change inflates the layout
 * again inside the same FrameLayout container. openWebPage sets an auth cookie before showing the
 * nested AccountWebViewFragment, and its page can call JsBridge to fetch the user's info again and
 * redraw this dialog.
 */
package com.draritia.pppbase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import androidx.appcompat.content.res.AppCompatResources;

import kotlin.Unit;

import java.util.Objects;

public class UserAccountDialogFragment extends DialogFragment {
	FrameLayout container;
	View accountView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A wrapper owned by this fragment, so the inner layout can be swapped later without
		// replacing the dialog's root view.
		this.container = new FrameLayout(requireActivity());
		accountView = View.inflate(inflater.getContext(), R.layout.user_account, null);
		refreshAccountViews();
		this.container.addView(accountView);
		return this.container;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Old views go first, or the new layout would stack on top of them, and the refresh is
		// needed because a fresh inflation has none of the text or listeners.
		container.removeAllViews();
		accountView = View.inflate(requireContext(), R.layout.user_account, null);
		refreshAccountViews();
		container.addView(accountView);
	}

	public void openRequests() {
		// A target id wins; without one, the active set's meta id is used, and that set is
		// required.
		int metaId;
		if (Util.hasTargetId())
			metaId = Util.getTargetId();
		else {
			SetManager setManager = DataManager.requireActiveSet();
			SetMetaManager manager = setManager.getSetMetaManager();
			metaId = manager.getId();
		}
		// With meta id 42 this opens usePortal +
		// "requests?setMeta=42&webview=true&platform=android", since the address already has a
		// query.
		openWebPage(DataManager.shared().usePortal + "requests?setMeta=" + metaId);
	}

	public void openWebPage(String address) {
		address = address + (address.contains("?") ? "&" : "?") + "webview=true&platform=android";
		String token = UserAccount.authTokenFromKeychain();
		UserAccount account = UserAccount.sharedAccount();
		String userName = account._username;
		Uri url = Uri.parse(address);
		String scheme = url.getScheme();
		// Offline, only a toast is shown, and no cookie or web view fragment is created.
		if (!Util.isNetworkAvailable()) {
			Util.showToast(Util.getFormattedString(R.string.no_network_connection), Toast.LENGTH_LONG);
		} else {
			AccountWebViewFragment wvFragment = AccountWebViewFragment.newInstance(new JsBridge(getContext()), address);
			// URL-encoded JSON with the user name and API key
			String cookie = String.format("draritia__auth={%%22username%%22:%%22%s%%22%%2C%%22apiKey%%22:%%22%s%%22}; path=/", userName, token);
			// The Secure attribute is added only for https addresses.
			if (scheme.equals("https"))
				cookie += "; Secure=true";
			// The web view is shown inside the callback so the cookie is stored before the page
			// loads; the success flag is not checked.
			CookieManager.getInstance().setCookie(address, cookie, success -> {
				wvFragment.show(DataManager.requireTabActivity().getSupportFragmentManager(), "userAccountViewWebView");
			});
		}
	}

	public void onAccountButtonClick() {
		// A logged-in user is asked to confirm unlinking, and anyone else is sent to the login
		// prompt.
		if (UserAccount.isUserLoggedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setTitle(R.string.unlink_account_alert)
					.setMessage(Util.hasTargetId() ? R.string.unlink_account_desc_abbrev : R.string.unlink_account_desc_full)
					.setCancelable(false)
					.setPositiveButton(R.string.unlink_account, (dialog, id) -> {
						// The settings fragment is told about the unlink only when the token was
						// removed.
						if (!UserAccount.logout())
							Util.logError("Failed to remove token from keychain.");
						else
							DataManager.getSettingsFragment().onAccountUnlinked();
					})
					.setNegativeButton(R.string.cancel, null);

			DataManager.requireTabActivity().runOnUiThread(() -> builder.create().show());
		} else
			UserAccount.promptForLogin(null, null, true, response -> {
				if (response)
					requireActivity().runOnUiThread(this::refreshAccountViews);
				return Unit.INSTANCE;
			});
	}

	public void updateAccountHeader() {
		TextView subTitle = accountView.findViewById(R.id.account_sub_title);
		View accountTitle = accountView.findViewById(R.id.account_title);
		ImageButton requests = accountView.findViewById(R.id.user_requests_button);
		// Title and requests button are made visible again first, so a previous call's hidden
		// state cannot linger; each branch below hides what does not apply.
		accountTitle.setVisibility(View.VISIBLE);
		requests.setVisibility(View.VISIBLE);
		SetManager setManager = DataManager.getActiveSet();
		accountView.findViewById(R.id.user_requests_button).setOnClickListener(v -> openRequests());

		if (!UserAccount.isUserLoggedIn()) {
			accountTitle.setVisibility(View.GONE);
		} else {
			UserAccount.AccessStatus accessStatus;

			// The access status comes from the target id, else from an active set or one whose
			// meta is pending; with neither, the title is hidden and the sub title is left as it
			// was.
			if (Util.hasTargetId())
				accessStatus = UserAccount.accessStatus(Util.getTargetId());
			else if (setManager != null && (setManager.isActive() || setManager.getSetMetaManager().isPending()))
				accessStatus = UserAccount.accessStatus(setManager.getSetInfo().getMetaId());
			else {
				accountTitle.setVisibility(View.GONE);
				return;
			}

			subTitle.setText(accessStatus.getLabel());

			// The requests button stays visible only for Guest and Pending.
			if (accessStatus != UserAccount.AccessStatus.Guest && accessStatus != UserAccount.AccessStatus.Pending)
				requests.setVisibility(View.GONE);
		}
	}

	public void refreshAccountViews() {
		updateAccountHeader();
		updateSetButton();
		updateAccountMessage();

		Button accountButton = accountView.findViewById(R.id.btnAccount);
		// The account button is hidden only when a target id exists and showUserAccount is off.
		if (Util.hasTargetId() && !DataManager.shared().showUserAccount)
			accountButton.setVisibility(View.GONE);
		else {
			accountButton.setVisibility(View.VISIBLE);
			accountButton.setOnClickListener(v -> onAccountButtonClick());

			accountButton.setText(UserAccount.isUserLoggedIn() ? R.string.unlink_user_account : R.string.link_user_account);
		}

		TextView accountName = accountView.findViewById(R.id.account_name);
		UserAccount account = UserAccount.sharedAccount();
		// The full name needs both parts, otherwise the user name is shown.
		if (account._firstName != null && account._lastName != null)
			accountName.setText(String.format("%s %s", account._firstName, account._lastName));
		else
			accountName.setText(UserAccount.sharedAccount()._username);
	}

	public void updateAccountMessage() {
		TextView textView = accountView.findViewById(R.id.account_message);
		View accountMessage = accountView.findViewById(R.id.account_message_view);
		// Shown first, then hidden below when no message applies, so the result never depends on
		// the previous state.
		accountMessage.setVisibility(View.VISIBLE);

		SetManager setManager = DataManager.getActiveSet();
		// With no active set, or when neither the set nor its meta has an account message, the
		// section stays hidden.
		if (setManager == null || (!setManager.showsAccountMessage() && !setManager.getSetMetaManager().hasAccountMessage())) {
			accountMessage.setVisibility(View.GONE);
			return;
		}

		// Statuses other than these four leave the text as it was.
		switch (UserAccount.accessStatus(setManager.getSetInfo().getMetaId())) {
			case Guest:
			case Pending:
				textView.setText(R.string.pending_account_message);
				break;
			case Verified:
			case QA:
				textView.setText(R.string.free_account_message);
				break;
		}
	}

	/**
	 * States are checked in priority order: no active set, outdated set, acknowledgment required,
	 * then the plain set label. setInfo is reset to enabled, visible and its info icon first so an
	 * earlier state does not linger.
	 */
	public void updateSetButton() {
		TextView setName = accountView.findViewById(R.id.btnSet);
		ImageButton setInfo = accountView.findViewById(R.id.setInfoButton);
		setInfo.setEnabled(true);
		setInfo.setVisibility(View.VISIBLE);
		setInfo.setImageResource(R.drawable.ic_account_info);

		SetManager setManager = DataManager.getActiveSet();
		if (setManager == null) {
			// With a target id, the info button opens target selection; without one, it is hidden
			// with GONE and disabled.
			if (Util.hasTargetId()) {
				setName.setText(R.string.select_set_targets);
				setInfo.setOnClickListener(v -> DataManager.getSettingsFragment().showSetTargets());
			} else {
				setName.setText(R.string.no_selected_set);
				setInfo.setVisibility(View.GONE);
				setInfo.setEnabled(false);
			}

			setName.setTextColor(Util.getColorResource(R.color.brown));
		} else if (setManager.getSetMetaManager().isOutdated()) {
			setName.setText(R.string.old_version_title);
			setName.setTextColor(Util.getColorResource(R.color.brown));
			setInfo.setOnClickListener(v -> DataManager.getSettingsFragment().showSetUpdate(setManager.getSetMetaManager()));
		} else if (UserAccount.requiresAck(setManager)) {
			setName.setText(R.string.tap_to_accept);
			setName.setTextColor(Util.getColorResource(R.color.brown));
			// Whatever the answer, updateSetButton runs again on the UI thread so the button moves
			// to its next state.
			setInfo.setOnClickListener(v -> UserAccount.promptForAcknowledgment(setManager, acknowledged -> {
				requireActivity().runOnUiThread(this::updateSetButton);
				return Unit.INSTANCE;
			}));
			setInfo.setImageDrawable(AppCompatResources.getDrawable(requireContext(), R.drawable.ic_error_red));
			setInfo.setContentDescription(Util.getFormattedString(R.string.compliance_access_contentDescription));
		} else {
			setInfo.setEnabled(false);
			// INVISIBLE keeps the button's space, unlike GONE in the no-set case.
			setInfo.setVisibility(View.INVISIBLE);

			// The format gets the set's name, version and revision in that order.
			setName.setText(Util.getFormattedString(R.string.selected_setFormat, setManager.getSetInfo().getName(), setManager.getSetInfo().getVersion(), setManager.getSetInfo().getRevision()));
		}
	}

	public static class AccountWebViewFragment extends DialogFragment {
		private final JsBridge bridge;
		public WebView webView;

		/**
		 * Used when the system restores the page (after process death or a recreated activity).
		 * The bridge can't be restored with it, so the page then runs without one.
		 */
		public AccountWebViewFragment() {
			this(null);
		}

		public AccountWebViewFragment(JsBridge bridge) {
			super();
			this.bridge = bridge;
		}

		/**
		 * The address is kept in the arguments, so it survives recreation, which the bridge does
		 * not.
		 */
		public static AccountWebViewFragment newInstance(JsBridge bridge, String address) {
			AccountWebViewFragment fragment = new AccountWebViewFragment(bridge);

			Bundle args = new Bundle();
			args.putString("address", address);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = View.inflate(inflater.getContext(), R.layout.user_account_web_view, null);

			webView = root.findViewById(R.id.user_web_view);

			WebSettings webSettings = webView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webView.setWebChromeClient(new WebChromeClient() {
				// Returning true means this dialog handles the alert, and the page's script waits
				// until OK calls confirm; being non-cancelable, the dialog can only be closed that
				// way.
				@Override
				public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

					new AlertDialog.Builder(requireActivity()).setMessage(message)
							.setPositiveButton(R.string.ok, (dialog, whichId) -> {
								result.confirm();
							})
							.setCancelable(false)
							.create()
							.show();

					return true;
				}

				@Override
				public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

					new AlertDialog.Builder(requireActivity()).setMessage(message)
							.setPositiveButton(R.string.ok, (dialog, whichId) -> {
								result.confirm();
							})
							.setNegativeButton(R.string.cancel, (dialog, whichId) -> {
								result.cancel();
							})
							.setCancelable(false)
							.create()
							.show();

					return true;
				}
			});

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// Online, the error's description is shown; offline, the no-network text is
					// shown instead. The snackbar stays until the user retries, which reloads the
					// page.
					String errorMessage = Util.isNetworkAvailable() ? "onReceivedError : " + error.getDescription() : Util.getFormattedString(R.string.no_network_connection);
					Snackbar snackbar = Snackbar.make(root, errorMessage, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.button_title_retry, it -> view.reload());
					snackbar.show();

					super.onReceivedError(view, request, error);
				}
			});

			// The address must be in the arguments, or requireNonNull throws.
			String url = requireArguments().getString("address");
			webView.loadUrl(Objects.requireNonNull(url));
			Util.logDebug("Loaded " + url + " in webview");
			// Page scripts reach the bridge as "Android".
			webView.addJavascriptInterface(bridge, "Android");
			EditText myEdit = root.findViewById(R.id.user_web_view_edit_text);
			myEdit.setFocusable(true);
			myEdit.requestFocus();

			// Third-party cookies are accepted for this web view only.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

			return root;
		}

		@Override
		public Dialog onCreateDialog(Bundle bundle) {
			Dialog dialog = super.onCreateDialog(bundle);

			Window window = dialog.getWindow();
			// The keyboard starts hidden, and a dialog without a window would throw here.
			Objects.requireNonNull(window).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

			return dialog;
		}
	}

	/**
	 * An inner class, so its callbacks can reach the enclosing dialog's isAdded and
	 * refreshAccountViews.
	 */
	public class JsBridge {
		Context context;

		JsBridge(Context context) {
			this.context = context;
		}

		// This annotation is required
		// to make a java method
		// available to JavaScript
		@JavascriptInterface
		public void PostMessage(String cmd, String data) {
			// Only "changeOccurred" is handled, and data is ignored. Views refresh after the fetch
			// whether or not it reported an error, unless this dialog has left its activity by then.
			if (cmd.equals("changeOccurred"))
				UserAccount.getMyInfoFromServer((succeeded, message) -> {
					// requireActivity throws once the fragment is detached, so the redraw is
					// skipped in that case.
					if (isAdded())
						requireActivity().runOnUiThread(() -> refreshAccountViews());
				});
		}
	}
}
