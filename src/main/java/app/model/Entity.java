/*
 * Common id, flags, state, timer and dirty fields shared by entities.
 */
package app.model;

public class Entity {

	public int id;
	public int flags;
	public int state;
	public int timer;
	
	public boolean dirty;
}
