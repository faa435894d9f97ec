package app.tasks2;

import app.bridge.PackedDateTime;
import app.helpers.DateTimeCodec;
import app.state2.AppState;
import app.tasks.Task;
import app.util.ConvertUtils;

import java.util.concurrent.locks.Lock;

/**
 * Задача загрузки канала регистрации
 */
public final class ChannelLoadTask extends Task {
    /**
     * упакованный идентификатор канала
     */
    private final int packedId;
    /**
     * Содержимое канала
     */
    private final byte[] payload;

    /**
     * packedId holds the id in its upper 16 bits and the index in its lower 16 bits; run() splits
     * it.
     */
    public ChannelLoadTask(int packedId, byte[] payload) {
        this.packedId = packedId;  
        this.payload = payload;
    }
      
    @Override
    public void run() {
    	PackedDateTime dateTime = null;
    	boolean empty = false;
    	try{
    	      super.run();
    	      if (payload == null || payload.length == 0) {
    	      	empty = true;
    	      } else {
    	      // старший и младший 16-битные части идентификатора
    	      int id = (packedId & 0xFFFF0000) >> 16;
    	      // Example: packedId 0x00030005 gives id 3 and idx 5.
    	      int idx = packedId & 0xFFFF;    	    
    	      // The packed date-time is read from offset 0 of the payload.
    	      int datetimePacked = ConvertUtils.readIntLittleEndian(payload, 0);
    	      
    	      AppState appState = AppState.getInstance();
    	      Lock lock = appState.getLock().readLock();
    	      lock.lock();
    	      try{
    	       // An entry already registered for the same id and idx is removed before the new
    	       // value is built. This happens under the read lock.
    	       dateTime = DateTimeCodec.find(id, idx, appState.getDeviceTimes());
    	      
    	       if (dateTime != null) {
    	    	   appState.removeDeviceTime(dateTime);
    	       }
    	       
    	       // dateTime is replaced by the freshly unpacked value, so the removed entry is never
    	       // reported.
    	       dateTime = DateTimeCodec.unpack(datetimePacked);                           
    	       dateTime.deviceIndex = idx;
    	       dateTime.rigId = id;
    	       
    	       }finally{
    	    	 lock.unlock();
    	       }   	    
    	      }
    	} catch (Throwable t) {
    		// On any failure the callback still gets dateTime with success true. dateTime may be
    		// null or only partly filled. The throwable is then rethrown.
    		if (!isCancelled()) {
    	      ((LoadCallback)getResult()).onDateTimeLoaded(dateTime, true);
    		}
    		throw t;
    	}
    	
    	
    	// An empty or null payload reports (null, false). Otherwise the unpacked value is reported
    	// with true. Nothing is reported once the task is cancelled.
    	if (!isCancelled()) {
    		if (empty) {
    	      ((LoadCallback)getResult()).onDateTimeLoaded(null, false);
    		} else {
    	      ((LoadCallback)getResult()).onDateTimeLoaded(dateTime, true);
    		}
    	}
    	        
    }

}
