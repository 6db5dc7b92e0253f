/**
 * The player's board: it moves along the ground and catches the falling pieces.
 */
public final class Board {
	public int x = 120;
	// The ground line the player stands on.
	public int y = 300;
	public int animationSet;
	public boolean lost;
	// 20 is full; at 0 the game is lost.
	public int energy = 20;
	// The frame of the set while moving, 0..5, and the frames left of the catching pose.
	public int frame;
	public int catchTicks;

	public void move(int dx) {
		x = Math.max(20, Math.min(220, x + dx));
		frame = (frame + 1) % 6;
	}

	public void hurt(int damage) {
		energy = Math.max(0, energy - damage);
		lost = energy == 0;
	}
}
