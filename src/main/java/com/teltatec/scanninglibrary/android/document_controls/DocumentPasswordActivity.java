/*
 * Shows a screen that checks, sets, changes or clears a password, either for one scanned document
 * or for the whole app, based on the "intent_type" extra. onCreate reads the intent and builds
 * either a four-box digit view (app passwords only) or a single text field. It also sets the
 * starting step in appPasswordState and passwordInputType; editor actions and the digit watcher
 * then move through the steps held in those fields and in savedPassword. Document passwords are
 * compared as plain strings with the value on MTScanDocument, and the edited document is sent back
 * in the result intent. App passwords are hashed with scrypt on worker threads, which post results
 * to Handlers built on the main thread; the hash, cost exponent and flags live in the
 * "preferences" SharedPreferences.
 */
package com.teltatec.scanninglibrary.android.document_controls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.lambdaworks.crypto.SCrypt;
import com.lambdaworks.crypto.SCryptUtil;
import com.teltatec.jotnotlite.android.R;
import com.teltatec.scanninglibrary.android.ScannerIntentHelper;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Calendar;

import unnamed.BytesDecoder;
import unnamed.PathBuilder;
import unnamed.AnalyticsLogger;

public class DocumentPasswordActivity extends AppCompatActivity {
    /**
     * The four values expected in the INTENT_TYPE_KEY extra; setUIOnIntent switches on them, so
     * exactly one of these strings decides the whole flow.
     */
    public static final String DOCUMENT_PASSWORD_VERIFY_INTENT = "verify_document_password";
    public static final String DOCUMENT_PASSWORD_SET_INTENT = "document_password_toggle";
    public static final String APP_PASSWORD_VERIFY_INTENT = "verify_app_password";
    public static final String APP_PASSWORD_SET_INTENT = "app_password_toggle";
    public static final String INTENT_TYPE_KEY = "intent_type";

    /**
     * Shortest first entry accepted when a password is typed into the text field, in both the
     * document and the app flows; the digit flow does not test it.
     */
    public static final int MIN_NUM_OF_CHAR = 4;

    /**
     * Document being opened, locked or unlocked; only document intents fill it, so it stays null
     * for app password flows.
     */
    private MTScanDocument document;
    /**
     * Looked up in both input modes but only visible, and only given a listener, in text-field
     * mode.
     */
    private DocumentEditText passwordText;

    /**
     * Plain text of the first entry, held until the confirming entry is compared with it;
     * overwritten whenever a new first entry is taken.
     */
    private String savedPassword;

    /**
     * True for the two app intents; it selects the digit view option, the text field listener and
     * whether the confirmed password is hashed.
     */
    private boolean isAppPassword;
    /**
     * True for both verify intents; the handlers test it before the set and turn-off paths.
     */
    private boolean checkingPassword;
    /**
     * Only set for the document set intent: true when the document is not yet protected (lock),
     * false when it is (unlock).
     */
    private boolean isSettingPassword;

    /**
     * Confirmation step flag used only by documentPasswordListener; the app flows track the same
     * step through passwordInputType REENTER_PASSWORD.
     */
    private boolean reenteringPassword = false;

    private String intentType;
    /**
     * Filled by setAppInputType for every intent type, with TURN_OFF when neither
     * "change_password" nor "turn_on" is set.
     */
    private AppPasswordStates appPasswordState;
    /**
     * Current step of the entry flow; callers change it before resetViews so the prompt follows.
     */
    private PasswordInputType passwordInputType;
    /**
     * SIMPLE for the digit boxes, LONG for the text field; most view code branches on it.
     */
    private PasswordInputMethod passwordInputMethod;

    /**
     * Logical slot the next digit goes to. Keyboard focus itself stays on simpleFirstDigit, which
     * carries the watcher and receives every key, while changeFocus moves only this pointer.
     */
    private EditText currentDigit;
    private EditText simpleFirstDigit;
    private EditText simpleSecondDigit;
    private EditText simpleThirdDigit;
    private EditText simpleFourthDigit;

    private TextView passwordTitle;
    /**
     * Only looked up in text-field mode, so it stays null with the digit view; setEditTextError
     * and the text branches of resetViews and changeInfoText rely on that mode.
     */
    private TextInputLayout textInputLayout;
    private TextView textInputView;

