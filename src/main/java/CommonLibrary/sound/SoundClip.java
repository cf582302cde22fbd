package CommonLibrary.sound;

import CommonLibrary.Exceptions.CommonException;

import java.io.File;
import java.util.Optional;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Loads and plays a single sound clip.
 */
public class SoundClip implements LineListener {
	/**
	 * Null until a load succeeds. play and applyVolume both depend on that.
	 */
	private Clip clip;
	private boolean loaded;
	private boolean playing;
	private volatile float volume = 1.0f;   // 0.0 .. 1.0 human volume, not db
	/**
	 * Used only as a plain monitor: it guards playing, awaitStop waits on it and update notifies
	 * on it.
	 */
	private final Object lock = new Object();

	/**
	 * Create a new clip to load and hold a sound file
	 */
	public SoundClip() {
	}

	/**
	 * load the clip from a sound file and then saves the clip so that this instance can play the clip multiple times
	 *
	 * @param soundFile the sound file to load the sound from
	 *
	 * @return an optional exception if the sound couldn't be loaded from the file for some reason
	 */
	public Optional<Exception> load(final File soundFile) {
		// The clip holds the sound once opened, so the stream and its file are closed on return.
		try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(soundFile)) {
			AudioFormat format = audioInputStream.getFormat();
			// The whole sound's byte size, e.g. 44100 frames of 4 bytes each gives 176400 bytes.
			int bufferSize = (int) audioInputStream.getFrameLength() * format.getFrameSize();
			Clip clip = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, format, bufferSize));
			clip.open(audioInputStream);
			this.clip = clip;
			this.clip.addLineListener(this);
			// Set only after the clip is opened and stored, so play, which checks just this flag,
			// finds an opened clip.
			this.loaded = true;
			// A volume set before loading was only stored, because applyVolume skips a null clip,
			// so it is applied here.
			applyVolume();
			return Optional.empty();
		} catch (Exception e) {
			// Any failure, such as an unsupported format or no available line, is returned instead
			// of thrown.
			return Optional.of(new CommonException("unable to load sound from file: " + soundFile, e));
		}
	}

	/**
	 * play the loaded clip one time.  Does nothing if no clip is loaded.
	 */
	public void play() {
		if (!this.loaded) return;
		// Marked before start, so an awaitStop right after play blocks until the STOP event clears
		// it.
		synchronized (this.lock) {
			this.playing = true;
		}
		// Rewinds because the clip stays open for reuse; otherwise a replay would start at the
		// end.
		this.clip.setFramePosition(0);
		this.clip.start();
	}

	/**
	 * wait for the play to stop.
	 */
	public void awaitStop() {
		synchronized (this.lock) {
			// Returns at once when nothing is playing, e.g. the clip was never loaded or already
			// stopped.
			if (!this.playing) return;
			try {
				// Waits again after a wakeup that comes before the STOP event.
				while (this.playing) this.lock.wait();
			} catch (InterruptedException e) {
				// An interrupt stops the clip and reaches the caller as an unchecked exception.
				this.clip.stop();
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void update(final LineEvent event) {
		// Only STOP ends a play; OPEN, START and CLOSE events are ignored.
		if (event.getType() == LineEvent.Type.STOP) {
			synchronized (this.lock) {
				this.playing = false;
				this.lock.notify();
			}
		}
	}

	/**
	 * Set the volume for the clip as a 0..1 (quiet to loud) human scaled value. The supported volume range depends on the sound driver.
	 * Clamps the volume between 0..1 if it's outside that range.
	 *
	 * @param volume the new volume to set for this clip. 0 = completely quiet.  1 = as loud as possible for this clip.
	 */
	public void setVolume(float volume) {
		if (volume < 0) volume = 0;
		if (volume > 1) volume = 1;
		this.volume = volume;
		applyVolume();
	}

	private void applyVolume() {
		if (this.clip != null && this.clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			final FloatControl control = (FloatControl) this.clip.getControl(FloatControl.Type.MASTER_GAIN);
			float value;
			// log10(0) is negative infinity, so silence maps to the control's lowest gain.
			if (this.volume <= 0f) value = control.getMinimum();
			else value = (float) (20.0 * Math.log10(this.volume));    // db
			// The driver sets the range; e.g. 0.001 gives -60 dB, which may fall below the
			// minimum.
			if (value < control.getMinimum()) value = control.getMinimum();
			if (value > control.getMaximum()) value = control.getMaximum();
			control.setValue(value);
		}
	}

	/**
	 * @return is this clip loaded and ready to actually play?
	 */
	public boolean isLoaded() {
		return this.loaded;
	}

}
