/*
 * Background job that builds one ArchiveRecord per device of every target and hands the list to
 * the listener. run holds the AppState read lock for the whole loop, because buildRecord reads the
 * rig, division, works, meters, device-time and media-stream directories for each device.
 * Cancellation is checked between targets; a cancelled run returns without notifying, while cancel
 * itself reports the cancellation once.
 */
package app.view;

import app.archive.model.ArchiveList;
import app.archive.model.ArchiveRecord;
import app.bridge.PackedDateTime;
import app.helpers.DateTimeCodec;
import app.helpers.DeviceModelResolver;
import app.helpers.ItemLookup;
import app.helpers.StreamLevels;
import app.model2.GroupItem;
import app.model2.Zone;
import app.state2.AppState;
import app.tasks.Task;
import app.ui.icon.IconRenderer;
import streams.MediaStreamStatus;
import streams.StreamEntry;
import xml.model.DeviceInfo;
import xml.model.Report;
import xml.model.TargetInfo;
import xml.model.TargetInfoList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Runs on a Task: turns the targets of the connections profile into the rig records the rigs list
 * shows, one per device, named from the directories in AppState, and reports them through the
 * ViewListener that getResult() returns.
 */
public final class TargetInfoTask extends Task
{
	private final TargetInfoList targets;

	public TargetInfoTask(TargetInfoList targets)
	{
		this.targets = targets;
	}

	@Override
	public final void cancel()
	{
		// Returning early keeps onArchiveLoadCancelled from firing twice.
		if(isCancelled())
		{
			return;
		}

		super.cancel();

		final ViewListener listener = (ViewListener)getResult();
		listener.onArchiveLoadCancelled();
	}

	@Override
	public void run()
	{
		ArchiveList result = null;
		boolean success = true;

		try
		{
			super.run();

			// A null target list is reported as a null result with success false.
			if(targets == null)
			{
				success = false;
				return;
			}

			result = new ArchiveList();

			final AppState state = AppState.getInstance();
			final Lock lock = state.getLock().readLock();
			lock.lock();
			try
			{
				for(TargetInfo target : targets)
				{
					// Returning here still unlocks in the inner finally, and the outer finally
					// skips the callback because the task is cancelled.
					if(isCancelled())
						return;
					// Targets without a kernel or without a device list add no records.
					if(target.getKernel() == null || target.getKernel().getDevices() == null)
						continue;
					for(DeviceInfo device : target.getKernel().getDevices())
						result.add(buildRecord(state, target, device));
				}
			}
			finally
			{
				lock.unlock();
			}
		}
		finally
		{
			// The listener is notified exactly once unless the task was cancelled
			if(!isCancelled())
			{
				final ViewListener listener = (ViewListener)getResult();
				listener.onArchiveLoaded(result, success);
			}
		}
	}

	/**
	 * The rig id is the device's RigId; the progress bar is hidden for a device without a queue.
	 */
	private static ArchiveRecord buildRecord(AppState state, TargetInfo target, DeviceInfo device)
	{
		final int rigId = device.getRigId();
		final ArchiveRecord record = new ArchiveRecord();
		// The third value is the queue size, 0 when the device has no Queue.
		record.setBoundsValues(target.getIdx(), rigId,
				device.getStatus() != null ? device.getStatus().getSize() : 0, 0);

		// Title and division come from the rig and division directories; a rig found there with a
		// name is flagged as named, any other is shown under the target's name.
		final ArrayList items = ItemLookup.collectItems(rigId, state.getRigs(), state.getDivisions());
		// The lookup list holds the rig's Zone first and its GroupItem second; null means the rig
		// was not found, and then the target name is used and no subtitle is set.
		final Zone zone = items != null ? (Zone)items.get(0) : null;
		if(zone != null && !zone.getName().isEmpty())
			record.setTitleAndFlag(zone.getName(), true);
		else
			record.setTitle(target.getName());
		if(items != null && items.size() > 1)
			record.setSubtitle(((GroupItem)items.get(1)).getName());

		// Place (field, cluster, well) and the work named from the works directory.
		final Report report = device.getReport();
		if(report != null)
		{
			record.appendDetail(report.getField().getText());
			record.appendDetail(report.getCluster().getText());
			record.appendDetail(report.getWell().getText());
			record.setSource(ItemLookup.describeItem(report.getWork().getIntValue(), state.getWorks(), items));
		}

		record.setComment(device.getFirmware());
		record.setArchiveName(DeviceModelResolver.describeDevice(device, state.getMeters()));

		// The device clock reading, when one came for this rig and device.
		final PackedDateTime time = DateTimeCodec.find(rigId, device.getIndex(), state.getDeviceTimes());
		if(time != null)
			record.setDateAndTime(time);

		// The state first: updateProgress reads it.
		record.setDeviceStateFrom(device.getState());
		record.updateProgress(device.getStatus());

		// Live streams: the video button is enabled when the rig has any, and shows the colours of
		// at most two stream levels.
		final StreamEntry entry = StreamLevels.findStreamEntry(rigId, state.getMediaStreams());
		record.setEnabled(entry != null && entry.getItems() != null && entry.getItems().size() > 0);
		final List levels = StreamLevels.buildLevels(entry);
		final List colors = new ArrayList();
		if(levels != null)
		{
			// At most the first two levels are looked at, and a level whose colour is 0 is skipped
			// without freeing its slot: levels a, b, c with colour 0 for a give only b's colour.
			for(int i = 0; i < levels.size() && i != 2; i++)
			{
				int color = IconRenderer.getStatusColor((MediaStreamStatus)levels.get(i));
				if(color != 0)
					colors.add(color);
			}
		}
		record.setItems(colors);
		return record;
	}
}