    // handlers
    // --------------------------------------------------------
    private TextView.OnEditorActionListener documentPasswordListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handles Next and Done from the text field for the document intents: verify compares
            // with the document's password, set takes a first entry and then a matching one, and
            // remove needs the current password. Returning true consumes these two actions; any
            // other action returns false.
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    // First entry: the branch is chosen by checkingPassword (verify), then
                    // isSettingPassword (lock), otherwise remove.
                    if (!reenteringPassword) {
                        if (checkingPassword) {
                            // opening a protected document, entered password must match the document's
                            if (document.getDocumentPassword().equals(v.getText().toString())) {
                                // A correct password sends the document back unchanged with
                                // RESULT_OK.
                                Intent returnIntent = new Intent();
                                ScannerIntentHelper.putDocumentExtra(returnIntent, document);
                                setResult(RESULT_OK, returnIntent);
                                toggleKeyBoard(false);
                                finish();
                            } else {
                                // resetViews runs before showErrorMessage because resetViews
                                // clears the field error; in the opposite order the new message
                                // would be wiped at once.
                                resetViews();
                                showErrorMessage(true);
                            }
                        } else if (isSettingPassword) {
                            // if setting password, checking if pw is valid, then reenter view
                            savedPassword = v.getText().toString();

                            // Example: "abc" has 3 characters, below 4, so the error shows and
                            // reenteringPassword stays false, making the next Done a fresh first
                            // entry; "abcd" moves to confirmation.
                            if (savedPassword.length() >= MIN_NUM_OF_CHAR) {
                                // Clearing the field below means the next Done compares a fresh
                                // entry against savedPassword.
                                reenteringPassword = true;
                                passwordTitle.setText(getString(R.string.reenter_password));
                                v.setText("");
                                findViewById(R.id.password_error_message).setVisibility(View.GONE);
                                passwordInputType = PasswordInputType.REENTER_PASSWORD;
                                resetViews();
                            } else {
                                setEditTextError(getString(R.string.at_least_4_char));
                            }
                        } else {
                            // not setting password, so we are removing a password
                            if (document.getDocumentPassword().equals(v.getText().toString())) {
                                // correct password entered
                                document.setDocumentPassword("");
                                // return result, exit view
                                Intent returnIntent = new Intent();
                                ScannerIntentHelper.putDocumentExtra(returnIntent, document);
                                setResult(RESULT_OK, returnIntent);
                                toggleKeyBoard(false);
                                finish();

                                // finish() only schedules the end of the activity, so this logging
                                // call after it still runs.
                                AnalyticsLogger.logEvent("document_password_removed", null, DocumentPasswordActivity.this);
                            } else {
                                resetViews();
                                showErrorMessage(true);
                            }
                        }
                    } else {
                        // Confirmation step: any earlier message is hidden before comparing.
                        findViewById(R.id.password_error_message).setVisibility(View.GONE);

                        String pw = v.getText().toString();
                        // REENTERING PASSWORD
                        // check if saved password matches with this one
                        if (savedPassword.equals(pw)) {
                            // return result, exit view
                            if (isSettingPassword) {
                                // When locking, the confirmed text becomes the document's password
                                // before the document is returned.
                                document.setDocumentPassword(pw);
                                AnalyticsLogger.logEvent("document_password_added", null, DocumentPasswordActivity.this);
                            } else if (!checkingPassword) {
                                document.setDocumentPassword("");
                                AnalyticsLogger.logEvent("document_password_removed", null, DocumentPasswordActivity.this);
                            }
                            Intent returnIntent = new Intent();
                            ScannerIntentHelper.putDocumentExtra(returnIntent, document);
                            setResult(RESULT_OK, returnIntent);
                            toggleKeyBoard(false);
                            finish();
                        } else {
                            // not match -> need to reenter password
                            passwordTitle.setText(getString(R.string.enter_password));
                            // Mismatch: both entries are dropped and the flow restarts at the
                            // first prompt, with the not-matched message rather than the
                            // failed-attempt one.
                            v.setText("");
                            savedPassword = "";
                            reenteringPassword = false;
                            passwordInputType = PasswordInputType.SET_PASSWORD;
                            resetViews();
                            showErrorMessage(false);
                        }
                    }
                    return true;
            }
            // dont consume event
            return false;
        }
    };

    /**
     * Spreads keys typed into simpleFirstDigit over the four boxes. Only the first box carries
     * this watcher, so every key lands there; the watcher trims that box to one character, copies
     * the newest character into currentDigit and moves the pointer. Typing 1,2,3,4: "1" grows the
     * first box and the pointer moves to the second; "12" puts "2" in the second, trims the first
     * back to "1" and moves on; "3" likewise; "4" fills the fourth box and posts to
     * simplePasswordDigitHandler.
     */
    private TextWatcher simpleDigitTextWatcher = new TextWatcher() {
        // True only when this change filled the fourth box; every other path clears it so no
        // message is posted.
        private boolean sendMsg;
        // Text of the first box just before the change. It tells typing (longer) from deletion
        // (shorter), and is put back into the first box when a backspace empties it while later
        // boxes are filled.
        private String beforeText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Reads the first box directly, the same field this watcher is attached to.
            beforeText = simpleFirstDigit.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int editableLength = editable.toString().length();
            if (editableLength > 0) {
                SharedPreferences myPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
                if (currentDigit != simpleFirstDigit) {
                    // Shorter text than before means a deletion: the slot under the pointer is
                    // cleared and the pointer steps back one box.
                    if (beforeText.length() > editable.toString().length()) {
                        // backspace pressed, move back
                        sendMsg = false;
                        currentDigit.setText("");
                        changeFocus(true);
                    } else {

                        // the last typed character goes into the current digit
                        String ch = "" + editable.toString().charAt(editableLength - 1);
                        // The newest character is at the end of the first box's text, after that
                        // box's own digit.
                        currentDigit.setText(ch);
                        sendMsg = true;

                        // the first digit keeps only its own character
                        ch = "" + editable.toString().charAt(0);
                        // The watcher is detached while the first box is rewritten; otherwise
                        // these setText calls would re-enter afterTextChanged and be read as more
                        // typing. setSelection(1) leaves the cursor after the single digit so the
                        // next key is appended.
                        simpleFirstDigit.removeTextChangedListener(this);
                        simpleFirstDigit.setText("");
                        simpleFirstDigit.setText(ch);
                        simpleFirstDigit.setSelection(1);
                        simpleFirstDigit.addTextChangedListener(this);

                        // need to check if we are at the last digit of entry
                        if (currentDigit == simpleFourthDigit) {
                            // At the fourth box the pointer stays put and sendMsg stays true, so
                            // the completed entry is posted below; beforeText is emptied for the
                            // next round.
                            beforeText = "";
                        } else {
                            sendMsg = false;
                            changeFocus(false);
                        }

                    }
                } else {
                    // check if this is from a selected entry location or from original first entry
                    if (editable.toString().length() > beforeText.length()) {
                        // A key typed while the pointer is on the first box stays in that box;
                        // only the pointer moves on.
                        changeFocus(false);
                        // need to reset beforeText to match new cursor position
                        beforeText = simpleFirstDigit.getText().toString();
                    }
                    sendMsg = false;
                }

                if (sendMsg) {
                    // The check runs later from the main message queue, after this watcher
                    // callback has returned, not inside it.
                    simplePasswordDigitHandler.sendEmptyMessage(0);
                }

            } else {
                // The first box became empty, as a backspace on its single digit does, so the
                // pointer steps back. If it was past the first box, the first digit is restored
                // from beforeText and the box now under the pointer is cleared, so backspace
                // removes the last filled digit. Example: 1 and 2 entered, pointer on the third
                // box; backspace empties the first box, the pointer moves to the second, "1" is
                // restored and the second box is cleared.
                sendMsg = false;
                changeFocus(true);

                if (currentDigit != simpleFirstDigit) {
                    simpleFirstDigit.removeTextChangedListener(this);
                    simpleFirstDigit.setText(beforeText);
                    simpleFirstDigit.setSelection(1);
                    simpleFirstDigit.addTextChangedListener(this);
                    currentDigit.setText("");
                }
            }

        }
    };

    /**
     * Editor listener put on the text field in the app flows; Next or Done posts to
     * simplePasswordHandler, and false is returned so the action is not consumed.
     */
    private TextView.OnEditorActionListener simplePasswordListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE:
                    simplePasswordHandler.sendEmptyMessage(0);
            }
            // dont consume event
            return false;
        }
    };
    // ------------------------------------------------------------

    private Handler simplePasswordDigitHandler = new Handler(new Handler.Callback() {
        // Runs on the main thread once four digits are entered and picks the next step from
        // checkingPassword, passwordInputType and appPasswordState. Checks against the stored hash
        // go to checkPassword on a worker thread, with a nested Handler receiving the Boolean
        // result. A new password is kept in savedPassword, asked for again, then hashed through
        // applyEncryption before the preferences are written. The progress bar is shown on entry
        // and hidden by whichever branch ends the step.
        @Override
        public boolean handleMessage(final Message message) {
            // show progress bar
            findViewById(R.id.password_progress_bar).setVisibility(View.VISIBLE);
            final SharedPreferences myPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
            // Tested first because verify intents also pass through setAppInputType, which gives
            // them SET_PASSWORD and, without extras, TURN_OFF; without this test an unlock would
            // be treated as turning the password off.
            if (checkingPassword) {
                // verifying app password against the stored hash

                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                        // Unboxes the Boolean that checkPassword put in obj.
                        boolean isMatch = (boolean) message.obj;
                        if (isMatch) {
                            // App unlock returns RESULT_OK without a data intent.
                            setResult(RESULT_OK);
                            toggleKeyBoard(false);
                            finish();
                        } else {
                            // password incorrect, start over
                            passwordInputType = PasswordInputType.SET_PASSWORD;
                            // A wrong unlock goes back to SET_PASSWORD and shows the not-matched
                            // text, not the failed-attempt one.
                            resetViews();
                            showErrorMessage(false);
                        }
                        return false;
                    }
                });

                checkPassword(myPrefs.getString("manzana", ""), getSimplePassword(), handler);
            }
            // -------------------------  Hashing --------------------------------------------

            else if (passwordInputType == PasswordInputType.NEW_PASSWORD) {
                // old app password inputted, check if matches with the stored hash
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                        // correct old password entered, ask for the new one
                        boolean isMatch = (boolean) message.obj;
                        // Old password accepted: the step becomes SET_NEW_PASSWORD, so the next
                        // four digits are taken as the first entry of the new password.
                        if (isMatch) {
                            passwordInputType = PasswordInputType.SET_NEW_PASSWORD;
                            resetViews();
                            findViewById(R.id.password_error_message).setVisibility(View.GONE);

                        } else {
                            // old password incorrect
                            resetViews();
                            showErrorMessage(true);
                        }
                        return false;
                    }
                });

                // checking if old pass word is entered correctly
                checkPassword(myPrefs.getString("manzana", ""), getSimplePassword(), handler);
            }
            // if password entered, lead to reentering password view where user confirms new password
            else if (passwordInputType == PasswordInputType.SET_PASSWORD ||
                    passwordInputType == PasswordInputType.SET_NEW_PASSWORD) {

                // Turning protection off needs the current password; only a match clears the
                // stored hash and both flags.
                if (appPasswordState == AppPasswordStates.TURN_OFF) {
                    // now check if password matches the already saved password
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                            boolean isMatch = (boolean) message.obj;
                            if (isMatch) {
                                // pw is good, clear stored hash and turn off protection
                                PathBuilder.putBoolean(myPrefs, "app_password_simple", false);
                                PathBuilder.putBoolean(myPrefs, "app_password_on", false);
                                // The hash preference is set to an empty string rather than
                                // removed.
                                myPrefs.edit().putString("manzana", "").apply();
                                setResult(RESULT_OK);
                                toggleKeyBoard(false);
                                finish();
                                AnalyticsLogger.logEvent("app_password_removed", null, DocumentPasswordActivity.this);
                            } else {
                                // password incorrect
                                resetViews();
                                showErrorMessage(true);
                            }
                            return false;
                        }
                    });
                    checkPassword(myPrefs.getString("manzana", ""), getSimplePassword(), handler);
                } else {
                    // No hashing here, so the progress bar is hidden at once; the digits become
                    // savedPassword and the boxes are cleared for the confirming entry. No minimum
                    // length is checked in this branch.
                    findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                    savedPassword = getSavedPassword();

                    passwordInputType = PasswordInputType.REENTER_PASSWORD;
                    resetViews();
                    findViewById(R.id.password_error_message).setVisibility(View.GONE);
                }
            } else if (passwordInputType == PasswordInputType.REENTER_PASSWORD) {
                // reentering password, entered password matches first entered password
                if (savedPassword.equals(getSavedPassword())) {
                    // store the generated hash

                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // obj is the hash string from applyEncryption. The hash, the on flag,
                            // the input method and the current time in milliseconds are written to
                            // preferences before finishing; a change and a first set log different
                            // analytics events.
                            String result = (String) message.obj;
                            myPrefs.edit().putString("manzana", result).apply();
                            PathBuilder.putBoolean(myPrefs, "app_password_on", true);
                            // Records whether the password was entered as digits, so
                            // setPasswordUIBasedOnType shows the digit view next time without the
                            // "simple_password" extra.
                            myPrefs.edit().putBoolean("app_password_simple", passwordInputMethod == PasswordInputMethod.SIMPLE).apply();
                            myPrefs.edit().putLong("password_protection_date", Calendar.getInstance().getTimeInMillis()).apply();
                            setResult(RESULT_OK);
                            toggleKeyBoard(false);
                            finish();
                            findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                            if (appPasswordState == AppPasswordStates.CHANGE) {
                                AnalyticsLogger.logEvent("app_password_changed", null, DocumentPasswordActivity.this);
                            } else {
                                // count app password set events
                                AnalyticsLogger.logAppPasswordSet(DocumentPasswordActivity.this, passwordInputMethod == PasswordInputMethod.SIMPLE);
                            }
                            return false;
                        }
                    });

                    // if app password, hash it
                    if (isAppPassword) {
                        // Hashing runs on a worker thread; the progress bar stays visible until
                        // the handler above gets the result.
                        applyEncryption(savedPassword, handler);
                    } else {
                        setResult(RESULT_OK);
                        toggleKeyBoard(false);
                        finish();
                        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Mismatch: back to SET_PASSWORD so the next four digits are a new first
                    // entry, overwriting savedPassword.
                    findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                    // passwords did not match, try again
                    passwordInputType = PasswordInputType.SET_PASSWORD;
                    resetViews();
                    showErrorMessage(false);
                }
            }
            return false;
        }
    });
    // ------------------------------------------------------------------------------------------
    private Handler simplePasswordHandler = new Handler(new Handler.Callback() {
        // Main-thread step logic for app passwords typed into the text field, posted by
        // simplePasswordListener. The states match simplePasswordDigitHandler, but the unlock test
        // sits inside the SET branches, the first entry must reach MIN_NUM_OF_CHAR, and a new
        // password is always recorded as not entered by digits.
        @Override
        public boolean handleMessage(final Message message) {
            // show progress bar
            findViewById(R.id.password_progress_bar).setVisibility(View.VISIBLE);
            final SharedPreferences myPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
            // CHANGING PASSWORD ---------------------------------------------------------------------------------------------
            if (passwordInputType == PasswordInputType.NEW_PASSWORD) {
                // old app password inputted, check if matches with the stored hash
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                        // correct old password entered, ask for the new one
                        boolean isMatch = (boolean) message.obj;
                        if (isMatch) {
                            passwordInputType = PasswordInputType.SET_NEW_PASSWORD;
                            // The title is set here as well as the field hint, which resetViews
                            // fills through changeInfoText.
                            passwordTitle.setText(getString(R.string.enter_new_password));
                            resetViews();
                            findViewById(R.id.password_error_message).setVisibility(View.GONE);

                        } else {
                            // old password incorrect
                            resetViews();
                            showErrorMessage(true);
                        }
                        return false;
                    }
                });

                // checking if old pass word is entered correctly
                checkPassword(myPrefs.getString("manzana", ""), passwordText.getText().toString(), handler);

            } else if (passwordInputType == PasswordInputType.SET_PASSWORD ||
                    passwordInputType == PasswordInputType.SET_NEW_PASSWORD) {

                // Checked before TURN_OFF for the same reason as in the digit handler: verify
                // intents reach this branch with SET_PASSWORD and, without extras, TURN_OFF.
                if (checkingPassword) {
                    // verifying app password against the stored hash

                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                            boolean isMatch = (boolean) message.obj;
                            if (isMatch) {
                                setResult(RESULT_OK);
                                toggleKeyBoard(false);
                                finish();
                            } else {
                                // password incorrect, start over
                                passwordInputType = PasswordInputType.SET_PASSWORD;
                                resetViews();
                                // Unlike the digit flow, a wrong unlock here shows the
                                // failed-attempt message.
                                showErrorMessage(true);
                            }
                            return false;
                        }
                    });

                    checkPassword(myPrefs.getString("manzana", ""), getSavedPassword(), handler);

                } else if (appPasswordState == AppPasswordStates.TURN_OFF) {
                    // now check if password matches the already saved password
                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                            boolean isMatch = (boolean) message.obj;
                            if (isMatch) {
                                // Only app_password_on is cleared here; app_password_simple keeps
                                // its stored value.
                                PathBuilder.putBoolean(myPrefs, "app_password_on", false);
                                myPrefs.edit().putString("manzana", "").apply();
                                setResult(RESULT_OK);
                                toggleKeyBoard(false);
                                finish();
                                AnalyticsLogger.logEvent("app_password_removed", null, DocumentPasswordActivity.this);
                            } else {
                                // password incorrect
                                resetViews();
                                showErrorMessage(true);
                            }
                            return false;
                        }
                    });
                    checkPassword(myPrefs.getString("manzana", ""), passwordText.getText().toString(), handler);
                } else {
                    findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                    savedPassword = getSavedPassword();

                    // Example: "abc" is 3 characters, below 4, so the error shows and the step
                    // stays at SET; "abcd" moves to REENTER_PASSWORD.
                    if (savedPassword.length() >= MIN_NUM_OF_CHAR) {
                        passwordInputType = PasswordInputType.REENTER_PASSWORD;
                        resetViews();
                        findViewById(R.id.password_error_message).setVisibility(View.GONE);
                    } else {
                        setEditTextError(getString(R.string.at_least_4_char));
                    }
                }
            } else if (passwordInputType == PasswordInputType.REENTER_PASSWORD) {
                // reentering password, entered password matches first entered password
                if (savedPassword.equals(getSavedPassword())) {
                    // store the generated hash

                    Handler handler = new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            String result = (String) message.obj;
                            myPrefs.edit().putString("manzana", result).apply();
                            PathBuilder.putBoolean(myPrefs, "app_password_on", true);
                            // A password set through the text field is recorded as not entered by
                            // digits, so the text field is used next time unless the intent asks
                            // for digits.
                            PathBuilder.putBoolean(myPrefs, "app_password_simple", false);
                            myPrefs.edit().putLong("password_protection_date", Calendar.getInstance().getTimeInMillis()).apply();
                            setResult(RESULT_OK);
                            toggleKeyBoard(false);
                            finish();
                            findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                            if (appPasswordState == AppPasswordStates.CHANGE) {
                                AnalyticsLogger.logEvent("app_password_changed", null, DocumentPasswordActivity.this);
                            } else {
                                // count app password set events
                                AnalyticsLogger.logAppPasswordSet(DocumentPasswordActivity.this, false);
                            }
                            return false;
                        }
                    });
                    if (isAppPassword) {
                        applyEncryption(savedPassword, handler);
                    } else {
                        setResult(RESULT_OK);
                        toggleKeyBoard(false);
                        finish();
                        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);
                    }

                } else {
                    // passwords did not match, try again
                    passwordInputType = PasswordInputType.SET_PASSWORD;
                    resetViews();
                    showErrorMessage(false);

                }
            }
            return false;
        }
    });
    // ---------------------------------------------------------------------------------------------------------------------------


    private View.OnClickListener simpleLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Any click on the later boxes or the digit layout sends focus back to the first box,
            // which owns the watcher, and asks the keyboard to show for it.
            simpleFirstDigit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(simpleFirstDigit, 1);
        }
    };
    // --------------------------------------------------------

    private void applyEncryption(final String pass, final Handler handler) {
        // Hashes pass with SCryptUtil on a new thread and posts the hash string to handler. N is 2
        // raised to the exponent stored in "storing_value"; r is 8 and p is 1 in every call. When
        // no exponent is stored yet, one hash at N = 256 is timed to choose it, and the choice is
        // saved so later hashes use it directly.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String result;
                SharedPreferences myPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
                // 0, the default, means no exponent has been chosen yet.
                int myN = myPrefs.getInt("storing_value", 0);

                if (myN != 0) {
                    // Example: a stored 11 gives N = 2^11 = 2048.
                    int i = (int) Math.pow(2, myN);
                    result = SCryptUtil.scrypt(pass, i, 8, 1);
                } else {
                    // get proper n, timing in nanoseconds
                    long min = 500000000L;
                    long max = 1000000000L;
                    long startTime = System.nanoTime();
                    int startValue = 8;
                    int power = (int) Math.pow(2, startValue);
                    int blockSize = 8;
                    int parallelization = 1;
                    result = SCryptUtil.scrypt(pass, power, blockSize, parallelization);
                    long elapsedTime = System.nanoTime() - startTime;
                    // Only a first hash of 0.5 s or less leads to a larger N; a slower one keeps
                    // exponent 8. Either way the exponent is saved afterwards, so the timing runs
                    // only while none is stored.
                    if (elapsedTime <= min) {
                        // fast device: raise the cost by one step per doubling until a hash takes about a second
                        int steps = 0;
                        // Since scrypt time grows about linearly with N, each doubling stands for
                        // one more step of the exponent. Example: 100 ms doubles to 200, 400, 800,
                        // then 1600 ms, so steps is 4 and the exponent is 4 - 1 + 8 = 11, about
                        // 800 ms at N = 2048; the exponent is capped at 14.
                        while (elapsedTime <= max) {
                            steps++;
                            elapsedTime = elapsedTime * 2;
                        }
                        // maximum n is 14
                        startValue = Math.min((steps - 1) + 8, 14);
                        int i = (int) Math.pow(2, startValue);
                        // The hash made at N = 256 is dropped and made again at the chosen cost.
                        result = SCryptUtil.scrypt(pass, i, blockSize, parallelization);
                    }
                    // save
                    myPrefs.edit().putInt("storing_value", startValue).apply();
                }

                // Message.obtain takes a message from the shared pool; obj carries the String that
                // the handler casts back.
                Message message = Message.obtain();
                message.obj = result;
                handler.sendMessage(message);
            }
        };
        thread.start();

    }

    /**
     * Moves the currentDigit pointer one box left (shiftLeft) or right; keyboard focus does not
     * move. Left from the first box stays there, right from the fourth wraps to the first, and a
     * pointer on none of the four is left as is.
     */
    private void changeFocus(boolean shiftLeft) {
        if (currentDigit == simpleFirstDigit) {
            if (!shiftLeft) {
                currentDigit = simpleSecondDigit;
            } else {
                currentDigit = simpleFirstDigit;
            }
        } else if (currentDigit == simpleSecondDigit) {
            if (!shiftLeft) {
                currentDigit = simpleThirdDigit;
            } else {
                currentDigit = simpleFirstDigit;
            }
        } else if (currentDigit == simpleThirdDigit) {
            if (!shiftLeft) {
                currentDigit = simpleFourthDigit;
            } else {
                currentDigit = simpleSecondDigit;
            }
        } else if (currentDigit == simpleFourthDigit) {
            if (!shiftLeft) {
                currentDigit = simpleFirstDigit;
            } else {
                currentDigit = simpleThirdDigit;
            }
        }
    }

    /**
     * Puts the prompt for the current step in passwordTitle for digits, or in the field's floating
     * hint for text. A step without a case here, such as VERIFY_PASSWORD, gives an empty prompt.
     */
    private void changeInfoText() {
        String inputText = "";
        switch (passwordInputType) {
            case NEW_PASSWORD:
                inputText = getString(R.string.enter_old_password);
                break;

            case REENTER_PASSWORD:
                inputText = getString(R.string.reenter_password);
                break;

            case SET_PASSWORD:
                inputText = getString(R.string.enter_password);
                break;

            case SET_NEW_PASSWORD:
                inputText = getString(R.string.enter_new_password);
                break;
        }

        if (passwordInputMethod == PasswordInputMethod.SIMPLE) {
            passwordTitle.setText(inputText);
        } else {
            textInputLayout.setHint(inputText);
        }


    }

    /**
     * Checks password against an SCryptUtil-style string on a new thread and posts a Boolean to
     * handler. The string splits on '$' into five fields: an empty first one, "s0", hex
     * parameters, then the salt and stored key, which BytesDecoder turns into bytes. The
     * password's UTF-8 bytes are hashed with the same salt, N, r and p into 32 bytes and compared
     * with the stored key. The cost is read from the hash itself, so later changes to
     * "storing_value" do not affect existing hashes.
     */
    private void checkPassword(final String hash, final String password, final Handler handler) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Decode the hash into its parameters
                boolean succeeded = false;
                try {
                    String[] parts = hash.split("\\$");
                    // An empty stored hash splits into a single field. Any string without exactly
                    // five fields or without "s0" throws IllegalArgumentException on the worker
                    // thread; it is not caught here, so no message is posted and the handler does
                    // not run.
                    if (parts.length != 5 || !parts[1].equals("s0")) {
                        throw new IllegalArgumentException("Invalid hashed value");
                    }
                    long params = Long.parseLong(parts[2], 16);
                    byte[] salt = BytesDecoder.decode(parts[3].toCharArray());
                    byte[] derived0 = BytesDecoder.decode(parts[4].toCharArray());

                    // Example: parameters "e0801" are 0xE0801; bits 16-31 give 14, so N = 16384,
                    // bits 8-15 give r = 8 and bits 0-7 give p = 1. The int cast binds before the
                    // shifts and masks.
                    int N = (int) Math.pow(2, params >> 16 & 0xFFFF);
                    int r = (int) params >> 8 & 0xFF;
                    int p = (int) params & 0xFF;

                    // Compute the SCrypt of the password being checked
                    byte[] derived1 = SCrypt.scrypt(password.getBytes("UTF-8"), salt, N, r, p, 32);

                    // Do a constant time compare to avoid timing hints
                    if (derived0.length == derived1.length) {
                        // The XOR of each byte pair is OR-ed in, so the loop does the same work
                        // wherever bytes differ, and errors ends at zero only when all bytes
                        // match; keys of different lengths leave succeeded false.
                        int errors = 0;
                        for (int i = 0; i < derived0.length; i++) {
                            errors |= derived0[i] ^ derived1[i];
                        }
                        succeeded = (errors == 0);
                    }

                } catch (UnsupportedEncodingException e) {
                    // Both checked exceptions are rethrown as IllegalStateException on the worker
                    // thread, which ends it without posting a result.
                    throw new IllegalStateException("JVM doesn't support UTF-8?");
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException("JVM doesn't support SHA1PRNG or HMAC_SHA256?");
                }

                Message message = Message.obtain();
                message.obj = succeeded;
                handler.sendMessage(message);
            }
        };
        thread.start();
    }

    /**
     * Current entry of whichever input is shown: the four boxes joined, or the text field's text.
     */
    private String getSavedPassword() {
        if (passwordInputMethod == PasswordInputMethod.SIMPLE) {
            return getSimplePassword();
        } else {
            return passwordText.getText().toString();
        }
    }

    /**
     * Joins the boxes left to right; empty boxes add nothing, so two filled boxes give a
     * two-character string.
     */
    private String getSimplePassword() {
        return simpleFirstDigit.getText().toString() + simpleSecondDigit.getText().toString() +
                simpleThirdDigit.getText().toString() + simpleFourthDigit.getText().toString();
    }

    /**
     * Clears the entry for a new step and refreshes its prompt, so callers set passwordInputType
     * first. For digits, the watcher is detached from the pointer's box and the first box before
     * emptying them, so the clearing is not read as backspaces. The pointer then returns to the
     * first box, which alone gets the watcher back. For text, it also clears the error and undoes
     * the red styling set by setEditTextError.
     */
    private void resetViews() {
        if (passwordInputMethod == PasswordInputMethod.SIMPLE) {
            currentDigit.removeTextChangedListener(simpleDigitTextWatcher);
            simpleFirstDigit.removeTextChangedListener(simpleDigitTextWatcher);
            simpleFirstDigit.setText("");
            simpleSecondDigit.setText("");
            simpleThirdDigit.setText("");
            simpleFourthDigit.setText("");
            currentDigit = simpleFirstDigit;
            currentDigit.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(currentDigit, 1);
            currentDigit.addTextChangedListener(simpleDigitTextWatcher);
        } else {
            passwordText.setText("");
            passwordText.setHintTextColor(ContextCompat.getColor(this, R.color.mtscan_accentColor));
            passwordText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordText, 1);
            textInputLayout.setError("");
            textInputLayout.setErrorEnabled(false);
            // On the confirmation step the helper line under the field is hidden.
            if (passwordInputType == PasswordInputType.REENTER_PASSWORD) {
                textInputView.setVisibility(View.GONE);
                passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                passwordText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }

            // text hint appearance changed when error is triggered
            textInputLayout.setHintTextAppearance(R.style.Reset_Hint);
            // The visibility toggle icon is tinted back to grey, undoing the red tint from
            // setEditTextError.
            Drawable icon = textInputLayout.getPasswordVisibilityToggleDrawable();
            if (icon != null) {
                Drawable wrapperDrawable = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(wrapperDrawable, ContextCompat.getColor(this, R.color.grey_600));
            }
        }

        changeInfoText();
        findViewById(R.id.password_progress_bar).setVisibility(View.INVISIBLE);

    }

    /**
     * Chooses the toolbar title and the up arrow from intentType and the state set by
     * setUIOnIntent and setAppInputType, so onCreate calls it last. App unlock gets only a title
     * and no up arrow; the other intents also show or hide textInputView, the helper line under
     * the field.
     */
    private void setActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!intentType.equals(APP_PASSWORD_VERIFY_INTENT)) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // For app intents any state other than TURN_OFF and CHANGE counts as setting a new
                // password.
                if (isAppPassword) {
                    if (appPasswordState == AppPasswordStates.TURN_OFF) {
                        actionBar.setTitle(R.string.turn_password_off);
                    } else if (appPasswordState == AppPasswordStates.CHANGE) {
                        actionBar.setTitle(R.string.change_password);
                    } else {
                        actionBar.setTitle(R.string.set_password);
                        textInputView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (checkingPassword) {
                        // opening existing document with password
                        if (document != null) {
                            actionBar.setTitle(document.getName(false));
                            textInputView.setVisibility(View.GONE);
                        } else {
                            // A document verify without a document in the intent falls back to a
                            // generic title.
                            actionBar.setTitle(R.string.verify_password);
                        }
                    } else {
                        // document setting or deleting password
                        if (document != null) {
                            if (isSettingPassword) {
                                actionBar.setTitle(R.string.lock_document);
                                textInputView.setVisibility(View.VISIBLE);
                            } else {
                                actionBar.setTitle(R.string.unlock_document);
                                textInputView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else {
                actionBar.setTitle(R.string.verify_password);
            }
        }
    }

    /**
     * Derives the app action and first step from boolean extras: "change_password" wins over
     * "turn_on", and with neither the state is TURN_OFF. It runs for every intent type, so verify
     * and document intents also start at SET_PASSWORD, or NEW_PASSWORD when "change_password" is
     * set.
     */
    private void setAppInputType(Intent passedIntent) {
        if (passedIntent.getBooleanExtra("change_password", false)) {
            appPasswordState = AppPasswordStates.CHANGE;
            passwordInputType = PasswordInputType.NEW_PASSWORD;
            passwordTitle.setText(getString(R.string.enter_old_password));
        } else if (passedIntent.getBooleanExtra("turn_on", false)) {
            appPasswordState = AppPasswordStates.TURN_ON;
            passwordInputType = PasswordInputType.SET_PASSWORD;
        } else {
            appPasswordState = AppPasswordStates.TURN_OFF;
            passwordInputType = PasswordInputType.SET_PASSWORD;
        }
    }

    /**
     * Shows err under the field, turns the hint and toggle icon red and hides the helper line;
     * resetViews undoes all of this, so it must not run after this call if the message is to stay.
     * Needs textInputLayout, so text-field mode only.
     */
    private void setEditTextError(String err) {
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(err);
        passwordText.setHintTextColor(ContextCompat.getColor(this, R.color.red_800));
        textInputView.setVisibility(View.GONE);

        // text hint appearance changed when error is triggered
        textInputLayout.setHintTextAppearance(R.style.Password_Error);
        Drawable icon = textInputLayout.getPasswordVisibilityToggleDrawable();
        if (icon != null) {
            Drawable wrapperDrawable = DrawableCompat.wrap(icon);
            DrawableCompat.setTint(wrapperDrawable, ContextCompat.getColor(this, R.color.red_800));
        }
    }

    /**
     * Chooses between the digit boxes and the text field. Digits are used only for app passwords,
     * and only when the intent sets "simple_password" or the stored "app_password_simple" flag is
     * true; document passwords always use the text field. It also attaches the matching input
     * handling: the watcher on the first box, or an editor listener on the text field that differs
     * for app and document flows.
     */
    private void setPasswordUIBasedOnType(Intent passedIntent) {
        // if app password, check if simple or normal input
        SharedPreferences myPrefs = getSharedPreferences("preferences", MODE_PRIVATE);
        boolean useSimpleView = isAppPassword &&
                (passedIntent.getBooleanExtra("simple_password", false) || myPrefs.getBoolean("app_password_simple", false));

        // Both are looked up in either mode; setActionBar changes textInputView's visibility even
        // when the digit view is shown.
        passwordText = (DocumentEditText) findViewById(R.id.password_edit_text);
        textInputView = (TextView) findViewById(R.id.text_input_message);

        if (useSimpleView) {
            findViewById(R.id.password_edit_text).setVisibility(View.GONE);
            findViewById(R.id.simple_password_layout).setVisibility(View.VISIBLE);

            simpleFirstDigit = (EditText) findViewById(R.id.first_digit_view);
            simpleSecondDigit = (EditText) findViewById(R.id.second_digit_view);
            simpleThirdDigit = (EditText) findViewById(R.id.third_digit_view);
            simpleFourthDigit = (EditText) findViewById(R.id.fourth_digit_view);

            // all but first digit can be clicked to show keyboard
            simpleSecondDigit.setOnClickListener(simpleLayoutListener);
            simpleThirdDigit.setOnClickListener(simpleLayoutListener);
            simpleFourthDigit.setOnClickListener(simpleLayoutListener);

            // The watcher goes on the first box only, and the pointer starts there.
            simpleFirstDigit.addTextChangedListener(simpleDigitTextWatcher);
            simpleFirstDigit.requestFocus();
            currentDigit = simpleFirstDigit;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(simpleFirstDigit, 1);

            passwordText.setVisibility(View.GONE);
            findViewById(R.id.password_edit_text_container).setVisibility(View.GONE);
            passwordInputMethod = PasswordInputMethod.SIMPLE;
            findViewById(R.id.simple_password_layout).setOnClickListener(simpleLayoutListener);
            findViewById(R.id.simple_password_layout).setOnClickListener(simpleLayoutListener);
            findViewById(R.id.icon_image_view).setVisibility(View.GONE);
            passwordTitle.setVisibility(View.VISIBLE);

        } else {
            // original view
            findViewById(R.id.password_edit_text).setVisibility(View.VISIBLE);
            findViewById(R.id.simple_password_layout).setVisibility(View.GONE);
            passwordText.setVisibility(View.VISIBLE);
            if (isAppPassword) {
                passwordText.setOnEditorActionListener(simplePasswordListener);
            } else {
                passwordText.setOnEditorActionListener(documentPasswordListener);
            }
            passwordInputMethod = PasswordInputMethod.LONG;
            textInputLayout = (TextInputLayout) findViewById(R.id.password_text_input_layout);
        }
    }

    /**
     * Reads "intent_type" and sets isAppPassword, checkingPassword, isSettingPassword and
     * document, building the input view on the way. A missing extra makes the string switch throw
     * NullPointerException, and an unknown value matches no case, so no input view is built.
     * isAppPassword is set before setPasswordUIBasedOnType because it decides both the view and
     * the listener.
     */
    private void setUIOnIntent() {
        final Intent passedIntent = getIntent();

        intentType = passedIntent.getStringExtra("intent_type");
        switch (intentType) {
            case DOCUMENT_PASSWORD_VERIFY_INTENT:
                isAppPassword = false;
                setPasswordUIBasedOnType(passedIntent);
                document = ScannerIntentHelper.getDocumentFromIntent(passedIntent);
                passwordTitle.setText(getString(R.string.password_protected_jot_message));
                checkingPassword = true;
                passwordText.requestFocus();
                break;
            case APP_PASSWORD_VERIFY_INTENT:
                isAppPassword = true;
                setPasswordUIBasedOnType(passedIntent);
                checkingPassword = true;
                break;
            case DOCUMENT_PASSWORD_SET_INTENT:
                isAppPassword = false;
                setPasswordUIBasedOnType(passedIntent);

                document = ScannerIntentHelper.getDocumentFromIntent(passedIntent);
                // The set intent works as a toggle: an unprotected document gets locked, a
                // protected one unlocked.
                isSettingPassword = !document.checkIfProtected();
                break;
            case APP_PASSWORD_SET_INTENT:
                isAppPassword = true;
                setPasswordUIBasedOnType(passedIntent);
                break;
        }
    }

    /**
     * attemptFailed picks the failed-attempt text (red for digits) over the not-matched text
     * (grey). The digit view uses the separate error TextView; the text field shows the message
     * through setEditTextError.
     */
    private void showErrorMessage(boolean attemptFailed) {
        String errorMsg = attemptFailed ? getString(R.string.failed_password_attempt) : getString(R.string.password_did_not_match);

        if (passwordInputMethod == PasswordInputMethod.SIMPLE) {
            TextView textView = (TextView) findViewById(R.id.password_error_message);
            textView.setVisibility(View.VISIBLE);
            textView.setText(errorMsg);
            if (attemptFailed) {
                textView.setTextColor(ContextCompat.getColor(this, R.color.red_500));
            } else {
                textView.setTextColor(ContextCompat.getColor(this, R.color.grey_800));
            }
        } else {
            setEditTextError(errorMsg);
        }

    }

    /**
     * On the app unlock screen Back sends the whole task to the background instead of finishing,
     * so this screen is still there when the task returns. Other intents finish normally, which
     * gives RESULT_CANCELED unless a result was already set.
     */
    @Override
    public void onBackPressed() {
        if (!intentType.equals(APP_PASSWORD_VERIFY_INTENT)) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    // Activity overrides -----------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_password);

        // passwordTitle must be found before setUIOnIntent, which writes to it; setAppInputType
        // reads the same intent for the app state, and setActionBar goes last because it reads
        // what both set.
        passwordTitle = (TextView) findViewById(R.id.password_view_title);

        setUIOnIntent();
        setAppInputType(getIntent());

        // set title and up-state back button
        setActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handles navigation arrow specifically
        if (item.getItemId() == android.R.id.home) {
            // The toolbar up arrow takes the same path as Back, so on the app unlock screen it
            // only moves the task back; super still runs afterwards.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the soft keyboard instead of setting a fixed state; false and true only swap the two
     * flag arguments to toggleSoftInput. Every call in this class passes false, right before
     * finish().
     */
    public void toggleKeyBoard(boolean toggle) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!toggle) {
            imm.toggleSoftInput(1, 0);
        } else {
            imm.toggleSoftInput(0, 1);
        }
    }

    /**
     * Step of the entry flow: NEW_PASSWORD asks for the old app password, SET_PASSWORD and
     * SET_NEW_PASSWORD take a first entry (or the current password when unlocking or turning off),
     * and REENTER_PASSWORD takes the confirmation.
     */
    public enum PasswordInputType {
        NEW_PASSWORD, REENTER_PASSWORD, SET_PASSWORD, SET_NEW_PASSWORD, VERIFY_PASSWORD
    }

    /**
     * App action chosen by setAppInputType; TURN_OFF is also what intents without either extra
     * get.
     */
    public enum AppPasswordStates {
        TURN_ON, TURN_OFF, CHANGE
    }

    /**
     * SIMPLE means the four digit boxes, LONG the single text field.
     */
    public enum PasswordInputMethod {
        SIMPLE, LONG
    }
}
