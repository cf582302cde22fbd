/*
 * Lets a pooled object be set up from a shared initializer value.
 */
package CommonLibrary.Collections;

public interface Initializer<ObjectInitializer>{
    void initialize(ObjectInitializer init);
}
