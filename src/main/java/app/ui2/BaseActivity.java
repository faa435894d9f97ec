package app.ui2;

import android.support.v7.app.AppCompatActivity;

/**
 * Empty lifecycle hooks; subclasses override only the ones they need.
 */
public abstract class BaseActivity extends AppCompatActivity{
	protected void onPrepareContent()
	{
	}

	protected void onContentReady()
	{
	}

	protected void onCleanup(){

	}
}
