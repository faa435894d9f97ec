package app.collections2;

import java.util.ArrayList;
import java.util.Collection;

public abstract class FirstLastArrayList extends ArrayList implements FirstLastList {

	public FirstLastArrayList( Collection collection ) {
		super( collection );
	}

	@Override
	public Object getLast() {
		// On an empty list both ends return null; a null element looks the same.
		if ( size() > 0 ) {
			return get( size() - 1 );
		}
		return null;
	}

	@Override
	public Object getFirst() {
		if ( size() > 0 ) {
			return get( 0 );
		}
		return null;
	}

	public FirstLastArrayList() {
	}
}
