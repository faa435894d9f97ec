/*
 * Base for drawables that show one child chosen by the current view state. StateListState keeps a
 * state set per child in stateSets, at the same index as the child. findStateIndex returns the
 * first child whose set matches. extractStateAttributes turns XML attributes into such a set, and
 * subclasses choose the child in onStateChange. mutate asks the state to detach shared data once.
 */
package statedrawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

abstract class StateDrawable extends BaseDrawableContainer {

	private StateListState state;
	private boolean mutated;

	/**
	 * Constant state holding a state set for each child drawable.
	 */
	abstract static class StateListState extends BaseDrawableContainer.ContainerState {
		/**
		 * Parallel to the children: stateSets[i] belongs to child i, and growTo keeps its length
		 * in step with the capacity.
		 */
		int[][] stateSets;

		StateListState(StateListState orig, StateDrawable owner, Resources res) {
			super(orig, owner, res);

			if (orig != null) {
				// A copied state shares the original's array object until onMutate replaces it.
				stateSets = orig.stateSets;
			} else {
				stateSets = new int[getCapacity()][];
			}
		}

		int findStateIndex(int[] stateSet) {
			final int[][] stateSets = this.stateSets;
			final int N = getChildCount();
			for (int i = 0; i < N; i++) {
				if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
					return i;
				}
			}
			// -1 means no child's state set matches, for example with no children.
			return -1;
		}

		@Override
		public void growTo(int oldSize, int newSize) {
			super.growTo(oldSize, newSize);
			final int[][] newSets = new int[newSize][];
			// Only the first oldSize entries are kept, which holds every filled slot since
			// children are added in order.
			System.arraycopy(stateSets, 0, newSets, 0, oldSize);
			stateSets = newSets;
		}

		int addStateSet(int[] stateSet, Drawable drawable) {
			final int pos = addChild(drawable);
			stateSets[pos] = stateSet;
			return pos;
		}

		@Override
		abstract void onMutate();
	}

	@Override
	public void applyTheme(Resources.Theme theme) {
		super.applyTheme(theme);
		onStateChange(getState());
	}

	StateDrawable(StateListState state) {
		if (state != null) {
			// With a null state nothing is set and the cached state stays null until
			// setConstantState is called.
			setConstantState(state);
		}
	}

	@Override
	protected void setConstantState(BaseDrawableContainer.ContainerState state) {
		super.setConstantState(state);

		// Only a StateListState is cached, so the cached state keeps the last such value when
		// another container state is set.
		if (state instanceof StateListState) {
			this.state = (StateListState) state;
		}
	}

	/**
	 * Extracts state attribute set from the supplied attribute set.
	 */
	int[] extractStateAttributes(AttributeSet attrs) {
		// Each attribute adds a positive id when its value is true and a negative one when false;
		// for example state_pressed="true" and state_enabled="false" give [pressed, -enabled].
		final int NS = attrs.getAttributeCount();
		int[] states = new int[NS];
		int i = 0;
		for (int j = 0; j < NS; j++) {
			final int stateResId = attrs.getAttributeNameResource(j);
			if (stateResId == 0) continue;
			// The id and drawable attributes name the child, not a state, so they are skipped.
			if (stateResId == android.R.attr.id || stateResId == android.R.attr.drawable) {
				continue;
			}
			if(attrs.getAttributeBooleanValue(j, false)) {
				states[i++] = stateResId;
			} else {
				states[i++] = -stateResId;
			}
		}

		states = StateSet.trimStateSet(states, i);
		return states;
	}

	@Override
	protected abstract boolean onStateChange(int[] states);

	@Override
	public Drawable mutate() {
		// onMutate runs once, and only when the superclass's mutate returns this drawable.
		if (!mutated && super.mutate() == this) {
			state.onMutate();
			mutated = true;
		}
		return this;
	}
}
