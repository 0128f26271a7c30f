/*
 * Static switch that, while true, stops GameView painting, key handling and ticks.
 */
package game;

public final class FreezeFlag 
{
	public static boolean frozen = false;
}
