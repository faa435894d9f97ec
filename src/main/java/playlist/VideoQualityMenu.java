/*
 * Wraps a Spinner that uses a string adapter, and passes only user-driven selections on to one
 * outside listener. A caller that changes labels or the selection in code should surround the
 * change with beginUpdate and endUpdate. While the updating flag is set, the inner listener drops
 * the spinner's callbacks.
 */
package playlist;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import ru.jaldarel.ascmanager.R;

// меню выбора качества видео
public class VideoQualityMenu
{
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	private AdapterView.OnItemSelectedListener selectionListener;
	/**
	 * A plain flag rather than a counter, so the first endUpdate ends nested beginUpdate calls.
	 */
	private boolean updating = false;

	public VideoQualityMenu(Context context, Spinner spinner)
	{
		this.spinner = spinner;
		adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		spinner.setAdapter(adapter);

		// выбор пользователя передаётся слушателю, изменения между beginUpdate и endUpdate - нет
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// When no listener is set, the spinner's callbacks do nothing.
				if (!updating && selectionListener != null)
					selectionListener.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				if (!updating && selectionListener != null)
					selectionListener.onNothingSelected(parent);
			}
		});
	}

	// задать слушателя выбора качества
	public final void setSelectionListener(AdapterView.OnItemSelectedListener listener)
	{
		selectionListener = listener;
	}

	// начать изменение подписей и выбора
	public final void beginUpdate()
	{
		updating = true;
	}

	// закончить изменение подписей и выбора
	public final void endUpdate()
	{
		updating = false;
	}

	public final void setEnabled(boolean enabled)
	{
		spinner.setEnabled(enabled);
	}

	// задать подписи качеств
	public final void setLabels(List labels)
	{
		// Clearing first means the new list replaces the old labels instead of adding to them.
		adapter.clear();
		adapter.addAll(labels);
	}

	// выбрать качество
	public final void setSelectedIndex(int index)
	{
		// The false argument asks the Spinner not to animate the change.
		spinner.setSelection(index, false);
	}
}
