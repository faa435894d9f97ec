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
    	PackedDateTime p = null;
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
    	      
    	      AppState as = AppState.getInstance();
    	      Lock lock = as.getLock().readLock();
    	      lock.lock();
    	      try{
    	       // An entry already registered for the same id and idx is removed before the new
    	       // value is built. This happens under the read lock.
    	       p = DateTimeCodec.find(id, idx, as.getListeners());
    	      
    	       if (p != null) {
    	    	   as.removeListener(p);
    	       }
    	       
    	       // p is replaced by the freshly unpacked value, so the removed entry is never
    	       // reported.
    	       p = DateTimeCodec.unpack(datetimePacked);                           
    	       p.deviceIndex = idx;
    	       p.rigId = id;
    	       
    	       }finally{
    	    	 lock.unlock();
    	       }   	    
    	      }
    	} catch (Throwable t) {
    		// On any failure the callback still gets p with success true. p may be null or only
    		// partly filled. The throwable is then rethrown.
    		if (!isCancelled()) {
    	      ((LoadCallback)getResult()).onResult2(p, true);
    		}
    		throw t;
    	}
    	
    	
    	// An empty or null payload reports (null, false). Otherwise the unpacked value is reported
    	// with true. Nothing is reported once the task is cancelled.
    	if (!isCancelled()) {
    		if (empty) {
    	      ((LoadCallback)getResult()).onResult2(null, false);
    		} else {
    	      ((LoadCallback)getResult()).onResult2(p, true);
    		}
    	}
    	        
    }

}
