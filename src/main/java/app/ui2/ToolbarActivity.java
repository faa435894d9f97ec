/*
 * Base screen that installs a custom toolbar with a centered title and a left-hand container
 * holding a title, a subtitle and an image. onResume registers the activity as the manager's
 * message context and sets the resumed flag, which onPause clears. initToolbar must run after the
 * content view is set and before any title setter, because those setters use the views it looks
 * up. A layout listener keeps the title centered and sizes the left container to the space on its
 * left, and onDestroy removes that listener.
 */
package app.ui2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.ButtonFeedback;

import ru.jaldarel.ascmanager.R;
import ru.jaldarel.ascmanager.main.CASCManager;
import ru.jaldarel.ascmanager.vv.views.LoginActivity;

public abstract class ToolbarActivity extends BaseActivity {
    /**
     * Application object cast in onCreate; the cast throws unless the application is a
     * CASCManager.
     */
    public CASCManager manager;
    /**
     * Set only by the setContentView(int) override, from the view with id mainContainer.
     */
    public View mainContainer = null;

    protected Toolbar toolbar = null;
    /**
     * Set by finish() before the platform call, so subclasses can tell that the screen is closing.
     */
    protected boolean finishing = false;
    protected boolean resumed = false;

    private TextView titleView = null;
    private TextView leftTitleView = null;
    private TextView leftSubtitleView = null;
    private LinearLayout leftContainer = null;
    private ImageView leftImageView = null;
    private View.OnLayoutChangeListener layoutChangeListener = null;

    /**
     * Resets all texts, shows the left container and attaches the toolbar listener. It relies on
     * initToolbar having found every view first.
     */
    private void initLeftContainerLayout() {
        titleView.setText("");
        leftTitleView.setText("");
        leftSubtitleView.setText("");
        leftContainer.setVisibility(View.VISIBLE);

        leftImageView.setOnTouchListener(ButtonFeedback.createTouchFeedback());

        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Skipped when the title is empty or the left container was made INVISIBLE by
                // setLeftContainerVisible(false); in that case the container keeps its last width.
                if (titleView != null && titleView.length() != 0 && leftContainer.getVisibility() != View.INVISIBLE) {
                    // центрируем заголовок, левый контейнер занимает место слева от него
                    titleView.setX((toolbar.getWidth() - titleView.getWidth()) / 2);

                    ViewGroup.LayoutParams lp = leftContainer.getLayoutParams();
                    // Example: a 1080-wide toolbar and a 400-wide title give x = 340 and a
                    // 340-wide left container. Setting the same width again would request another
                    // layout, which calls this listener again, without end.
                    int width = (toolbar.getWidth() - titleView.getWidth()) / 2;
                    if (lp.width != width) {
                        lp.width = width;
                        leftContainer.setLayoutParams(lp);
                    }
                }
            }
        };
        toolbar.addOnLayoutChangeListener(layoutChangeListener);
    }

    public void onViewsReady() {
    }

    protected ImageView getLeftImageView() {
        return leftImageView;
    }

    public final View getMainContainer() {
        return mainContainer;
    }

    protected void initToolbar(int resId) {
        toolbar = (Toolbar) findViewById(resId);
        // Without a toolbar in the layout nothing is set up, and the title setters must not be
        // called.
        if (toolbar == null) {
            return;
        }

        // From Lollipop on, the window draws the status bar background itself instead of using a
        // translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }


        setSupportActionBar(toolbar);

        // The action bar's own title is hidden, so only the custom title view shows text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleView = (TextView) toolbar.findViewById(R.id.toolbar_textViewTitle);
        leftContainer = (LinearLayout) toolbar.findViewById(R.id.toolbar_leftContainer);
        leftTitleView = (TextView) leftContainer.findViewById(R.id.toolbar_leftTextViewTitle);
        leftSubtitleView = (TextView) leftContainer.findViewById(R.id.toolbar_leftTextViewSubtitle);
        leftImageView = (ImageView) leftContainer.findViewById(R.id.toolbar_leftImageView);

        initLeftContainerLayout();
    }

    protected void setToolbarTitle(String title) {
        setTitleVisible(true);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText("");
        }
    }

    protected void setLeftSubtitle(String subtitle) {
        // An empty subtitle uses GONE so it takes no room in the left container.
        if (subtitle == null || subtitle.isEmpty()) {
            leftSubtitleView.setVisibility(View.GONE);
        } else {
            if (leftSubtitleView.getVisibility() != View.VISIBLE) {
                leftSubtitleView.setVisibility(View.VISIBLE);
            }
            leftSubtitleView.setText(subtitle);
        }
    }

    protected void setLeftTitle(String title) {
        setLeftTitleMaxWidth(title, 0);
    }

    protected void setLeftTitleMaxWidth(String title, int max) {
        if (leftTitleView.getVisibility() == View.INVISIBLE) {
            leftTitleView.setVisibility(View.VISIBLE);
        }

        if (title != null) {
            leftTitleView.setText(title);
        } else {
            leftTitleView.setText("");
        }

        // A max of 0 or less keeps any earlier limit; setLeftTitle passes 0, so it never changes
        // the limit.
        if (max > 0) {
            leftTitleView.setMaxWidth(max);
        }
    }

    protected void setTitleVisible(boolean v) {
        // Returns early when the title is already in the requested state. A GONE title never
        // matches here and is switched to the requested state.
        if ((titleView.getVisibility() == View.INVISIBLE && !v) || (titleView.getVisibility() == View.VISIBLE && v)) {
            return;
        }
        titleView.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    protected void setLeftContainerVisible(boolean v) {
        leftContainer.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.AppTheme_NoActionBar);

        manager = (CASCManager) getApplication();
        // Until a login has created the authorization state, every screen except the login screen
        // opens login and finishes itself.
        if (!manager.hasAuthorizationState())
            if (!(this instanceof LoginActivity)) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
            }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // toolbar is non-null only if initToolbar found it, and in that case the listener was also
        // added.
        if (toolbar != null) {
            toolbar.removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The most recently resumed screen becomes the message context; onPause does not clear it.
        manager.messageContext = this;
        resumed = true;
    }

    @Override
    public void setContentView(int layout) {
        super.setContentView(layout);
        mainContainer = findViewById(R.id.mainContainer);
    }
}
