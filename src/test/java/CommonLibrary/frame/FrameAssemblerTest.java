/*
 * Two FrameAssemblers share one ByteBudget on an EmbeddedChannel with frozen time. The test checks
 * that frames are refused before start, that a frame which would exceed the shared budget is
 * refused until the other assembler completes, and that the timeout closes the channel and returns
 * the reserved bytes to the budget.
 */
package CommonLibrary.frame;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import org.junit.jupiter.api.Test;

class FrameAssemblerTest {

    @Test
    void sharesBudgetAndClosesOnTimeout() {
        var channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // With time frozen, scheduled timeouts fire only when the test advances the clock.
        channel.freezeTime();
        var context = channel.pipeline().firstContext();
        var budget = new ByteBudget(100);
        var first = new FrameAssembler(1000, 5, budget);
        var second = new FrameAssembler(1000, 5, budget);

        // acceptFrame needs start() to have been called with a context first.
        assertThrows(IllegalStateException.class, () -> first.acceptFrame(10));
        first.start(context);
        second.start(context);
        assertTrue(first.acceptFrame(70));
        // 70 bytes are already reserved, and 70 + 60 would go over the budget of 100.
        assertFalse(second.acceptFrame(60));
        first.complete();
        // complete() released the first assembler's 70 bytes, so 60 now fits.
        assertTrue(second.acceptFrame(60));
        assertEquals(60, budget.getInFlightBytes());

        // Moving the clock 6 seconds passes the 5-second timeout; running the scheduled tasks
        // fires it, which closes the channel and frees the 60 bytes.
        channel.advanceTimeBy(6, TimeUnit.SECONDS);
        channel.runScheduledPendingTasks();
        assertFalse(channel.isOpen());
        assertEquals(0, budget.getInFlightBytes());
    }
}
