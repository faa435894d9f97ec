package app.ui4;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import ru.jaldarel.ascmanager.R;

// меню со списком камер
public class CameraListMenu
{
	private Context context;
	private MenuItem menuItem;
	private Spinner spinner;
	private List cameraColors;
	private ColoredSpinnerAdapter adapter;

	/**
	 * Colors the "●" marker and any text before it with the color at the same position in
	 * cameraColors. The name is drawn black and a note after a newline is drawn gray.
	 */
	private class ColoredSpinnerAdapter extends ArrayAdapter<String>
	{
		public ColoredSpinnerAdapter(Context context, int resource)
		{
			super(context, resource);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getDropDownView(position, convertView, parent);

			if (view instanceof TextView)
			{
				TextView tv = (TextView) view;
				String text = (tv.getText() == null) ? null : tv.getText().toString();

				if (text == null) return view;

				// пробуем покрасить значок камеры в цвет из списка цветов
				Spannable spannable = new SpannableString(text);
				// endSpan is where the name starts, so the newline branch below does not repaint
				// the marker black.
				boolean spanApplied = false; int endSpan = 0;

				// The marker is colored only when a color exists for this position. Colors are
				// cast to int, so the list must hold Integer values.
				if (text.contains("●") && cameraColors != null && cameraColors.size() > position)
				{
					int start = text.indexOf("●");
					ForegroundColorSpan colorSpan = new ForegroundColorSpan(
						(int)cameraColors.get(position));

					// цвет камеры
					spannable.setSpan(colorSpan, 0, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spanApplied = true;

					// цвет названия камеры
					spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
						start + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					endSpan = start + 1;
				}

				// пробуем покрасить примечание к камере в серый цвет и сделать его мелким шрифтом
				if (text.contains("\n"))
				{
					// название камеры
					int start = text.indexOf("\n");

					spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
						(spanApplied) ? endSpan : 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// цвет примечания
					spannable.setSpan(new ForegroundColorSpan(Color.GRAY),
						start + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					// размер шрифта для примечания
					spannable.setSpan(new RelativeSizeSpan(0.8f), start + 1, text.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// апплаим спаны
				tv.setText(spannable);
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);

			if (view instanceof TextView)
			{
				TextView tv = (TextView) view;
				// вьюшка отображает выбранный в списке пункт - только первая строка текста
				String text = (tv.getText() == null) ? null : tv.getText().toString();
				// The collapsed spinner shows only the first line, so the note is dropped; null
				// text becomes "".
				String txt = (text == null) ? "" : text.split("\n")[0];

				// пробуем покрасить значок камеры в цвет из списка цветов
				if (txt == null || !txt.contains("●") || cameraColors == null || cameraColors.size() <= position)
				{
					// иначе выводим текст без спанов
					tv.setText(txt);
					return view;
				}

				// покраска названий камер
				Spannable spannable = new SpannableString(txt);
				int start = txt.indexOf("●");

				ForegroundColorSpan colorSpan = new ForegroundColorSpan(
					(int)cameraColors.get(position));

				spannable.setSpan(colorSpan, 0, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				spannable.setSpan(new ForegroundColorSpan(Color.BLACK),
					start + 1, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// апплаим спаны
				tv.setText(spannable);
			}

			return view;
		}
	}

	public CameraListMenu(Context context, Menu menu, MenuInflater inflater)
	{
		this.context = context;

		// добавляем наш пункт меню
		inflater.inflate(R.menu.menu_camera_list, menu);

		// достаем пункт из меню
		menuItem = menu.findItem(R.id.action_camera_list);
		// The action view of this menu item must be a Spinner, or the cast fails.
		spinner = (Spinner) menuItem.getActionView();

		// инициаблизируем адаптер
		resetAdapter();
	}

	// сбрасывает состояние адаптера, скидывая текущий список камер
	private void resetAdapter()
	{
		// The new adapter starts empty, so the current camera list is lost; cameraColors is kept
		// and must still match the positions of the cameras added next.
		if (adapter != null)
		{
			adapter = null;
		}

		// создаём новый пустой адаптер и назначаем его спинеру
		adapter = new ColoredSpinnerAdapter(context, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.simple_list_item_single_choice);
		spinner.setAdapter(adapter);
	}

	// добавляет в меню список камер
	public final void addCameras(List names)
	{
		// Colors are matched to cameras by index, so this list must be in the same order as the
		// one given to setColors.
		adapter.addAll(names);
	}

	// видимость меню с камерами
	public final boolean isItemVisible()
	{
		return menuItem.isVisible();
	}

	// уведомить адаптер об изменении данных
	public final void notifyChanged()
	{
		adapter.notifyDataSetChanged();
	}

	// форсировать рефреш списка камер
	public final void refresh()
	{
		resetAdapter();
	}

	// поменять камеру в списке
	public final void selectItem(int position)
	{
		// false selects the item without animating the change.
		spinner.setSelection(position, false);
	}

	// видимость меню со списком камер
	public final void setItemVisible(boolean visible)
	{
		menuItem.setVisible(visible);
	}

	// задать слушателя событий меню со списком названий камер
	public final void setSelectionListener(AdapterView.OnItemSelectedListener listener)
	{
		spinner.setOnItemSelectedListener(listener);
	}

	// задать цвета камер
	public final void setColors(List colors)
	{
		// The list is kept as passed; color i applies to camera i the next time the rows are
		// drawn.
		cameraColors = colors;
	}
}
