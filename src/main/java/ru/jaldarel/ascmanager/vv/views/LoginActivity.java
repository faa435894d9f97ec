/*
 * Runs the login screen: it reads a login, password and optional "host" or "host:port" address,
 * stores them as the current connection in ConnectionInfoStore, and asks the shared
 * ConnectionManager to connect. The manager reports progress through two handlers registered by
 * name in onCreate. The status handler turns each message into a ConnectionState and passes it to
 * onConnectionStateChanged, which updates the status text, progress and form. On authorization
 * success it saves the connection and either opens the rigs list or notifies the current message
 * context. Lifecycle and network callbacks from the manager schedule delayed disconnects and
 * reconnects while another activity is the message context.
 */
package ru.jaldarel.ascmanager.vv.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.colors.ColorStateLoader;
import app.connection.ConnectionEvent;
import app.connection.ConnectionManager;
import app.connections.ConnectionInfoStore;
import app.log.Checksum;
import network.NetworkMonitor;
import app.packet.ConnectionState;
import app.state.AuthorizationState;
import app.ui.ButtonFeedback;
import app.ui.DisplayUtils;
import app.ui.MessageUtils;
import app.ui2.ToolbarActivity;
import app.util.ConvertUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.core.shared_data.connections.CConnectionInfo;
import ru.jaldarel.ascmanager.gui.rigs.rigs_list.CRigsListActivity;
import ru.jaldarel.ascmanager.gui.video.CVideoActivity;
import ru.jaldarel.ascmanager.main.CASCManager;

/**
 * Registered as a lifecycle listener on the manager in onCreate and removed in onDestroy, so
 * onForeground, onBackground and onNetworkChanged follow the app's state rather than this
 * activity's own pause and resume.
 */
public class LoginActivity extends ToolbarActivity implements CASCManager.LifecycleListener {

