/*
 * Makes one kind of application failure a distinct AppException subtype with no state.
 */
package unnamed;

public final class AppFailure extends AppException {
}
