package unnamed;

/**
 * A level's countdown, counted in game ticks; LevelScene builds one per level.
 */
public abstract class Countdown {
	public abstract void start();

	public abstract void stop();

	/**
	 * One game tick passes.
	 */
	public abstract void tick();

	/**
	 * The time left in whole seconds, as shown.
	 */
	public abstract int getSeconds();

	public abstract void addTicks(int ticks);
}
