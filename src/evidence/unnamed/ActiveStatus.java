/*
 * Status marker with a shared ACTIVE instance that prints as "Active".
 */
package unnamed;

public final class ActiveStatus implements StatusMarker {
    public static final ActiveStatus ACTIVE = new ActiveStatus();

    @Override
    public final String toString() {
        return "Active";
    }
}
