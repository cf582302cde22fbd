package CommonLibrary.concurrency;

/**
 * One worker's part of a {@link LongRangePartition}: its number and its inclusive bounds
 */
public record LongRange(int index, long start, long end) {
}
