/*
 * Array-backed list adding getFirst and getLast, which return null on an empty list instead of
 * throwing, so an empty list and a stored null element look the same to callers.
 */
package app.collections2;

import java.util.ArrayList;
import java.util.Collection;

public abstract class FirstLastArrayList<E> extends ArrayList<E> implements FirstLastList<E> {

	public FirstLastArrayList( Collection<? extends E> collection ) {
		super( collection );
	}

	@Override
	public E getLast() {
		if ( size() > 0 ) {
			return get( size() - 1 );
		}
		return null;
	}

	@Override
	public E getFirst() {
		if ( size() > 0 ) {
			return get( 0 );
		}
		return null;
	}

	public FirstLastArrayList() {
	}
}
