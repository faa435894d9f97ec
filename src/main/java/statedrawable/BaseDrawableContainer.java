/*
 * Base class for drawables whose children live in a ContainerState. addChild appends children to
 * an array that starts with ten slots and grows by ten. A subclass installs its state through
 * setConstantState, and the copying state constructor gives each copy its own array.
 */
package statedrawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Drawable that holds child drawables in a shared constant state.
 */
abstract class BaseDrawableContainer extends Drawable {

	private ContainerState containerState;

	/**
	 * Constant state holding the child drawables.
	 */
	abstract static class ContainerState extends Drawable.ConstantState {
		Drawable[] drawables;
		int numChildren;

		ContainerState(ContainerState orig, BaseDrawableContainer owner, Resources res) {
			if (orig != null) {
				// clone copies the array but not the drawables, so both states refer to the same
				// child objects.
				drawables = orig.drawables.clone();
				numChildren = orig.numChildren;
			} else {
				drawables = new Drawable[10];
				numChildren = 0;
			}
		}

		/**
		 * Appends the drawable, growing the arrays when full, and returns its index.
		 */
		final int addChild(Drawable dr) {
			final int pos = numChildren;
			if (pos >= drawables.length) {
				// For example, the eleventh child finds pos 10 equal to the length 10, and the
				// array grows to 20 slots.
				growTo(pos, pos + 10);
			}
			drawables[pos] = dr;
			numChildren++;
			return pos;
		}

		final int getCapacity() {
			return drawables.length;
		}

		final int getChildCount() {
			return numChildren;
		}

		public void growTo(int oldSize, int newSize) {
			final Drawable[] newDrawables = new Drawable[newSize];
			// Copies only the first oldSize slots; newSize must be at least oldSize, or
			// System.arraycopy throws.
			System.arraycopy(drawables, 0, newDrawables, 0, oldSize);
			drawables = newDrawables;
		}

		abstract void onMutate();
	}

	protected void setConstantState(ContainerState state) {
		containerState = state;
	}
}
