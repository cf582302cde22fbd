package CommonLibrary.sound;

/**
 * The thread that loop's through a sound queue to play all the sounds in that queue.
 */
class SoundThread extends Thread {
	{
		// Low priority keeps sound playback from competing with other work.
		this.setPriority(Thread.MIN_PRIORITY);
		this.setName("SoundThread");
	}

	private volatile boolean running = true;
	final SoundQueue owner;

	/**
	 * Create a new sound queue playing thread for the given sound queue
	 *
	 * @param owner the owning sound queue
	 */
	public SoundThread(final SoundQueue owner) {
		this.owner = owner;
	}

	/**
	 * Loops while running, playing each item taken from the sound queue.
	 */
	@Override
	public void run() {
		while (this.running) {
			try {
				// Blocks while the queue is empty; shutdown's interrupt ends the wait.
				SoundClip clip = this.owner.queue.take();
				clip.play();
				// Waits for the clip to stop so sounds never overlap.
				clip.awaitStop();
			} catch (InterruptedException e) {
				this.running = false;
			} catch (RuntimeException e) {
				// awaitStop wraps the interrupt that shutdown sends while a clip plays.
				if (!(e.getCause() instanceof InterruptedException)) throw e;
				this.running = false;
			}
		}
	}

	/**
	 * Signal this thread to shutdown completely.
	 */
	public void shutdown() {
		this.running = false;
		this.interrupt();
	}
}
