package CommonLibrary.sound;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Plays a queue of sounds in the order they're submitted. Sounds do not play or interrupt concurrently.<br>
 * Uses a separate sound thread to manage playing the sounds.  If the sound queue isn't needed anymore, then call close to stop the sound thread.<br>
 * A sound queue play's a queue of sounds. They <i>WILL NOT</i> play in different channels that are mixed together.<br>
 * For that, create multiple sound queues.
 * <br>
 * Since sounds only play back in sequence, multiple repetitions of the same sound can be coalesced down into one playback. See {@link #enqueue(SoundClip, boolean)}.
 */
public class SoundQueue implements AutoCloseable {

	/**
	 * Package-visible so SoundThread can take from it. It is unbounded, so offer always succeeds.
	 */
	final BlockingQueue<SoundClip> queue = new LinkedBlockingDeque<>();
	private final SoundThread soundThread;

	/**
	 * Create a new queue for playing audio files.
	 */
	public SoundQueue() {
		// Each queue owns a running thread from construction until close.
		this.soundThread = new SoundThread(this);
		this.soundThread.start();
	}

	/**
	 * Shutdown the sound thread.
	 */
	@Override
	public void close() {
		// Only signals the thread; it does not wait for the thread to end.
		this.soundThread.shutdown();
	}

	/**
	 * Add a sound to the <i>end</i> of the queue to play. <i>Never</i> interrupts a playing clip.<br>
	 * The clip is added even if the same clip is already in the queue.
	 *
	 * @param clip the sound clip to enqueue
	 */
	public void enqueue(final SoundClip clip) {
		this.enqueue(clip, false);
	}

	/**
	 * Add a sound to the <i>end</i> of the queue to play. <i>Never</i> interrupts a playing clip.
	 *
	 * @param clip            the sound clip to enqueue
	 * @param enforceUniqueness if true, this method verifies that the clip isn't in the queue and if it is already in the queue, then it doesn't enqueue the clip.
	 */
	public void enqueue(final SoundClip clip, final boolean enforceUniqueness) {
		// Matches by identity, since SoundClip does not override equals. A clip already taken for
		// playing is no longer in the queue, so it can be added again.
		if (enforceUniqueness && this.queue.contains(clip)) return;
		this.queue.offer(clip);
	}

}
