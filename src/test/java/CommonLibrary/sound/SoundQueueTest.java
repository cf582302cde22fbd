/*
 * Plays short silent WAV files through SoundClip and SoundQueue. wav writes 8 kHz 16-bit mono
 * silence into the temp directory. clip wraps a SoundClip so that each play records its name and
 * thread. The test plays one clip on its own, then queues clips to check that they play in turn,
 * that a repeated enqueue with true adds no extra play, and that close ends the player thread.
 */
package CommonLibrary.sound;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Plays on ALSA's null device, made the default by the .asoundrc in the test JVM's HOME. */
@Timeout(30)
class SoundQueueTest {

    @TempDir
    Path dir;

    private File wav(double seconds) throws Exception {
        var format = new AudioFormat(8000, 16, 1, true, false);
        // 0.5 s gives 4000 frames at 2 bytes each, so 8000 zero bytes.
        int frames = (int) (8000 * seconds);
        var stream = new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames);
        File file = dir.resolve(seconds + ".wav").toFile();
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Records each play, and the sound thread's uncaught exceptions, in {@code log}. */
    private SoundClip clip(File file, String name, List<Object> log, LinkedBlockingQueue<Thread> players) {
        var clip = new SoundClip() {
            @Override
            public void play() {
                // Set on the thread that runs play, so any later uncaught error there lands in log
                // and breaks the list equality checks.
                Thread.currentThread().setUncaughtExceptionHandler((t, e) -> log.add(e));
                log.add(name);
                players.add(Thread.currentThread());
                super.play();
            }
        };
        // An empty result from load means the file loaded; the missing file at the end gets a
        // present one.
        assertTrue(clip.load(file).isEmpty());
        return clip;
    }

    @Test
    void playsClipsInTurnAndClosesQuietly() throws Exception {
        var single = new SoundClip();
        assertTrue(single.load(wav(0.1)).isEmpty());
        single.play();
        single.awaitStop();

        List<Object> log = new CopyOnWriteArrayList<>();
        var players = new LinkedBlockingQueue<Thread>();
        var first = clip(wav(0.5), "first", log, players);
        var second = clip(wav(0.2), "second", log, players);
        var queue = new SoundQueue();
        queue.enqueue(first);
        // Waits until first has started playing before second is queued.
        players.poll(5, TimeUnit.SECONDS);
        // second is enqueued twice with true, yet log ends up holding "second" once, so the repeat
        // adds no play.
        queue.enqueue(second, true);
        queue.enqueue(second, true);
        // Keeps the thread that plays second so the test can check it ends after close.
        Thread player = players.poll(5, TimeUnit.SECONDS);
        assertEquals(List.of("first", "second"), log);

        queue.enqueue(first);
        players.poll(5, TimeUnit.SECONDS);
        // Gives the third play time to get under way, so close runs while a clip is playing.
        Thread.sleep(100);
        queue.close();
        player.join(5000);
        assertFalse(player.isAlive());
        assertEquals(List.of("first", "second", "first"), log);

        assertTrue(new SoundClip().load(dir.resolve("missing.wav").toFile()).isPresent());
    }
}
