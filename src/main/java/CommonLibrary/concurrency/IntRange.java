package CommonLibrary.concurrency;

/**
 * One worker's part of an {@link IntRangePartition}: its number and its inclusive bounds
 */
public record IntRange(int index, int start, int end) {
}
