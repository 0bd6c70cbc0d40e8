/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package evviza.iDVRPROViewer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=".permission.C2D_MESSAGE";
    }
}
