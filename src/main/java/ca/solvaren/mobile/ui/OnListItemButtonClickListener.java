package ca.solvaren.mobile.ui;

/**
 * Interface for callback functions used for passing button clicks from a listview item
 * to the container activity.
 */
public interface OnListItemButtonClickListener {
	/**
	 * Callback function
	 * @param position the index of the list item that was clicked
	 */
	public void onClick(int position);
}
