/*
 * Pairs a click callback carrying an item id and name with its registrar.
 */
package com.valreVel.androidPlayer;

public abstract class OnItemClick {
	
	public interface Speaker {
		public void setOnItemClickListener( Listener listener );
	}
	
	public interface Listener {
		public void onItemClick( long id, String name );
	}
}
