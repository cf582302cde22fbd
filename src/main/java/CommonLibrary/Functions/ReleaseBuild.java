package CommonLibrary.Functions;

/**
 * The build kind is fixed at compile time. Changing it needs a rebuild.
 */
public final class ReleaseBuild {

    // true means release build, false means development build
    private static final boolean RELEASE_BUILD = true;

    private ReleaseBuild() {

    }

    public static boolean isReleaseBuild() {
        return RELEASE_BUILD;
    }

}
