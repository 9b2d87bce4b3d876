/*
 * Shows a dialog where a sponsor enters or changes the nickname posted to the credits; the dialog
 * is built once in the constructor and reused by each show call. show stores the caller's
 * callback, then either fills the form from UserModel or switches to the loading view and asks
 * CreditService to fetch credit info, after which the UserModel update hook returns the dialog to
 * the form. Pressing post hides the keyboard, shows the loading view and sends the nickname
 * through CreditService. On success the dialog is dismissed; on failure the form returns with a
 * localized warning. Closing, cancelling and a successful post all invoke the stored callback with
 * null.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import org.json.JSONObject;

public class CreditPostPopupController {
    Activity activity;

    private LocalizeModel localizeModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    private Pattern regex;
    private AlertDialog dialog;
    private View loadingView;
    private View formView;
    private TextView subjectTextView;
    private TextView bodyTextView;
    private TextView warningTextView;
    private TextView connectingTextView;
    private TextInputEditText nicknameInput;
    private Button postButton;
    /**
     * Set by the latest show call and invoked by close and by a successful post, so show must run
     * before either of those can fire.
     */
    private ResolveCallback resolve;

    protected enum State {
        Loading,
        Input,
        NoSponsor
    }

    public CreditPostPopupController(Activity activity, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.activity = activity;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
        this.createDialog();
        // The filter built in createDialog reads this field only when text is typed, so compiling
        // it after createDialog still works. It accepts one or more characters taken from the
        // range space to tilde or the range ¡ to ÿ.
        this.regex = Pattern.compile("^[ -~¡-ÿ]+$");

        // Credit info that arrives while the dialog waits in the loading view is what moves it
        // back to the form; see onCreditInfoLoaded.
        this.userModel.setOnCreditInfoUpdate(new UserModel.OnCreditInfoUpdate() {
            @Override
            public void invoke() {
                onCreditInfoLoaded();
            }
        });
    }

    /**
     * Only Loading and Input change visibility; any other state leaves both views as they are.
     */
    private void setState(State state) {
        switch (state) {
            case Input:
                this.loadingView.setVisibility(View.GONE);
                this.formView.setVisibility(View.VISIBLE);
                break;
            case Loading:
                this.loadingView.setVisibility(View.VISIBLE);
                this.formView.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        
        LayoutInflater inflater = this.activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.credit_popup, null);

        this.loadingView = view.findViewById(R.id.loadingView);
        this.formView = view.findViewById(R.id.formView);

        this.subjectTextView = (TextView)view.findViewById(R.id.subjectTextView);
        this.bodyTextView = (TextView)view.findViewById(R.id.bodyTextView);
        this.connectingTextView = (TextView)view.findViewById(R.id.connectingTextView);
        this.warningTextView = (TextView)view.findViewById(R.id.warningTextView);
        this.nicknameInput = (TextInputEditText)view.findViewById(R.id.nicknameInput);
        this.postButton = (Button) view.findViewById(R.id.postButton);
        this.postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });

        // Filters run in array order, so inserted text is first cut to fit 24 characters and then
        // checked against the pattern. This 24 must match the limit refreshUI writes into the
        // description.
        InputFilter[] filterArray = new InputFilter[2];
        filterArray[0] = new InputFilter.LengthFilter(24);
        filterArray[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is passed through unchanged. Any other inserted text that holds
                // even one character outside the pattern is dropped whole by returning an empty
                // string, so a paste containing one disallowed character inserts nothing.
                if (source.equals("")) { // for backspace
                    return source;
                }
                if (regex.matcher(source).matches()) {
                    return source;
                }
            
                return "";
            }
        };

        nicknameInput.setFilters(filterArray);
        nicknameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated after every edit, so the post button tracks whether the text is
                // non-empty and differs from the saved nickname.
                String newNickname = nicknameInput.getText().toString();
                postButton.setEnabled(isNicknamePostable(newNickname));
            }
        });
    
        // default state
        this.formView.setVisibility(View.VISIBLE);
        this.loadingView.setVisibility(View.GONE);

        // The close button and a back or outside cancel both go through close, so the caller's
        // callback fires either way.
        builder.setView(view);
        builder.setNegativeButton(this.localizeModel.getText("credit_button_close"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                close();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog){
                close();
            }
        });
        this.dialog = builder.create();
    }

    private void refreshUI() {
        // AlertDialog creates its buttons only once it has been shown, so before the first show
        // this returns null and the whole refresh is skipped; show therefore calls dialog.show
        // before refreshUI.
        Button closeButton = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (closeButton == null) return;
        
        closeButton.setText(this.localizeModel.getText("credit_button_close"));
        this.postButton.setText(this.localizeModel.getText("credit_button_post"));

        JSONObject purchase = this.shopService.getHighestTierPurchase();
        // Without a purchase the tier stays 0 and the key becomes tier_0. A purchase with tier 2
        // gives tier_2, and its localized name fills ${0} in the description while ${1} gets the
        // 24-character limit.
        int tier = 0;
        if (purchase != null) {
            tier = purchase.optInt("tier");
        }
        
        this.warningTextView.setText("");
        this.subjectTextView.setText(this.localizeModel.getText("set_credit_name"));
        String tierKey = String.format("tier_%d", tier);
        String body = this.localizeModel.getText("credit_post_desc");
        body = body.replace("${0}", this.localizeModel.getText(tierKey));
        body = body.replace("${1}", "24");
        this.bodyTextView.setText(body);
        this.connectingTextView.setText(this.localizeModel.getText("connecting"));
    }

    private boolean isNicknamePostable(String nickname) {
        // Example: with a saved nickname "Ann", both "" and "Ann" disable posting while "Ann2"
        // enables it. A null saved nickname makes every non-empty entry postable.
        if (nickname == null || nickname.isEmpty()) {
            return false;
        }

        String currentNickname = this.userModel.getCreditNickname();
        return !(nickname.equals(currentNickname));
    }

    private boolean isNicknameValid(String nickname) {
        return this.regex.matcher(nickname).matches();
    }

    private void post() {
        this.hideKeyboard();

        String newNickname = this.nicknameInput.getText().toString();
    
        // The loading view stays up until a callback returns. Success dismisses the dialog;
        // failure goes through onPostFailed, which restores the form.
        this.setState(State.Loading);
        this.creditService.postCredit(newNickname, new ResolveCallback() {
            public void invoke(Object result) {
                dialog.dismiss();
                resolve.invoke(null);
            }
        }, new RejectCallback() {
            public void invoke(String errorId, String errorMessage, Object error) {
                onPostFailed(errorId);
            }
        });
    }

    private void onPostFailed(final String code) {
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                // already_exists is the id CreditService passes when the server reports a taken
                // name. Every other id, such as no_tier or network_error, shows the generic
                // failure text.
                if (code.equals("already_exists")) {
                    warningTextView.setText(localizeModel.getText("credit_post_already_exists"));
                }
                else {
                       warningTextView.setText(localizeModel.getText("credit_post_fail_body"));
                }
                setState(State.Input);
            }
        });
    }

    private void close() {
        this.resolve.invoke(null);
    }

    public void show(final ResolveCallback resolve) {
        this.resolve = resolve;

        // Posted to the main looper so the dialog and its views are touched on the UI thread
        // whichever thread calls show.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                dialog.show();
                refreshUI();
        
                if (userModel.isCreditNameLoaded()) {
                    String nickname = userModel.getCreditNickname();
                    nicknameInput.setText(nickname);
                    postButton.setEnabled(isNicknamePostable(nickname));
                    setState(State.Input);
                } 
                else {
                    // The form stays hidden until UserModel reports new credit info.
                    // fetchCreditInfo makes no request when the feature tag is off or no purchase
                    // exists.
                    setState(State.Loading);
                    creditService.fetchCreditInfo();
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.activity.getCurrentFocus();
        // When nothing has focus, a new view stands in so getWindowToken has an object to call on;
        // that view's token is null.
        if (view == null) {
            view = new View(this.activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void onCreditInfoLoaded() {
        // Only switches to the form and refreshes the texts; the nickname field is not filled
        // here.
        new Handler(Looper.getMainLooper()).post(new Runnable(){
            public void run(){
                setState(State.Input);
                refreshUI();
            }
        });
    }
}
