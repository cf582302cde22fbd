package CommonLibrary.frame;

import io.netty.channel.ChannelHandlerContext;

/** Timeout task that validates the assembly generation before closing the channel. */
final class AssemblyTimeoutTask implements Runnable {

    /**
     * Holds the generation that armed the timer, so a late run can be told apart from the current
     * assembly.
     */
    private final FrameAssembler assembler;
    private final ChannelHandlerContext context;
    private final long generation;

    /**
     * Creates a timeout task for one assembly generation.
     *
     * @param assembler The frame assembler to reset
     * @param context The channel context to close
     * @param generation The assembly generation that armed this timeout
     */
    AssemblyTimeoutTask(FrameAssembler assembler, ChannelHandlerContext context, long generation) {
        this.assembler = assembler;
        this.context = context;
        this.generation = generation;
    }

    @Override
    public void run() {
        // The assembler decides whether this timeout still applies. This task never closes the
        // channel on its own.
        assembler.onTimeout(context, generation);
    }

}
