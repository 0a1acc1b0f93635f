/*
 * Minimal id-and-name contract shared by Job and JobCategory.
 */
package ca.solvaren.mobile.local.obj;

public interface Listable {
	public int getId();
	public String getName();
}
