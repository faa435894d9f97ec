/*
 * List contract adding access to the first and last element.
 */
package app.collections2;

import java.util.List;

 public interface FirstLastList<E> extends List<E> {
	 E getLast();
	 E getFirst();
}
