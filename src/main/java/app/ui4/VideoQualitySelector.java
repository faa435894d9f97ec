package app.ui4;

import app.util.ConvertUtils;
import app.ui.Size2;
import app.settings.AppPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.model.NamedValue;
import app.model.SegmentListInfo;
import app.model.StreamInfo;

import ru.jaldarel.ascmanager.gui.video.CVideoActivity;

/**
 * Tracks which stream in channel.getRepresentations() is chosen, and restores and saves that choice per
 * channel.getText() and rigId.
 */
public final class VideoQualitySelector
{
	private CVideoActivity activity;
	private NamedValue channel; // информация о потоке (все возможные варианты качества)
	private List qualityLabels; // список меток качества для отображения
	private int selectedIndex; // текущий выбранный индекс качества
	private int savedIndex; // сохранённый индекс для отслеживания изменений качества
	private int rigId;

	// конструктор с автоматической инициализацией из AppPreferences
	public VideoQualitySelector(CVideoActivity activity, NamedValue channel, int rigId)
	{
		this.activity = activity;
		this.channel = channel;
		this.rigId = rigId;
		restoreSelection();
	}

	// загружает сохранённый выбор качества из настроек и сопоставляет с текущими потоками
	private void restoreSelection()
	{
		// Without streams, qualityLabels stays null and selectedIndex stays 0, so the getters
		// return null or 0.
		if (channel == null || channel.getRepresentations() == null || channel.getRepresentations().size() == 0)
		{
			return;
		}
		
		qualityLabels = new ArrayList();
		
		// по умолчанию выбирается последний элемент списка
		selectedIndex = channel.getRepresentations().size() - 1;
		// With savedIndex equal to selectedIndex, saveSelection writes nothing until the selection
		// changes.
		savedIndex = selectedIndex; // сохраняем начальный выбор
		
		// заполняем метки качества для отображения
		for (int i = 0; i < channel.getRepresentations().size(); i++)
		{
			StreamInfo stream = (StreamInfo)channel.getRepresentations().get(i);
			String quality;
			
			// если есть метка качества - используем её, иначе формируем из разрешения
			if (stream.getText().length() > 0)
			{
				quality = stream.getText();
			}
			else
			{
				// Example: a stream with no label and height 720 gets "720p".
				quality = String.format(Locale.getDefault(), "%dp", stream.getHeight()); //height
			}
			
			qualityLabels.add(quality);
		}
        //------------------------------------------
		// Загружаем сохранённые настройки качества
		//------------------------------------------
		
		Set options = AppPreferences.getInstance().getVideoArchiveChannelState(activity, channel.getText(), rigId);
		
		if (options == null) return;

		// парсим настройки в формате "key:value"
		for (Iterator it = options.iterator(); it.hasNext();)
		{
			String option = (String)it.next();
			// A limit of 2 keeps later colons in the value: "quality:HD:60" gives value "HD:60".
			String[] parts = option.split(":", 2); // разбиваем на 2 части по первому ':'
			
			if (parts.length != 2) continue;
			
			String key = parts[0];
			String value = parts[1];
			
			// A matching "quality" entry ends the whole scan. A WxHxR match only ends the inner
			// search, so a later entry can still override it.
			if (key.equalsIgnoreCase("quality"))
			{
				// находим сохранённое имя качества в списке доступных
				int index = qualityLabels.indexOf(value);
				
				if (index >= 0)
				{
					selectedIndex = index;
					savedIndex = index;
					break; // нашли качество - выходим из цикла
				}
			}
			
			else if (key.equalsIgnoreCase("WxHxR"))
			{
				// ищем поток с совпадающими шириной и высотой
				String[] whr = value.split("x", 3);
				if (whr.length != 3) continue;
				
				int width = ConvertUtils.parseIntSafe(whr[0]);
				int height = ConvertUtils.parseIntSafe(whr[1]);
				
				// ищем поток с соответствующим разрешением
				for (int i = 0; i < channel.getRepresentations().size(); i++)
				{
					StreamInfo stream = (StreamInfo)channel.getRepresentations().get(i);
					// The first stream with the same width and height wins.
					if (stream.getWidth() == width && stream.getHeight() == height)
					{
						selectedIndex = i;
						savedIndex = i;
						break;
					}
				}
			}
		}
	}
	
	// возвращает полную информацию о текущем потоке со всеми вариантами качества
	public final NamedValue getChannel()
	{
		return channel;
	}
	
	// возвращает список всех доступных меток качества для отображения в UI
	public final List getQualityLabels()
	{
		// Returns a copy, so callers cannot change the internal list; returns null rather than an
		// empty list.
		return (qualityLabels != null && qualityLabels.size()!=0) ? new ArrayList(qualityLabels) : null;
	}
	
	// возвращает общее количество доступных вариантов качества
	public final int getQualityCount()
	{
		return (qualityLabels != null && qualityLabels.size()!=0) ? qualityLabels.size() : 0;
	}
	
	// возвращает индекс текущего выбранного качества
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * Возвращает информацию о текущем выбранном потоке с разрешением и частотой
	 */
	public final StreamInfo getSelectedStream()
	{
		if (channel == null || channel.getRepresentations() == null
			|| channel.getRepresentations().size() == 0 || selectedIndex>=channel.getRepresentations().size())
		{
			return null;
		}
		
		return (StreamInfo)channel.getRepresentations().get(selectedIndex);
	}
	
	// возвращает сегменты текущего выбранного потока
	public final SegmentListInfo getSelectedSegments()
	{
		if (channel == null || channel.getRepresentations() == null
			|| channel.getRepresentations().size() == 0 || selectedIndex>=channel.getRepresentations().size())
		{
			return null;
		}
		
		StreamInfo stream = (StreamInfo)channel.getRepresentations().get(selectedIndex);
		return stream.getSegments();
	}
	
	// возвращает размер текущего выбранного потока
	public final Size2 getSelectedSize()
	{
		StreamInfo stream = getSelectedStream();
		
		if (stream != null)
		{
			return new Size2(stream.getWidth(), stream.getHeight());
		}
		
		return Size2.zero();
	}
	
	// сохраняет текущий выбор качества в настройках приложения
	public final void saveSelection()
	{
		// проверяем, изменился ли выбор качества
		if (selectedIndex == savedIndex) return;
		
		if (channel == null || channel.getRepresentations() == null
			|| channel.getRepresentations().size() == 0 || selectedIndex>=channel.getRepresentations().size())
		{
			return;
		}
		
		StreamInfo stream = (StreamInfo)channel.getRepresentations().get(selectedIndex);
		// The size entry is always written, and the label entry only when a label exists. Example:
		// 1280x720 at rate 25 gives "WxHxR:1280x720x25".
		Set options = new HashSet();
		
		// сохраняем точное разрешение и частоту кадров
		options.add(String.format(Locale.getDefault(), "WxHxR:%dx%dx%d",
			stream.getWidth(), stream.getHeight(), stream.getFrameRate()));
		
		// если есть метка качества - сохраняем её отдельно
		if (stream.getText().length() > 0)
		{
			options.add(String.format(Locale.getDefault(), "quality:%s", stream.getText()));
		}
		
		// записываем в настройки
		AppPreferences.getInstance().saveVideoArchiveChannelState(activity, options, channel.getText(), rigId);
		savedIndex = selectedIndex;
	}
	
	// устанавливает новый выбор качества по индексу
	public final void setSelectedIndex(int index)
	{
		// Callers must pass 0..count-1; an index past the end makes the getters return null.
		this.selectedIndex = index;
	}
}
