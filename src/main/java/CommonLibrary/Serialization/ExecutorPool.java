/*
 * A closed set of four pool constants with codes 0 to 3, each printing its own name.
 * PayloadRegistry tags each registered payload type with one and reports PIPELINE for types it
 * does not know.
 */
package CommonLibrary.Serialization;

import CommonLibrary.ByteEnum;

/**
 * The executor pool associated with a registered payload type.
 */
public final class ExecutorPool extends ByteEnum<ExecutorPool> {
    public static final ExecutorPool PIPELINE = new ExecutorPool(0, "PIPELINE");
    public static final ExecutorPool UNAUTHENTICATED_POOL = new ExecutorPool(1, "UNAUTHENTICATED_POOL");
    public static final ExecutorPool ADMIN_POOL = new ExecutorPool(2, "ADMIN_POOL");
    public static final ExecutorPool BLOCKING_IO = new ExecutorPool(3, "BLOCKING_IO");

    private final String name;

    private ExecutorPool(int code, String name) {
        super(code);
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