    /**
     * Only a change that leaves the login field empty matters here: it wipes serverAddress, so the
     * next connect falls back to the default host and port in connectToServer.
     */
    private final TextWatcher loginWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() == 0)
                serverAddress = "";
        }
    };
    /**
     * Process-wide controller: events are posted to it, and it delivers state and attempt messages
     * to the handlers registered under the names used in onCreate and onDestroy.
     */
    private final ConnectionManager connectionController = ConnectionManager.getInstance();
    // UI references.
    private AutoCompleteTextView loginInput;
    private EditText passwordInput;
    private View progressView;
    private Button loginButton;
    private TextView connectInfoView;
    private TextView connectAttemptView;
    /**
     * Captured in onCreate before any status is coloured, so showStatus can bring back the normal
     * colour after a red error message.
     */
    private ColorStateList defaultTextColors;
    /**
     * Last state handled, stored only at the end of onConnectionStateChanged. The login button
     * reads it to choose between abort and connect, AttemptHandler shows counts only while it is
     * CONNECT, and the DISCONNECTED branch checks it to decide whether to keep an error message.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Re-enables the login button 3000 ms after an attempt starts. Each attempt replaces it, and
     * its task sets it back to null once it has run.
     */
    private Timer connectTimer = null;
    /**
     * Set by requestDisconnect. A later DISCONNECTED state turns it into one CONNECT event and
     * clears it, but only while another activity is the message context. onStart resets it.
     */
    private boolean autoConnect = false;
    /**
     * Stops CRigsListActivity from being started twice by repeated AUTHORIZATION_SUCCESS states.
     * It is cleared in onStart, onPause and onStop, so a return to this screen can open the list
     * again.
     */
    private boolean rigsListOpened = false;
    /**
     * True when onCreate filled the form from the stored current connection. It keeps the progress
     * view up and makes the next onResume start one login by itself.
     */
    private boolean restoredInfo = false;
    private Timer disconnectTimer = null;
    /**
     * Counts automatic reconnects after SERVER_NA while another activity is the message context.
     * It goes back to 0 on authorization success or when the snackbar action is used.
     */
    private int retryCount = 0;
    /**
     * Tracks repeated UNKNOWN results for the same login, so the second and later ones show the
     * longer message. It is null until the first UNKNOWN.
     */
    private LoginFailure lastFailure;
    /**
     * First item of the options menu, enabled and disabled with the form. It stays null until
     * onCreateOptionsMenu runs, which is why setFormEnabled checks it.
     */
    private MenuItem menuItem;
    /**
     * Either "host" or "host:port". A null or empty value means the default server. It is set by
     * the settings dialog, by fillFromConnection and by the settings button, and it is cleared by
     * loginWatcher.
     */
    private String serverAddress;
    private ImageButton settingsButton;
    private ImageButton connectionsButton;

    /**
     * Only hides the progress state. Enabling of fields and buttons is handled separately by
     * setFormEnabled.
     */
    private void showLoginForm() {
        setProgressVisible(false);
    }

    /**
     * If the activity is not resumed or the app is not active, a full disconnect without
     * autoConnect is requested instead of opening the list. Otherwise the list is started at most
     * once until rigsListOpened is reset.
     */
    private void openRigsList() {
        if (!resumed || !manager.isActive) {
            requestDisconnect(true, false);
            return;
        }
        if (rigsListOpened) {
            return;
        }
        Intent i = new Intent(this, CRigsListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        rigsListOpened = true;
    }

    /**
     * Replaces any pending disconnect. If onForeground has not cancelled it within 30000 ms, a
     * non-complete disconnect runs on the UI thread.
     */
    private void scheduleDisconnect() {
        // Cancelling first keeps at most one pending disconnect. Without it a replaced timer would
        // still fire its own disconnect.
        cancelScheduledDisconnect();
        disconnectTimer = new java.util.Timer();
        disconnectTimer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the timer's own thread, so the disconnect is
                        // handed to the UI thread, where autoConnect and the controller calls are
                        // used everywhere else.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestDisconnect(false, false);
                            }
                        });
                    }
                },
                30000
        );
    }

    /**
     * Does nothing when no disconnect is pending. Afterwards disconnectTimer is null, so
     * hasDisconnectTimer reports false.
     */
    private void cancelScheduledDisconnect() {
        if (hasDisconnectTimer()) {
            disconnectTimer.cancel();
            disconnectTimer = null;
        }
    }

    /**
     * Validates the login form and starts a connection attempt.
     * If the login is missing, the error is presented and no actual
     * connection attempt is made.
     */
    private void attemptLogin() {
        // Store values at the time of the login attempt.
        String login = loginInput.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a non-empty login.
        if (TextUtils.isEmpty(login)) {
            MessageUtils.showToast(this, getString(R.string.error_field_required));
            focusView = loginInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            if (focusView != null)
                focusView.requestFocus();
        } else {
            // With no reachable network the state does not change and no timer starts. The toast
            // appears only while the app is active, and the form is shown again so the user can
            // retry.
            if (!NetworkMonitor.getInstance().isReachable()) {
                if (manager.isActive)
                    MessageUtils.showToast(this, getResources().getString(R.string.network_reachability_message_not_reachable));
                showLoginForm();
                return;
            }
            // Moving to the CONNECT state is what actually connects: that branch calls
            // connectToServer, disables the button and form, and shows the progress view.
            onConnectionStateChanged(ConnectionState.CONNECT);
            // Обрбатываем таймер
            if (connectTimer != null)
                try {
                    // Stops the previous attempt's re-enable timer so only the newest one fires.
                    // Errors from cancel are ignored.
                    connectTimer.cancel();
                } catch (Exception e) {
                }
            // After 3000 ms EnableLoginHandler enables the button again. The CONNECT branch
            // disabled it, and setFormEnabled labelled it as abort, so from then on a click aborts
            // the attempt.
            connectTimer = new Timer();
            connectTimer.schedule(new DelayedMessageTask(createEnableLoginHandler()), 3000);
        }
    }

    /**
     * Builds host and port from serverAddress, falling back to the defaults below when it is null
     * or empty, stores them with the typed credentials as the current connection, and only then
     * posts CONNECT. The connection layer reads the store, so the order matters.
     */
    private void connectToServer() {
        String login = loginInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String host = "connect.maker.example";
        int port = 1336;
        if (serverAddress != null && !serverAddress.isEmpty()) {
            // The limit of 2 splits at the first colon only. For example, "host.example:8080"
            // gives host "host.example" and port 8080, while "host.example" keeps the default
            // port.
            String[] params = serverAddress.split(":", 2);
            if (params.length == 1) {
                host = params[0];
                port = 1336;
            } else if (params.length == 2) {
                host = params[0];
                port = ConvertUtils.parseIntSafe(params[1]);
            }
        }

        ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();

        // A write lock because the current connection is replaced. The unlock sits in finally so a
        // failure in the store cannot leave the lock held.
        Lock locker = infoStore.getLock().writeLock();
        locker.lock();
        try {
            infoStore.setCurrentConnection(login, login, password, host, port);
        } finally {
            locker.unlock();
        }

        connectionController.postEventWithPayload(ConnectionEvent.CONNECT, null);
    }

    /**
     * A complete disconnect posts a plain DISCONNECT, while a partial one attaches a
     * boolean[]{false} payload. In both cases autoConnect records whether the DISCONNECTED that
     * follows should post CONNECT again.
     */
    private void requestDisconnect(boolean completely, boolean autoConnect) {
        if (completely)
            connectionController.postEvent(ConnectionEvent.DISCONNECT);
        else
            connectionController.postEventWithPayload(ConnectionEvent.DISCONNECT, new boolean[]{false});
        this.autoConnect = autoConnect;
    }

    /**
     * Copies the credentials into the fields. serverAddress changes only when the first host is
     * non-empty and its port is positive; for example, host "h" and port 80 give "h:80". Otherwise
     * the earlier address is kept.
     */
    private void fillFromConnection(CConnectionInfo info) {
        loginInput.setText(info.login);
        passwordInput.setText(info.password);
        String host = info.getFirstHostName();
        int port = info.getFirstPort();
        if (host != null && !host.isEmpty() && port > 0) {
            serverAddress = ConvertUtils.concat3(host, ":", ConvertUtils.intToString(port));
        }
    }

    /**
     * Each factory gives a new handler that reaches this activity only through a weak reference.
     */
    private Handler createAttemptHandler() {
        return new AttemptHandler(this);
    }

    private Handler createStatusHandler() {
        return new StatusHandler(this);
    }

    private Handler createEnableLoginHandler() {
        return new EnableLoginHandler(this);
    }

    /**
     * The form's visibility serves as the current mode: the form is INVISIBLE while progress is
     * shown and VISIBLE otherwise. The toolbar, company button and logo are hidden together with
     * the form. Nothing happens if the form view is missing.
     */
    private void setProgressVisible(boolean visible) {
        LinearLayout form = (LinearLayout) findViewById(R.id.email_login_form);
        if (form != null) {
            // Returns early when the form is already in the requested mode. For example, a second
            // setProgressVisible(true) finds the form INVISIBLE and leaves everything unchanged.
            if ((form.getVisibility() == View.INVISIBLE && visible) || (form.getVisibility() == View.VISIBLE && !visible))
                return;
            form.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.login_main_progress);
            if (progressBar != null)
                progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            if (toolbar != null)
                toolbar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            Button b = (Button) findViewById(R.id.login_buttonCompanyName);
            ImageView iv = (ImageView) findViewById(R.id.login_imageViewLogo);
            if (b != null)
                b.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            if (iv != null)
                iv.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private boolean hasDisconnectTimer() {
        return disconnectTimer != null;
    }

    /**
     * Uses the colour saved in onCreate, so an earlier red message does not leave its colour on
     * later status text.
     */
    private void showStatus(int resId) {
        showStatusColored(resId, defaultTextColors.getDefaultColor());
    }

    private void showStatusColored(int stringResource, int color) {
        connectInfoView.setText(stringResource);
        connectInfoView.setTextColor(color);
    }

    private void showStatusText(String text, int color) {
        connectInfoView.setText(text);
        connectInfoView.setTextColor(color);
    }

    /**
     * Disabled controls are dimmed to 0.3 alpha. The login button is never disabled here: only its
     * label switches between connect and abort, and its enabled flag is set in
     * onConnectionStateChanged and EnableLoginHandler.
     */
    private void setFormEnabled(boolean enabled) {
        float alpha = enabled ? 1.0F : 0.3F;
        settingsButton.setAlpha(alpha);
        connectionsButton.setAlpha(alpha);

        settingsButton.setEnabled(enabled);
        connectionsButton.setEnabled(enabled);

        if (menuItem != null)
            menuItem.setEnabled(enabled);
        loginInput.setEnabled(enabled);
        passwordInput.setEnabled(enabled);
        loginButton.setText(enabled ? R.string.button_connect : R.string.button_abort);
    }

    /**
     * Every state clears the attempt counter, then its case sets exchangeStatus, progressVisible
     * and enabled. After the switch, a non-empty exchangeStatus is shown either as red text here
     * or as a toast on another activity, with this screen brought back after 2000 ms. Because
     * connectionState is updated last, every check of it inside the switch sees the previous
     * state.
     */
    private void onConnectionStateChanged(ConnectionState state) {
        connectAttemptView.setText("");
        String exchangeStatus = "";
        boolean progressVisible = false;
        boolean enabled = true;
        switch (state) {
            case AUTHORIZATION_SUCCESS:
                loginButton.setEnabled(false);
                showStatus(R.string.authorization_success);

                // Removes the server-unavailable snackbar that the SERVER_NA branch shows with
                // that text as its tag.
                MessageUtils.dismissByTag(getString(R.string.server_na));

                retryCount = 0;

                // When this activity is the message context, the rigs list opens. When another
                // activity holds it, that activity is told its views are ready. When there is
                // none, nothing is opened.
                if (manager.messageContext != null)
                    if (this == manager.messageContext) {
                        openRigsList();
                    } else {
                        manager.messageContext.onViewsReady();
                    }

                {
                    // Сохранение настроек подключения
                    ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();

                    Lock locker = infoStore.getLock().writeLock();
                    locker.lock();
                    try {
                        // The returned index of the saved connection becomes the selected one and
                        // the pending connection is cleared. The history button appears once at
                        // least one connection is stored.
                        int ci = infoStore.saveConnection(infoStore.getCurrentConnection());
                        infoStore.selectConnection(ci);
                        if (infoStore.getPendingConnection() != null)
                            infoStore.setPendingConnection(null);
                        if (infoStore.getConnections().size() > 0 && connectionsButton.getVisibility() != View.VISIBLE)
                            connectionsButton.setVisibility(View.VISIBLE);
                    } finally {
                        locker.unlock();
                    }
                }
                enabled = false;
                break;
            case CONNECTED:
                enabled = false;
                showStatus(R.string.connected);
                break;
            // This branch calls connectToServer, so attemptLogin relies on it to start the real
            // connection.
            case CONNECT:
                loginButton.setEnabled(false);
                showStatus(R.string.connect);
                connectToServer();
                progressVisible = true;
                enabled = false;
                break;
            // Leaves the current status text as it is, because nothing is shown for this state.
            case REDIRECT:
                // keep status
                enabled = false;
                break;
            case DISCONNECT:
                showStatus(R.string.disconnect);
                loginButton.setEnabled(false);
                progressVisible = true;
                enabled = false;
                break;
            // If the previous state was a failure, its message stays on screen. Otherwise the text
            // is cleared and autoConnect may reconnect. For example, SERVER_NA on another activity
            // calls requestDisconnect(false, true); SERVER_NA is not excluded, so the next
            // DISCONNECTED posts CONNECT and clears autoConnect.
            case DISCONNECTED:
                if (connectionState != ConnectionState.UNKNOWN &&
                        connectionState != ConnectionState.NA &&
                        connectionState != ConnectionState.ACCESS_EXPIRED &&
                        connectionState != ConnectionState.ACCESS_DENIED &&
                        connectionState != ConnectionState.HAS_FAILURE_REASON &&
                        connectionState != ConnectionState.SERVER_UNRESPONSIVE) {

                    connectInfoView.setText("");

                    if (autoConnect && manager.messageContext != null && this != manager.messageContext) {
                        connectionController.postEvent(ConnectionEvent.CONNECT);
                        autoConnect = false;
                    }
                }
                loginButton.setEnabled(true);
                showLoginForm();
                break;
            // Failures are counted per login. For example, login "a" fails once and gets the base
            // message, then "a" fails again and the count of 2 gives the longer message, then "b"
            // resets the count to 1 and gets the base message.
            case UNKNOWN:
                exchangeStatus = getString(R.string.authorization_unknown);
                String currentLogin = loginInput.getText().toString().trim();
                if (lastFailure == null) {
                    lastFailure = new LoginFailure(1, currentLogin);
                } else {
                    // попытка авторизации под другим логином. сбрасываем кэш с пред попыткой
                    if (lastFailure.lastLogin.compareTo(currentLogin) != 0) {
                        lastFailure.lastLogin = currentLogin;
                        lastFailure.failureCount = 1;
                    } else
                        lastFailure.failureCount++;
                    if (lastFailure.failureCount > 1) {
                        exchangeStatus = getString(R.string.authorization_unknown1) + " vendor.example";
                    }
                }
                break;
            case NA:
                exchangeStatus = getString(R.string.authorization_na);
                break;
            case ACCESS_EXPIRED: {
                exchangeStatus = getString(R.string.authorization_access_expired);
                break;
            }
            case ACCESS_DENIED: {
                exchangeStatus = getString(R.string.authorization_access_denied);
                break;
            }
            // Uses the default text colour rather than red and leaves the form enabled so the
            // credentials can be corrected.
            case NOT_CORRECT_DATA: {
                showStatus(R.string.not_correct_data);
                showLoginForm();
                break;
            }
            // The failure reason is read under AuthorizationState's read lock.
            case HAS_FAILURE_REASON: {
                AuthorizationState ps = AuthorizationState.getInstance();
                Lock ro = ps.getLock().readLock();
                ro.lock();
                try {
                    exchangeStatus = ps.getFailureReason();
                } finally {
                    ro.unlock();
                }
            }
            break;
            case ERROR: {
                showStatus(R.string.connect_error);
                showLoginForm();
                break;
            }
            // The snackbar or retries apply only while another activity is the message context.
            // Otherwise the message appears on this screen.
            case SERVER_NA: {
                if (manager.messageContext != null && this != manager.messageContext) {
                    String message = getString(R.string.server_na);
                    // The else below belongs to the inner retryCount check. Nothing at all happens
                    // on a video screen or while the app is inactive. With retryCount starting at
                    // 0, the first five SERVER_NA states each count up and retry, and the sixth
                    // finds 5 and shows the snackbar instead.
                    if (!(manager.messageContext instanceof CVideoActivity) && manager.isActive)
                        if (retryCount == 5) {
                            MessageUtils.showSnackbar(manager.messageContext.getMainContainer(),
                                    message,
                                    getString(R.string.action_text_try_to_connect),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Using the action starts the count over and makes a
                                            // partial disconnect that reconnects.
                                            retryCount = 0;
                                            requestDisconnect(false, true);
                                        }
                                    },
                                    message);
                        } else {
                            retryCount++;
                            requestDisconnect(false, true);
                        }
                } else {
                    showStatus(R.string.server_na);
                    showLoginForm();
                }
                break;
            }
            // Reacts only when this activity is the message context: red status, form shown, and a
            // DISCONNECT_EASILY event. In every other case only the final state update applies.
            case SERVER_UNRESPONSIVE: {
                if (manager.messageContext != null)
                    if (this == manager.messageContext) {
                        showStatusColored(R.string.server_unresponsive, Color.RED);
                        showLoginForm();
                        connectionController.postEvent(ConnectionEvent.DISCONNECT_EASILY);
                    }
                break;
            }
            default:
                connectInfoView.setText("");
                break;
        }

        // Failure messages from UNKNOWN, NA, ACCESS_EXPIRED, ACCESS_DENIED and HAS_FAILURE_REASON
        // arrive here. If another activity is in front, the toast goes to that activity, and a
        // one-shot timer later brings this activity back with CLEAR_TOP, which finishes the
        // activities above it in its task.
        if (!exchangeStatus.isEmpty()) {
            if (manager.messageContext != null && this != manager.messageContext) {
                if (manager.isActive)
                    MessageUtils.showToast(manager.messageContext, exchangeStatus);
                Timer timer = new Timer();
                java.util.TimerTask task = new java.util.TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (manager.isActive) {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }

                            }
                        });
                        // Cancelling the timer from inside its own task lets its thread end after
                        // this single run.
                        timer.cancel();
                    }
                };
                timer.schedule(task, 2000);
            } else {
                showStatusText(exchangeStatus, Color.RED);
                showLoginForm();
            }
        }
        // Stored before the progress and form updates, so the login button and AttemptHandler see
        // the new state.
        connectionState = state;
        progressView.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
        setFormEnabled(enabled);
    }

    /**
     * Edits serverAddress in a dialog. The negative button accepts, the positive button only
     * closes and the neutral button refills the default. The accept and neutral listeners are
     * attached in onShow, replacing the default dismiss, so invalid input keeps the dialog open.
     */
    private void showServerSettingsDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.login_server_address_edit_text_hint);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setMaxLines(1);
        input.setSingleLine(true);
        input.setText(serverAddress);
        input.selectAll();
        input.requestFocus();

        final InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Asks for the keyboard 100 ms later, after the dialog's field has had time to take focus.
        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (inputMethodManager != null)
                    inputMethodManager.showSoftInput(input, 0);
            }
        }, 100);

        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);
        builder.setTitle(R.string.login_connection_settings_title);
        // The value for 1 is cast to int before multiplying by 25. A result of 2.0 gives 50 px,
        // but 1.5 is truncated to 1 and gives 25 px.
        int sidePadding = (int) DisplayUtils.dpToPx(this, 1) * 25;
        builder.setView(input, sidePadding, 0, sidePadding, 0);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.login_connection_settings_accept, null);
        builder.setPositiveButton(R.string.login_connection_settings_close, null);
        builder.setNeutralButton(R.string.login_connection_default_address, null);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button acceptButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String address = input.getText().toString();
                        // Accepts dot-separated labels made of letters, digits and inner hyphens,
                        // and allows the last label to end in an optional colon and one to five
                        // digits. For example, "host.example:8080" and "my-host" pass, while
                        // "-host" fails.
                        if (!address.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9](:{0,1}[0-9]{1,5}){0,1})$")) {
                            MessageUtils.showToast(LoginActivity.this, LoginActivity.this.getString(R.string.login_error_server_address_has_incorrect_format));
                            return;
                        }
                        serverAddress = address;
                        dialog.dismiss();
                    }
                });
                Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only fills the field. serverAddress changes when accept is pressed.
                        String hostName = "connect.maker.example";
                        int port = 1336;
                        input.setText(ConvertUtils.concat3(hostName, ":", ConvertUtils.intToString(port)));
                    }
                });
            }
        });
        if (!isFinishing())
            dialog.show();
    }

    /**
     * When another activity is the message context, the delayed disconnect from onBackground is
     * cancelled and a connect is requested if one is needed. When this activity is the context,
     * the form is simply shown again. With no context nothing happens.
     */
    @Override
    public void onForeground() {
        if (manager.messageContext != null) {
            if (this != manager.messageContext) {
                cancelScheduledDisconnect();
                connectionController.postEvent(ConnectionEvent.CONNECT_IF_NEEDED);
            } else {
                showLoginForm();
            }
        }
    }

    @Override
    public void onNetworkChanged(boolean isConnected) {
        // A network that comes back is ignored. A lost network reconnects through a partial
        // disconnect with autoConnect set, which the DISCONNECTED branch turns into CONNECT.
        if (!isConnected)
            if (manager.messageContext != null && this != manager.messageContext) {
                requestDisconnect(false, true);
            }
    }

    /**
     * Only an inactive app reacts: the message context's task affinity is finished and the process
     * exits. While the app is active, only the superclass handling runs.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (!manager.isActive) {
            if (manager.messageContext != null)
                manager.messageContext.finishAffinity();
            System.exit(0);
        }
    }

    @Override
    public void onBackground() {
        // Only when another activity is the message context does a pause start the delayed
        // disconnect; onForeground cancels it on return.
        if (manager.messageContext != null && this != manager.messageContext) {
            scheduleDisconnect();
        }
    }

    /**
     * Sends the user to the home screen instead of finishing, so this activity and its connection
     * state remain. A SecurityException from the launch is ignored.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (SecurityException ex) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The views must be looked up before the form is filled and before the handlers are
     * registered, because onConnectionStateChanged and fillFromConnection use them. The saved form
     * is filled only on a fresh start, not on recreation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // настройка тулбара
        initToolbar(R.id.login_tool_bar);
        setToolbarTitle(getResources().getString(R.string.login_title));
        setLeftContainerVisible(false);

        // Set up the login form.
        Button b = (Button) findViewById(R.id.login_buttonCompanyName);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example"));
                startActivity(browserIntent);
            }
        });

        loginInput = (AutoCompleteTextView) findViewById(R.id.login);
        loginInput.addTextChangedListener(loginWatcher);

        TextView linkCreateAccount = (TextView) findViewById(R.id.login_create_account);
        // Builds an HTML anchor for the sign-up page. LinkMovementMethod makes it respond to taps.
        String link = String.format("<a href=\"%s\">%s</a>", "https://vendor.example/order/", getString(R.string.login_create_account));
        linkCreateAccount.setText(Html.fromHtml(link));
        linkCreateAccount.setMovementMethod(LinkMovementMethod.getInstance());

        connectionsButton = (ImageButton) findViewById(R.id.login_buttonShowConnections);
        connectionsButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());
        // Collects the stored logins under the read lock and skips null entries. Because of the
        // skipping, a list position can differ from the store index, so a selection checks again
        // that the entry at that index has the chosen login before filling.
        connectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                List<String> logins = null;
                ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();
                Lock reader = infoStore.getLock().readLock();

                reader.lock();
                try {
                    int count = infoStore.getCount();
                    if (count > 0) {
                        logins = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            CConnectionInfo info = infoStore.getConnection(i);
                            if (info != null)
                                logins.add(info.login);
                        }
                    }
                } finally {
                    reader.unlock();
                }

                if (logins != null && logins.size() > 0) {
                    LoginHistoryDialog dialog = new LoginHistoryDialog();
                    dialog.historyListener = new LoginHistoryDialog.HistoryListener() {
                        @Override
                        public void onClearHistory() {
                            final ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();
                            Lock writer = infoStore.getLock().writeLock();

                            writer.lock();
                            try {
                                // Only asks for confirmation. The store is cleared and the history
                                // button hidden when the user confirms, and the negative choice
                                // has no action.
                                if (!isFinishing())
                                    MessageUtils.showDialog(LoginActivity.this,
                                            getString(R.string.login_question_of_clearing_history), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    infoStore.clear();
                                                    connectionsButton.setVisibility(View.GONE);
                                                    dialogInterface.dismiss();
                                                }
                                            },
                                            null);
                            } finally {
                                writer.unlock();
                            }
                        }

                        @Override
                        public void onHistoryItemSelected(String login, int index) {
                            ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();
                            Lock writer = infoStore.getLock().writeLock();

                            writer.lock();
                            try {
                                CConnectionInfo info = infoStore.getConnection(index);
                                if (info != null && info.login.equals(login)) {
                                    fillFromConnection(info);
                                }
                            } finally {
                                writer.unlock();
                            }
                        }
                    };
                    dialog.history = logins.toArray(new String[0]);

                    if (!isFinishing())
                        dialog.show(getSupportFragmentManager(), "LoginDialog");
                }
            }
        });

        // password edit input field
        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Starts a login for the editor action whose id equals R.id.login, or for
                // IME_NULL, which is sent for the Enter key.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        settingsButton = (ImageButton) findViewById(R.id.login_buttonConnectionSettings);
        settingsButton.setOnTouchListener(ButtonFeedback.createTouchFeedback());
        settingsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fills in the default address first, so the dialog never opens with an
                        // empty field.
                        if (serverAddress == null || serverAddress.isEmpty())
                            serverAddress = ConvertUtils.concat3("connect.maker.example", ":", ConvertUtils.intToString(1336));

                        showServerSettingsDialog();
                    }
                }
        );

        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In these states the button is an abort: a complete disconnect with no automatic
                // reconnect.
                if (connectionState == ConnectionState.CONNECT ||
                        connectionState == ConnectionState.AUTHORIZATION_SUCCESS ||
                        connectionState == ConnectionState.REDIRECT) {
                    requestDisconnect(true, false);
                    return;
                }
                try {
                    // getCurrentFocus can return null when no view has focus. The catch absorbs
                    // the resulting exception so the login still runs.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }
                attemptLogin();
            }
        });

        progressView = findViewById(R.id.login_progress);

        connectInfoView = (TextView) findViewById(R.id.connectInfo);
        connectInfoView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        defaultTextColors = connectInfoView.getTextColors();
        connectAttemptView = (TextView) findViewById(R.id.connectAttempt);

        restoredInfo = false;

        if (savedInstanceState == null) {
            CConnectionInfo info = null;

            ConnectionInfoStore infoStore = ConnectionInfoStore.getInstance();
            Lock writer = infoStore.getLock().writeLock();

            writer.lock();
            try {
                // With no stored connections the demo credentials are offered and the empty
                // history button is hidden. Otherwise the current connection is used (and
                // auto-login is marked), with the first stored one as a fallback.
                if (infoStore.getCount() == 0) {
                    String demoLogin = getString(R.string.demo_login);
                    info = new CConnectionInfo(demoLogin, demoLogin, getString(R.string.demo_password));
                    connectionsButton.setVisibility(View.GONE);
                } else {
                    info = infoStore.getCurrentConnection();
                    if (info == null) {
                        info = infoStore.getConnection(0);
                    } else {
                        restoredInfo = true;
                    }
                }

                if (info != null)
                    fillFromConnection(info);

            } finally {
                writer.unlock();
            }
        }
        // Keeps the form hidden behind the progress view until onResume starts the automatic
        // login.
        if (restoredInfo) {
            setProgressVisible(true);
        }

        manager.addListener(this);
        // These names must match the ones passed to unregisterHandler in onDestroy exactly,
        // spelling included.
        connectionController.registerHandler("login_status", createStatusHandler());
        connectionController.registerHandler("login_attemtp", createAttemptHandler());

        onContentReady();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login_items, menu);
        // Saved so setFormEnabled can disable it during a connection.
        menuItem = menu.getItem(0);
        Drawable icon = ColorStateLoader.getDrawable(this, R.drawable.ic_menu_info);
        toolbar.setOverflowIcon(icon);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Removes everything registered in onCreate: both handlers, the lifecycle listener and the
        // text watcher.
        super.onDestroy();
        connectionController.unregisterHandler("login_status");
        connectionController.unregisterHandler("login_attemtp");
        manager.removeListener(this);
        this.loginInput.removeTextChangedListener(loginWatcher);
        onCleanup();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens an email chooser whose subject carries the current time in milliseconds, the SDK
        // level, Checksum.get() and the app's name and build. Failures to launch, such as no email
        // app, are ignored.
        if (item.getItemId() == R.id.action_login_feedback) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"dev@maker.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "Issue #%d SDK%d %s %s %s(%d)",
                    Calendar.getInstance().getTimeInMillis(), Build.VERSION.SDK_INT,
                    Checksum.get(), "ASC Manager",
                    "2.2.3", 150));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.login_send_email_to_dev)));
            } catch (Exception e) {
            }
            return true;
        } else if (item.getItemId() == R.id.action_login_about_application) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.DialogTheme);
            // The year is read from the calendar when the dialog opens. Linkify turns the web
            // address, phone number and any other recognised text into tappable links.
            String message = String.format(Locale.getDefault(), "%s %s\n%s %d\n\n%s %d %s\n\n%s\n%s\n%s",
                    "ASC Manager", "2.2.3",
                    getString(R.string.dialog_about_build), 150,
                    getString(R.string.dialog_about_information), Calendar.getInstance().get(Calendar.YEAR), getString(R.string.dialog_about_rights),
                    getString(R.string.dialog_about_contact_with_us), "+0 (000) 000-00-00", "https://vendor.example");

            TextView messageText = new TextView(this);
            messageText.setText(message);

            messageText.setPadding(
                    (int) DisplayUtils.dpToPx(this, 25),
                    0,
                    0,
                    0);

            messageText.setAutoLinkMask(-1);
            messageText.setTextColor(Color.BLACK);
            messageText.setTextSize(15);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());
            Linkify.addLinks(messageText, Linkify.ALL);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.dialog_about_title);
            builder.setView(messageText);
            builder.setPositiveButton(R.string.login_dialog_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            if (!isFinishing())
                builder.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clearing rigsListOpened lets the next authorization success open the list again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        rigsListOpened = false;
        onCleanup();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Runs the automatic login at most once per restored connection, because the flag is cleared
     * right after.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (restoredInfo) {
            attemptLogin();
            restoredInfo = false;
        }
        onPrepareContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pending reconnect request from before the activity stopped is dropped here.
        autoConnect = false;
        rigsListOpened = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        rigsListOpened = false;

        showLoginForm();
    }

    /**
     * A mutable pair of the last login that got UNKNOWN and how many times in a row it did.
     */
    private static class LoginFailure {
        public int failureCount;
        public String lastLogin;

        public LoginFailure(int failureCount, String lastLogin) {
            this.failureCount = failureCount;
            this.lastLogin = lastLogin;
        }
    }

    /**
     * Any message re-enables the login button. It is sent by DelayedMessageTask after an attempt's
     * delay.
     */
    private static class EnableLoginHandler extends ActivityWeakHandler {
        EnableLoginHandler(LoginActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = getActivity();
            if (activity != null) {
                activity.loginButton.setEnabled(true);
            }
        }
    }

    /**
     * msg.what carries a ConnectionState ordinal, which fromOrdinal turns back into the state.
     */
    private static class StatusHandler extends ActivityWeakHandler {
        StatusHandler(LoginActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = getActivity();
            if (activity != null) {
                activity.onConnectionStateChanged(ConnectionState.fromOrdinal(msg.what));
            }
        }
    }

    /**
     * msg.what is the attempt number, shown as "(3)" for 3, and only while the state is CONNECT.
     * The progress view is hidden so the count is visible.
     */
    private static class AttemptHandler extends ActivityWeakHandler {
        AttemptHandler(LoginActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = getActivity();
            if (activity != null) {
                if (activity.connectionState == ConnectionState.CONNECT) {
                    activity.connectAttemptView.setText(String.format(
                            Locale.getDefault(),
                            "(%d)",
                            msg.what));
                    activity.showLoginForm();
                }
            }
        }
    }

    /**
     * The weak reference lets a registered or pending handler outlive the activity without keeping
     * it in memory. getActivity returns null once the activity has been collected, which every
     * subclass checks.
     */
    private abstract static class ActivityWeakHandler extends Handler {

        private final WeakReference<LoginActivity> activityRef;

        ActivityWeakHandler(LoginActivity activity) {
            this.activityRef = new WeakReference<LoginActivity>(activity);
        }

        protected LoginActivity getActivity() {
            return activityRef.get();
        }
    }

    /**
     * An inner class because it clears the activity's connectTimer. It runs on the timer thread.
     * The handler was created on the UI thread in attemptLogin, so its message is handled there.
     */
    private class DelayedMessageTask extends TimerTask {

        public Handler handler;

        public DelayedMessageTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
            // The one task has run: the timer's thread ends with it.
            if (connectTimer != null) {
                connectTimer.cancel();
            }
            // Cleared so the next attemptLogin finds no timer to cancel.
            connectTimer = null;
        }
    }

}
